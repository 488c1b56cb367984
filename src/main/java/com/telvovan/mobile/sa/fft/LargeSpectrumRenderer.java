/*
 * Keeps a fixed-resolution power array that covers a frequency span, and paints it as a spectrum
 * view onto an Android Canvas. Callers push partial FFT captures with addFFT. Each capture's bins
 * are mapped into the array by frequency, and when several bins fall on one cell only the peak of
 * each group is written. draw clips to the given rectangle and renders the array as a glowing
 * trace through drawFFT. It then overlays grid lines, labels, a band for the main view, a band for
 * the last capture, and triangles for channels in range. The array, the last capture band and the
 * last drawn rectangle are state shared by these paths, so isInMainViewMarker only answers after a
 * draw has recorded the rectangle.
 */
package com.telvovan.mobile.sa.fft;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.telvovan.mobile.tech.Channel;
import com.telvovan.mobile.util.DisplayDensity;
import com.telvovan.tech.Frequency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LargeSpectrumRenderer
{
	/**
	 * Span bounds and cell width in Hz. updateBounds replaces all three and rebuilds masterFFT.
	 */
	protected long RESOLUTION = 100 * 1000;
	protected long START_FREQ = 300 * 1000 * 1000;
	protected long END_FREQ = 1000 * 1000 * 1000;

	/**
	 * One power value in dBm per RESOLUTION-wide cell of the span. The defaults give (1000e6 -
	 * 300e6) / 100e3 = 7000 cells.
	 */
	protected float [] masterFFT = new float [(int)((this.END_FREQ - this.START_FREQ)/this.RESOLUTION)];


	protected float yOffset = 39;
	protected Paint bgPaint = null;
	protected Paint dataPaint = null;

	protected Paint guidePaint = null;
	protected Paint axisLabelPaint = null;
	protected Paint markerPaint = null;
	protected Paint lastSamplePaint = null;
	protected Paint channelMarkerPaint = null;


	protected Paint labelBackgroundPaint = null;


	protected boolean drawFrequencyLabels = true;
	protected boolean drawPowerLabels = true;
	protected boolean drawFrequencyGuides = true;
	protected boolean drawPowerGuides = true;

	protected boolean sweepActive = false; 

	/**
	 * Channels checked on every draw. setActiveChannels swaps in the caller's list in place of
	 * this default.
	 */
	protected List<Channel> activeChannels = new CopyOnWriteArrayList<Channel>();

	/**
	 * Trace paints: drawFFT strokes the wide blurred one first and the thin white one over it.
	 */
	protected Paint _paintSimple = null;
	protected Paint _paintBlur = null;

	public LargeSpectrumRenderer()
	{
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(Color.BLACK);

		dataPaint = new Paint();
		dataPaint.setStyle(Paint.Style.STROKE);
		dataPaint.setColor(Color.rgb(0, 153, 0));
		dataPaint.setStrokeWidth(1.0f);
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



		markerPaint = new Paint();
		markerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setColor(Color.rgb(255, 0, 0));
		markerPaint.setStrokeWidth(1.0f);
		markerPaint.setAlpha(100);
		markerPaint.setAntiAlias(false);


		lastSamplePaint = new Paint();
		lastSamplePaint.setStyle(Paint.Style.FILL);
		lastSamplePaint.setColor(Color.rgb(0, 0, 255));
		lastSamplePaint.setStrokeWidth(1.0f);
		lastSamplePaint.setAlpha(75);
		lastSamplePaint.setAntiAlias(false);

		channelMarkerPaint = new Paint();
		channelMarkerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		channelMarkerPaint.setColor(Color.YELLOW);
		channelMarkerPaint.setStrokeWidth(1.0f);
		channelMarkerPaint.setAlpha(150);
		channelMarkerPaint.setAntiAlias(false);


		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setAntiAlias(true);
		labelBackgroundPaint.setStyle(Paint.Style.FILL);
		labelBackgroundPaint.setColor(Color.BLACK);
		labelBackgroundPaint.setAlpha(100);


		this._paintSimple = new Paint();
		this._paintSimple.setAntiAlias(true);
		this._paintSimple.setDither(true);
		this._paintSimple.setColor(Color.argb(235, 255, 255, 255));
		this._paintSimple.setStrokeWidth(2.0f);
		this._paintSimple.setStyle(Paint.Style.STROKE);		
		this._paintSimple.setStrokeJoin(Paint.Join.ROUND); 
		this._paintSimple.setStrokeCap(Paint.Cap.ROUND); 

		this._paintBlur = new Paint();
		// Copies the round joins, caps and stroke style of _paintSimple before the color, width
		// and blur are overridden.
		this._paintBlur.set(this._paintSimple);
		this._paintBlur.setColor(Color.argb(235, 0, 200, 0));
		this._paintBlur.setStrokeWidth(4.0f);
		this._paintBlur.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
		this._paintBlur.setAntiAlias(true);


		// -140 dBm marks a cell with no data. dbmToY puts it about 1.43 view heights down, below
		// the visible area, and clear and updateBounds use the same fill.
		for(int i = 0; i < masterFFT.length; i++)
		{
			masterFFT[i] = -140.0f;
		}
	}

	/**
	 * Allocates a fresh array of (end - start) / resolution cells, dropping all earlier data. A
	 * zero resolution throws ArithmeticException, and end below start gives a negative length and
	 * NegativeArraySizeException.
	 */
	public void updateBounds(long start, long end, long resolution)
	{
		RESOLUTION = resolution;
		START_FREQ = start;
		END_FREQ = end;
		masterFFT = new float [(int)((this.END_FREQ - this.START_FREQ)/this.RESOLUTION)];

		for(int i = 0; i < masterFFT.length; i++)
		{
			masterFFT[i] = -140.0f;
		}
	}

	/**
	 * Resets every cell to the empty value without touching the span or the marker state.
	 */
	public void clear()
	{
		for(int i = 0; i < masterFFT.length; i++)
		{
			masterFFT[i] = -140.0f;
		}
	}




	public void setActiveChannels(List<Channel> activeChannels)
	{
		this.activeChannels = activeChannels;
	}

	public void setSweepActive(boolean sweepActive)
	{
		this.sweepActive = sweepActive;
	}

	protected long mainDisplayCenter = -1;
	protected long mainDisplaySampleRate = -1;

	/**
	 * Read by drawMainViewMarker and isInMainViewMarker, which both do nothing while either value
	 * is still -1.
	 */
	public void setCurrentMainDisplay(long currentDisplayCenterFrequency, long currentDisplaySampleRate)
	{
		mainDisplayCenter = currentDisplayCenterFrequency;
		mainDisplaySampleRate = currentDisplaySampleRate;
	}

	protected long lastCenterFreq = -1;
	protected long lastSampleRate = -1;

	/**
	 * Remembers the capture band for drawLastSampleMarker, then merges fft using the whole span as
	 * the display. Cell i then stands for about START_FREQ + i * RESOLUTION.
	 */
	public void addFFT(long center, long sampleRate, float [] fft)
	{
		lastCenterFreq = center;
		lastSampleRate = sampleRate;


		addFFTToMaster(masterFFT.length, 
				START_FREQ + ((END_FREQ - START_FREQ))/2,
				(END_FREQ - START_FREQ), 
				center, 
				sampleRate, 
				fft);
	}

	/**
	 * Midpoint and width of the stored span; getDisplayCenterFreq and getDisplaySampleRate return
	 * the same values.
	 */
	public long getEffectiveCenter()
	{
		return START_FREQ + ((END_FREQ - START_FREQ))/2;
	}

	public long getEffectiveSampleRate()
	{
		return (END_FREQ - START_FREQ);
	}


	/**
	 * Maps bin i to cell round(i * binSize_pixels + xT), where xT is the cell at which the capture
	 * starts. Below two bins per cell, each bin is written directly, and a later bin landing on
	 * the same cell overwrites an earlier one. Otherwise bins are taken in runs of binsPerPixel,
	 * and only each run's peak is written, at the cell of the bin that holds it. Cells outside the
	 * array are dropped, and cells the capture does not reach keep their old values.
	 */
	protected void addFFTToMaster (int masterLength, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, float [] fft)
	{
		if(fft == null)
		{
			return;
		}
		int numPoints = fft.length;

		float pixelSize_hz = displaySampleRate / (float)masterLength;

		float binSize_hz = dataSampleRate / (float)numPoints;

		float displayStartHz = displayCenterFreq - (displaySampleRate / 2.0f);
		float dataStartHz = dataCenterFreq - (dataSampleRate / 2.0f);


		// Example with the default span: a 1024-bin capture centered at 500 MHz with a 2 MHz rate
		// gives pixelSize_hz 100000 and binSize_hz 1953.125. xT is (499e6 - 300e6) / 100000 =
		// 1990, binSize_pixels is 0.01953125, and there are 51.2 bins per cell, floored to 51.
		float xT = ((dataStartHz - displayStartHz) / pixelSize_hz);

		float binSize_pixels = ((1 / pixelSize_hz) * binSize_hz);

		float actualbinsPerPixel = 1.0f / binSize_pixels;

		int binsPerPixel = (int)Math.floor(actualbinsPerPixel);


		int maxIndex = -1;
		int minIndex = -1;
		float powerMin = Float.POSITIVE_INFINITY, powerMax = Float.NEGATIVE_INFINITY;

		for(int i = 0; i < numPoints; i++)
		{
			// Grouping needs at least two bins per cell; a ratio below 2 floors to 0 or 1 and
			// takes the per-bin path.
			if(binsPerPixel > 1)
			{
				// On a boundary index the bin closes the running group and starts the next one.
				if(  (i!=0) && ((i % binsPerPixel) == 0)  )
				{
					//begin new pixel
					if(minIndex < maxIndex)
					{

						int x1 = Math.round((maxIndex * binSize_pixels) + xT);
						if((x1 >=0) && (x1 < masterFFT.length))
						{
							masterFFT[x1] = powerMax;
						}
					}
					else
					{
						int x1 = Math.round((maxIndex * binSize_pixels) + xT);
						if((x1 >=0) && (x1 < masterFFT.length))
						{
							masterFFT[x1] = powerMax;
						}

						x1 = Math.round((minIndex * binSize_pixels) + xT);
					}

					// Seeds the next group with the boundary bin so that it competes with the rest
					// of that group.
					powerMax = fft[i];
					powerMin = fft[i];
					maxIndex = i;
					minIndex = i;
				}
				else
				{
					if(fft[i] > powerMax)
					{
						powerMax = fft[i];
						maxIndex = i;
					}
					if(fft[i] < powerMin)
					{
						powerMin = fft[i];
						minIndex = i;
					}
				}
			}
			else
			{
				int x1 = Math.round((i * binSize_pixels) + xT);
				if((x1 >=0) && (x1 < masterFFT.length))
				{
					masterFFT[x1] = fft[i];
				}

			}
		}

		// Writes the peak of the last group, which no boundary index closes. In the example, 1024
		// = 20 * 51 + 4, so this is bins 1020 to 1023.
		if((binsPerPixel > 1) && (maxIndex != -1))
		{
			int x1 = Math.round((maxIndex * binSize_pixels) + xT);
			if((x1 >=0) && (x1 < masterFFT.length))
			{
				masterFFT[x1] = powerMax;
			}
		}

	}

	public void setYOffset(float yOffset)
	{
		this.yOffset = yOffset;
	}

	public float getYOffset()
	{
		return yOffset;
	}	

	/**
	 * Draws the whole stored span.
	 */
	public void draw(Canvas c, float x, float y, float width, float height)
	{
		draw(c, x, y, width, height, START_FREQ + ((END_FREQ - START_FREQ))/2, (END_FREQ - START_FREQ));
	}

	public long getDisplayCenterFreq()
	{
		return START_FREQ + ((END_FREQ - START_FREQ))/2;
	}

	public long getDisplaySampleRate()
	{
		return (END_FREQ - START_FREQ);
	}

	/**
	 * When true, draw fills the clip with bgPaint first; otherwise whatever is already on the
	 * canvas shows through behind the trace.
	 */
	protected boolean opaque = false;

	/**
	 * Rectangle from the latest draw, so that isInMainViewMarker(x, y) can test touches without
	 * being given the geometry. -1 means nothing has been drawn yet.
	 */
	protected float lastX = -1.0f;
	protected float lastY = -1.0f;
	protected float lastWidth = -1.0f;
	protected float lastHeight = -1.0f;

	/**
	 * Always renders masterFFT as data for the stored span, so a narrower displayCenterFreq and
	 * displaySampleRate zoom into that band of the array. The main-view and last-sample bands are
	 * still placed against the stored span. The save and the matching restore at the end undo the
	 * clip.
	 */
	public void draw(Canvas c, float x, float y, float width, float height, long displayCenterFreq, long displaySampleRate)
	{
		lastX = x;
		lastY = y;
		lastWidth = width;
		lastHeight = height;

		c.save();

		RectF clip = new RectF(x, y, x + width, y + height);
		c.clipRect(clip);

		if(opaque)
		{
			c.drawRect(clip, bgPaint);
		}

		// The grid step is a tenth of the displayed band, for example 70 MHz for the default 700
		// MHz span. Lines fall on every step and labels on every other one.
		int step = (int)(displaySampleRate / 10.0);
		long startFreq = displayCenterFreq - (displaySampleRate / 2);

		drawFFT(c, 
				x, y, width, height, 
				displayCenterFreq, 
				displaySampleRate, 
				START_FREQ + ((END_FREQ - START_FREQ))/2,
				(END_FREQ - START_FREQ), 
				this.masterFFT);

		float cellWidth = (step / (float)displaySampleRate) *  width; 
		if(drawFrequencyGuides)
		{
			drawFrequencyLines(c, x, y, width, height, startFreq, step, displaySampleRate);
		}
		if(drawPowerGuides)
		{
			drawPowerLines(c, x, y, width, height, cellWidth);
		}

		if(drawFrequencyLabels)
		{
			drawFrequencyLabels(c, x, y, width, height, startFreq, step, displaySampleRate);
		}

		if(drawPowerLabels)
		{
			drawPowerLabels(c, x, y, width, height);
		}

		//Markers
		drawMainViewMarker(c, x, y, width, height);

		drawLastSampleMarker(c, x, y, width, height);

		// Channel triangles come last, so they are painted over the trace, grid, labels and both
		// bands.
		drawAllChannelMarkers(c, x, y, width, height, displayCenterFreq, displaySampleRate);

		c.restore();
	}


	/**
	 * A channel is drawn when its band overlaps the displayed band at all. The test is inclusive
	 * on both ends, so a channel that only touches an edge still counts.
	 */
	protected void drawAllChannelMarkers(Canvas c, float x, float y, float width, float height, long center, long rate) {
		int activeChannelSize = this.activeChannels.size();
		for (int i = 0; i < activeChannelSize; i++) {
			Channel ch = this.activeChannels.get(i);
			if(((ch.getUpperBound() >= (center - (rate/2)))
					&&
					(ch.getLowerBound() <= ((rate/2)+center))))
			{
				drawChannelMarker(c, x, y, width, height, center, rate, ch);
			}
		}		
	}

	/**
	 * Here START_FREQ is a local holding the left edge of the displayed band; it hides the field
	 * of the same name.
	 */
	protected void drawChannelMarker(Canvas c, float x, float y, float width, float height, long center, long rate, Channel ch) {

		long START_FREQ = center - (rate/2);

		float pixelSize_hz = rate / width;

		//draw a fixed-size triangle pointing down at the channel's center frequency

		float w = 16;
		float h = 16;

		// Example: 700 MHz over 700 px is 1 MHz per pixel, so a channel centered 200 MHz above the
		// left edge puts the apex at x + 200 and x1 at x + 192.
		float x1 = x + (ch.getCenterFrequency() - START_FREQ) * (1/ pixelSize_hz) - (w/2);
		float y1 = y + 6;

		Path p = new Path();

		// The outline runs along a 16 px top edge 6 px below the view top, then down to an apex 8
		// px lower under the channel center, and back. Sizes are raw pixels, not density-scaled.
		p.moveTo(x1, y1);
		p.lineTo(x1 + w, y1);
		p.lineTo(x1 + (w/2), y1 + (h/2));
		p.lineTo(x1, y1);
		p.close();


		c.drawPath(p, this.channelMarkerPaint);

	}

	/**
	 * Shades the band last passed to setCurrentMainDisplay. Example: a 20 MHz band centered at 500
	 * MHz, with the default span over 700 px, starts 190 MHz into the span, so it is drawn at x +
	 * 190 and is 20 px wide.
	 */
	protected void drawMainViewMarker(Canvas c, float x, float y, float width, float height) {

		if((mainDisplayCenter != -1) && (mainDisplaySampleRate != -1))
		{
			float x1, y1, w, h;
			float markerStart = (mainDisplayCenter - (mainDisplaySampleRate / 2)) - START_FREQ; //lower bound of display  - adjust for freq start
			float markerWidth = mainDisplaySampleRate; //assumes markerStart + markerWidth <= max sample rate

			float pixelSize_hz = getEffectiveSampleRate() / width;

			x1 = x + (1/ pixelSize_hz) * markerStart;
			y1 = y;
			w = markerWidth * (1/ pixelSize_hz);
			h = y1 + height;

			RectF marker = new RectF(x1, y1, x1+w, y1+h);
			c.drawRect(marker, this.markerPaint);
		}
	}	


	/**
	 * Returns false until a draw has stored its rectangle.
	 */
	public boolean isInMainViewMarker(float x, float y)
	{
		if ((lastX != -1) && (lastY != -1) && (lastWidth != -1) && (lastHeight != -1))
		{
			return isInMainViewMarker(lastX, lastY, lastWidth, lastHeight, x, y);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Places the band as drawMainViewMarker does, then widens the hit box. With the 20 px band at
	 * x + 190 from that example, touches from x + 140 to x + 310 count.
	 */
	public boolean isInMainViewMarker(float x, float y, float width, float height, float px, float py)
	{
		boolean result = false;

		if((mainDisplayCenter != -1) && (mainDisplaySampleRate != -1))
		{
			float x1, y1, w, h;
			float markerStart = (mainDisplayCenter - (mainDisplaySampleRate / 2)) - START_FREQ; //lower bound of display  - adjust for freq start
			float markerWidth = mainDisplaySampleRate; //assumes markerStart + markerWidth <= max sample rate

			float pixelSize_hz = getEffectiveSampleRate() / width;

			x1 = x + (1/ pixelSize_hz) * markerStart;
			y1 = y;
			w = markerWidth * (1/ pixelSize_hz);
			h = height;


			RectF marker = new RectF(x1 - 50, y1, x1+w + 100, y1+h); // padding of 50 on the left and 100 on the right, for ease of access
			result = marker.contains(px, py);
		}

		return result;
	}	


	/**
	 * Shades the band of the most recent addFFT call, placed against the stored span in the same
	 * way as the main view band.
	 */
	protected void drawLastSampleMarker(Canvas c, float x, float y, float width, float height) {

		if((lastCenterFreq != -1) && (lastSampleRate != -1))
		{
			float x1, y1, w, h;
			float markerStart = (lastCenterFreq - (lastSampleRate / 2)) - START_FREQ; //lower bound of display  - adjust for freq start
			float markerWidth = lastSampleRate; //assumes markerStart + markerWidth <= max sample rate

			float pixelSize_hz = getEffectiveSampleRate() / width;

			x1 = x + (1/ pixelSize_hz) * markerStart;
			y1 = y;
			w = markerWidth * (1/ pixelSize_hz);
			h = y1 + height;
			RectF marker = new RectF(x1, y1, x1+w, y1+h);
			c.drawRect(marker, lastSamplePaint);

		}
	}	



	protected void setDrawFrequencyLabels(boolean drawFrequencyLabels) {
		this.drawFrequencyLabels = drawFrequencyLabels;
	}





	protected void setDrawPowerLabels(boolean drawPowerLabels) {
		this.drawPowerLabels = drawPowerLabels;
	}





	/**
	 * Horizontal lines at -110, -90, -70, -50 and -30 dBm. With dbmToY, -110 lands on the bottom
	 * edge and -30 above the top, where the clip from draw hides it.
	 */
	protected void drawPowerLines(Canvas c, float x, float y, float width, float height, float cellWidth)
	{
		//Lines: Power        
		c.save();
		c.translate(x, y);
		for(float pwr = -110; pwr < -20; pwr += 20)
		{
			float y1 = dbmToY(pwr, height);
			c.drawLine(0, y1, width, y1, guidePaint);
		}        
		c.restore();        
	}	

	/**
	 * Labels every other grid line, at 1, 3, 5, 7 and 9 tenths of the width, in the unit
	 * Frequency.Unit picks for startFreq; that unit is then printed once at the left edge. Each
	 * text starts 35 scaled px left of its line, over a translucent rounded box padded by 5 scaled
	 * px.
	 */
	protected void drawFrequencyLabels(Canvas c, float x, float y, float width, float height, long startFreq, 
			int step, long displaySampleRate) 
	{
		c.save();
		c.translate(x, y);
		String str;
		float strWidth, strX, strY, strHeight;
		Frequency.Unit unit = Frequency.Unit.getBestUnit(startFreq);
		for(int i = step; i <= displaySampleRate; i+=(step*2))
		{
			long freq = startFreq + i;
			float x1 = (i / (float)displaySampleRate) * width;
			// Skips a label whose line sits on or past either edge.
			if((x1 > 0) && (x1 < width))
			{
				str = unit.toFrequencyMagnitudeString(freq, 2).trim();
				strWidth = axisLabelPaint.measureText(str);
				strX = x1 - DisplayDensity.scale(35);
				strY = height - DisplayDensity.scale(10);
				strHeight = axisLabelPaint.getTextSize();

				c.drawRoundRect(new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(5), strY + DisplayDensity.scale(5)), 3, 3, labelBackgroundPaint);

				c.drawText(str, strX, strY, axisLabelPaint);

			}
		}

		//draw the unit...
		str = unit.toString();

		strWidth = axisLabelPaint.measureText(str);
		strX = DisplayDensity.scale(5);
		strY = height - DisplayDensity.scale(10);
		strHeight = axisLabelPaint.getTextSize();

		c.drawRoundRect(new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(5), strY + DisplayDensity.scale(5)), 3, 3, labelBackgroundPaint);


		c.drawText(str, strX, strY, axisLabelPaint);        
		c.restore();
	}	

	/**
	 * Of the five levels, only -90, -70 and -50 pass the strict in-view test: -110 maps to exactly
	 * height and -30 to a negative y.
	 */
	protected void drawPowerLabels(Canvas c, float x, float y, float width, float height) {

		c.save();
		c.translate(x, y);
		String str;
		float strX, strY, strHeight, strWidth;
		for(float pwr = -110; pwr < -20; pwr += 20)
		{
			float y1 = dbmToY(pwr, height);
			if((y1 > 0) && (y1 < height))
			{
				str = Integer.toString((int)pwr);
				strWidth = axisLabelPaint.measureText(str);

				strX = DisplayDensity.scale(10);
				strY = y1 + DisplayDensity.scale(5);
				strHeight = axisLabelPaint.getTextSize();

				c.drawRoundRect(new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(5), strY + DisplayDensity.scale(5)), 3, 3, labelBackgroundPaint);
				c.drawText(str, strX, strY, axisLabelPaint);
			}
		}        
		c.restore();
	}	

	/**
	 * Lines start at the left edge and repeat every step while below the upper end of the band. An
	 * exact tenth therefore gives ten lines, with the right edge itself excluded.
	 */
	protected void drawFrequencyLines(Canvas c, float x, float y,
			float width, float height, long startFreq, int step,
			long displaySampleRate) {
		c.save();
		c.translate(x, y);
		for(long f = startFreq; f < (startFreq + displaySampleRate); f+=step)
		{
			long i = f - startFreq;
			float x1 = (i / (float)displaySampleRate) * width;
			c.drawLine(x1, 0, x1, height, guidePaint);
		}
		c.restore();
	}	

	/**
	 * Linear map with -40 dBm at the top (0) and -110 dBm at the bottom (height), 70 dB per view
	 * height; -75 dBm gives 0.5 * height. Values above -40 go negative and values below -110 go
	 * past height.
	 */
	protected float dbmToY(float dbm, float height) 
	{
		return (float)(-(40.0f + dbm)/70.0) * height;
	}

	/**
	 * Builds one Path and strokes it twice. The canvas is first translated by xT + x, the data
	 * start in screen pixels, so bin i sits at i * binSize_pixels; the last line undoes that
	 * translate. With two or more bins per pixel, each group of binsPerPixel bins adds its minimum
	 * and maximum in bin order, two points per group, so both peaks and dips survive. Otherwise
	 * every bin is one point. Negative-infinity values are skipped.
	 */
	public void drawFFT(Canvas c,
			float x, float y, float width, float height, 
			long displayCenterFreq, long displaySampleRate, 
			long dataCenterFreq, long dataSampleRate,
			float [] fft)
	{
		if(fft == null)
		{
			return;
		}
		int numPoints = fft.length;

		// Example from draw with the default span, 700 px wide: 1e6 Hz per pixel, 100000 Hz per
		// bin, binSize_pixels 0.1, 10 bins per pixel and xT 0. The 7000 cells become 700 groups
		// and 1400 path points.
		float pixelSize_hz = displaySampleRate / width;

		float binSize_hz = dataSampleRate / (float)numPoints;

		float displayStartHz = displayCenterFreq - (displaySampleRate / 2.0f);
		float dataStartHz = dataCenterFreq - (dataSampleRate / 2.0f);


		float xT = ((dataStartHz - displayStartHz) / pixelSize_hz);

		float binSize_pixels = ((1 / pixelSize_hz) * binSize_hz);

		float actualbinsPerPixel = 1.0f / binSize_pixels;

		int binsPerPixel = (int)Math.floor(actualbinsPerPixel);

		c.translate(xT + x, y);

		int maxIndex = -1;
		int minIndex = -1;
		Path p = new Path();

		int actualTotalPoints = 0;
		float powerMin = Float.POSITIVE_INFINITY, powerMax = Float.NEGATIVE_INFINITY;

		for(int i = 0; i < numPoints; i++)
		{
			if(binsPerPixel > 1)
			{
				if(  (i!=0) && ((i % binsPerPixel) == 0)  )
				{
					//begin new pixel
					if(minIndex < maxIndex)
					{
						float x1 = (binSize_pixels * minIndex);
						float y1 = dbmToY(powerMin, height);

						// The first point must be a moveTo; otherwise the path would start with a
						// line from the origin.
						if(actualTotalPoints != 0)
						{
							p.lineTo(x1, y1);
						}
						else
						{
							p.moveTo(x1, y1);
						}


						x1 = (binSize_pixels * maxIndex);
						y1 = dbmToY(powerMax, height);

						if(actualTotalPoints != 0)
						{
							p.lineTo(x1, y1);
						}
						else
						{
							p.moveTo(x1, y1);
						}


					}
					else
					{
						float x1 = (binSize_pixels * maxIndex);
						float y1 = dbmToY(powerMax, height);

						if(actualTotalPoints != 0)
						{
							p.lineTo(x1, y1);
						}
						else
						{
							p.moveTo(x1, y1);
						}

						x1 = (binSize_pixels * minIndex);
						y1 = dbmToY(powerMin, height);

						if(actualTotalPoints != 0)
						{
							p.lineTo(x1, y1);
						}
						else
						{
							p.moveTo(x1, y1);
						}

					}

					// Counts the two points just added so that later points join with lineTo, then
					// resets the running extremes for the next group.
					actualTotalPoints += 2;
					powerMax = Float.NEGATIVE_INFINITY;
					powerMin = Float.POSITIVE_INFINITY;
					maxIndex = -1;
					minIndex = -1;
					// The boundary bin starts the next group.
					if(fft[i] != Float.NEGATIVE_INFINITY)
					{
						powerMax = fft[i];
						powerMin = fft[i];
						maxIndex = i;
						minIndex = i;
					}
				}
				else
				{
					if((fft[i] != Float.NEGATIVE_INFINITY) && (fft[i] > powerMax))
					{
						powerMax = fft[i];
						maxIndex = i;
					}
					if((fft[i] != Float.NEGATIVE_INFINITY) && (fft[i] < powerMin))
					{
						powerMin = fft[i];
						minIndex = i;
					}
				}
			}
			else
			{
				if(fft[i] != Float.NEGATIVE_INFINITY)
				{
					float x1 = (i * binSize_pixels);
					float y1 = dbmToY(fft[i], height);

					if(actualTotalPoints != 0)
					{
						p.lineTo(x1, y1);
					}
					else
					{
						p.moveTo(x1, y1);
					}
					actualTotalPoints++;
				}
			}
		}

		// Flushes the last group, which no boundary closes, adding its two points in bin order.
		if((binsPerPixel > 1) && (maxIndex != -1))
		{
			boolean minFirst = (minIndex < maxIndex);
			float x1 = binSize_pixels * (minFirst ? minIndex : maxIndex);
			float y1 = dbmToY(minFirst ? powerMin : powerMax, height);
			if(actualTotalPoints != 0)
			{
				p.lineTo(x1, y1);
			}
			else
			{
				p.moveTo(x1, y1);
			}
			p.lineTo(binSize_pixels * (minFirst ? maxIndex : minIndex), dbmToY(minFirst ? powerMax : powerMin, height));
		}

		// Blurred green first, then white on top, so the thin line sits inside a soft green halo.
		c.drawPath(p, this._paintBlur);
		c.drawPath(p, this._paintSimple);

		c.translate(-(xT + x), -y);
	}



}
