/*
 * Renders a spectrum-analyzer waterfall onto an Android Canvas. FFT rows come in through addFFT
 * into a shared sample history, which also records the latest center frequency and sample rate.
 * draw clips to the target rectangle and fills it black. It then paints the history's cached
 * bitmap, shifted and scaled so the data's frequency span lines up with the display span, and
 * overlays a frequency grid, horizontal guides and frequency labels. The other drawing methods
 * reuse one mapping: Hz per pixel is display rate over width, the x shift is the gap between the
 * data and display start frequencies, and power is normalized as (p + 140) / 100, so -140 is the
 * low end and -40 the high end; when bins outnumber pixels, they are grouped into spans of
 * floor(bins per pixel).
 */
package com.telvovan.mobile.sa.fft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.telvovan.mobile.util.DisplayDensity;
import com.telvovan.tech.Frequency;

public class WaterfallRenderer {
	
	/**
	 * Pixel y that a power of -140 maps to in drawFFT and drawPowerLabels; higher powers move up
	 * by height per 100 units.
	 */
	protected float yOffset = 400;
	
	protected Paint bgPaint = null;
	protected Paint dataPaint = null;
	protected Paint guidePaint = null;
	protected Paint axisLabelPaint = null;
	protected Paint labelBackgroundPaint = null;
	
	// storage for history of fft data 
	protected FFTSampleHistory history = new FFTSampleHistory(60);
	/**
	 * Stays -1 until the first addFFT; drawWaterfallCached falls back to these two fields only
	 * when the history has no most recent sample.
	 */
	protected long lastCenterFreq = -1L;
	protected long lastSampleRate = -1L;
	/**
	 * Number of equal divisions the display span is cut into for grid lines and labels; 0 makes
	 * draw throw ArithmeticException on its integer division.
	 */
	protected int frequencyDivisions = 6;
	
	// drawing helper var
	Paint dotPaint = null;
			
	public WaterfallRenderer() {
		
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(Color.BLACK);
		
		dataPaint = new Paint();
		dataPaint.setStyle(Paint.Style.STROKE);
		dataPaint.setColor(Color.rgb(0, 153, 0));
		dataPaint.setStrokeWidth(1);
		dataPaint.setAntiAlias(false);
		
		guidePaint = new Paint();
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(Color.LTGRAY);
		guidePaint.setStrokeWidth(0.5f);
		guidePaint.setAntiAlias(true);
		
		axisLabelPaint = new Paint();
		axisLabelPaint.setColor(Color.WHITE);
		axisLabelPaint.setAntiAlias(true);
		axisLabelPaint.setTextSize(DisplayDensity.scale(15));
		axisLabelPaint.setTypeface(Typeface.MONOSPACE);
		
		// Each drawing method sets this paint's color just before every rectangle, so only the
		// fill style and antialiasing set here persist between calls.
		dotPaint = new Paint();
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setAntiAlias(true);
		
		// Alpha 100 of 255 gives a translucent black backdrop so labels stay readable over the
		// waterfall colors.
		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setAntiAlias(true);
		labelBackgroundPaint.setStyle(Paint.Style.FILL);
		labelBackgroundPaint.setColor(Color.BLACK);
		labelBackgroundPaint.setAlpha(100);
	}
	
	public void clear() {
		history.clear();
	}
	
	/**
	 * The history receives the row first; the two fields are then updated so a later draw can
	 * still place the cached bitmap.
	 */
	public void addFFT(long center, long sampleRate, float[] fft) {
		history.addFFT(center, sampleRate, fft);
		lastCenterFreq = center;
		lastSampleRate = sampleRate;
	}
	
	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}
	
	public void setFrequencyDivisions(int divisions) {
		frequencyDivisions = divisions;
	}
	
	/**
	 * Order matters: the waterfall is painted first, then grid lines and labels on top, all inside
	 * the clip set here and dropped by the final restore.
	 */
	public void draw(Canvas c, float x, float y, float width, float height, long displayCenterFreq, long displaySampleRate) {
		
		c.save();
		RectF clip = new RectF(x, y, x + width, y + height);
		c.clipRect(clip);
		c.drawRect(clip, bgPaint);
		
		long sampleRate = displaySampleRate;
		// Integer division, e.g. 2,000,000 Hz over 6 divisions gives 333,333; a rate smaller than
		// the division count gives 0, which the line and label loops guard against.
		int step = (int)(sampleRate / frequencyDivisions);
		long centerFrequency = displayCenterFreq;
		long startFreq = centerFrequency - sampleRate / 2;
		
		// Horizontal pixel pitch of one division, e.g. 333,333 / 2,000,000 * 1000 px = about 166.7
		// px; drawPowerLines reuses it so grid cells come out square.
		float cellWidth = (((float)step) / sampleRate) * width;
		
		// The history is told the target size before its cached bitmap is fetched, so the bitmap
		// it returns is built for this width and height.
		history.setExpectedSize(width, height);
		drawWaterfallCached(c, x, y, width, height, displayCenterFreq, displaySampleRate);
		
		drawFrequencyLines(c, x, y, width, height, startFreq, step, sampleRate);
		drawPowerLines(c, x, y, width, height, cellWidth);
		
		drawFrequencyLabels(c, x, y, width, height, startFreq, step, sampleRate);
		
		c.restore();
		
	}
	
	protected void drawWaterfallCached(Canvas c, float x, float y, float width, float height, long displayCenterFreq, long displaySampleRate) {
		// Placement uses the newest sample's rate and center, since the cached bitmap is
		// positioned as one block rather than row by row.
		FFTSampleHistory.FFTSample last = history.getMostRecent();
		
		Bitmap cached = history.getCachedBitmap();
		
		if (cached != null) {
			
			c.save();

			long rate = lastSampleRate;
			long center = lastCenterFreq;
			if (last != null) {
				 rate = last.getSampleRate();
				 center = last.getCenter();
			}
			long displayRate = displaySampleRate;
			long displayCenter = displayCenterFreq;
			
			// Example: display rate 2 MHz over 1000 px gives 2000 Hz per pixel; data centered 500
			// kHz above the display center gives dataStartHz - displayStartHz = 500,000 and xT =
			// 250 px.
			float pixelSize_hz = displayRate / width;
			float displayStartHz = displayCenter - displayRate / 2f;
			float dataStartHz = center - rate / 2f;
			float xT = (dataStartHz - displayStartHz) / pixelSize_hz;
			
			c.save();
			c.translate(x + xT, 0);
			
			// Stretches the bitmap horizontally by data rate over display rate, e.g. a 1 MHz data
			// span on a 2 MHz display draws at half width.
			float scaleWidth = (float) rate / displayRate;
			
			c.scale(scaleWidth, 1f);
			// Only x is translated above, so the bitmap's top edge is placed here at y.
			c.drawBitmap(cached, 0, y, null);
			
			c.restore();
			c.restore();
		}
	}
	
	protected void drawWaterfallSlow(Canvas c, float x, float y, float width, float height, long displayCenterFreq, long displaySampleRate) {
		
		int i, n = history.getSize();
		FFTSampleHistory.FFTSample sample;
		
		FFTSampleHistory.FFTSample[] samples = history.getAllSamples();
		
		// Each row gets an equal share of the height based on the history's maximum size, so a
		// partly filled history leaves the remaining height unpainted.
		float binHeight = (height / history.getMaxSize());
		
		for (i = 0; i < n; i++) {
			sample = samples[i];
			if (sample != null) {
					drawRow(c, x, y + (i * binHeight),
							   		width,  binHeight, 
							   		displayCenterFreq,  displaySampleRate,
						    sample.getCenter(), sample.getSampleRate(), sample.getFFT());
			}
		}
	}
	
	/**
	 * Paints one FFT as a single colored strip of height binHeight, mapping bin frequencies to
	 * display pixels; a null fft draws nothing.
	 */
	public void drawRow(Canvas c, float x, float y, 
			 			float width, float binHeight,
			 			long displayCenterFreq,  long displaySampleRate, 
			 			long dataCenterFreq, long dataSampleRate,
			 			float[] fft) {
		
		long rate = dataSampleRate;
		long center = dataCenterFreq;
		long displayRate = displaySampleRate;
		long displayCenter = displayCenterFreq;
		
		if (fft != null) {
			int n = fft.length;
			
				float pixelSize_hz = displayRate / width;
				float binSize_hz = ((float)rate / n);
				float displayStartHz = displayCenter - displayRate / 2f;
				float dataStartHz = center - rate / 2f;
				float xT = (dataStartHz - displayStartHz) / pixelSize_hz;
				
				float binSize_pixels = (1f / pixelSize_hz) * binSize_hz;
				int actualTotalPoints;
				float actualbinsPerPixel = 1 / binSize_pixels;
				// Example: 4096 bins over 2 MHz is about 488 Hz per bin; at 2000 Hz per pixel that
				// is 0.244 px per bin, 4.096 bins per pixel, floored to 4.
				int binsPerPixel = (int)Math.floor(actualbinsPerPixel);
				int minIndex, maxIndex;
				float powerMin, powerMax;
				
				// The translation is undone at the end by the reverse translate rather than save
				// and restore, so an exception between the two would leave the canvas shifted.
				c.translate(xT + x, y);

				minIndex = maxIndex = -1;
				actualTotalPoints = 0;
				powerMin = Float.POSITIVE_INFINITY;
				powerMax = Float.NEGATIVE_INFINITY;				
				float prevX = -1f;
				
				for(int i = 0; i < n; i++) {
					float x1, y1, mag;			
					int magColor;
					
					// With 0 or 1 bins per pixel the else branch draws every bin; above that, bins
					// are gathered into spans and drawn once per span.
					if (binsPerPixel > 1) {
						if ((i != 0) && (i % binsPerPixel == 0)) {
							
							// fill from the end of the previous span up to
							// whichever of min and max lies further right
							float endX;
							// The first completed span only records prevX; each later span fills
							// from the previous span's end to its own, colored by its maximum
							// power.
							if (minIndex < maxIndex) {
								x1 = binSize_pixels * maxIndex;
								y1 = 0;
								endX = x1;
								if (prevX != -1f) {
									// Example: powerMax -90 gives mag 0.5 and hue (1 - 0.5) * 240
									// = 120, green; -140 gives hue 240, blue; -40 gives hue 0,
									// red. mag is not clamped here.
									mag = (140f + powerMax) / 100f ;
									magColor = Color.HSVToColor(200, new float[] {(1f - mag) * 240f, 1f, 1f});
									dotPaint.setColor(magColor);
									c.drawRect(new RectF(prevX,y1, endX, y1 + binHeight), dotPaint);	
								}
								prevX = endX;
								
								actualTotalPoints += 2;
								
							} else {
								x1 = binSize_pixels * minIndex;
								y1 = 0;
								endX = x1;
								if (prevX != -1f) {
									mag = (140f + powerMax) / 100f ;
									magColor = Color.HSVToColor(200, new float[] {(1f - mag) * 240f, 1f, 1f});
									dotPaint.setColor(magColor);
									c.drawRect(new RectF(prevX,y1, endX, y1 + binHeight), dotPaint);	
								}
								prevX = endX;
								
								actualTotalPoints += 2;
							}
							
							// reset for the next pixel span
							powerMax = Float.NEGATIVE_INFINITY;
							powerMin = Float.POSITIVE_INFINITY;
							minIndex = maxIndex = -1;
						}
						else {
							// The bin whose index is a multiple of binsPerPixel only closes a
							// span, so it is not folded into any min or max.
							if (fft[i] > powerMax) {
								powerMax = fft[i];
								maxIndex = i;
							}
							if (fft[i] < powerMin) {
								powerMin = fft[i];
								minIndex = i;
							}
						}
					}
					else {
						// at most one bin per pixel: draw each bin directly
						x1 = binSize_pixels * i;
						y1 = 0;
						
						mag = (fft[i] + 140f) / 100f ;
						magColor = Color.HSVToColor(200, new float[] {(1f - mag) * 240f, 1f, 1f});
						dotPaint.setColor(magColor);
						c.drawRect(new RectF(x1,y1, x1 + binSize_pixels, y1 + binHeight), dotPaint);
						
						actualTotalPoints++;
					}
				}
				c.translate(-(xT + x), - y);
			}
	}
	
	/**
	 * Paints every history sample as a row of precomputed colors, one map entry per pixel, with
	 * each row's x shifted by that sample's own center and rate.
	 */
	protected void drawWaterfall(Canvas c, float x, float y, float width, float height, long displayCenterFreq, int displaySampleRate) {
		
		int i, j, n = history.getSize();
		FFTSampleHistory.FFTSample sample;
		
		float binHeight = (height / history.getMaxSize());
		float pixelSize_hz = displaySampleRate / width;
		
		FFTSampleHistory.FFTSample[] samples = history.getAllSamples();
		
		for (i = 0; i < n; i++) {
			sample = samples[i];
			if (sample != null) {
				// The color map comes from the sample itself, keyed by pixel width and display
				// center and rate.
				int[] map = sample.getMap((int)width, displayCenterFreq, displaySampleRate);
				
				int fftSize = sample.getFFT().length;
				float binSize_hz = ((float)sample.getSampleRate() / fftSize);
				float binSize_pixels = (1f / pixelSize_hz) * binSize_hz;
				float binx, biny;
				float xT, displayStartHz, dataStartHz;
				displayStartHz = displayCenterFreq - (displaySampleRate / 2f);
				dataStartHz = sample.getCenter() - (sample.getSampleRate() / 2f);
				xT = (dataStartHz - displayStartHz) / pixelSize_hz;
	
				for (j = 0; j < map.length; j++) {
					dotPaint.setColor(map[j]);
					binx = xT + x + j;
					biny = y + (i * binHeight);
					// Rectangles are at least one pixel wide, so bins narrower than a pixel still
					// leave no gaps.
					if (binSize_pixels < 1f) {
						c.drawRect(new RectF(binx,biny, binx + 1f, biny + binHeight), dotPaint);
					}
					else {
						c.drawRect(new RectF(binx,biny, binx + binSize_pixels, biny + binHeight), dotPaint);
					}
					
				}
			}
			
		}
	}
	
	protected void drawPowerLines(Canvas c, 
			                      float x, float y, 
			                      float width, float height, 
			                      float cellWidth) {
		
		float loc;
		c.save();

		c.translate(x, y);
		
		// Lines start one pitch below the top, not at it. A cellWidth of 0 draws none.
		loc = cellWidth;
		// Lines are spaced at the frequency-line pitch, e.g. 166.7 px apart, and stop before
		// height; a negative pitch also draws none.
		while ((cellWidth > 0) && (loc < height)) {
			c.drawLine(   0, loc, 
				   	width, loc, 
				   guidePaint);
			loc += cellWidth;
		}
		
		c.restore();
	}
	
	protected void drawFrequencyLabels(Canvas c, 
											  float x, float y, 
											  float width, float height, 
											  long startFreq, 
											  int step,
											  long displaySampleRate) {
		int i;
		long f;
		float x1;
		String str;
		float strWidth, strHeight;
		float strX, strY;
		RectF textBounds;
		
		c.save();
		c.translate(x, y);
		
		long sampleRate = displaySampleRate;
		// A single unit is chosen from startFreq and used for every label and the unit caption.
		Frequency.Unit unit = Frequency.Unit.getBestUnit(startFreq);
		
		// Labels go on every other division starting at the first, e.g. step 333,333 on a 2 MHz
		// span gives offsets 333,333, 999,999 and 1,666,665, at x of about 166.7, 500 and 833.3 px
		// on a 1000 px width.
		for(i = step; (step > 0) && (i <= sampleRate); i += (step * 2)) {
			f = startFreq + i;
			x1 = (((float)i) / sampleRate) * width;
			
			// Labels whose line falls exactly on or outside the left or right edge are skipped.
			if (x1 > 0 && x1 < width) {
				str = unit.toFrequencyMagnitudeString(f, 4);
				strWidth = axisLabelPaint.measureText(str);
				// Text starts 35 scaled px left of its line and sits 30 scaled px above the
				// bottom, on a rounded backdrop padded by 5 scaled px.
				strX = x1 - DisplayDensity.scale(35f);
				strY = height - DisplayDensity.scale(30f);
				strHeight = axisLabelPaint.getTextSize();
				
				textBounds = new RectF(strX - DisplayDensity.scale(5)
				                     , strY - strHeight
				                     , strX + strWidth + DisplayDensity.scale(5)
				                     , strY + DisplayDensity.scale(5));
				
				// draw bg for label
				c.drawRoundRect(textBounds, 3f, 3f, labelBackgroundPaint);
				// draw label
				c.drawText(str, strX, strY, axisLabelPaint);
			}
		}
		
		str = unit.toString();
		strWidth = axisLabelPaint.measureText(str);
		
		// The unit name is drawn just left of the horizontal center, 8 scaled px above the bottom,
		// below the frequency labels.
		strX = (width / 2f) - DisplayDensity.scale(15f);
		strY = height - DisplayDensity.scale(8f);
		strHeight = axisLabelPaint.getTextSize();
		textBounds = new RectF(strX - DisplayDensity.scale(5)
							 , strY - strHeight + DisplayDensity.scale(2)
							 , strX + strWidth + DisplayDensity.scale(5)
							 , strY + DisplayDensity.scale(3));
		c.drawRoundRect(textBounds, 3f, 3f, labelBackgroundPaint);
		c.drawText(str, strX, strY, axisLabelPaint);
		
		c.restore();
	}
	
	/**
	 * Draws numeric power labels from -160 up to -30 in steps of 10 on the left side, using the
	 * same power-to-y mapping as drawFFT.
	 */
	protected void drawPowerLabels(Canvas c, 
								   float x, float y, 
						  		   float width, float height) {
		float y1;
		float pwr;
		
		c.save();
		c.translate(x, y);
		
		for(pwr = -160; pwr < -20; pwr += 10f) {			
			// Example: height 500 and yOffset 400 put -140 at y 400 and -70 at y 50; -60 lands at
			// 0 and is skipped by the strict bounds check.
			y1 = (-(pwr + 140f) / 100f) * height + yOffset;
	
			if (y1 > 0 && y1 < height) {
				c.drawText(Integer.toString((int)pwr), 
						   DisplayDensity.scale(10f), 
						   y1 + DisplayDensity.scale(5f), 
						   axisLabelPaint);
			}
		}
		
		c.restore();
	}
	
	protected void drawFrequencyLines(Canvas c, 
									  float x, float y, 
									  float width, float height, 
									  long startFreq, 
									  int step,
									  long displaySampleRate) {
		float x1;
		
		c.save();
		c.translate(x, y);
		
		long sampleRate = displaySampleRate;
		
		// The first line sits at the left edge; with step 333,333 on a 2,000,000 Hz span, offsets
		// 0 through 1,999,998 give 7 lines, the last just inside the right edge.
		for(long f = startFreq; (step > 0) && (f < startFreq + sampleRate); f+=(long)step) {
			long i = f - startFreq;
			x1 = (((float)i) / sampleRate) * width;
			c.drawLine(x1, 0, x1, height, guidePaint);
			
		}
		
		c.restore();
	}
	
	/**
	 * Builds one color per pixel for an FFT row by setting a 0 to 1 intensity per pixel and
	 * turning it into a color at the end; pixels never written stay black.
	 */
	protected static int[] makeMap(float x, int width,
			 					   long displayCenterFreq,  int displaySampleRate, 
			 					   long dataCenterFreq, long dataSampleRate,
			 					   float[] fft) {
		long rate = dataSampleRate;
		long center = dataCenterFreq;
		int displayRate = displaySampleRate;
		long displayCenter = displayCenterFreq;
		
		int i, n = fft.length;
		
		float pixelSize_hz = ((float)displayRate / width);
		float binSize_hz = ((float)rate / n);
		float displayStartHz = displayCenter - displayRate / 2f;
		float dataStartHz = center - rate / 2f;
		float xT = 0f;
		
		float binSize_pixels = (1f / pixelSize_hz) * binSize_hz;
		
		int actualTotalPoints;
		float actualbinsPerPixel = 1 / binSize_pixels;
		// Values above 1 take the span branch below, where each span fills the next pixel in turn
		// from 0.
		int binsPerPixel = (int)Math.floor(actualbinsPerPixel);
		
		// only the caller supplied x offset is applied
		xT += x;
		
		float powerMin, powerMax;
		
		actualTotalPoints = 0;
		powerMin = Float.POSITIVE_INFINITY;
		powerMax = Float.NEGATIVE_INFINITY;
				
		int mapSize = width;
		int[] map = new int[mapSize];
		float[] scales = new float[mapSize];

		for (i = 0; i < map.length; i++) {
			map[i] = Color.BLACK;
		}
		
		for(i = 0; i < n; i++) {
			float x1;
			int index;
			float mag;
			
			if (binsPerPixel > 1) {
				if ((i != 0) && (i % binsPerPixel == 0)) {
					
					// In the span branch the pixel is the running span count, so x and the
					// frequency offset play no part there.
					x1 = actualTotalPoints;
											
					if (x1 >= 0 && x1 < map.length) {
						// mag is clamped to 0 to 1, so powers at or below -140 become 0 and end up
						// black, like pixels with no data.
						mag = (140f + powerMax) / 100f ;
						if (mag > 1f) {
							mag = 1f;
						}
						if (mag < 0f) {
							mag = 0f;
						}
						index = Math.round(x1);
						scales[index] = mag;
					}
										
					actualTotalPoints++;
					
					// reset for the next pixel span
					powerMax = Float.NEGATIVE_INFINITY;
					powerMin = Float.POSITIVE_INFINITY;
				}
				else {
					if (fft[i] > powerMax) {
						powerMax = fft[i];
					}
					if (fft[i] < powerMin) {
						powerMin = fft[i];
					}
				}
			}
			else {
				// at most one bin per pixel: map each bin directly
				x1 = (i * binSize_pixels) + xT;
				
				if (x1 >= 0 && x1 < map.length) {
					mag = (fft[i] + 140f) / 100f ;
					if (mag > 1f) {
						mag = 1f;
					}
					if (mag < 0f) {
						mag = 0f;
					}
					index = Math.round(x1);
					scales[index] = mag;
				}
				
				actualTotalPoints++;
			}
		}
		
		// A zero intensity means either no data or clamped-low power, and both become black.
		for (i = 0; i < scales.length; i++) {
			if (scales[i] == 0) {
				map[i] = Color.BLACK;	
			}
			else {
				// Example: intensity 0.25 gives hue 180, cyan, at alpha 200 with full saturation
				// and value.
				map[i] = Color.HSVToColor(200, new float[] {(float)(1f - scales[i]) * 240f, 1f, 1f});
			}
		}
		
		return map;
	}
	
	/**
	 * Draws the FFT as a single stroked path, one point per bin, or a min and max pair per span
	 * when bins outnumber pixels; a null fft draws nothing.
	 */
	public void drawFFT(Canvas c, float x, float y, 
			 			float width, float height, 
			 			long displayCenterFreq,  int displaySampleRate, 
			 			long dataCenterFreq, int dataSampleRate,
			 			float[] fft) {
		
		int rate = dataSampleRate;
		long center = dataCenterFreq;
		int displayRate = displaySampleRate;
		long displayCenter = displayCenterFreq;
		
		if (fft != null) {
			int n = fft.length;
			
				float pixelSize_hz = ((float)displayRate / width);
				float binSize_hz = ((float)rate / n);
				float displayStartHz = displayCenter - displayRate / 2f;
				float dataStartHz = center - rate / 2f;
				float xT = (dataStartHz - displayStartHz) / pixelSize_hz;
				
				float binSize_pixels = (1f / pixelSize_hz) * binSize_hz;
				
				int actualTotalPoints;
				float actualbinsPerPixel = 1 / binSize_pixels;
				int binsPerPixel = (int)Math.floor(actualbinsPerPixel);
				
				
				c.translate(xT + x, y);
				
				Path p = new Path();
				
				// min max index
				int minIndex, maxIndex;
				float powerMin, powerMax;
				
				actualTotalPoints = 0;
				powerMin = Float.POSITIVE_INFINITY;
				powerMax = Float.NEGATIVE_INFINITY;				
				int i = 0;
				minIndex = maxIndex = -1;
								
				for(i = 0; i < n; i++) {
					float x1, y1;				
					
					if (binsPerPixel > 1) {
						if ((i != 0) && (i % binsPerPixel == 0)) {
							
							// add min and max in x order so the
							// path does not cross back on itself
							if (minIndex < maxIndex) {
								x1 = binSize_pixels * minIndex;
								// Example: height 500 and yOffset 400 map -140 to y 400, -90 to
								// 150 and -40 to -100, above the top edge.
								y1 = (-(140f + powerMin) / 100f) * height + yOffset;
								if (actualTotalPoints != 0) {
									p.lineTo(x1, y1);
								}
								else {
									p.moveTo(x1, y1);
								}
								
								x1 = binSize_pixels * maxIndex;
								y1 = (-(140f + powerMax) / 100f) * height + yOffset;
								if (actualTotalPoints != 0) {
									p.lineTo(x1, y1);
								}
								else {
									p.moveTo(x1, y1);
								}
								
								actualTotalPoints += 2;
							} else {
								// min is to the right so do them in reverse 
								x1 = binSize_pixels * maxIndex;
								y1 = (-(140f + powerMax) / 100f) * height + yOffset;
								if (actualTotalPoints != 0) {
									p.lineTo(x1, y1);
								}
								else {
									p.moveTo(x1, y1);
								}
								
								
								x1 = binSize_pixels * minIndex;
								y1 = (-(140f + powerMin) / 100f) * height + yOffset;
								if (actualTotalPoints != 0) {
									p.lineTo(x1, y1);
								}
								else {
									p.moveTo(x1, y1);
								}
								
								actualTotalPoints += 2;
							}
							
							// reset for the next pixel span
							powerMax = Float.NEGATIVE_INFINITY;
							powerMin = Float.POSITIVE_INFINITY;
							minIndex = maxIndex = -1;
						}
						else {
							if (fft[i] > powerMax) {
								powerMax = fft[i];
								maxIndex = i;
							}
							if (fft[i] < powerMin) {
								powerMin = fft[i];
								minIndex = i;
							}
						}
					}
					else {
						// at most one bin per pixel: add each bin directly
						x1 = binSize_pixels * i;
						y1 = (-(fft[i] + 140f) / 100f) * height + yOffset;
						if (actualTotalPoints != 0) {
							p.lineTo(x1, y1);
						}
						else {
							p.moveTo(x1, y1);
						}
						actualTotalPoints++;
					}
				}
				// The whole spectrum is stroked in one call, and the canvas shift made before the
				// loop is undone by the reverse translate.
				c.drawPath(p, dataPaint);
				c.translate(-(xT + x), - y);
			}
	}
}
