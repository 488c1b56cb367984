package com.telvovan.mobile.sa.fft;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.telvovan.mobile.tech.Channel;
import com.telvovan.mobile.tech.LTEChannel;
import com.telvovan.mobile.tech.TechnologyType;
import com.telvovan.mobile.tech.UMTSChannel;
import com.telvovan.mobile.util.DisplayDensity;
import com.telvovan.tech.Frequency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Draws one spectrum view onto a Canvas: grid, power and frequency labels, the FFT trace, channel
 * markers and status messages. Frequencies are in Hz and powers in dBm, and the vertical axis
 * spans -140 to -40 dBm.
 */
public class FFTDataRenderer {
	
	public final static String TAG = "FFTDataRenderer";
	
	/** The yoffset where the data is plotted. */
	protected float yOffset = 260;

	/** The background painter. */
	protected Paint bgPaint = null;
	
	/** The data painter. */
	protected Paint dataPaint = null;
	
	/** The plot guide painter. */
	protected Paint guidePaint = null;
	
	/** The frequency label painter. */
	protected Paint axisLabelPaint = null;
	
	/** The channel box painter. */
	protected Paint channelPaint = null;
	
	/** The message painter. */
	protected Paint messagePaint = null;
	
	/** The channel outline painter. */
	protected Paint outlinePaint = null;
	
	/** The label background painter. */
	protected Paint labelBackgroundPaint = null;	
	
	/** The test plot guide painter. */
	protected Paint testGuidePaint = null;
	
	/** The glow renderer line paints. */
	protected Paint _paintSimple = null, _paintBlur=null;
	
	/** Draws frequency labels. */
	protected boolean drawFrequencyLabels = true;
	
	/** Draws power labels. */
	protected boolean drawPowerLabels = true;

	/** Draws alternate power labels. */
	protected boolean drawAlternatePowerLabels = false;
	
	/** The glow data renderer flag. */
	protected boolean glow = true;
	
	/** The connected flag. */
	protected boolean connected = false;
	
	/** The sweep active flag. */
	protected boolean sweepActive = false;

	/** The active channel information to display. */
	protected EnumMap<TechnologyType, List<Channel>> activeChannels = null;
	
	/** The opaque rendering flag. */
	protected boolean opaque = false;
	
	/** The number of frequency divisions. */
	protected int frequencyDivisions = 10;
	
	/**
	 * Instantiates a new fFT data renderer.
	 */
	public FFTDataRenderer() {
		// Background
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(Color.BLACK);
		
		// Raw Data Lines
		dataPaint = new Paint();
		dataPaint.setStyle(Paint.Style.STROKE);
		dataPaint.setColor(Color.rgb(0, 153, 0)); // dark green
		dataPaint.setStrokeWidth(1);
		dataPaint.setAntiAlias(false);
		
		// Plot Guides
		guidePaint = new Paint();
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(Color.LTGRAY);
		guidePaint.setStrokeWidth(0.5f);
		guidePaint.setAntiAlias(true);
		
		// Frequency Labels
		axisLabelPaint = new Paint();
		axisLabelPaint.setColor(Color.WHITE);
		axisLabelPaint.setAntiAlias(true);
		axisLabelPaint.setTextSize(DisplayDensity.scale(15f));
		axisLabelPaint.setTypeface(Typeface.MONOSPACE);	
		
		// Channel Boxes painter
		channelPaint = new Paint();
		channelPaint.setStyle(Paint.Style.FILL);
		channelPaint.setColor(Color.rgb(70, 166, 255)); // light blue
		channelPaint.setStrokeWidth(1);
		channelPaint.setAlpha(75);
		channelPaint.setAntiAlias(false);
		// The gradient runs in canvas coordinates from x = 0 to 200 and clamps to its end colour
		// beyond that. The paint's alpha of 75 applies over the shader colours.
		channelPaint.setShader(new LinearGradient(
				0, 0, 200, 0,
				Color.rgb(153, 206, 255), Color.rgb(41, 152, 255),
				Shader.TileMode.CLAMP));		
		
		
		// Message painter
		messagePaint = new Paint();
		messagePaint.setColor(Color.WHITE);
		messagePaint.setAntiAlias(true);
		messagePaint.setTextSize(DisplayDensity.scale(15f));
		messagePaint.setTypeface(Typeface.MONOSPACE);
		
		// Outline painter
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.LTGRAY);
		outlinePaint.setStyle(Paint.Style.STROKE);
		
		// Glow Renderer objects
		_paintSimple = new Paint();
		_paintSimple.setAntiAlias(true);
		_paintSimple.setDither(true);
		_paintSimple.setColor(Color.argb(235, 255, 255, 255));
		_paintSimple.setStrokeWidth(2f);
		_paintSimple.setStyle(Paint.Style.STROKE);
		_paintSimple.setStrokeJoin(Paint.Join.ROUND);
		_paintSimple.setStrokeCap(Paint.Cap.ROUND);
		
		_paintBlur = new Paint();
		// set copies every attribute of the simple paint, so it must come before the overrides
		// below.
		_paintBlur.set(_paintSimple);
		_paintBlur.setColor(Color.argb(235, 0, 200, 0));
		_paintBlur.setStrokeWidth(4f);
		_paintBlur.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
		_paintBlur.setAntiAlias(true);
		
		// Setup Label Background Paint
		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setAntiAlias(true);
		labelBackgroundPaint.setStyle(Paint.Style.FILL);
		labelBackgroundPaint.setColor(Color.BLACK);
		labelBackgroundPaint.setAlpha(100);
		
		// Test plot guide painter
		testGuidePaint = new Paint();
		testGuidePaint.setStyle(Paint.Style.STROKE);
		testGuidePaint.setColor(Color.RED);
		testGuidePaint.setStrokeWidth(3f);
		testGuidePaint.setAntiAlias(true);		
	}

	/**
	 * Set connected.
	 *
	 * @param c the new connected flag
	 */
	public void setConnected(boolean c) {
		connected = c;
	}
	
	/**
	 * Sets the sweep active status
	 *
	 * @param b the sweep active status
	 */
	public void setSweepActive(boolean b) {
		sweepActive = b;
	}
		
	/**
	 * Sets the active channels.
	 *
	 * @param activeChannels the new active channels
	 */
	public void setActiveChannels(EnumMap<TechnologyType, List<Channel>> activeChannels) {
		// The map is kept by reference, not copied, so later changes to it show on the next draw.
		this.activeChannels = activeChannels;
	}
	
	/**
	 * Set the y offset of data.
	 *
	 * @param f the y offset of data
	 */
	public void setYOffset(float f) {
		yOffset = f;
	}
	
	/**
	 * Gets the y offset of data.
	 *
	 * @return the y offset of data
	 */
	public float getYOffset() {
		return yOffset;
	}
	
	/**
	 * Conversion of dbm power value to y pixel.
	 *
	 * @param v the power level
	 * @param height the display height
	 * @return the y exis value
	 */
	protected final float dbmToY(float v, float height) {
	      // Maps -40 dBm to 0 (the top) and -140 dBm to height (the bottom), linearly over 100 dB,
	      // so -90 dBm lands at height / 2. Levels above -40 give a negative y, and levels below
	      // -140 give more than height.
	      return (float) (-(v + 40f)/100d) * height;
	}
	
	/**
	 * Sets the number of frequency divisions.
	 *
	 * @param i the number of frequency divisions
	 */
	public void setFrequencyDivisions(int i)
	{
		frequencyDivisions = i;
	}

	/**
	 * Draws the plot.
	 *
	 * @param c the canvas
	 * @param x the x offset
	 * @param y the y offset
	 * @param width the width
	 * @param height the height
	 * @param displayCenterFreq the display of center frequency in Hz
	 * @param displaySampleRate the display sample rate in Hz
	 * @param dataCenterFreq the data center frequency in Hz
	 * @param dataSampleRate the data sample rate in Hz
	 * @param test the fft data
	 */
	public void draw(Canvas c, float x, float y, float width, float height, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, float[] test) {		
		// Everything below is clipped to the plot rectangle. The restore at the end drops the
		// clip.
		c.save();
		RectF clip = new RectF(x, y, x+width, y+height);
		c.clipRect(clip);
		
		// When not opaque the area is not cleared, so whatever the canvas already holds shows
		// through.
		if(opaque) {
			c.drawRect(clip, bgPaint);
		}
		
		// plotDiv is the Hz between vertical grid lines, e.g. 20 MHz / 10 = 2 MHz, and lineDist is
		// that spacing in pixels. A span below frequencyDivisions Hz truncates plotDiv to 0, and
		// the grid lines and labels are then skipped.
		int plotDiv =  (int) ((float)displaySampleRate/frequencyDivisions);
		long PLOT_START_FREQ =  displayCenterFreq - (displaySampleRate/2);
		
		float lineDist = (plotDiv/(float)displaySampleRate) * width;
		  
		// Draw plot grid/data
		drawFrequencyLines(c, x, y, width, height, PLOT_START_FREQ, plotDiv, displaySampleRate);
		drawPowerLines(c, x, y, width, height, lineDist);
		// Layers are painted in call order: the trace goes over the grid, and the labels, channel
		// markers and messages go over the trace.
		drawFFT(c, x, y, width, height, displayCenterFreq, displaySampleRate, dataCenterFreq, dataSampleRate, test);
		if(drawFrequencyLabels) {
			drawFrequencyLabels(c, x, y, width, height, PLOT_START_FREQ, plotDiv, displaySampleRate);
		}
		if(drawPowerLabels) {
			drawPowerLabels(c, x, y, width, height);
		}
		
		// Draw channel markers
		drawAllChannelMarkers(c, x, y, width, height, displayCenterFreq, displaySampleRate);
				
		// Draw sweep active message
		if(sweepActive) {
			// The status box is 165 px wide and 40 px tall in unscaled pixels.
			RectF statusArea = new RectF(x+width-165, y, x+width, y+40);
			c.drawRect(statusArea, bgPaint);
			c.drawRect(statusArea, outlinePaint);
			c.drawText("sweeping", x+width-125f, y+30f, messagePaint);
		}
		
		// True when the whole data band lies left of (or right of) the displayed span. Example:
		// data at 100 MHz ± 10 MHz against a display at 150 MHz ± 10 MHz gives 110 < 140, so left.
		boolean leftEdgeMessage = (dataCenterFreq + (dataSampleRate / 2) < displayCenterFreq - (displaySampleRate / 2));
		boolean rightEdgeMessage = ((dataCenterFreq - (dataSampleRate / 2)) > (displayCenterFreq + (displaySampleRate / 2)));
		// The off-screen notice also requires a connection, a positive data center and a non-empty
		// trace.
		if((leftEdgeMessage || rightEdgeMessage) && (connected) && (dataCenterFreq > 0) && (test != null) && (test.length>0)) {
			String notDisplayedString = "data not in view";
			float notDisplayedStringWidth = axisLabelPaint.measureText(notDisplayedString);
			float notDisplayedStringX = x + width/2 - notDisplayedStringWidth/2;
			float notDisplayedStringY = y + height/2 - axisLabelPaint.getTextSize(); 
			
			float notDisplayedStringHeight = axisLabelPaint.getTextSize();
			RectF r2 = new RectF(notDisplayedStringX - DisplayDensity.scale(5), notDisplayedStringY-notDisplayedStringHeight,
					notDisplayedStringX + notDisplayedStringWidth + DisplayDensity.scale(10),
					notDisplayedStringY + DisplayDensity.scale(5));

			// Draw background			
			c.drawRoundRect(r2, 3, 3, labelBackgroundPaint);
			
			c.drawText(notDisplayedString, notDisplayedStringX, notDisplayedStringY, axisLabelPaint);
			
			// Arrows start at the edge of the notice that faces the off-screen data.
			float arrowStartX = leftEdgeMessage ? notDisplayedStringX : notDisplayedStringX + notDisplayedStringWidth;
			float arrowStartY = (notDisplayedStringY - axisLabelPaint.getTextSize());

			String dataCenterString = "center @ " +  Frequency.Unit.toBestString(dataCenterFreq, true);
			float dataCenterStringWidth = axisLabelPaint.measureText(dataCenterString);
			float dataCenterStringX = x + width/2 - dataCenterStringWidth/2;
			// If the center label reaches further on that side, the start moves to its edge so the
			// arrows clear both labels.
			if(((dataCenterStringX < arrowStartX) && leftEdgeMessage)
					|| (((dataCenterStringX + dataCenterStringWidth) > arrowStartX) && rightEdgeMessage)) {
					arrowStartX = dataCenterStringX + (rightEdgeMessage ? dataCenterStringWidth : 0);
			}
			float dataCenterStringY = y + height/2 + axisLabelPaint.getTextSize()/2+1; 
			float arrowEndY = dataCenterStringY + axisLabelPaint.getTextSize()/4;
			
			float dataCenterStringHeight = axisLabelPaint.getTextSize();
			RectF r3 = new RectF(dataCenterStringX - DisplayDensity.scale(5), dataCenterStringY-dataCenterStringHeight,
					dataCenterStringX + dataCenterStringWidth + DisplayDensity.scale(10),
					dataCenterStringY + DisplayDensity.scale(5));
			
			c.drawRoundRect(r3, 3, 3, labelBackgroundPaint);
			c.drawText(dataCenterString, dataCenterStringX, dataCenterStringY, axisLabelPaint);
			
			int ARROW_WIDTH_DP = 15;
			int ARROW_HEIGHT_DP = 30;
			
			// dir is +1 to point right and -1 to point left. The first chevron sits 15 px from the
			// start and each following one a further 15 dp. Each tip lies 30 dp beyond its open
			// ends, toward the data.
			int dir = rightEdgeMessage ? 1 : -1;
			for(int i = 0; i < 3; i++) {
				Path p = new Path();
				p.moveTo(arrowStartX + (ARROW_WIDTH_DP * dir) + DisplayDensity.scale(ARROW_WIDTH_DP * dir) * i,
						arrowStartY - DisplayDensity.scale(ARROW_HEIGHT_DP/2));
				p.lineTo(		(leftEdgeMessage ? -1 : 1 ) * DisplayDensity.scale(ARROW_HEIGHT_DP) + 
						arrowStartX + (ARROW_WIDTH_DP * dir) + DisplayDensity.scale(ARROW_WIDTH_DP * dir) * i,
						arrowStartY + (arrowEndY-arrowStartY)/2);
				p.lineTo(arrowStartX + (ARROW_WIDTH_DP * dir) + DisplayDensity.scale(ARROW_WIDTH_DP * dir) * i,
						arrowEndY + DisplayDensity.scale(ARROW_HEIGHT_DP/2));
				// Blur first, then the sharp stroke over it.
				c.drawPath(p, _paintBlur);
				c.drawPath(p, _paintSimple);
			}
		}
		
		c.restore();
	}

	/**
	 * Draw all channel markers.
	 *
	 * @param c the canvas
	 * @param x the x offset
	 * @param y the y offset
	 * @param width the width
	 * @param height the height
	 * @param center the display center frequency in Hz
	 * @param rate the display frequency range in Hz
	 */
	protected void drawAllChannelMarkers(Canvas c, float x, float y, float width, float height, long center, long rate) {
		// Loop through all active channels and draw markers
		if(activeChannels != null) {
			List<Channel> masterAddedChannels = new ArrayList<Channel>();
			EnumMap<TechnologyType, List<Channel>> eChannels = activeChannels;
			ArrayList<TechnologyType> busyTech = new ArrayList<TechnologyType>();
			// LTE goes first so its chosen channels fill masterAddedChannels before ATSC is
			// filtered against them. The other types follow enum order.
			for(TechnologyType tt : TechnologyType.values()) {
				busyTech.add(tt);
			}
			
			// LTE is drawn first
			busyTech.remove(TechnologyType.LTE);
			busyTech.add(0, TechnologyType.LTE);

			// Loop through busy technologies and draw a marker.
			for(TechnologyType type : busyTech) {
				List<Channel> chans = eChannels.get(type);
			
				// Missing and empty lists are skipped, which keeps chans.get(0) in the FRS branch
				// in range.
				if((chans == null) || (chans.size() == 0)) {
					continue;
				}
			
				Channel mx = null;
				int max = 0;
				float maxPwr = 0;

				long sBand = 0;
				long eBand = 0;
				List<Channel> addedChannels = null;
				Channel[] sortedChannels = null;
			
				// Draw each active channel
				switch(type) {
				case LTE:
					// Calculate channel width and find highest strength
					sortedChannels = new Channel[chans.size()]; 

					// Loop through all existing channels
					int existingChannelsSize = chans.size();
					for(int i = 0; i < existingChannelsSize; i++) {
						// Each entry is wrapped in a new LTEChannel before sorting and overlap
						// tests.
						LTEChannel ltech = new LTEChannel(chans.get(i));
						
						// Store the channel
						sortedChannels[i] = ltech;
					}
					
					// Sort based on power in descending order
					Arrays.sort(sortedChannels, new Comparator<Channel>() {
					    public int compare(Channel c1, Channel c2) {

					    	// Descending by power. Float.compare gives a total order, NaN
					    	// included.
					    	return Float.compare(c2.getChannelPower(), c1.getChannelPower());
					    }
					});
					
					addedChannels = new ArrayList<Channel>();
					
					// Greedy pick from the strongest down: a channel is kept only if it overlaps
					// none already kept, so among overlapping candidates the strongest wins.
					// Example: overlapping channels at -60 and -75 dBm keep only the -60 one.
					for(int i = 0; i < sortedChannels.length; i++) { 
						// Add starting channel
						boolean intersect = false;
						
						int sz = addedChannels.size();
						for(int j = 0; j < sz && !intersect; j++) {
							if(sortedChannels[i].isOverlapping(addedChannels.get(j))) {
								intersect = true;
							}
						}
	
						if(!intersect) {
							addedChannels.add(sortedChannels[i]);
						}
					}
					
					drawChannelMarkerCombined(c, x, y, width, height, center, rate, addedChannels);
				
					// Only LTE picks feed masterAddedChannels, and UMTS picks do not, so ATSC is
					// filtered against LTE alone.
					for(Channel ch : addedChannels) {
						masterAddedChannels.add(ch);
					}
					
					break;
				case UMTS:
					// Calculate channel width and find highest strength
					sortedChannels = new Channel[chans.size()]; 

					// Loop through all existing channels
					for(int i = 0; i < chans.size(); i++) {
						UMTSChannel uchan = new UMTSChannel(chans.get(i));
						// Store the channel
						sortedChannels[i] = uchan;
					}
					
					// Sort based on power in descending order
					Arrays.sort(sortedChannels, new Comparator<Channel>() {
					    public int compare(Channel c1, Channel c2) {

					    	return Float.compare(c2.getChannelPower(), c1.getChannelPower());
					    }
					});

					addedChannels = new ArrayList<Channel>();
					
					// Same strongest-first selection as LTE.
					for(int i = 0; i < sortedChannels.length; i++) { 
						// Add starting channel
						boolean intersect = false;
						
						int sz = addedChannels.size();
						for(int j = 0; j < sz && !intersect; j++) {
							if(sortedChannels[i].isOverlapping(addedChannels.get(j))) {
								intersect = true;
							}
						}
	
						if(!intersect) {
							addedChannels.add(sortedChannels[i]);
						}
					}

					drawChannelMarkerCombined(c, x, y, width, height, center, rate, addedChannels);
					
					break;
				case FRS:
					// FRS draws one marker from the lowest lower bound to the highest upper bound
					// of all its channels, labelled with the strongest channel. Starting from the
					// first entry rather than zero keeps negative powers correct.
					mx = chans.get(0);
					max = chans.get(0).getChannel();
					maxPwr = chans.get(0).getChannelPower();
					
					sBand = chans.get(0).getLowerBound();
					eBand = chans.get(0).getUpperBound();
					for(int i = 1; i < chans.size(); i++) {
						Channel curr = chans.get(i);
						if(curr.getLowerBound() < sBand) {
							sBand = curr.getLowerBound();
						}
						
						if(curr.getUpperBound() > eBand) {
							eBand = curr.getUpperBound();
						}

						if(curr.getChannelPower() > maxPwr) {
							maxPwr = curr.getChannelPower();
							max = curr.getChannel();
							mx = curr;
						}
					}

					// Only the strongest channel's isActive decides which label is shown.
					if(mx.isActive()) {
						drawChannelMarker(c, x, y, width, height, center, rate, sBand, eBand, "FRS: " + max, "RSSI: " + (int)maxPwr);
					}
					else {
						drawChannelMarker(c, x, y, width, height, center, rate, sBand, eBand, "FRS?", "");
					}
					break;
				case GSM:
					List<Channel> gsmChannelsToDraw = new ArrayList<Channel>();
					// GSM channels overlapping any UMTS channel are left out. The UMTS list is
					// read unfiltered from the map, and a missing one leaves out nothing.
					List<Channel> umtsChannels = eChannels.get(TechnologyType.UMTS);
					int channelsSize = chans.size();
					for(int channelIndex = 0; channelIndex < channelsSize; channelIndex++) {
						Channel ch = chans.get(channelIndex);
						
						boolean gsmInUmts = false;
						for(int i = 0; (umtsChannels != null) && (i < umtsChannels.size()) && !gsmInUmts; i++) {
							Channel umtsCh = umtsChannels.get(i);
							if(umtsCh.isOverlapping(ch)) {
								gsmInUmts = true;
							}
						}
						if(!gsmInUmts) {
							gsmChannelsToDraw.add(ch);
						}
					}
					drawGSMChannelMarkerCombined(c, x, y, width, height, center, rate, gsmChannelsToDraw);
					break;
				case ATSC:
					List<Channel> filteredChannels = new ArrayList<Channel>();
					
					for(int i = 0; i < chans.size(); i++) {
						Channel ch = chans.get(i);
						
						boolean overlap = false;
						
						// ATSC channels overlapping an LTE channel already drawn are dropped.
						for(int j=0; j < masterAddedChannels.size() && !overlap; j++)
						{
							overlap = ch.isOverlapping(masterAddedChannels.get(j));
						}
						
						if(!overlap)
						{
							filteredChannels.add(ch);
						}
					}
					drawChannelMarkerCombined(c, x, y, width, height, center, rate, filteredChannels);
					break;
				default:
					drawChannelMarkerCombined(c, x, y, width, height, center, rate, chans);
					break;
				}
			}
		}
	}

	/**
	 * Draws channel markers, combining consecutive channels into one marker.
	 *
	 * @param c the canvas
	 * @param x the x offset
	 * @param y the y offset
	 * @param width the width
	 * @param height the height
	 * @param center the display center frequency in Hz
	 * @param rate the display frequency range in Hz
	 * @param chans the channels to draw
	 */
	protected void drawChannelMarkerCombined(Canvas c, float x, float y, float width, float height, long center, long rate, List<Channel> chans) {
		// The TreeSet orders channels by their natural ordering and keeps one of any that compare
		// equal.
		Set<Channel> chanSet = new TreeSet<Channel>();
		for(Channel ch : chans) {
			chanSet.add(ch);
		}
		Channel[] sortedChannels = chanSet.toArray(new Channel[chanSet.size()]);

		Channel start = null;
		Channel end = null;

		int startChannel = -1;
		int endChannel = -1;
		
		// Loop through all existing channels
		String textLine1 = "";
		int j = 0;
		// Runs whose channel numbers rise by exactly one merge into a single box from the run's
		// first lower bound to its last upper bound, and any gap closes the run. Example: channels
		// 5, 6, 7, 9 give a box labelled "5, 6, 7" and a box labelled "9".
		for(int i = 0; i < sortedChannels.length; i++) {
			if(start == null) {
				start = sortedChannels[i];
				end = sortedChannels[i];
				
				startChannel = sortedChannels[i].getChannel();
				endChannel = sortedChannels[i].getChannel();
			}
			else {
				// Check if we increase by one
				if((sortedChannels[i].getChannel()-1) != endChannel) {
					
					// Render the frequencies
					textLine1 = "";
					for(j = startChannel; j <= endChannel; j++) {
						textLine1 += Integer.toString(j);
						if(j != endChannel) {
							textLine1 += ", ";
						}
					}

					// Render the channels drawn
					drawChannelMarker(c, x, y, width, height, center, rate, start.getLowerBound(),
							end.getUpperBound(), start.getTechnologyName(), textLine1);

					start = sortedChannels[i];
					end = sortedChannels[i];
					
					startChannel = sortedChannels[i].getChannel();
					endChannel = sortedChannels[i].getChannel();
				}
				else {
					endChannel = sortedChannels[i].getChannel();
					end = sortedChannels[i];
				}
			}
		}
		
		// Draw the last item
		if(start != null) {
			// Render the frequencies
			textLine1 = "";
			// The loop never closes the final run, so it is drawn here. An empty list leaves start
			// null and draws nothing.
			for(j = startChannel; j <= endChannel; j++) {
				textLine1 += Integer.toString(j);
				if(j != endChannel) {
					textLine1 += ", ";
				}
			}

			// Render the channels drawn
			drawChannelMarker(c, x, y, width, height, center, rate, start.getLowerBound(),
					end.getUpperBound(), start.getTechnologyName(), textLine1);
		}
	}
	
	/**
	 * Used to draw GSM channels with band
	 * @param c the canvas
	 * @param x the x offset
	 * @param y the y offset
	 * @param width the width
	 * @param height the height
	 * @param center the display center frequency in Hz
	 * @param rate the display frequency range in Hz
	 * @param chans the channels to draw
	 */
	protected void drawGSMChannelMarkerCombined(Canvas c, float x, float y, float width, float height, long center, long rate, List<Channel> chans) {
		Set<Channel> chanSet = new TreeSet<Channel>();
		for(Channel ch : chans) {
			chanSet.add(ch);
		}
		Channel[] sortedChannels = chanSet.toArray(new Channel[chanSet.size()]);

		// All boxes are drawn before any text so no later box covers an earlier label.
		for(Channel ch : sortedChannels) {
			drawGSMChannelMarker(c, x, y, width, height, center, rate, ch.getLowerBound(),
					ch.getUpperBound(), "GSM", Integer.toString(ch.getChannel()));
		}
		
		// Loop through all existing channels
		String textLine1 = "GSM";
		String textLine2 = "";
		for(int i = 0; i < sortedChannels.length; i++) {
			textLine2 = Integer.toString(sortedChannels[i].getChannel());
			textLine2 += " (" + ((int) sortedChannels[i].getChannelPower()) + " dBm)";

			int chNumber = sortedChannels[i].getChannel();
			
			// Labels are staggered into seven rows 40 px apart by channel number mod 7, starting
			// 20 px below y, so channel 15 lands in row 1 at y + 60. A negative channel number
			// gives a negative remainder and moves the label up.
			drawGSMChannelMarkerText(c, x, 20 + y + (chNumber % 7) * 40, width, height, center, rate,
						sortedChannels[i].getLowerBound(),
					sortedChannels[i].getUpperBound(), textLine1, textLine2);
		}
		
	}
	
	/**
	 * Used to draw a single channel marker.
	 * @param c the canvas
	 * @param x the x offset
	 * @param y the y offset
	 * @param width the width
	 * @param height the height
	 * @param center the display center frequency in Hz
	 * @param rate the display frequency range in Hz
	 * @param ch the channel
	 */
	protected void drawChannelMarker(Canvas c, float x, float y, float width, float height, long center, long rate, Channel ch) {
		drawChannelMarker(c, x, y, width, height, center, rate, 
				ch.getLowerBound(), ch.getUpperBound(), ch.getTechnologyName() + ": " + ch.getChannel(), "RSSI: " + ((int)ch.getChannelPower()));
	}
	
	/**
	 * Used to draw a single channel box.
	 * @param c the canvas.
	 * @param center the center frequency.
	 * @param rate the frequency range.
	 * @param channelStart the channel start frequency in Hz.
	 * @param channelEnd the channel end frequency in Hz.
	 * @param channelTextLine1 the text to display.
	 * @param channelTextLine2 the text to display.
	 */
	protected void drawChannelMarker(Canvas c, float x, float y, float width, float height, long center, long rate,
			long channelStart, long channelEnd, String channelTextLine1, String channelTextLine2) {
 		
		// A channel entirely outside the displayed span is skipped. A partly visible one is drawn
		// and left to the canvas clip.
		if(channelEnd < center - (rate/2) || channelStart > center + (rate/2)) {
			// All of the channel data is out of range, so just return.
			return;
		}
		
		long START_FREQ =  center - (rate/2);
		float startpx = (channelStart-START_FREQ);
		float widthpx = (channelEnd-channelStart);

		// Hz per pixel. Example: a 10 MHz span over 1000 px is 10 kHz per pixel, so a channel
		// starting 2 MHz into the span lands 200 px from x.
		float pixelSize_hz = (float)rate/width;
		
		c.drawRect(new RectF(
				x + startpx * (1f/pixelSize_hz),
				y,
				x + (startpx * (1f/pixelSize_hz)) + (widthpx * (1f/pixelSize_hz)),
				y + (y + height)), this.channelPaint);

		// Draw background			
		drawLabelBackground( c, channelTextLine1, axisLabelPaint, (x + startpx * (1f/pixelSize_hz)),
		y + DisplayDensity.scale(10));
		
		// Text baselines sit 10 dp and 30 dp below the top, and each background is painted before
		// its text.
		c.drawText(channelTextLine1, (x + startpx * (1f/pixelSize_hz)), y + DisplayDensity.scale(10), axisLabelPaint);
		
		// Draw background			
		drawLabelBackground( c, channelTextLine2, axisLabelPaint, (x + startpx * (1f/pixelSize_hz)),
		y + DisplayDensity.scale(30));
		
		c.drawText(channelTextLine2, (x + startpx * (1f/pixelSize_hz)), y + DisplayDensity.scale(30), axisLabelPaint);
	}
	
	/**
	 * Used to draw a single GSM channel box.
	 * @param c the canvas.
	 * @param center the center frequency.
	 * @param rate the frequency range.
	 * @param channelStart the channel start frequency in Hz.
	 * @param channelEnd the channel end frequency in Hz.
	 * @param channelTextLine1 the text to display.
	 * @param channelTextLine2 the text to display.
	 */
	protected void drawGSMChannelMarker(Canvas c, float x, float y, float width, float height, long center, long rate,
			long channelStart, long channelEnd, String channelTextLine1, String channelTextLine2) {
 		
		if(channelEnd < center - (rate/2) || channelStart > center + (rate/2)) {
			// All of the channel data is out of range, so just return.
			return;
		}
		
		long START_FREQ =  center - (rate/2);
		float startpx = (channelStart-START_FREQ);
		float widthpx = (channelEnd-channelStart);

		float pixelSize_hz = (float)rate/width;
		
		c.drawRect(new RectF(
				x + startpx * (1f/pixelSize_hz),
				y,
				x + (startpx * (1f/pixelSize_hz)) + (widthpx * (1f/pixelSize_hz)),
				y + (y + height)), this.channelPaint);
	}
	
	/**
	 * Used to draw the text of a single GSM channel.
	 * @param c the canvas.
	 * @param center the center frequency.
	 * @param rate the frequency range.
	 * @param channelStart the channel start frequency in Hz.
	 * @param channelEnd the channel end frequency in Hz.
	 * @param channelTextLine1 the text to display.
	 * @param channelTextLine2 the text to display.
	 */
	protected void drawGSMChannelMarkerText(Canvas c, float x, float y, float width, float height, long center, long rate,
			long channelStart, long channelEnd, String channelTextLine1, String channelTextLine2) {
 		
		if(channelEnd < center - (rate/2) || channelStart > center + (rate/2)) {
			// All of the channel data is out of range, so just return.
			return;
		}
		
		long START_FREQ =  center - (rate/2);
		float startpx = (channelStart-START_FREQ);
		float widthpx = (channelEnd-channelStart);

		float pixelSize_hz = (float)rate/width;
		
		// Draw background			
		drawLabelBackground( c, channelTextLine1, messagePaint, (x + startpx * (1f/pixelSize_hz)),
		y + DisplayDensity.scale(10));
		
		c.drawText(channelTextLine1, (x + startpx * (1f/pixelSize_hz)), y + DisplayDensity.scale(10), messagePaint);
		
		// Draw background			
		drawLabelBackground( c, channelTextLine2, messagePaint, (x + startpx * (1f/pixelSize_hz)),
		y + DisplayDensity.scale(30));
		
		c.drawText(channelTextLine2, (x + startpx * (1f/pixelSize_hz)), y + DisplayDensity.scale(30), messagePaint);
	}	
	
	/**
	 * Sets whether frequency labels are drawn.
	 * @param drawFrequencyLabels the draw frequency labels flag.
	 */
	protected void setDrawFrequencyLabels(boolean drawFrequencyLabels) {
		this.drawFrequencyLabels = drawFrequencyLabels;
	}
	
	/**
	 * Sets whether power labels are drawn.
	 * @param drawPowerLabels the draw power labels flag.
	 */
	protected void setDrawPowerLabels(boolean drawPowerLabels) {
		this.drawPowerLabels = drawPowerLabels;
	}
	
	/**
	 * Sets whether alternate power labels are drawn.
	 * (10 dBm step vs 20 dBm step)
	 * @param drawAlternatePowerLabels the draw alternate power labels flag.
	 */
	protected void setDrawAlternatePowerLabels(boolean drawAlternatePowerLabels) {
		this.drawAlternatePowerLabels = drawAlternatePowerLabels;
	}
	
	/**
	 * Draws the power lines.
	 *
	 * @param c the canvas
	 * @param x the x offset.
	 * @param y the y offset.
	 * @param width the width
	 * @param height the height
	 * @param lineDist the distance between frequency lines
	 */
	protected void drawPowerLines(Canvas c, float x, float y, float width, float height, float lineDist) {
		c.save();
		c.translate(x, y);

		float pwrStep = 10f;
		if(drawAlternatePowerLabels) {
			pwrStep = 20f;
		}
		
		// Grid lines every 20 dBm from -140 (the bottom edge) to -40 (the top edge), whatever the
		// label step.
		for(float pwr = -140f; pwr < -20; pwr += 20) {
			float y1 = dbmToY(pwr, height);
			c.drawLine(0,
					y1,
					width,
					y1,
					guidePaint);				
		}
		
		c.restore();
	}	
	
	/**
	 * Draws the frequency labels.
	 *
	 * @param c the canvas
	 * @param x the x offset.
	 * @param y the y offset.
	 * @param width the width
	 * @param height the height
	 * @param PLOT_START_FREQ the plot start frequency in Hz
	 * @param plotDiv the frequency division 
	 * @param displaySampleRate the frequency range in Hz
	 */
	protected void drawFrequencyLabels(Canvas c, float x, float y, float width, float height, long PLOT_START_FREQ, int plotDiv, long displaySampleRate) {
		c.save();
		c.translate(x, y);
		
		long spanHz = displaySampleRate;
		// One unit, chosen from the start frequency, serves all labels, so its name is drawn only
		// once at the bottom right.
		Frequency.Unit bestUnit = Frequency.Unit.getBestUnit(PLOT_START_FREQ);

		// Labels go on every other grid line starting at the first division, so with 10 divisions
		// they sit at divisions 1, 3, 5, 7 and 9. Labels at the very edges are skipped.
		for(int i = plotDiv; (plotDiv > 0) && (i <= spanHz); i += plotDiv*2) {
			long f = PLOT_START_FREQ + i;
			
			float x1 = (((float)i/(float)spanHz)*width);
			if(x1 > 0 && x1 < width)
			{
				// Draw frequency text labels (below)
				// 4.01234 MHz 
				String str = bestUnit.toFrequencyMagnitudeString(f, 4);

				float strWidth = axisLabelPaint.measureText(str);
				// Each label starts 50 dp left of its grid line and sits 10 dp above the bottom
				// edge.
				float strX = x1 - DisplayDensity.scale(50);
				float strY = (height - DisplayDensity.scale(10)); 
				
				float strHeight = axisLabelPaint.getTextSize();
				RectF r = new RectF(strX - DisplayDensity.scale(5), strY-strHeight, strX + strWidth + DisplayDensity.scale(5),
						strY + DisplayDensity.scale(5));
				
				c.drawRoundRect(r, 3, 3, labelBackgroundPaint);
				c.drawText(str, strX, strY, axisLabelPaint);
			}
		}
		
		
		// Draw the unit of the frequency labels
		c.drawText(bestUnit.toString(), width - DisplayDensity.scale(60) , height - DisplayDensity.scale(35), axisLabelPaint);
		
		
		c.restore();
		
	}
	
	/**
	 * Draws the label background
	 * 
	 * @param c the canvas
	 * @param str the label text
	 * @param textPaint the text painter
	 * @param strX the text x position
	 * @param strY the text y position
	 */
	protected void drawLabelBackground(Canvas c, String str, Paint textPaint, float strX, float strY) {
		float strWidth = textPaint.measureText(str);
		float strHeight = textPaint.getTextSize();
		// The background runs from one text size above the baseline to 5 dp below it, padded 5 dp
		// on each side. Its corner radius is 6 px here against 3 px elsewhere.
		RectF r = new RectF(strX - DisplayDensity.scale(5), strY-strHeight, strX + strWidth + DisplayDensity.scale(5),
				strY + DisplayDensity.scale(5));
		
		c.drawRoundRect(r, 6, 6, labelBackgroundPaint);		
	}
	
	/**
	 * Draws the power labels.
	 *
	 * @param c the canvas
	 * @param x the x offset.
	 * @param y the y offset.
	 * @param width the width
	 * @param height the height
	 */
	protected void drawPowerLabels(Canvas c, float x, float y, float width, float height) {
		c.save();
		c.translate(x, y);
		
		float pwrStep = 10f;
		if(drawAlternatePowerLabels) {
			pwrStep = 20f;
		}
		
		// Candidates run from -140 up to -30 at each pwrStep, but only those strictly inside the
		// plot get a label, so the edges at -140 and -40 never do. A 10 dB step labels -130 to
		// -50, a 20 dB step -120 to -60.
		for(float pwr = -140f; pwr < -20; pwr += pwrStep) {
			float y1 = dbmToY(pwr, height);

			if(y1 > 0 && y1 < height)
			{
				// Draw power text labels
				String str = (int) pwr + "";

				float strWidth = axisLabelPaint.measureText(str);
				float strX = DisplayDensity.scale(10) ;
				float strY = (y1 + DisplayDensity.scale(4)); 
				
				float strHeight = axisLabelPaint.getTextSize();
				RectF r = new RectF(strX - DisplayDensity.scale(5), strY-strHeight, strX + strWidth + DisplayDensity.scale(5),
						strY + DisplayDensity.scale(5));
				
				c.drawRoundRect(r, 3, 3, labelBackgroundPaint);
				c.drawText(str, strX, strY, axisLabelPaint);
			}
		}
		
		c.restore();
	}
	
	/**
	 * Draws the frequency lines.
	 *
	 * @param c the canvas
	 * @param x the x offset.
	 * @param y the y offset.
	 * @param width the width
	 * @param height the height
	 * @param PLOT_START_FREQ the plot start frequency in Hz
	 * @param plotDiv the frequency division 
	 * @param displaySampleRate the frequency range in Hz
	 */
	protected void drawFrequencyLines(Canvas c, float x, float y, float width, float height, long PLOT_START_FREQ,
			int plotDiv, long displaySampleRate) {
		c.save();
		c.translate(x, y);
		
		long spanHz = displaySampleRate;
		// One line per plotDiv from the left edge (x = 0) up to, but not including, the right
		// edge.
		for(long f = PLOT_START_FREQ; (plotDiv > 0) && (f < (PLOT_START_FREQ + spanHz)); f += plotDiv) {
			long i = f - PLOT_START_FREQ;
			float x1 = (((float)i/(float)spanHz)*width);
					
			// Draw frequency lines (vertical)
			// Left most line to right
			c.drawLine(x1,
					0,
					x1,
					height,
					guidePaint);				
		}
		
		c.restore();
	}	
	
	/**
	 * Gets the start index.
	 *
	 * @param arrayLength the size of data array
	 * @param displayCenterFreq the display of center frequency in Hz
	 * @param displaySampleRate the display sample rate in Hz
	 * @param dataCenterFreq the data center frequency in Hz
	 * @param dataSampleRate the data sample rate in Hz
	 * @param fftSize the FFT size
	 * @return the index of the start of data
	 */
	protected int getStartIndex(int arrayLength, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, int fftSize) {
		// Don't want to override the actual dataSampleRate and dataCenterFrequency, but yet we may
		// want to shift it to adapt for centering the data
		long dsr = dataSampleRate;
		long dcf = dataCenterFreq;
		
		long spanHz = displaySampleRate;
		
		// Convert the start frequency for this idx into pixel value
		float pixelSize_hz   = ((float)spanHz / (float)arrayLength);
		
		// Offset of the data start from the display start in Hz
		float dataStartPixels = (dcf - (dsr/2f)) - (displayCenterFreq - (spanHz/2f));
		
		// Offset of the second pair's start from the first pair's start, counted in elements, with
		// the first pair's span spread over arrayLength elements.
		float xT  = ( dataStartPixels / (pixelSize_hz));
		int startIdx = (int) Math.floor(xT);
		
		return startIdx;
	}	
	
	/**
	 * Gets the end index.
	 *
	 * @param arrayLength the array length
	 * @param displayCenterFreq the display of center frequency in Hz
	 * @param displaySampleRate the display sample rate in Hz
	 * @param dataCenterFreq the data center frequency in Hz
	 * @param dataSampleRate the data sample rate in Hz
	 * @param fftSize the FFT size
	 * @return the index of the end of data
	 */
	protected int getEndIndex(int arrayLength, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, int fftSize) {
		// Don't want to override the actual dataSampleRate and dataCenterFrequency, but yet we may
		// want to shift it to adapt for centering the data
		long dsr = dataSampleRate;
		long dcf = dataCenterFreq;
		
		// The span to display 
		long spanHz = displaySampleRate;
		
		// Convert the start frequency for this idx into pixel value
		float pixelSize_hz   = ((float)spanHz / (float)arrayLength);
		
		// Offset of the data end from the display start in Hz
		float dataStartPixels = (dcf - (dsr/2f)) - (displayCenterFreq-(spanHz/2f)) + (1l * dataSampleRate);
		
		// With the arguments drawFFT passes, this is the distance in Hz from the data start to the
		// display end, counted in elements.
		float xT  = ( dataStartPixels / (pixelSize_hz));
		// Both ends round outward (floor at the start, ceil here) and one more bin is added, so a
		// bin only partly in view is still drawn and the trace reaches the right edge.
		int endIdx = (int) Math.ceil(xT);
		
		return endIdx + 1;
	}
	
	/**
	 * Draws the FFT.
	 *
	 * @param c the canvas
	 * @param x the x offset
	 * @param y the y offset
	 * @param width the width
	 * @param height the height
	 * @param displayCenterFreq the display of center frequency in Hz
	 * @param displaySampleRate the display sample rate in Hz
	 * @param dataCenterFreq the data center frequency in Hz
	 * @param dataSampleRate the data sample rate in Hz
	 * @param fft the fft values
	 */
	public void drawFFT(Canvas c, float x, float y, float width, float height, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, float[] fft) {
		// Don't want to override the actual dataSampleRate and dataCenterFrequency, but yet we may
		// want to shift it to adapt for centering the data
		long dsr = dataSampleRate;
		long dcf = dataCenterFreq;
		long spanHz = displaySampleRate;
		
		// Display the data with zoom
		if((fft != null))
		{
			int n = fft.length;
	
			int maxIndex = -1;
			int minIndex = -1; 
			// BumpLines are lines drawn to connect between the bottom and top of pixel
			// where there is a difference. Max is drawn before bottom.
			//     | \
			// ----+  \++++
			int startIndex = 0;
			int endIndex = 0;
			
			// Convert the displayCenterFreq into pixel coordinate.
			// pixel size = span_hz/width;
			float pixelSize_hz = displaySampleRate/width;
			float binSize_hz = ((float)dsr/(float)n);
			float freqZero = displayCenterFreq - (displaySampleRate/2f);
			float dataStartHz = dcf-(dsr/2f);
			// xT is the data's first bin edge in pixels from the display's left edge, and it is
			// negative when the data starts left of the view. The canvas is shifted there so bin i
			// sits at binSize_pixels * i. The shift is undone by an explicit inverse translate at
			// the end, not save/restore, so nothing may return between the two.
			float xT  = ( (dataStartHz - freqZero) / (pixelSize_hz));
			float binSize_pixels = (1f/pixelSize_hz) * binSize_hz;
			float actualbinsPerPixel = 1f/binSize_pixels;
			// Example: a 10 MHz display over 1000 px is 10 kHz per pixel. 4096 bins over 20 MHz
			// are about 4.88 kHz each, or 0.49 px, so about 2.05 bins share a pixel and
			// binsPerPixel is 2. At 1 or below, each bin becomes its own point.
			int binsPerPixel = (int) Math.floor(actualbinsPerPixel);
			
			// Translate the graphics to the freq zero position
			c.translate(xT + x, y);

			// The point buffers hold up to three points per pixel column of width, and pct is the
			// number actually filled.
			float[] xArray = new float[(int)(width * 3)];
			float[] yArray = new float[(int)(width * 3)];
			int pct = 0;
			int actualTotalPoints = 0;
			
			float powerMin = Float.POSITIVE_INFINITY;
			float powerMax = Float.NEGATIVE_INFINITY;

			// Data and display arguments are swapped to get indexes into the data array
			startIndex = getStartIndex(fft.length, dcf, dsr,
						displayCenterFreq, displaySampleRate, (int)Math.ceil(width));

			// With the arguments swapped, both helpers work in data bins. The start index is the
			// bin under the display's left edge, and this end index is one past the bin under its
			// right edge. Example: 1000 bins over 20 MHz at 100 MHz are 20 kHz each, and a 10 MHz
			// display at 97 MHz gives start (92 - 90) MHz / 20 kHz = 100 and end 12 MHz / 20 kHz =
			// 600, plus one, so 601.
			endIndex = getEndIndex(fft.length, dcf, dsr,
					displayCenterFreq, displaySampleRate, (int)Math.ceil(width));

			// A display that begins left of the data yields a negative start, so it is clamped to
			// the first bin. The loop's i < n test does the same for an end past the array.
			if(startIndex < 0) {
				startIndex = 0;
			}
			for(int i = startIndex; i < (endIndex) && (i < n); i++) {					
				
				// Here we are attempting to draw the maximum and minimum for
				// the pixel range using straight lines rather than only drawing
				// waves
				float x1;
				float y1;
				
				/* Bins are consolidated here according to the zoom level */
				if(binsPerPixel > 1) {
					// Validate boundaries
					// i % binsPerPixel = number of bins to group
					if(((i != startIndex) && ((i % binsPerPixel == 0))))  {
						// Figure out which comes first in time ---\---+ or -/-++++
						// or           /+++++ or  +++++\
						
						if(minIndex < maxIndex) {
							// The group's extremes are emitted in frequency order, lower index
							// first, so the polyline keeps running left to right and shows the
							// group's full vertical span.
							x1 = (binSize_pixels * minIndex);
							y1 = dbmToY(powerMin, height);
							
							if(actualTotalPoints != 0) {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}
							else {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}
							
							x1 = (binSize_pixels * maxIndex);
							y1 = dbmToY(powerMax, height);
							
							if(actualTotalPoints != 0) {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}
							else {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}
							actualTotalPoints += 2;
						}
						else {
							x1 = (binSize_pixels * maxIndex);
							y1 = dbmToY(powerMax, height);
							
							if(actualTotalPoints != 0) {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}
							else {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}

							
							x1 = (binSize_pixels * minIndex);
							y1 = dbmToY(powerMin, height);
							
							if(actualTotalPoints != 0) {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}
							else {
								xArray[pct] = x1;
								yArray[pct] = y1;
								pct++;
							}
							
							actualTotalPoints += 2;

						}
						
						// The next group starts with this boundary bin.
						powerMax = fft[i];
						powerMin = fft[i];
						maxIndex = i;
						minIndex = i;
					}
					else {
						// Bins between boundaries accumulate the group's min and max. A boundary
						// index flushes the previous group and opens the next with its own value.
						// The first index always starts a group, even when it is not a multiple of
						// binsPerPixel.
						if((fft[i] > powerMax)) {
							powerMax = fft[i];
							maxIndex = i;
						}
						
						if((fft[i] < powerMin)) {
							powerMin = fft[i];
							minIndex = i;
						}
					}
				}
				else
				{
					// At one bin per pixel or coarser, every bin is a point at its left edge.
					x1 = (binSize_pixels * i); // 0 values in start
					y1 = dbmToY(fft[i], height);
					
					if(actualTotalPoints != 0) {
						xArray[pct] = x1;
						yArray[pct] = y1;
						pct++;
					}
					else {
						xArray[pct] = x1;
						yArray[pct] = y1;
						pct++;
					}
					
					actualTotalPoints++;
				}
				
			}
			
			// The last group has no following boundary, so its points are added here.
			if((binsPerPixel > 1) && (maxIndex != -1) && (pct + 2 <= xArray.length)) {
				boolean minFirst = (minIndex < maxIndex);
				xArray[pct] = binSize_pixels * (minFirst ? minIndex : maxIndex);
				yArray[pct] = dbmToY(minFirst ? powerMin : powerMax, height);
				pct++;
				xArray[pct] = binSize_pixels * (minFirst ? maxIndex : minIndex);
				yArray[pct] = dbmToY(minFirst ? powerMax : powerMin, height);
				pct++;
				actualTotalPoints += 2;
			}
			
			// Create a larger array to contain all of the points.
			if(pct > 1) {
			
				// drawLines takes one segment per four floats (x0, y0, x1, y1), so pct points
				// chained neighbour to neighbour give pct - 1 segments, and at least two points
				// are needed. With glow, the wide blurred stroke goes down first and the thin
				// white one over it.
				if(glow) {
					float[] arrayLine = new float[((pct - 1) * 4)];
					for(int i = 0; i < actualTotalPoints-1; i++) {
						arrayLine[i*4 + 0] = xArray[i];
						arrayLine[i*4 + 1] = yArray[i];
						arrayLine[i*4 + 2] = xArray[i+1];
						arrayLine[i*4 + 3] = yArray[i+1];
					}
					c.drawLines(arrayLine, this._paintBlur);
					c.drawLines(arrayLine, this._paintSimple);
				}
				else {
					float[] arrayLine = new float[((pct - 1) * 4)];
					for(int i = 0; i < actualTotalPoints-1; i++) {
						arrayLine[i*4 + 0] = xArray[i];
						arrayLine[i*4 + 1] = yArray[i];
						arrayLine[i*4 + 2] = xArray[i+1];
						arrayLine[i*4 + 3] = yArray[i+1];
					}
					
					c.drawLines(arrayLine, this.dataPaint);
				}
			}
	
			// Translate the graphics back to the original
			c.translate(-(xT + x), -y);
		}
	}
}
