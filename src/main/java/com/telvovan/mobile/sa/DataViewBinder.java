/*
 * Routes spectrum-analyzer data to up to four views: an IQ-versus-quadrature plot, a time-domain
 * plot, an FFT view and a channel power tracker. Ready-made spectra arrive through handleFft and
 * are forwarded unchanged. Raw IQ blocks arrive through setIq, which forwards the samples, then
 * windows them and has generateFft compute a scaled, exponentially averaged power spectrum to hand
 * on. The short[] form of setIq tags its spectra with the values from setConfiguration, so that
 * call must come first. While paused, incoming FFT frames and IQ blocks are dropped, and views the
 * main controller reports hidden are skipped.
 */
package com.telvovan.mobile.sa;

import com.telvovan.mobile.sa.fft.BasicFFTView;
import com.telvovan.mobile.sa.ivq.IVQView;
import com.telvovan.mobile.sa.time.TimeDomainView;
import com.telvovan.mobile.tech.Channel;
import com.telvovan.util.FFT;
import com.telvovan.sa.measure.ChannelPowerTrackerView;
import com.telvovan.tech.rf.FFTHandler;
import com.telvovan.tech.rf.FFTScaler;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;
import com.telvovan.util.WindowFunction;

public class DataViewBinder implements FFTHandler, IQHandler {
    protected BasicFFTView fftView = null;
    protected IVQView ivqView = null;
    protected TimeDomainView timeDomainView = null;
    protected ChannelPowerTrackerView channelPowerTrackerView = null;
    protected DataControllerProvider controllerProvider = null;
    /**
     * When true, spectra are computed even while the FFT view is hidden, and generateFft restarts
     * averaging whenever the center or rate changes between frames.
     */
    protected boolean sweepActive = false;
    protected FFTScaler fftScaler = null;

    protected boolean paused = false;

    /**
     * Frequency and rate from the last setConfiguration call; both stay -1 until the first one.
     * The short[] form of setIq tags its spectra with these.
     */
    protected long currentFrequency = -1;
    protected long currentSampleRate = -1;

    /**
     * Scratch buffer for the windowed samples, reused across blocks and reallocated only when the
     * block length changes.
     */
    float[] windowedIq = null;

    /**
     * Running averaged spectrum returned by generateFft. The same array is handed out on every
     * call, so receivers see it overwritten by the next block. alpha is the weight passed to
     * FFT.calculateFftAveragePowers.
     */
    protected float[] avg = null;
    protected float alpha = 0.2f;

    protected float[] calculatedBins = null;

    /**
     * Unaveraged, scaled bins from the latest generateFft call that produced a spectrum; setIq
     * sends them to the FFT view beside the averaged copy.
     */
    protected float[] previousRawFFT = null;

    /**
     * The current pair holds the center and rate of the block being processed, and the last pair
     * those of the last block whose spectrum reached the FFT view. generateFft compares the two
     * pairs to detect a sweep step.
     */
    long currentIqCenter = 0;
    long currentIqRate = 0;
    long lastIqCenter = 0;
    long lastIqRate = 0;

    protected MainViewController mainViewController = null;

    /**
     * When false, the samples are treated as real-valued and only the upper half of the FFT bins
     * is kept.
     */
    protected boolean iqComplex = true;

    public DataViewBinder() {}

    /**
     * Links the FFT view and the power tracker to each other; the individual setters below store
     * one view without this linking.
     */
    public DataViewBinder(TimeDomainView timeDomainView, IVQView ivqView, BasicFFTView fftView, ChannelPowerTrackerView channelPowerTrackerView) {
        this.timeDomainView = timeDomainView;
        this.ivqView = ivqView;
        this.fftView = fftView;
        this.channelPowerTrackerView = channelPowerTrackerView;
        if(fftView != null)
            fftView.setChannelPowerTrackerView(channelPowerTrackerView);
        if(this.channelPowerTrackerView != null)
            this.channelPowerTrackerView.setFFTView(fftView);
    }

    public void setTimeDomainView(TimeDomainView timeDomainView) {
        this.timeDomainView = timeDomainView;
    }

    public void setIVQView(IVQView ivqView) {
        this.ivqView = ivqView;
    }

    public void setFFTView(BasicFFTView fftView) {
        this.fftView = fftView;
    }

    public void setChannelPowerTrackerView(ChannelPowerTrackerView channelPowerTrackerView) {
        this.channelPowerTrackerView = channelPowerTrackerView;
    }

    public ChannelPowerTrackerView getChannelPowerTrackerView() {
        return this.channelPowerTrackerView;
    }

    public void setMainViewController(MainViewController mainViewController) {
        this.mainViewController = mainViewController;
    }

    public BasicFFTView getFFTView() {
        return fftView;
    }

    /**
     * Pushes the provider only to the views set at this moment, so views must be assigned before
     * this call to receive it.
     */
    public void setControllerProvider(DataControllerProvider controllerProvider) {
        this.controllerProvider = controllerProvider;
        if(fftView != null)
            fftView.setControllerProvider(controllerProvider);
        if(channelPowerTrackerView != null)
            channelPowerTrackerView.setControllerProvider(controllerProvider);
    }

    public void setSweepActive(boolean sweepActive) {
        this.sweepActive = sweepActive;
        if(fftView != null)
            fftView.setSweepActive(sweepActive);
    }

    public void clearData() {
        if(fftView != null)
            fftView.clearData();
        if(channelPowerTrackerView != null)
            channelPowerTrackerView.clearData();
    }

    /**
     * With no main controller attached, every view counts as visible.
     */
    public boolean isIVQViewVisible() {
        return mainViewController == null || mainViewController.isIVQVisible();
    }

    public boolean isTimeDomainViewVisible() {
        return mainViewController == null || mainViewController.isTimeDomainVisible();
    }

    public boolean isFFTViewVisible() {
        return mainViewController == null || mainViewController.isFFTVisible();
    }

    /**
     * Spectra delivered here skip windowing, scaling and averaging. The tracker gets power only
     * while its channel lies within the span given by center and sampleRate; with no channel
     * selected or the channel outside the span, it is told there is no power.
     */
    @Override
    public void handleFft(long center, long sampleRate, float[] fft) {
        if(!paused) {
            if (fftView != null && isFFTViewVisible())
                fftView.handleFft(center, sampleRate, fft);

            if (channelPowerTrackerView != null) {
                Channel channel = channelPowerTrackerView.getChannel();
                if (channel != null && channel.isInBounds(center, sampleRate)) {
                    channelPowerTrackerView.updatePower(center, sampleRate, fft);
                } else {
                    channelPowerTrackerView.updateNoPower();
                }
            }
        }
    }

    /**
     * Not gated by the paused flag, so the end of the IQ stream reaches the views even while
     * paused.
     */
    @Override
    public void handleIqEnded() {
        if(ivqView != null)
            ivqView.handleIqEnded();

        if(timeDomainView != null)
            timeDomainView.handleIqEnded();

        if(channelPowerTrackerView != null) {
            channelPowerTrackerView.updateNoPower();
        }
    }

    @Override
    public void setConfiguration(long frequency, long sampleRate) {
        currentFrequency = frequency;
        currentSampleRate = sampleRate;
        currentIqCenter = currentFrequency;
        currentIqRate = currentSampleRate;

        if(ivqView != null)
            ivqView.setConfiguration(frequency, sampleRate);

        if(timeDomainView != null)
            timeDomainView.setConfiguration(frequency, sampleRate);
    }

    public void setIqComplex(boolean complex) {
        this.iqComplex = complex;
    }

    public boolean isIqComplex() {
        return iqComplex;
    }

    /**
     * Uses the frequency and rate from setConfiguration rather than metadata carried with each
     * block.
     */
    @Override
    public void setIq(short[] iq) {
        if(!paused) {
            if (ivqView != null && isIVQViewVisible())
                ivqView.setIq(iq);

            if (timeDomainView != null && isTimeDomainViewVisible())
                timeDomainView.setIq(iq);

            if (windowedIq == null || windowedIq.length != iq.length)
                windowedIq = new float[iq.length];

            float[] fft = null;
            // generateFft has normally just refreshed previousRawFFT, so the FFT view receives
            // this block's averaged and raw bins together.
            if (fftView != null && (isFFTViewVisible() || sweepActive)) {
                fft = generateFft(WindowFunction.BLACKMAN_HARRIS.apply(iq, windowedIq));
                if(previousRawFFT != null)
                    fftView.handleFft(currentFrequency, currentSampleRate, fft, previousRawFFT);
                else
                    fftView.handleFft(currentFrequency, currentSampleRate, fft);
                // Recorded only after the FFT view got the spectrum, so the next generateFft
                // compares against this block.
                lastIqCenter = currentFrequency;
                lastIqRate = currentSampleRate;
            }

            if(channelPowerTrackerView != null) {
                Channel channel = channelPowerTrackerView.getChannel();
                // On this tracker-only path the spectrum is computed only if the FFT branch did
                // not, and alpha is restored right after so the FFT view's weight is unchanged;
                // the last center and rate are not updated here.
                if (channel != null && channel.isInBounds(currentFrequency, currentSampleRate)) {
                    if (fft == null) {
                        // Use faster averaging when the FFT is only computed for power tracking
                        float prevAlpha = alpha;
                        alpha = 0.8f;
                        fft = generateFft(WindowFunction.BLACKMAN_HARRIS.apply(iq, windowedIq));
                        alpha = prevAlpha;
                    }
                    channelPowerTrackerView.updatePower(currentFrequency, currentSampleRate, fft);
                } else
                    channelPowerTrackerView.updateNoPower();
            }
        }
    }

    /**
     * Same flow as the short[] form, but center and rate come from each block and update
     * currentIqCenter and currentIqRate, so a sweep step is visible to generateFft. Blocks
     * arriving while paused leave these values untouched.
     */
    @Override
    public void setIq(IQBlock iqBlock) {
        short[] iq = iqBlock.getIq();
        long center = iqBlock.getCenterFrequency();
        long rate = iqBlock.getSampleRate();
        if(!paused) {
            currentIqCenter = center;
            currentIqRate = rate;
            if (ivqView != null && isIVQViewVisible())
                ivqView.setIq(iq);

            if (timeDomainView != null && isTimeDomainViewVisible())
                timeDomainView.setIq(iq);

            if (windowedIq == null || windowedIq.length != iq.length)
                windowedIq = new float[iq.length];

            float[] fft = null;
            if (fftView != null && (isFFTViewVisible() || sweepActive)) {
                fft = generateFft( WindowFunction.BLACKMAN_HARRIS.apply(iq, windowedIq));
                if(previousRawFFT != null)
                    fftView.handleFft(center, rate, fft, previousRawFFT);
                else
                    fftView.handleFft(center, rate, fft);
                lastIqCenter = center;
                lastIqRate = rate;
            }

            if(channelPowerTrackerView != null) {
                Channel channel = channelPowerTrackerView.getChannel();
                if (channel != null && channel.isInBounds(center, rate)) {
                    if (fft == null) {
                        float prevAlpha = alpha;
                        alpha = 0.8f;
                        fft = generateFft(WindowFunction.BLACKMAN_HARRIS.apply(iq, windowedIq));
                        alpha = prevAlpha;
                    }
                    channelPowerTrackerView.updatePower(center, rate, fft);
                } else
                    channelPowerTrackerView.updateNoPower();
            }
        }
    }

    public void setScaler(FFTScaler scaler) {
        this.fftScaler = scaler;
    }

    public FFTScaler getScaler() {
        return this.fftScaler;
    }

    /**
     * Converts the samples to float, computes powers and scales them, without windowing,
     * real-input trimming, averaging or any update of previousRawFFT.
     */
    protected float[] generateFft(short[] iq) {
        float[] iqF = new float[iq.length];
        for(int i = 0; i < iqF.length; i++) {
            iqF[i] = iq[i];
        }

        float[] bins = FFT.calculateFftPowers(iqF);

        if(fftScaler != null)
            fftScaler.scale(bins);

        return bins;
    }

    /**
     * Returns the averaged spectrum. If FFT.calculateFftPowers yields null, a new zero array of
     * half the input length is returned and the averaging state is left untouched.
     */
    protected float[] generateFft(float[] iq) {
        if(calculatedBins == null) {
            calculatedBins = new float[iq.length/2];
        }

        float[] fs;
        float[] bins = FFT.calculateFftPowers(iq);

        if(bins == null) {
            fs = new float[iq.length/2];
            return fs;
        }

        // Real-valued input: keep only the upper half of the spectrum
        if(!iqComplex) {
            // Example: 2048 bins become 1024, copied from index 1024 onward.
            float[] temp = new float[bins.length/2];
            System.arraycopy(bins, (bins.length/2), temp, 0, temp.length);
            bins = temp;
        }

        if(this.fftScaler != null)
            this.fftScaler.scale(bins);

        previousRawFFT = bins;

        // The first frame, or a change in bin count, seeds the average with the current bins
        // instead of blending.
        if(avg == null || avg.length != bins.length) {
            avg = new float[bins.length];
            System.arraycopy(bins, 0, avg, 0, avg.length);
        } else {
            // Restart averaging when a sweep has moved to a new center or rate
            if(sweepActive && (lastIqCenter != currentIqCenter || lastIqRate != currentIqRate)) {
                // Example: the last frame was at 100 MHz and this block is at 120 MHz, so the
                // average is replaced by the new bins rather than blended with the old span.
                System.arraycopy(bins, 0, avg, 0, avg.length);
            } else {
                // The blended result is read back from avg, which is what this method returns.
                FFT.calculateFftAveragePowers(bins, avg, alpha);
            }
        }


        return avg;
    }

    /**
     * While paused, handleFft and both setIq forms drop their input.
     */
    protected void onResume() {
        paused = false;
    }

    protected void onPause() {
        paused = true;
    }
}
