/*
 * Shows a live FFT spectrum in a top panel, with a waterfall beneath it in portrait or a wide
 * swept spectrum beneath it in landscape, and turns touch gestures into retuning of a connected
 * receiver. Frames arrive through handleFft, which copies the latest trace under the view's
 * monitor, feeds the waterfall or the large spectrum depending on orientation, and updates channel
 * powers. A background thread, started when the surface is created, repaints the canvas
 * continuously and reads that same state under the same monitor. Pinch, drag and double-tap
 * gestures change the display center and sample rate, move the large spectrum's marker to the new
 * window and, when not sweeping and a controller is set, send values rounded by roundPrecision to
 * the controller. Pinch and drag progress lives in fields that processMainTouchEvent clears on
 * each ACTION_UP.
 */
package com.telvovan.mobile.sa.fft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telvovan.mobile.sa.DataControllerProvider;
import com.telvovan.mobile.sa.MainViewController;
import com.telvovan.mobile.tech.Channel;
import com.telvovan.mobile.tech.ChannelPowerManager;
import com.telvovan.mobile.tech.TechnologyType;
import com.telvovan.sa.measure.ChannelPowerTrackerView;
import com.telvovan.tech.rf.FFTHandler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Implements FFTHandler so a data source can push frames straight into the view. The display
 * window fields (currentDisplayCenterFrequency, currentDisplaySampleRate) hold what the user is
 * looking at, while currentCenter and currentSampleRate describe the last received frame, and the
 * two pairs can differ.
 */
public class OpenGLFFTView extends GLSurfaceView implements FFTHandler {
    public static final String TAG = "BasicFFTView";
    public static final boolean ADD_DUMMY_FRAMES = false;
    protected DataControllerProvider controllerProvider = null;
    protected WaterfallRenderer waterfallRenderer = null;
    protected LargeSpectrumRenderer largeSpectrumRender = null;
    protected ChannelPowerManager channelPowerManager = null;
    protected float period = .5f;
    protected int currentWidth = 1;
    protected float newPeriod = .5f;
    protected boolean paused = false;
    /**
     * Running vertical offset for the top panel; it is sent to dataRenderer only from addYShift,
     * each call adding the drag delta to it.
     */
    protected float yOffset = 300;
    /**
     * Rate of the most recently accepted frame; together with currentCenter and currentFFT it is
     * written by handleFft while holding the view's monitor.
     */
    protected long currentSampleRate = 0;
    // Latest FFT data
    protected float[] currentFFT = null;
    /**
     * Stays true until the first accepted frame, which then replaces the display window with that
     * frame's own center and rate.
     */
    protected boolean firstSample = true;
    // Display bounds in Hz
    protected long currentDisplayCenterFrequency = 800000000;
    protected long currentDisplaySampleRate = 1000000;
    protected long currentCenter = 935200000;
    protected FFTDataRenderer dataRenderer = null;
    protected Paint bgPaint = null;
    protected Paint outlinePaint = null;
    /**
     * In landscape, selects whether the lower panel holds the large spectrum; getTopDataHeight
     * gives the top panel 70% of the height when true and all but 20 px when false.
     */
    protected boolean showFullSpectrum = true;
    protected GestureDetector gestureDetector = null;
    protected Vibrator vibrator = null;
    /**
     * While true, gestures move only the local display window, and the top panel draws the large
     * spectrum's master trace instead of the live frame.
     */
    protected boolean sweepActive = false;
    /**
     * Gates channel-power updates in handleFft, together with that method's per-call
     * applyChannelPowers flag.
     */
    protected boolean manageChannelPowers = true;
    /**
     * Step sizes roundPrecision uses before a center frequency or sample rate is sent to the
     * controller; the default of 1 sends values unchanged.
     */
    protected long centerFrequencyResolution = 1;
    protected long sampleRateResolution = 1;
    long pcenter;
    long prate;
    float[] pfft;
    float[] prawfft;
    long lastSampleTime = 0;

    /**
     * This constructor installs a GLES 2 renderer and calls initView, which sets up the renderers,
     * paints and gesture detector.
     */
    public OpenGLFFTView(Context context) {
        super(context);
        // The client version has to be set before setRenderer, because GLSurfaceView chooses its
        // EGL setup when the renderer is installed.
        setEGLContextClientVersion(2);
        OpenGLFFTDataRenderer mRenderer = new OpenGLFFTDataRenderer();
        setRenderer(mRenderer);
        initView();
    }

    /**
     * Constructor used when the view is inflated from a layout; it does the same setup as the
     * single-argument constructor.
     */
    public OpenGLFFTView(Context context, AttributeSet aSet) {
        super(context, aSet);
        setEGLContextClientVersion(2);
        setRenderer(new OpenGLFFTDataRenderer());
        initView();
    }

    public void setChannelPowerManagementEnabled(boolean enable) {
        this.manageChannelPowers = enable;
    }

    public boolean isChannelPowerManagementEnabled() {
        return this.manageChannelPowers;
    }

    public void setCenterFrequencyResolution(long resolution) {
        System.out.println("setCenterFrequencyResolution(" + resolution + ")");
        this.centerFrequencyResolution = resolution;
    }

    public long getCenterFrequencyResolution() {
        return centerFrequencyResolution;
    }

    public void setSampleRateResolution(long resolution) {
        System.out.println("setSampleRateResolution(" + resolution + ")");
        this.sampleRateResolution = resolution;
    }

    public long getSampleRateResolution() {
        return sampleRateResolution;
    }

    /**
     * Called from both constructors. handleFft, the drawing code and the gesture handlers all
     * dereference the renderers, paints and manager created here.
     */
    protected void initView() {
        this.setFocusableInTouchMode(true);

        dataRenderer = new FFTDataRenderer();

        waterfallRenderer = new WaterfallRenderer();
        largeSpectrumRender = new LargeSpectrumRenderer();
        channelPowerManager = new ChannelPowerManager();

        bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);
        bgPaint.setStyle(Paint.Style.FILL);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.LTGRAY);
        outlinePaint.setStyle(Paint.Style.STROKE);

        // The listener is the inner MyGestureDetector, which reads and writes this view's fields
        // directly.
        gestureDetector = new GestureDetector(new MyGestureDetector());
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // This callback owns a dedicated drawing thread: it is started when the surface is
        // created, and surfaceDestroyed stops it and waits for it to end.
        this.getHolder().addCallback(new SurfaceHolder.Callback() {
            int width = 0;
            int height = 0;
            // Declared volatile so the drawing loop sees the stop request that surfaceDestroyed
            // writes from another thread.
            volatile boolean running = false;
            Thread renderThread = null;

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                this.width = width;
                this.height = height;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                running = true;
                Runnable renderLoop = new Runnable() {

                    @Override
                    public void run() {
                        // The loop runs without sleeping. Each pass repaints only when lockCanvas
                        // returns a canvas, and it rereads the surface frame size so draw lays out
                        // against the current surface.
                        while (running) {
                            Canvas c = holder.lockCanvas();
                            if (c != null) {
                                width = holder.getSurfaceFrame().width();
                                height = holder.getSurfaceFrame().height();
                                draw(c);
                                // Each locked canvas is posted before the next lockCanvas, so the
                                // loop never holds more than one canvas at a time.
                                holder.unlockCanvasAndPost(c);
                            }
                        }
                    }
                };

                renderThread = new Thread(renderLoop);
                renderThread.start();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing the flag and then joining means the drawing thread has posted its last
                // canvas before this method returns. If the join is interrupted, the interrupt
                // flag is restored and the thread reference is still dropped.
                running = false;
                if (renderThread != null) {
                    try {
                        renderThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    renderThread = null;
                }
            }

            // Inside draw these shadow the view's getWidth and getHeight, so draw's layout uses
            // the surface frame size, while isLandscape and getTopDataHeight still use the view's
            // own size.
            protected int getHeight() {
                return height;
            }

            protected int getWidth() {
                return width;
            }

            // Paints the black background and the top spectrum panel. Below it, portrait draws the
            // waterfall and landscape draws the large spectrum when showFullSpectrum is set; each
            // panel gets an outline.
            protected void draw(Canvas c) {
                try {
                    c.drawRect(new Rect(0, 0, width + 0, height + 0), bgPaint);
                    float leftRightPad = 10;
                    float topBottomPad = 10;
                    float x = leftRightPad;
                    float y = topBottomPad;
                    float dataWidth = getWidth() - 2 * leftRightPad;
                    float dataHeight = getTopDataHeight();
                    // The display window is copied into locals so one frame is drawn with a single
                    // center and rate, even if a gesture changes the fields during the draw.
                    long displayCenter = currentDisplayCenterFrequency;
                    long displayRate = currentDisplaySampleRate;
                    long dataCurrentCenter = currentCenter;
                    long dataCurrentRate = currentSampleRate;
                    dataRenderer.setDrawFrequencyLabels(isLandscape());
                    dataRenderer.setDrawPowerLabels(true);
                    dataRenderer.setDrawAlternatePowerLabels(!isLandscape());

                    // Portrait uses 6 frequency divisions on both panels, while landscape gives
                    // the top panel 10.
                    if (isPortrait()) {
                        dataRenderer.setFrequencyDivisions(6);
                        waterfallRenderer.setFrequencyDivisions(6);
                    } else {
                        dataRenderer.setFrequencyDivisions(10);
                    }
                    // Live path: with a controller and no sweep, the latest frame is drawn under
                    // the same monitor that handleFft holds while replacing currentFFT, so the
                    // copy and the draw cannot interleave. Otherwise the swept master trace is
                    // drawn using the large spectrum's effective center and rate.
                    if (!sweepActive && controllerProvider != null) {
                        synchronized (OpenGLFFTView.this) {
                            dataRenderer.draw(c, x, y, dataWidth, dataHeight,
                                    displayCenter, displayRate,
                                    currentCenter, currentSampleRate,
                                    currentFFT);
                        }
                    } else {
                        dataRenderer.draw(c, x, y, dataWidth, dataHeight,
                                displayCenter, displayRate,
                                largeSpectrumRender.getEffectiveCenter(),
                                largeSpectrumRender.getEffectiveSampleRate(),
                                largeSpectrumRender.masterFFT);
                    }
                    c.drawRect(new RectF(x, y, x + dataWidth, y + dataHeight), outlinePaint);

                    // Portrait example, with the view and the surface both 1000 px tall: the top
                    // panel is 300 px, waterY is 315, and waterHeight is 1000 - 315 - 10 + 5 =
                    // 680, so the waterfall ends at 995.
                    if (isPortrait()) {
                        float waterY = y + dataHeight + 5;
                        float waterHeight = getHeight() - waterY - topBottomPad + 5;
                        waterfallRenderer.draw(c, x, y + dataHeight + 5,
                                dataWidth, waterHeight,
                                displayCenter, displayRate);

                        c.drawRect(new RectF(x, waterY, x + dataWidth, waterY
                                + waterHeight), outlinePaint);
                    } else if (showFullSpectrum) {
                        float waterY = y + dataHeight + 5;
                        float waterHeight = getHeight() - waterY - topBottomPad + 5;
                        largeSpectrumRender.draw(c, x, y
                                + dataHeight + 5, dataWidth, waterHeight);
                        c.drawRect(new RectF(x, waterY, x + dataWidth, waterY
                                + waterHeight), outlinePaint);
                    }
                } catch (Exception e) {
                    System.err.println("Problem in BasicFFTView::draw()");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the sweep range straight to the large spectrum renderer.
     */
    public void updateLargeFrequencyBounds(long startFreq, long stopFreq,
                                           long startPoints) {
        largeSpectrumRender.updateBounds(startFreq, stopFreq, startPoints);
    }

    public void setDisplayCenterFrequency(long frequency) {
        System.out.println("setDisplayCenterFrequency(" + frequency + ")");
        currentDisplayCenterFrequency = frequency;
    }

    public void setDisplaySampleRate(long sampleRate) {
        System.out.println("setDisplaySampleRate(" + sampleRate + ")");
        currentDisplaySampleRate = sampleRate;
    }

    /**
     * Sets both window values together without retuning the controller or moving the large
     * spectrum's marker, unlike setSweepActive and the gesture methods, which do both.
     */
    public void setDisplayConfiguration(long freq, long rate) {
        System.out.println("setDisplayConfiguration(" + freq + ", " + rate + ")");
        currentDisplayCenterFrequency = freq;
        currentDisplaySampleRate = rate;
    }

    public long getDisplayCenterFrequency() {
        return currentDisplayCenterFrequency;
    }

    public long getDisplaySampleRate() {
        return currentDisplaySampleRate;
    }

    /**
     * Clears channel powers and both history renderers; currentFFT and the display window keep
     * their values.
     */
    public void clearData() {
        channelPowerManager.clear();
        largeSpectrumRender.clear();
        waterfallRenderer.clear();
    }

    /**
     * Passes sweep mode to both renderers so they agree with the view on which trace is shown.
     */
    public void setSweepActive(boolean sweepActive) {

        this.sweepActive = sweepActive;
        dataRenderer.setSweepActive(sweepActive);
        largeSpectrumRender.setSweepActive(sweepActive);
        // Leaving a sweep retunes the device to the window the user was looking at, with each
        // value first rounded to its own resolution step.
        if (!sweepActive && controllerProvider != null) {
            // Need to use current values of center frequency and sample rate
            long controllerCenterFrequency = roundPrecision(
                    currentDisplayCenterFrequency, centerFrequencyResolution);
            long controllerSampleRate = roundPrecision(
                    currentDisplaySampleRate, sampleRateResolution);

            controllerProvider.getController().setCenterFrequency(
                    controllerCenterFrequency);
            controllerProvider.getController()
                    .setSampleRate(controllerSampleRate);
        }
    }

    public void setControllerProvider(DataControllerProvider controllerProvider) {
        this.controllerProvider = controllerProvider;
        // In the methods shown, the renderer's connected flag is set only here, from the
        // provider's state at the time of this call.
        dataRenderer.setConnected(this.controllerProvider != null
                && this.controllerProvider.isConnected());
        postInvalidate();
    }

    /**
     * Compares the view's own width and height; a square view counts as portrait.
     */
    public boolean isLandscape() {
        return getWidth() > getHeight();
    }

    public boolean isPortrait() {
        return !isLandscape();
    }

    /**
     * For a 1000 px tall view: portrait gives 300, landscape with the full spectrum gives 700, and
     * landscape without it gives 980.
     */
    protected float getTopDataHeight() {
        float height = getHeight() - 20;
        if (isPortrait()) {
            height = getHeight() * 0.3f;
        } else if (showFullSpectrum) {
            height = (getHeight() * .7f);
        }
        return height;
    }

    /**
     * FFTHandler entry point. No separate raw trace is passed, so the waterfall receives the
     * display trace itself.
     */
    @Override
    public void handleFft(long centerFrequency, long sampleRate, float[] fft) {
        handleFft(centerFrequency, sampleRate, fft, null);
    }

    public void handleFft(long centerFrequency, long sampleRate, float[] fft,
                          float[] rawFFT) {
        // Channel-power updates are requested by default; they still depend on
        // manageChannelPowers.
        handleFft(centerFrequency, sampleRate, fft, rawFFT, true);
    }

    /**
     * Full handler: it stores the frame for the top panel, feeds one history renderer, optionally
     * updates channel powers, then asks for a redraw.
     */
    public void handleFft(long centerFrequency, long sampleRate, float[] fft,
                          float[] rawFFT, boolean applyChannelPowers) {
        // A center or rate of -1 causes the frame to be dropped, and every frame is dropped while
        // paused.
        if (!paused
                && centerFrequency != -1
                && sampleRate != -1) {

            synchronized (this) {
                this.currentSampleRate = sampleRate;
                this.currentCenter = centerFrequency;

                // The buffer is reallocated only when the FFT size changes, so a steady stream
                // reuses one array, and the copy leaves the caller free to reuse its own array.
                if (currentFFT == null || currentFFT.length != fft.length) {
                    currentFFT = new float[fft.length];

                }

                System.arraycopy(fft, 0, currentFFT, 0, fft.length);
            }

            // On the first frame the display window snaps to the device's tuning, and the large
            // spectrum's marker is placed there too.
            if (firstSample) {

                currentDisplayCenterFrequency = centerFrequency;
                currentDisplaySampleRate = sampleRate;
                largeSpectrumRender.setCurrentMainDisplay(
                        currentDisplayCenterFrequency,
                        currentDisplaySampleRate);
                firstSample = false;
            }

            // Orientation decides which history receives this frame: landscape feeds the wide
            // spectrum and portrait feeds the waterfall, while the other gets nothing.
            if (isLandscape()) {
                largeSpectrumRender.addFFT(centerFrequency, sampleRate, fft);
            } else {

                // The waterfall prefers the raw FFT when one is supplied
                float[] waterFFT = new float[fft.length];
                // The waterfall gets its own array sized from fft, so the rows it keeps do not
                // share storage with currentFFT.
                if (rawFFT != null) {
                    System.arraycopy(rawFFT, 0, waterFFT, 0, rawFFT.length);
                } else {
                    System.arraycopy(fft, 0, waterFFT, 0, fft.length);
                }

                waterfallRenderer.addFFT(centerFrequency, sampleRate, waterFFT);
            }
            // A failed channel-power update is printed and skipped so the frame is still shown.
            // The flat active list goes to the large spectrum and the per-technology map goes to
            // the top panel.
            if (manageChannelPowers && applyChannelPowers) {
                try {
                    channelPowerManager.updatePower(centerFrequency,
                            sampleRate, fft);
                    List<Channel> activeChannels = channelPowerManager
                            .getActiveChannels();
                    EnumMap<TechnologyType, List<Channel>> activeMap = channelPowerManager
                            .getActiveMap();

                    dataRenderer.setActiveChannels(activeMap);
                    largeSpectrumRender.setActiveChannels(activeChannels);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Requests a redraw; the drawing thread also repaints continuously on its own.
            postInvalidate();
        }

    }

    /**
     * Zooms the display window by a pinch ratio, clamps it, keeps its low edge at or above zero,
     * and moves the large spectrum's marker to the result.
     */
    public void applyScale(float scale) {

        // The rate is divided by the ratio: a factor of 2 turns 1,000,000 into 500,000 (zoom in),
        // and 0.5 doubles it. A factor of 0 gives infinity, which the int cast turns into
        // Integer.MAX_VALUE before the clamps below.
        int newRate = (int) (currentDisplaySampleRate / scale);
        currentDisplaySampleRate = newRate;
        if (!sweepActive && controllerProvider != null) {

            // With a live controller the rate is kept between 10,000 and 50,000,000 and sent after
            // rounding to sampleRateResolution.
            if (currentDisplaySampleRate > 50000000) {
                currentDisplaySampleRate = 50000000;
            }
            if (currentDisplaySampleRate < 10000) {
                currentDisplaySampleRate = 10000;
            }
            if (controllerProvider != null) {

                long controllerSampleRate = roundPrecision(
                        currentDisplaySampleRate, sampleRateResolution);
                controllerProvider.getController().setSampleRate(
                        controllerSampleRate);
            }
        } else {
            // Without a live controller the only bound is 700,000,000. Reaching it also sets the
            // center to 650,000,000, so the window spans 300,000,000 to 1,000,000,000.
            if (currentDisplaySampleRate > 700000000) {
                currentDisplaySampleRate = 700000000;
                currentDisplayCenterFrequency = 300000000 + (currentDisplaySampleRate / 2);
            }
        }
        // Example: a center of 100,000 with a rate of 1,000,000 puts the low edge at -400,000, so
        // the center moves to 500,000.
        if (currentDisplayCenterFrequency - (currentDisplaySampleRate / 2) < 0) {
            currentDisplayCenterFrequency = currentDisplaySampleRate / 2;
        }
        largeSpectrumRender.setCurrentMainDisplay(
                currentDisplayCenterFrequency, currentDisplaySampleRate);
        postInvalidate();
    }

    /**
     * Shifts the power axis of both panels by the same pixel delta. yOffset keeps the running
     * total for the top panel, while the large spectrum's offset is read back and advanced from
     * its own value.
     */
    public void addYShift(float shift) {
        yOffset += shift;
        dataRenderer.setYOffset(yOffset);
        largeSpectrumRender.setYOffset(largeSpectrumRender.getYOffset() + shift);
        postInvalidate();
    }

    /**
     * Turns a pixel delta into a frequency shift. In every branch bandwidthPerPoint times
     * pointsPerPixel reduces to sampleRate / viewWidth, so the point count only affects float
     * rounding: 100,000,000 Hz across 1000 px makes a 10 px delta worth 1,000,000 Hz.
     */
    public void addXShift(float xOffsetDelta) {
        System.out.println("xOffsetDelta: " + xOffsetDelta);
        // A drag that started on the large spectrum's marker moves the center in the same
        // direction as the finger and uses the large spectrum's effective rate. Other drags move
        // it the opposite way.
        if (dragStartedBelow) {

            long centerFreq = largeSpectrumRender.getEffectiveCenter();
            long sampleRate = largeSpectrumRender.getEffectiveSampleRate();
            int numPoints = largeSpectrumRender.masterFFT.length;

            float bandwidthPerPoint = (float) sampleRate / (float) numPoints;
            int viewWidth = this.getWidth();

            float pointsPerPixel = (float) numPoints / (float) viewWidth;

            float change = xOffsetDelta * bandwidthPerPoint * pointsPerPixel;
            currentDisplayCenterFrequency += (int) change;

            if (!sweepActive && controllerProvider != null) {
                long controllerCenterFrequency = roundPrecision(
                        currentDisplayCenterFrequency,
                        centerFrequencyResolution);

                controllerProvider.getController().setCenterFrequency(
                        controllerCenterFrequency);

            }

            largeSpectrumRender.setCurrentMainDisplay(
                    currentDisplayCenterFrequency, currentDisplaySampleRate);
            postInvalidate();

        } else {

            // When not sweeping, the controller's FFT size is used if a controller is set and 1024
            // otherwise, and the new center is sent after rounding to centerFrequencyResolution.
            if (!sweepActive) {

                long centerFreq = currentDisplayCenterFrequency;
                long sampleRate = currentDisplaySampleRate;
                int numPoints = 1024;
                if (controllerProvider != null) {
                    numPoints = controllerProvider.getController().getFftSize();
                }

                float bandwidthPerPoint = (float) sampleRate
                        / (float) numPoints;
                int viewWidth = this.getWidth();

                float pointsPerPixel = (float) numPoints / (float) viewWidth;

                float change = xOffsetDelta * bandwidthPerPoint
                        * pointsPerPixel;
                currentDisplayCenterFrequency = currentDisplayCenterFrequency
                        - (int) change;
                System.out.println("New Current display center freq: "
                        + currentDisplayCenterFrequency);

                System.out.println("                               : "
                        + currentDisplayCenterFrequency);
                if (controllerProvider != null) {

                    long controllerCenterFrequency = roundPrecision(
                            currentDisplayCenterFrequency,
                            centerFrequencyResolution);
                    controllerProvider.getController().setCenterFrequency(
                            controllerCenterFrequency);
                }
            } else {
                // During a sweep only the local window moves; nothing is sent to the controller.
                System.out.println("BasicFFTView: Sweep is active");
                // Do My Centering Locally
                long centerFreq = currentDisplayCenterFrequency;
                long sampleRate = currentDisplaySampleRate;
                int numPoints = largeSpectrumRender.masterFFT.length;

                float bandwidthPerPoint = (float) sampleRate
                        / (float) numPoints;
                int viewWidth = this.getWidth();

                float pointsPerPixel = (float) numPoints / (float) viewWidth;

                float change = xOffsetDelta * bandwidthPerPoint
                        * pointsPerPixel;
                currentDisplayCenterFrequency = currentDisplayCenterFrequency
                        - (int) change;
            }

            // Both non-marker branches end by moving the large spectrum's marker to the new
            // window.
            largeSpectrumRender.setCurrentMainDisplay(
                    currentDisplayCenterFrequency, currentDisplaySampleRate);

            postInvalidate();
        }
    }

    /**
     * Handles double taps. In the lower landscape panel a tap recenters the display on the tapped
     * frequency, and in the main panel it picks a nearby active channel and opens it in the
     * tracking tab.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Maps the tap's x to a frequency across the large spectrum's window: with center
            // 400,000,000, rate 800,000,000 and width 800, the start is 0 and each pixel is
            // 1,000,000 Hz, so x = 250 retunes to 250,000,000.
            if (!isInMainView(e.getX(), e.getY())) {
                int width = getWidth();
                long START_FREQ = largeSpectrumRender.getDisplayCenterFreq()
                        - (largeSpectrumRender.getDisplaySampleRate() / 2);
                float pixelSize_hz = (float) largeSpectrumRender
                        .getDisplaySampleRate() / (float) width;
                long newFreq = (long) (e.getX() * pixelSize_hz + START_FREQ);

                currentDisplayCenterFrequency = newFreq;
                if (!sweepActive && controllerProvider != null) {
                    long controllerCenterFrequency = roundPrecision(
                            currentDisplayCenterFrequency,
                            centerFrequencyResolution);
                    controllerProvider.getController().setCenterFrequency(
                            controllerCenterFrequency);
                }

                largeSpectrumRender.setCurrentMainDisplay(
                        currentDisplayCenterFrequency,
                        currentDisplaySampleRate);
                postInvalidate();
            } else {
                if (channelPowerManager == null) {
                    return true;
                }
                List<Channel> activeChannels = channelPowerManager
                        .getActiveChannels();

                // Same mapping as above, but across the current display window.
                int width = getWidth();
                long START_FREQ = currentDisplayCenterFrequency
                        - (currentDisplaySampleRate / 2);
                float pixelSize_hz = (float) currentDisplaySampleRate
                        / (float) width;
                long newFreq = (long) (e.getX() * pixelSize_hz + START_FREQ);
                long touchCenterFreq = newFreq;
                List<Channel> possibleTouched = new ArrayList<Channel>();
                for (Channel c : activeChannels) {
                    // A channel becomes a candidate when isInBounds accepts the tapped frequency
                    // with three times the channel's bandwidth.
                    if (c.isInBounds(touchCenterFreq, c.getBandwidth() * 3)) {
                        System.out.println("Touched Channel: "
                                + c.getTechnologyName() + " / "
                                + c.getChannel());
                        possibleTouched.add(c);
                    }
                }
                Channel best = null;

                // Example: the candidates, in order, are UMTS at -60, LTE at -80 and LTE at -70.
                // The first becomes best, the second replaces it as LTE, and the third replaces
                // that on power, leaving LTE at -70.
                for (Channel c : possibleTouched) {
                    // Prefer LTE over UMTS over the rest,
                    // otherwise choose the highest channel power
                    if (best == null) {
                        best = c;
                        continue;
                    }
                    if (c.getTechnologyType() == TechnologyType.LTE
                            && best.getTechnologyType() != TechnologyType.LTE) {
                        best = c;
                    }
                    if (c.getTechnologyType() == TechnologyType.UMTS
                            && (best.getTechnologyType() != TechnologyType.UMTS && best
                            .getTechnologyType() != TechnologyType.LTE)) {
                        best = c;
                    }
                    if (best.getTechnologyType() == c.getTechnologyType()) {
                        if (best.getChannelPower() < c.getChannelPower()) {
                            best = c;
                        }
                    }
                }

                // The tracker view receives the chosen channel only when both exist, and switching
                // to the tracking tab further needs a main view controller.
                if (best != null && channelPowerTrackerView != null) {
                    channelPowerTrackerView.setChannel(best);
                    if (mainViewController != null) {
                        mainViewController.showView(MainViewController.ViewTabType.TRACK);
                    }
                }
            }
            return true;
        }
    }

    protected ChannelPowerTrackerView channelPowerTrackerView = null;
    protected MainViewController mainViewController = null;

    public void setChannelPowerTrackerView(
            ChannelPowerTrackerView channelPowerTrackerView) {
        this.channelPowerTrackerView = channelPowerTrackerView;
    }

    public void setMainViewController(MainViewController mainViewController) {
        this.mainViewController = mainViewController;
    }

    /**
     * The gesture detector sees every event first, and only events it does not consume reach the
     * pinch and drag logic. Returning true keeps the view receiving the rest of each touch
     * sequence.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {

        } else if (processTouchEvent(event)) {

        }

        return true;
    }

    public boolean processTouchEvent(MotionEvent ev) {
        return processMainTouchEvent(ev);
    }

    /**
     * In portrait the whole view counts as the main panel; in landscape only points above the top
     * panel's height do.
     */
    protected boolean isInMainView(float x, float y) {
        return isPortrait() || y < getTopDataHeight();
    }

    /**
     * Touch state kept across calls to processMainTouchEvent; ACTION_UP clears all the flags.
     */
    boolean inScale = false;
    float firstX1 = 0;
    float firstY1 = 0;
    float firstX2 = 0;
    float firstY2 = 0;
    float firstDist = 0;
    boolean possibleSwipe = false;
    boolean dragForBottom = false;
    float firstDragY = 0;
    float firstDragX = 0;
    long firstDragCenter = 0;
    float lastX = 0;
    float lastY = 0;
    boolean dragStartedBelow = false;

    boolean inDrag = false;

    /**
     * Two pointers run a pinch zoom through applyScale. One pointer drags the window: vertical
     * movement shifts the power axis and horizontal movement pans the center frequency.
     */
    public boolean processMainTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            inScale = false;
            inDrag = false;
            possibleSwipe = false;
            dragForBottom = false;
            dragStartedBelow = false;
        } else {
            // With zero margins a down event marks a swipe only when its x lies outside the view,
            // so a down inside the view never sets one.
            float sideMargins = 0;
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !possibleSwipe) {
                float x0 = ev.getX();
                possibleSwipe = x0 < sideMargins
                        || x0 > getWidth() - sideMargins;
            }

            if (ev.getPointerCount() == 2) {
                // A pinch starts only on an event with no history while no pinch is running; both
                // pointer positions are recorded.
                if (ev.getHistorySize() == 0 && !inScale) {
                    inScale = true;
                    firstX1 = ev.getX(0);
                    firstY1 = ev.getY(0);
                    firstX2 = ev.getX(1);
                    firstY2 = ev.getY(1);

                    firstDist = distance(firstX1, firstY1, firstX2, firstY2);
                    // A pinch whose first pointer lies outside the main panel is abandoned.
                    if (!isInMainView(ev.getX(), ev.getY())) {
                        inScale = false;
                    }
                } else if (inScale) {
                    float newDist = distance(ev.getX(0), ev.getY(0), ev.getX(1),
                            ev.getY(1));

                    // Each step compares with the previous distance rather than the first, so zoom
                    // compounds: 200 to 220 px gives 1.1, then 220 to 242 gives 1.1 again. A
                    // starting distance of 0 passes 0 to applyScale.
                    float scaleFactor = 0;
                    if (firstDist != 0) {
                        scaleFactor = (newDist / firstDist);
                    }

                    applyScale(scaleFactor);
                    firstDist = newDist;
                }
            } else if (ev.getPointerCount() == 1) {
                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    if (inScale) {
                        // continue
                    } else {
                        // Drag handling based on historical points, currently disabled
                        boolean working = false;
                        if (working) {
                            float x0 = ev.getHistoricalX(0);
                            float y0 = ev.getHistoricalY(0);
                            float x1 = ev.getX();
                            float y1 = ev.getY();

                            float ydelta = y1 - y0;
                            float xdelta = x1 - x0;
                            addYShift(ydelta);
                            if (!possibleSwipe) {
                                if (!isInMainView(x0, y0)) {
                                    if (largeSpectrumRender.isInMainViewMarker(x0, y0)) {
                                        dragStartedBelow = true;
                                        addXShift(xdelta);
                                    }
                                } else {
                                    float difference = x1 - firstDragX;
                                    float change = (difference / getWidth());
                                    currentDisplayCenterFrequency = (long) (firstDragCenter - (currentDisplaySampleRate * change));

                                    if (controllerProvider != null && !sweepActive) {
                                        long controllerCenterFrequency = roundPrecision(
                                                currentDisplayCenterFrequency,
                                                centerFrequencyResolution);
                                        controllerProvider.getController()
                                                .setCenterFrequency(
                                                        controllerCenterFrequency);
                                    }

                                    largeSpectrumRender
                                            .setCurrentMainDisplay(
                                                    currentDisplayCenterFrequency,
                                                    currentDisplaySampleRate);
                                    postInvalidate();
                                }
                            }
                        } else if (!inDrag) {
                            inDrag = true;
                            if (ev.getHistorySize() > 0) {
                                lastX = ev.getHistoricalX(0);
                                lastY = ev.getHistoricalY(0);
                            } else {
                                lastX = ev.getX();
                                lastY = ev.getY();
                            }
                            firstDragX = lastX;
                            firstDragY = lastY;

                            firstDragCenter = currentDisplayCenterFrequency;

                            if (!isInMainView(ev.getX(), ev.getY())) {
                                inDrag = false;
                            }
                        } else if (inDrag) {
                            float x0;
                            float y0;
                            float x1;
                            float y1;

                            x0 = lastX;
                            y0 = lastY;
                            x1 = ev.getX();
                            y1 = ev.getY();

                            // Vertical movement is measured from lastY, while horizontal movement
                            // is measured from the drag start: center = firstDragCenter - rate *
                            // (x1 - firstDragX) / width. With rate 1,000,000 and width 1000,
                            // moving 250 px right lowers the center by 250,000, and rounding does
                            // not build up across events.
                            float ydelta = y1 - y0;
                            float xdelta = x1 - x0;
                            addYShift(ydelta);
                            lastY = y1;
                            if (!possibleSwipe) {
                                float difference = x1 - firstDragX;
                                float change = (difference / getWidth());
                                currentDisplayCenterFrequency = (long) (firstDragCenter - (currentDisplaySampleRate * change));

                                if (controllerProvider != null && !sweepActive) {

                                    long controllerCenterFrequency = roundPrecision(
                                            currentDisplayCenterFrequency,
                                            centerFrequencyResolution);
                                    controllerProvider.getController()
                                            .setCenterFrequency(
                                                    controllerCenterFrequency);
                                }

                                largeSpectrumRender
                                        .setCurrentMainDisplay(
                                                currentDisplayCenterFrequency,
                                                currentDisplaySampleRate);
                                postInvalidate();
                            } else {

                                inDrag = true;
                                lastY = y1;

                            }
                        }
                    }
                }
            }
        }

        // Always false, so onTouchEvent's result does not depend on it.
        return false;
    }

    /**
     * Euclidean distance between two touch points, used for the pinch ratio.
     */
    public static float distance(float x0, float y0, float x1, float y1) {
        float x = x1 - x0;
        float y = y1 - y0;

        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * Rounds to the nearest multiple of precision: 935,234,567 with precision 100,000 gives
     * 9352.34567, which rounds to 9352 and returns 935,200,000. Halves round up, so 50 with
     * precision 100 gives 100, and a precision of 0 returns 0.
     */
    public static long roundPrecision(long val, long precision) {
        double valNew = ((double) val) / ((double) precision);
        valNew = Math.round(valNew);
        return (long) (valNew * precision);

    }
}
