/*
 * A SurfaceView that plots a live spectrum: a top panel drawn by FFTDataRenderer, and below it
 * either a waterfall (portrait) or a large full-spectrum view (landscape with showFullSpectrum).
 * Frames arrive through handleFft, which publishes a copy as currentFFT, feeds the waterfall or
 * large spectrum depending on orientation, and refreshes channel powers. A background thread
 * started from surfaceCreated draws continuously, reading fields that handleFft and the touch
 * handlers write. Pinch, drag and double tap change the displayed center and span; when no sweep
 * is active and a controller provider is set, these changes are also sent to the controller after
 * rounding with roundPrecision.
 */
package com.telvovan.mobile.sa.fft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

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

public class BasicFFTView extends SurfaceView implements FFTHandler {

	public static final boolean ADD_DUMMY_FRAMES = false;
	public static final String TAG = "BasicFFTView";
	
	long pcenter;
	float[] pfft;
	long prate;
	float[] prawfft;
	
	protected DataControllerProvider controllerProvider = null;
	
	protected WaterfallRenderer waterfallRenderer = null;
	protected LargeSpectrumRenderer largeSpectrumRender = null;
	protected ChannelPowerManager channelPowerManager = null;
	protected float period = .5f;
	protected int currentWidth = 1;
	protected float newPeriod = .5f;
	protected boolean paused = false;

	/**
	 * Accumulated vertical offset; addYShift adds each drag delta and hands the running total to
	 * dataRenderer.
	 */
	protected float yOffset = 300f;
	
	/**
	 * Center and rate of the most recent accepted frame, written by handleFft, which the top panel
	 * uses to place currentFFT within the display window.
	 */
	protected long currentSampleRate = 0;
	/**
	 * Replaced as a whole array by handleFft and read by the render thread; volatile makes the new
	 * reference visible to that thread.
	 */
	protected volatile float[] currentFFT = null;
	/**
	 * The first accepted frame sets the display window to the data's own center and rate, then
	 * this flag is cleared.
	 */
	protected boolean firstSample = true;
	/**
	 * The frequency window that is drawn, kept apart from the data's center and rate so the view
	 * can pan and zoom independently of the incoming frames.
	 */
	protected long currentDisplayCenterFrequency = 800*1000*1000;
	protected long currentDisplaySampleRate = 1*1000*1000;

	protected long currentCenter = 935200000;
	
	protected FFTDataRenderer dataRenderer = null;
	protected Paint bgPaint = null;
	protected Paint outlinePaint = null;
	/**
	 * In landscape this decides whether the lower large-spectrum panel is drawn and whether the
	 * top panel takes 70% of the height or almost all of it.
	 */
	protected boolean showFullSpectrum = true;
	protected GestureDetector gestureDetector = null;
	protected Vibrator vibrator = null;
	
	/**
	 * While true, the top panel plots the large spectrum's masterFFT, and pan and zoom change only
	 * the display, not the controller.
	 */
	protected boolean sweepActive = false;
	
	protected boolean manageChannelPowers = true;
	
	/**
	 * Step used by roundPrecision before a center frequency is sent to the controller; with
	 * 100000, 935240000 becomes 935200000. The default of 1 leaves values unchanged.
	 */
	protected long centerFrequencyResolution = 1l;
	protected long sampleRateResolution = 1l;
	
	long lastSampleTime = 0;
	
	public void setChannelPowerManagementEnabled(boolean enabled) {
		this.manageChannelPowers = enabled;
	}
	
	public boolean isChannelPowerManagementEnabled() {
		return this.manageChannelPowers;
	}
	
	/**
	 * Only stored; it takes effect the next time a gesture or setSweepActive retunes the
	 * controller.
	 */
	public void setCenterFrequencyResolution(long res) {
		System.out.println("setCenterFrequencyResolution(" + res + ")");
		this.centerFrequencyResolution = res;
	}
	
	public long getCenterFrequencyResolution() {
		return this.centerFrequencyResolution;
	}
	
	public void setSampleRateResolution(long res) {
		System.out.println("setSampleRateResolution(" + res + ")");
		this.sampleRateResolution = res;
	}
	
	public long getSampleRateResolution() {
		return this.sampleRateResolution;
	}
	
	/**
	 * All three constructors finish with initView, so every instance has its renderers, paints and
	 * surface callback.
	 */
	public BasicFFTView(Context context) {
		super(context);
		initView();
	}
	
	public BasicFFTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public BasicFFTView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Creates the renderers, paints and gesture detector, and registers the surface callback that
	 * owns the render thread.
	 */
	protected void initView() {
		super.setFocusableInTouchMode(true);
		this.dataRenderer = new FFTDataRenderer();
		this.waterfallRenderer = new WaterfallRenderer();
		this.largeSpectrumRender = new LargeSpectrumRenderer();
		this.channelPowerManager = new ChannelPowerManager();
		
		this.bgPaint = new Paint();
		this.bgPaint.setColor(Color.BLACK);
		this.bgPaint.setStyle(Paint.Style.FILL);
		
		this.outlinePaint = new Paint();
		this.outlinePaint.setColor(Color.LTGRAY);
		this.outlinePaint.setStyle(Paint.Style.STROKE);
		
		// onTouchEvent passes each event to this detector before the drag and pinch logic;
		// MyGestureDetector handles double taps.
		this.gestureDetector = new GestureDetector(new MyGestureDetector());
		this.vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		// The callback keeps its own width and height and defines its own getWidth and getHeight,
		// so inside draw these give the surface frame size. isPortrait, isLandscape and
		// getTopDataHeight still use the view's size.
		getHolder().addCallback(new SurfaceHolder.Callback() {
			int width = 0;
			int height = 0;
			// Set by the UI thread and read on every pass of the render loop; volatile lets the
			// loop see the change and exit.
			volatile boolean running = false;
			Thread renderThread = null;

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// These values are overwritten from the surface frame on every drawn frame, so
				// this mainly covers the time before the first frame.
				this.width = width;
				this.height = height;
			}

			@Override
			public void surfaceCreated(final SurfaceHolder holder) {
				// Each created surface starts a new thread that locks, draws and posts frames
				// until surfaceDestroyed clears running and waits for it to end.
				this.running = true;
                // Render loop runs until the surface is destroyed
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        // The loop has no delay of its own; the frame rate depends on how long
                        // lockCanvas and draw take.
                        while (running) {
                            // lockCanvas returns null when no surface is available; the frame is
                            // skipped and the loop tries again.
                            Canvas c = holder.lockCanvas();
                            if (c != null) {
                                int frameWidth = holder.getSurfaceFrame().width();
                                width = frameWidth;
                                int frameHeight = holder.getSurfaceFrame().height();
                                height = frameHeight;
                                // Resolves to the callback's own draw method, not View.draw.
                                draw(c);
                                holder.unlockCanvasAndPost(c);
                            }
                        }
                    }
                };

                renderThread = new Thread(r);
                renderThread.start();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Clearing running and then joining means no frame is being drawn once this method
				// returns. An interrupt during the wait is re-flagged on the current thread.
				this.running = false;
				if (renderThread != null) {
					try {
						renderThread.join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					renderThread = null;
				}
			}
			
			protected int getHeight() {
				return this.height;
			}
			
			protected int getWidth() {
				return this.width;
			}
			
			// Layout example with height 1000 in portrait: the top panel starts at y=10 and is 300
			// high; the waterfall starts at wy=315 and is 1000-315-10+5=680 high, so it ends at
			// 995.
			protected void draw(Canvas c) {
				try {
					c.drawRect(new Rect(0, 0, this.width + 0, this.height + 0), bgPaint);

					float leftRightPad = 10;
					float topBottomPad = 10;

					float x = 0 + leftRightPad;
					float y = 0 + topBottomPad;
					float dataWidth = getWidth() - (2 * leftRightPad);
					float dataHeight = getTopDataHeight();
					
					// Each shared field is read once, so every use within this frame sees the same
					// value even if a touch or a new frame changes it meanwhile.
					long displayCenter = currentDisplayCenterFrequency;
					long displayRate = currentDisplaySampleRate;
					long dataCurrentCenter = currentCenter;
					long dataCurrentRate = currentSampleRate;
					
					// Frequency labels appear only in landscape, and alternate power labels only
					// in portrait.
					dataRenderer.setDrawFrequencyLabels(isLandscape());
					dataRenderer.setDrawPowerLabels(true);
					dataRenderer.setDrawAlternatePowerLabels(!isLandscape());
					// The waterfall's divisions are set only in portrait, because the waterfall is
					// drawn only there.
					if (isPortrait()) {
						dataRenderer.setFrequencyDivisions(6);
						waterfallRenderer.setFrequencyDivisions(6);
					} else {
						dataRenderer.setFrequencyDivisions(10);
					}
					// With a sweep running or no controller, the top panel draws the large
					// spectrum's masterFFT against its effective span; otherwise it draws the
					// latest frame against its own center and rate.
					if (sweepActive || controllerProvider == null) {
						dataRenderer.draw(c, x, y, dataWidth, dataHeight, displayCenter, displayRate, largeSpectrumRender.getEffectiveCenter(), largeSpectrumRender.getEffectiveSampleRate(), largeSpectrumRender.masterFFT);						
					} else {
						dataRenderer.draw(c, x, y, dataWidth, dataHeight, displayCenter, displayRate, dataCurrentCenter, dataCurrentRate, currentFFT);
					}
					c.drawRect(new RectF(x, y, x + dataWidth, y + dataHeight), outlinePaint);
					
					if (isPortrait()) {
						float wx = x;
						float wy = y + dataHeight + 5;
						float waterfallh = getHeight() - wy - topBottomPad + 5;
						float waterfallw = dataWidth;
						
						waterfallRenderer.draw(c, wx, y + dataHeight + 5, waterfallw, waterfallh, displayCenter, displayRate);						
						c.drawRect(new RectF(wx, wy, wx + waterfallw, wy + waterfallh), outlinePaint);
					} else if (showFullSpectrum) {
						float wx = x;
						float wy = y + dataHeight + 5;
						float waterfallh = getHeight() - wy - topBottomPad + 5;
						float waterfallw = dataWidth;
						
						largeSpectrumRender.draw(c, wx, y + dataHeight + 5, waterfallw, waterfallh);						
						c.drawRect(new RectF(wx, wy, wx + waterfallw, wy + waterfallh), outlinePaint);
					}
				} catch (Exception e) {
					System.err.println("Problem in BasicFFTView::draw()");
					e.printStackTrace();
				}
			}
		});
	}
	
	public void updateLargeFrequencyBounds(long freqStart, long freqEnd, long resolution) {
		this.largeSpectrumRender.updateBounds(freqStart, freqEnd, resolution);
	}
	
	/**
	 * Changes only what is drawn; it does not retune the controller or move the large spectrum's
	 * main-display marker.
	 */
	public void setDisplayCenterFrequency(long freq) {
		System.out.println("setDisplayCenterFrequency(" + freq + ")");
		this.currentDisplayCenterFrequency = freq;
	}
	
	public void setDisplaySampleRate(long sampleRate) {
		System.out.println("setDisplaySampleRate(" + sampleRate + ")");
		this.currentDisplaySampleRate = sampleRate;
	}
	
	public void setDisplayConfiguration(long centerFrequency, long sampleRate) {
		System.out.println("setDisplayConfiguration(" + centerFrequency + ", " + sampleRate + ")");
		this.currentDisplayCenterFrequency = centerFrequency;
		this.currentDisplaySampleRate = sampleRate;
	}
	
	public long getDisplayCenterFrequency() {
		return this.currentDisplayCenterFrequency;
	}
	
	public long getDisplaySampleRate() {
		return this.currentDisplaySampleRate;
	}
	
	/**
	 * Clears channel powers and both renderer histories; currentFFT and the display window are
	 * kept.
	 */
	public void clearData() {
		this.channelPowerManager.clear();
		this.largeSpectrumRender.clear();
		this.waterfallRenderer.clear();
	}
	
	/**
	 * Leaving sweep mode retunes the controller to the current display window, rounded to the
	 * configured resolutions.
	 */
	public void setSweepActive(boolean sweepActive) {
		this.sweepActive = sweepActive;
		this.dataRenderer.setSweepActive(sweepActive);
		this.largeSpectrumRender.setSweepActive(sweepActive);
		if (!sweepActive && controllerProvider != null) {
			long controllerCenterFrequency = roundPrecision(this.currentDisplayCenterFrequency, this.centerFrequencyResolution);
			long controllerSampleRate = roundPrecision(this.currentDisplaySampleRate, this.sampleRateResolution);
			controllerProvider.getController().setCenterFrequency(controllerCenterFrequency);
			controllerProvider.getController().setSampleRate(controllerSampleRate);
		}
	}

	public void setControllerProvider(DataControllerProvider controllerProvider) {
		this.controllerProvider = controllerProvider;
		// The connected state is read once here, not on each frame.
		this.dataRenderer.setConnected(this.controllerProvider != null && this.controllerProvider.isConnected());
		postInvalidate();
	}
	
	/**
	 * A square view counts as portrait.
	 */
	public boolean isLandscape() {
		return getWidth() > getHeight();
	}
	
	public boolean isPortrait() {
		return !isLandscape();
	}
	
	/**
	 * For height 1000: portrait gives 300, landscape with the full spectrum gives 700, and
	 * landscape without it gives 980.
	 */
	protected float getTopDataHeight() {
		float result = getHeight() - 20;
		if (isPortrait()) {
			result = getHeight() * .3f;
		} else if (this.showFullSpectrum) {
			result = getHeight() * .7f;
		}
		return result;
	}

	/**
	 * The overloads chain to the five-argument form with no raw data and channel-power updates
	 * turned on.
	 */
	@Override
	public void handleFft(long currentCenter, long currentRate, float[] fullFFT) {
		handleFft(currentCenter, currentRate, fullFFT, null);
	}
	
	public void handleFft(long currentCenter, long currentRate, float[] fullFFT, float[] rawFFT) {
		handleFft(currentCenter, currentRate, fullFFT, rawFFT, true);
	}
	
	/**
	 * Frames are dropped while paused or when the center or rate is the -1 marker.
	 */
	public void handleFft(long currentCenter, long currentRate, float[] fullFFT, float[] rawFFT, boolean updateChannelPowers) {
		if (paused)
			return;
		if (currentCenter == -1 || currentRate == -1)
			return;
		this.currentSampleRate = currentRate;
		this.currentCenter = currentCenter;
		// A fresh buffer is filled and then published, so the render thread never sees a
		// partly written spectrum.
		float[] newFFT = new float[fullFFT.length];
		System.arraycopy(fullFFT, 0, newFFT, 0, fullFFT.length);
		currentFFT = newFFT;
		if (firstSample) {
			this.currentDisplayCenterFrequency = currentCenter;
			this.currentDisplaySampleRate = currentRate;
			this.largeSpectrumRender.setCurrentMainDisplay(this.currentDisplayCenterFrequency, this.currentDisplaySampleRate);
			firstSample = false;
		}
		// In landscape, fullFFT goes to the large spectrum without a copy. In portrait, the
		// waterfall gets its own copy, taken from rawFFT when present. The copy is sized from
		// fullFFT, so rawFFT must be no longer than fullFFT.
		if (isLandscape()) {
			this.largeSpectrumRender.addFFT(currentCenter, currentRate, fullFFT);
		} else {
			float[] fftCopy = new float[fullFFT.length];
			if (rawFFT != null) {
				System.arraycopy(rawFFT, 0, fftCopy, 0, rawFFT.length);
			} else {
				System.arraycopy(fullFFT, 0, fftCopy, 0, fullFFT.length);
			}
			waterfallRenderer.addFFT(currentCenter, currentRate, fftCopy);
		}
		// A failure in the channel-power update is printed and does not stop the frame from being
		// displayed.
		if (manageChannelPowers && updateChannelPowers) {
			try {
				channelPowerManager.updatePower(currentCenter, currentRate, fullFFT);
				List<Channel> activeChannels = channelPowerManager.getActiveChannels();
				EnumMap<TechnologyType, List<Channel>> activeChannelMap = channelPowerManager.getActiveMap();
				this.dataRenderer.setActiveChannels(activeChannelMap);
				largeSpectrumRender.setActiveChannels(activeChannels);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		postInvalidate();
	}
	
	/**
	 * The rate is divided by scale, so spreading the fingers (scale above 1) narrows the span: 10
	 * MHz at scale 1.1 becomes about 9.09 MHz. A scale of 0 gives Infinity, which the int cast
	 * turns into Integer.MAX_VALUE before the clamps below reduce it.
	 */
	public void applyScale(float scale) {
		int newRate = (int)(this.currentDisplaySampleRate / scale);
		this.currentDisplaySampleRate = newRate;
		// With a live controller and no sweep, the span stays within 10 kHz to 50 MHz. The value
		// sent is rounded to the resolution and is never less than one resolution step.
		if (!sweepActive && controllerProvider != null) {
			if (this.currentDisplaySampleRate > 50000000)
				this.currentDisplaySampleRate = 50000000;
			if (this.currentDisplaySampleRate < 10000)
				this.currentDisplaySampleRate = 10000;
			if (controllerProvider != null) {
				long csr = Math.max(roundPrecision(this.currentDisplaySampleRate, this.sampleRateResolution), this.sampleRateResolution);
				this.controllerProvider.getController().setSampleRate(csr);
			}
		} else {
			// In sweep or disconnected mode, the span is capped at 700 MHz and the center moves to
			// 300 MHz + 350 MHz = 650 MHz.
			if (this.currentDisplaySampleRate > 700000000) {
				this.currentDisplaySampleRate = 700000000;
				this.currentDisplayCenterFrequency = 300000000 + (this.currentDisplaySampleRate / 2);
			}
		}
		// This keeps the lower edge from going below 0 Hz: a 700 MHz span centered at 300 MHz
		// would start at -50 MHz, so the center moves to 350 MHz.
		if (this.currentDisplayCenterFrequency - this.currentDisplaySampleRate / 2 < 0)
			this.currentDisplayCenterFrequency = this.currentDisplaySampleRate / 2;
		this.largeSpectrumRender.setCurrentMainDisplay(this.currentDisplayCenterFrequency, this.currentDisplaySampleRate);
		postInvalidate();
	}

	public void addYShift(float yOffsetDelta) {
		this.yOffset += yOffsetDelta;
		// dataRenderer gets the accumulated total, while the large spectrum has the same delta
		// added to its own offset.
		this.dataRenderer.setYOffset(yOffset);
		this.largeSpectrumRender.setYOffset(this.largeSpectrumRender.getYOffset() + yOffsetDelta);
		postInvalidate();
	}

	/**
	 * In both modes the shift equals rate divided by view width per pixel, because fftSize
	 * cancels: a 100 MHz rate on a 1000 px view moves 100 kHz per pixel. A drag that started in
	 * the lower panel moves the center in the finger's direction; otherwise the center moves
	 * opposite to the finger.
	 */
	public void addXShift(float xOffsetDelta) {
		System.out.println("xOffsetDelta: " + xOffsetDelta);
		if (dragStartedBelow) {
			largeSpectrumRender.getEffectiveCenter();
			long rate = largeSpectrumRender.getEffectiveSampleRate();
			int fftSize = largeSpectrumRender.masterFFT.length;
			float pixelSized = (float)rate / fftSize;
			int pixelWidth = getWidth();
			float bucketSize = (float)fftSize / pixelWidth;
			currentDisplayCenterFrequency += (int)(xOffsetDelta * pixelSized * bucketSize);
			if (!sweepActive && controllerProvider != null) {
				long controllerCenterFrequency = roundPrecision(this.currentDisplayCenterFrequency, this.centerFrequencyResolution);
				controllerProvider.getController().setCenterFrequency(controllerCenterFrequency);
			}
			largeSpectrumRender.setCurrentMainDisplay(currentDisplayCenterFrequency, currentDisplaySampleRate);
			postInvalidate();
		} else {
			if (!sweepActive) {
				long oldCenterFrequency = currentDisplayCenterFrequency;
				long sampleRate = currentDisplaySampleRate;
				// The controller's FFT size is used when available and 1024 otherwise; either way
				// it cancels out of the Hz-per-pixel product.
				int fftSize = 1024;					 
				if (controllerProvider != null) {
					fftSize = controllerProvider.getController().getFftSize();
				}
				float pixelSized = (float)sampleRate / fftSize;
				int pixelWidth = getWidth();
				float bucketSize = (float)fftSize / (float)pixelWidth;
				currentDisplayCenterFrequency = oldCenterFrequency - (int)(xOffsetDelta * pixelSized * bucketSize);
				
				System.out.println("New Current display center freq: " + currentDisplayCenterFrequency);
				
				System.out.println("                               : " + currentDisplayCenterFrequency);

				if (controllerProvider != null) {
					long controllerCenterFrequency = roundPrecision(this.currentDisplayCenterFrequency, this.centerFrequencyResolution);
					controllerProvider.getController().setCenterFrequency(controllerCenterFrequency);
				}
			} else {
				System.out.println("BasicFFTView: Sweep is active");
				long oldCenterFrequency = currentDisplayCenterFrequency;
				long sampleRate = currentDisplaySampleRate;					 
				int fftSize = largeSpectrumRender.masterFFT.length;
				float pixelSized = (float)sampleRate / fftSize;
				int pixelWidth = getWidth();
				float bucketSize = (float)fftSize / (float)pixelWidth;
				currentDisplayCenterFrequency = oldCenterFrequency - (int)(xOffsetDelta * pixelSized * bucketSize);
			}
			largeSpectrumRender.setCurrentMainDisplay(currentDisplayCenterFrequency, currentDisplaySampleRate);
			postInvalidate();
		}
	}
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap in the lower panel re-centers on the tapped frequency, start + x * rate
			// / width. For a 1000 MHz span centered at 500 MHz on a 1000 px view, x=250 gives 250
			// MHz.
			if (!isInMainView(e.getX(), e.getY())) {
				int pixelWidth = getWidth();
				long START_FREQ = largeSpectrumRender.getDisplayCenterFreq() - (largeSpectrumRender.getDisplaySampleRate() / 2);
				float pixelSize_hz = (float)largeSpectrumRender.getDisplaySampleRate() / pixelWidth;
				long newFreq = (long) (e.getX() * pixelSize_hz + START_FREQ);
				currentDisplayCenterFrequency = newFreq;
				if (!sweepActive && controllerProvider != null) {
					long controllerCenterFrequency = roundPrecision(currentDisplayCenterFrequency, centerFrequencyResolution);
					controllerProvider.getController().setCenterFrequency(controllerCenterFrequency);
				}
				largeSpectrumRender.setCurrentMainDisplay(currentDisplayCenterFrequency, currentDisplaySampleRate);
				postInvalidate();
			} else {
				// A double tap in the main panel maps x into the display window, then collects
				// active channels whose isInBounds accepts that frequency with three times the
				// channel's bandwidth.
				if (channelPowerManager != null) {
					List<Channel> activeChannels = channelPowerManager.getActiveChannels();
					int pixelWidth = getWidth();
					long START_FREQ = currentDisplayCenterFrequency - (currentDisplaySampleRate / 2);
					float pixelSize_hz = (float)currentDisplaySampleRate / pixelWidth;
					long newFreq = (long) (e.getX() * pixelSize_hz + START_FREQ);
					long touchCenterFreq = newFreq;
					List<Channel> possibleTouched = new ArrayList<Channel>();
					for (Channel c : activeChannels) {
						if (c.isInBounds(touchCenterFreq, c.getBandwidth() * 3)) {
							System.out.println("Touched Channel: " + c.getTechnologyName() + " / " +  c.getChannel());
							possibleTouched.add(c);
						}
					}
					// Prefer LTE, then UMTS, then the strongest channel of the same technology
					Channel best = null;
					for (Channel c : possibleTouched) {
						if (best == null) {
							best = c;
							continue;
						}
						if (c.getTechnologyType() == TechnologyType.LTE && best.getTechnologyType() != TechnologyType.LTE) {
							best = c;
						}
						if (c.getTechnologyType() == TechnologyType.UMTS && (best.getTechnologyType() != TechnologyType.UMTS && best.getTechnologyType() != TechnologyType.LTE)) {
							best = c;
						}
						if (best.getTechnologyType() == c.getTechnologyType() && best.getChannelPower() < c.getChannelPower()) {
							best = c;
						}
					}
					// The Track tab opens only when both the tracker view and the main view
					// controller are set; the tap is reported as handled in every case.
					if (best != null && channelPowerTrackerView != null) {
						channelPowerTrackerView.setChannel(best);
						if (mainViewController != null) {
							mainViewController.showView(MainViewController.ViewTabType.TRACK);
							return true;
						}
					}
				}
			}
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
	}
	
	protected ChannelPowerTrackerView channelPowerTrackerView = null;
	
	public void setChannelPowerTrackerView(ChannelPowerTrackerView cptv) {
		this.channelPowerTrackerView = cptv;
	}
	
	protected MainViewController mainViewController = null;
	
	public void setMainViewController(MainViewController controller) {
		this.mainViewController = controller;
	}

	/**
	 * Every event is consumed. An event the gesture detector handles does not reach the drag and
	 * pinch logic.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (gestureDetector.onTouchEvent(ev))
			return true;
		if (processTouchEvent(ev))
			return true;
		return true;
	}
	
	public boolean processTouchEvent(final MotionEvent ev) {
		return processMainTouchEvent(ev);
	}
	
	/**
	 * In portrait the whole view counts as the main view; in landscape only the part above the top
	 * panel's height does.
	 */
	protected boolean isInMainView(float x, float y) {
		return isPortrait() || (y < getTopDataHeight());
	}
	
	public boolean processMainTouchEvent(final MotionEvent ev) {
		boolean result = false;
		// Lifting a finger ends every gesture: pinch, drag, swipe and lower-panel drag all reset.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			inScale = false;
			inDrag = false;
			possibleSwipe = false;
			dragForBottom = false;
			dragStartedBelow = false;
		} else {
			// With a padding of 0, possibleSwipe is set only for a down event at x below 0 or
			// beyond the view width.
			float sidePadding = 0;
			if (ev.getAction() == MotionEvent.ACTION_DOWN && !possibleSwipe) {
				float x0 = ev.getX();
				possibleSwipe = (x0 < sidePadding) || (x0 > getWidth() - sidePadding);
			}
			// A pinch starts on a two-pointer event with no history, and is dropped if the first
			// pointer is outside the main view. Later events scale by the ratio to the previous
			// distance and then store the new distance, so 200 px to 220 px gives a scale of 1.1.
			if (ev.getPointerCount() == 2) {
				if (ev.getHistorySize() == 0 && !inScale) {
					inScale = true;
					firstX1 = ev.getX(0);
					firstY1 = ev.getY(0);
					firstX2 = ev.getX(1);
					firstY2 = ev.getY(1);
					firstDist = distance(firstX1, firstY1, firstX2, firstY2);
					
					if (!isInMainView(ev.getX(), ev.getY())) {
						inScale = false;
					}
				
				} else if (inScale) {
					float newDist = distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
					float scale = 0;
					if (firstDist != 0)
						scale = newDist / firstDist;
					applyScale(scale);
					firstDist = newDist;
				}
			} else if (ev.getPointerCount() == 1 && ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (!inScale) {
					boolean oldStuff = false;
					if (oldStuff)
					{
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
								float currentX = x1;
								float totalXDelta = currentX - firstDragX;
								float change = totalXDelta / getWidth();
								this.currentDisplayCenterFrequency = (long) (firstDragCenter - (currentDisplaySampleRate * change));
								if (controllerProvider != null && !this.sweepActive) {
									long controllerCenterFrequency = roundPrecision(this.currentDisplayCenterFrequency, this.centerFrequencyResolution);
									controllerProvider.getController().setCenterFrequency(controllerCenterFrequency);
								}
								this.largeSpectrumRender.setCurrentMainDisplay(currentDisplayCenterFrequency, currentDisplaySampleRate);
								postInvalidate();
							}
						}
					}
					else
					{
						// The first single-finger move records the start point and the center at
						// that moment; a drag that begins outside the main view is dropped.
						if (!inDrag)
						{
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
						}
						else if (inDrag)
						{
							// The vertical shift is applied in steps, but the center is computed
							// from the total offset since the drag began, so truncation does not
							// build up. On a 1000 px view with a 10 MHz span, dragging +100 px
							// lowers the center by 1 MHz.
							float x0 = lastX;
							float y0 = lastY;
							float x1 = ev.getX();
							float y1 = ev.getY();
							float ydelta = y1 - y0;
							float xDelta = x1 - x0;
							addYShift(ydelta);
							lastX = x1;
							lastY = y1;
							if (!possibleSwipe)
							{
								float currentX = x1;
								float totalXDelta = currentX - firstDragX;
								float change = totalXDelta / getWidth();
								this.currentDisplayCenterFrequency = (long) (firstDragCenter - (currentDisplaySampleRate * change));
								if (controllerProvider != null && !this.sweepActive)
								{
									long controllerCenterFrequency = roundPrecision(this.currentDisplayCenterFrequency, this.centerFrequencyResolution);
									controllerProvider.getController().setCenterFrequency(controllerCenterFrequency);
								}
								this.largeSpectrumRender.setCurrentMainDisplay(currentDisplayCenterFrequency, currentDisplaySampleRate);
								postInvalidate();
							}
							else
							{
								// During a possible swipe, only the vertical position is tracked
								// and the center stays put.
								inDrag = true;
								lastY = y1;
							}
						}
					}
				}
			}
		}
		// Always false; onTouchEvent consumes the event regardless.
		return result;
	}
	
	/**
	 * Pinch state: the starting pointer positions and the last measured finger distance, reset by
	 * ACTION_UP through inScale.
	 */
	float firstX1 = 0f;
	float firstY1 = 0f;
	float firstX2 = 0f;
	float firstY2 = 0f;
	float firstDist = 0f;
	boolean possibleSwipe = false;
	
	boolean inScale = false;
	boolean dragForBottom = false;
	float firstDragY = 0f;
	float firstDragX = 0f;
	long firstDragCenter = 0;
	float lastX = 0f;
	float lastY = 0f;
	/**
	 * Read by addXShift to choose the lower-panel pan direction and scale; cleared on ACTION_UP.
	 */
	boolean dragStartedBelow = false;

	boolean inDrag = false;
	
	public static float distance(float x0, float y0, float x1, float y1) {
		float x = x1 - x0;
		float y = y1 - y0;
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Rounds to the nearest multiple of precision, with halves rounded toward positive infinity by
	 * Math.round: 1250 with 100 gives 1300, and -1250 gives -1200. A precision of 0 gives 0.
	 */
	public static long roundPrecision(long in, long precision) {
		double t = (double)in / precision;
		t = Math.round(t);
		return (long) (t * precision);
	}
}
