/*
 * Draws a spectrum-analyzer view onto an Android Canvas: a frequency and power grid, a
 * power-versus-frequency trace built from an array of FFT bins, axis labels, translucent markers
 * for detected channels, and status messages. draw is the entry point; it clips to the given
 * rectangle and calls the helpers in a fixed order, so later layers such as labels and markers
 * paint over the grid and trace. Frequencies map to x through the display centre frequency and
 * span (the display sample rate), at span/width hertz per pixel, and power maps to y through
 * dbmToY, with -40 dBm at the top and -140 dBm at the bottom. Channel markers come from the
 * technology-keyed map given to setActiveChannels, filtered per technology so overlapping channels
 * are not drawn twice. The GLSurfaceView.Renderer callbacks only clear the GL surface and never
 * call draw.
 */
package com.telvovan.mobile.sa.fft;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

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

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds its paints and display flags as mutable instance fields; setters take effect on the next
 * draw call, which reads them all.
 */
public class OpenGLFFTDataRenderer implements GLSurfaceView.Renderer {

    public static final String TAG = "OpenGLFFTDataRenderer";

    /**
     * Only stored by setYOffset and returned by getYOffset; no drawing method here reads it.
     */
    protected float yOffset = 260;

    protected Paint bgPaint = null;
    protected Paint dataPaint = null;
    protected Paint guidePaint = null;
    protected Paint axisLabelPaint = null;
    protected Paint channelPaint = null;

    protected Paint messagePaint = null;

    protected Paint outlinePaint = null;

    protected Paint labelBackgroundPaint = null;

    protected Paint testGuidePaint = null;

    /**
     * When false, draw skips the frequency labels along the bottom edge.
     */
    protected boolean drawFrequencyLabels = true;

    /**
     * When false, draw skips the dBm labels along the left edge.
     */
    protected boolean drawPowerLabels = true;

    /**
     * When true, drawPowerLabels labels every 20 dB instead of every 10 dB.
     */
    protected boolean drawAlternatePowerLabels = false;

    /**
     * Channels to mark, keyed by technology; null means no markers. The setter stores the caller's
     * map reference, and each draw reads it again, so later changes to the map or its lists show
     * on the next frame.
     */
    protected EnumMap<TechnologyType, List<Channel>> activeChannels = null;

    /**
     * When true, draw adds a boxed "sweeping" notice in the top-right corner.
     */
    protected boolean sweepActive = false;

    protected Paint _paintSimple = null;

    protected Paint _paintBlur = null;

    /**
     * No setter here; true draws the trace with the 2-pixel white _paintSimple, false with the
     * 1-pixel green dataPaint.
     */
    protected boolean glow = true;

    /**
     * Must be true, along with valid data, before draw shows the "data not in view" message.
     */
    protected boolean connected = false;

    /**
     * No setter here; when true draw fills the clipped area black before drawing the grid.
     */
    protected boolean opaque = false;

    public OpenGLFFTDataRenderer() {

        bgPaint = new Paint();
        bgPaint.setStyle(Style.FILL);
        bgPaint.setColor(Color.BLACK);

        dataPaint = new Paint();
        dataPaint.setStyle(Style.STROKE);
        dataPaint.setColor(Color.rgb(0, 153, 0));
        dataPaint.setStrokeWidth(1);
        dataPaint.setAntiAlias(false);

        guidePaint = new Paint();
        guidePaint.setStyle(Style.STROKE);
        guidePaint.setColor(Color.LTGRAY);
        guidePaint.setStrokeWidth(0.5f);
        guidePaint.setAntiAlias(true);

        axisLabelPaint = new Paint();
        axisLabelPaint.setColor(Color.WHITE);
        axisLabelPaint.setAntiAlias(true);
        // Label and message text sizes, like most label offsets below, pass through
        // DisplayDensity.scale; the status box and the arrow xAdjust use unscaled pixel values.
        axisLabelPaint.setTextSize(DisplayDensity.scale(15));
        axisLabelPaint.setTypeface(Typeface.MONOSPACE);

        channelPaint = new Paint();
        channelPaint.setStyle(Style.FILL);
        channelPaint.setColor(Color.rgb(70, 166, 255));
        channelPaint.setStrokeWidth(1);
        // Alpha 75 of 255 keeps channel markers translucent so the grid and trace stay visible
        // beneath them.
        channelPaint.setAlpha(75);
        channelPaint.setAntiAlias(false);
        // The gradient runs across canvas x 0 to 200 and clamps to its end colour beyond, so
        // markers further right get the darker blue.
        channelPaint.setShader(new LinearGradient(0.0f, 0.0f, 200, 0.0f,
            Color.rgb(153, 206, 255), Color.rgb(41, 152, 255),
            Shader.TileMode.CLAMP));

        messagePaint = new Paint();
        messagePaint.setColor(Color.WHITE);
        messagePaint.setAntiAlias(true);
        messagePaint.setTextSize(DisplayDensity.scale(15));
        messagePaint.setTypeface(Typeface.MONOSPACE);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.LTGRAY);
        outlinePaint.setStyle(Style.STROKE);

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.argb(235, 255, 255, 255));
        _paintSimple.setStrokeWidth(2);
        _paintSimple.setStyle(Style.STROKE);
        _paintSimple.setStrokeJoin(Join.ROUND);
        _paintSimple.setStrokeCap(Cap.ROUND);

        _paintBlur = new Paint();
        // set copies every setting of _paintSimple, including the round join and cap, so it must
        // come before the overrides that follow or they would be lost.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(235, 0, 200, 0));
        _paintBlur.setStrokeWidth(4);
        // Blur radius 2 softens the wider green stroke drawn under the white arrow line.
        _paintBlur.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
        _paintBlur.setAntiAlias(true);

        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setAntiAlias(true);
        labelBackgroundPaint.setStyle(Style.FILL);
        labelBackgroundPaint.setColor(Color.BLACK);
        // Alpha 100 gives the dark translucent boxes drawn behind text by drawLabelBackground and
        // the label loops.
        labelBackgroundPaint.setAlpha(100);

        testGuidePaint = new Paint();
        testGuidePaint.setStyle(Style.STROKE);
        testGuidePaint.setColor(Color.RED);
        testGuidePaint.setStrokeWidth(3);
        testGuidePaint.setAntiAlias(true);

    }

    public void setConnected(boolean connected) {

        this.connected = connected;

    }

    public void setSweepActive(boolean sweepActive) {

        this.sweepActive = sweepActive;

    }

    public void setActiveChannels(EnumMap<TechnologyType, List<Channel>> activeChannels) {

        this.activeChannels = activeChannels;

    }

    public void setYOffset(float yOffset) {

        this.yOffset = yOffset;

    }

    public float getYOffset() {

        return yOffset;
    }

    /**
     * Number of equal cells the span is split into; draw divides the display sample rate by it to
     * get the grid step.
     */
    protected int frequencyDivisions = 10;

    public void setFrequencyDivisions(int frequencyDivisions) {

        this.frequencyDivisions = frequencyDivisions;

    }

    /**
     * Renders one full frame into the rectangle (x, y, width, height); display parameters fix the
     * visible window, data parameters describe where the bins in the bins array lie in frequency.
     */
    public void draw(Canvas c, float x, float y, float width,
                                         float height, long displayCenterFreq, long displaySampleRate,
                                         long dataCenterFreq, long dataSampleRate, float[] bins) {

        c.save();

        // Clipping keeps markers and the trace, which are positioned without bounds checks, inside
        // the view rectangle until the final restore.
        RectF clip = new RectF(x, y, x + width, y + height);
        c.clipRect(clip);

        if (opaque) {

            c.drawRect(clip, bgPaint);
        }

        // Draw the frequency guide lines and separate the display into divisions
        int step = (int) ((float) displaySampleRate / frequencyDivisions);
        // Worked example: centre 100 MHz, rate 20 MHz and 10 divisions give step 2 MHz, startFreq
        // 90 MHz and cellWidth width/10.
        long startFreq = displayCenterFreq - displaySampleRate / 2;
        float steppedSampleRatio = (float) step / (float) displaySampleRate;
        float cellWidth = width * steppedSampleRatio;
        // Grid is drawn first so the trace and labels paint over it.
        drawFrequencyLines(c, x, y, width, height, startFreq, step,
                displaySampleRate);

        // Draw the horizontal power lines
        drawPowerLines(c, x, y, width, height, cellWidth);

        // Draw current in-progress sweep
        drawFFT(c, x, y, width, height, displayCenterFreq,
                displaySampleRate, dataCenterFreq, dataSampleRate, bins);

        // Labels come after the trace so their dark backgrounds cover it where they overlap.
        if (drawFrequencyLabels) {

            drawFrequencyLabels(c, x, y, width, height, startFreq, step,
                    displaySampleRate);
        }

        if (drawPowerLabels) {

            drawPowerLabels(c, x, y, width, height);
        }

        // The startFreq parameter of drawAllChannelMarkers receives the display centre frequency,
        // which drawChannelMarker then uses as a centre.
        drawAllChannelMarkers(c, x, y, width, height, displayCenterFreq, displaySampleRate);

        if (sweepActive) {

            // Fixed 165 by 40 pixel box pinned to the top-right corner; it is filled black first
            // so the trace does not show through the text.
            RectF statusArea = new RectF(x + width - 165, y, x + width, y + 40f);

            c.drawRect(statusArea, bgPaint);
            c.drawRect(statusArea, outlinePaint);

            c.drawText("sweeping", x + width - 125, y + 30, messagePaint);

        }

        //check to see if data is within display view
        boolean dataLeft = ((dataSampleRate / 2) + dataCenterFreq) < (displayCenterFreq - (displaySampleRate / 2));
        // Data lies wholly left when its upper edge is below the display's lower edge, and wholly
        // right when its lower edge is above the display's upper edge; with display 90-110 MHz and
        // data 120-130 MHz, dataRight is true.
        boolean dataRight = (dataCenterFreq - (dataSampleRate / 2)) > ((displaySampleRate / 2) + displayCenterFreq);
        // The message needs the data fully outside the view, a connection, a positive data centre
        // and at least one bin; partially overlapping data shows no message.
        if ((dataLeft || dataRight) && connected && dataCenterFreq > 0 && bins != null && bins.length > 0) {

            String message = "data not in view";

            float strWidth = axisLabelPaint.measureText(message);
            // Text is centred horizontally and raised one text height above the vertical middle.
            float strX = ((width / 2f) - (strWidth / 2f));
            float strY = ((height / 2f) - (axisLabelPaint.getTextSize()));
            float strHeight = axisLabelPaint.getTextSize();

            c.drawRoundRect(
                new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(10),
                    strY + DisplayDensity.scale(5)), 3f, 3f, labelBackgroundPaint);

            c.drawText(message, strX, strY, axisLabelPaint);

            // maxX marks the edge of the text on the side where the data lies; the arrows start
            // from it.
            float maxX = dataLeft ? strX : (strX + strWidth);
            float minY = (strY - axisLabelPaint.getTextSize());

            message = "center @ " + Frequency.Unit.toBestString(dataCenterFreq, true);

            strWidth = axisLabelPaint.measureText(message);
            strX = ((width / 2f) - (strWidth / 2f));
            // If the second message extends further toward the data than the first, maxX moves to
            // its outer edge so the arrows clear both lines.
            if ((strX < maxX && dataLeft) || ((strX + strWidth) > maxX && dataRight))
                maxX = strX + (dataRight ? strWidth : 0);

            // Second line sits just below the vertical middle, under the first.
            strY = (height / 2f) + (axisLabelPaint.getTextSize() / 2f) + 1;
            // minY and maxY span both text lines; the arrow tips point at their midpoint.
            float maxY = strY + (axisLabelPaint.getTextSize() / 4f);
            strHeight = axisLabelPaint.getTextSize();

            c.drawRoundRect(
                new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(10),
                    strY + DisplayDensity.scale(5)), 3f, 3f, labelBackgroundPaint);

            c.drawText(message, strX, strY, axisLabelPaint);

            // Positive offsets push the arrows rightward for dataRight, negative ones leftward for
            // dataLeft.
            float xAdjust = dataRight ? 15 : -15;
            float arrowSpacing = dataRight ? 15 : -15;

            // Three chevrons spaced 15 scaled units apart, each opening away from the text with
            // its tip 30 scaled units further toward the data.
            for (int i = 0; i < 3; i++) {

                Path arrow = new Path();
                arrow.moveTo(maxX + xAdjust + DisplayDensity.scale(arrowSpacing) * i,
                    minY - DisplayDensity.scale(15));
                arrow.lineTo(maxX + xAdjust + (dataLeft ? -1 : 1) * DisplayDensity.scale(30) + DisplayDensity
                    .scale(arrowSpacing) * i, minY + (maxY - minY) / 2f);
                arrow.lineTo(maxX + xAdjust + DisplayDensity.scale(arrowSpacing) * i,
                    maxY + DisplayDensity.scale(15));

                // Blurred green stroke first, then the white stroke on top, gives the glowing
                // outline.
                c.drawPath(arrow, _paintBlur);
                c.drawPath(arrow, _paintSimple);
            }
        }

        // Restores the canvas saved at entry, removing the clip so later drawing by the caller is
        // not confined.
        c.restore();
    }

    /**
     * Draws markers for every technology in activeChannels, applying per-technology rules that
     * merge, filter or deduplicate channels before handing them to the marker helpers.
     */
    protected void drawAllChannelMarkers(Canvas c, float x, float y, float width,
                                                                            float height, long startFreq, long displaySampleRate) {

        if (activeChannels != null) {

            // Collects the LTE channels actually drawn; only the ATSC case reads it, to drop ATSC
            // channels that overlap them.
            List<Channel> masterAddedChannels = new ArrayList<Channel>();

            EnumMap<TechnologyType, List<Channel>> map = activeChannels;

            List<TechnologyType> types = new ArrayList<TechnologyType>();

            for (TechnologyType tt : TechnologyType.values()) {

                types.add(tt);

            }

            // Moving LTE to the front ensures masterAddedChannels is filled before any other
            // technology, ATSC in particular, is processed; the rest follow TechnologyType
            // declaration order.
            types.remove(TechnologyType.LTE);
            types.add(0, TechnologyType.LTE);

            for (TechnologyType type : types) {

                List<Channel> channels = map.get(type);

                // Technologies missing from the map or with no channels draw nothing.
                if (channels == null || channels.size() == 0) {

                    continue;

                }

                switch (type) {

                    // All FRS channels collapse into one marker spanning the lowest lower bound to
                    // the highest upper bound, labelled by the strongest channel; the first entry
                    // seeds the extremes, so the list must be non-empty, which the check above
                    // ensures.
                    case FRS: {

                        Channel mx = channels.get(0);
                        int maxChannel = channels.get(0).getChannel();
                        float maxPower = channels.get(0).getChannelPower();
                        long lowerBound = channels.get(0).getLowerBound();
                        long upperBound = channels.get(0).getUpperBound();

                        for (int i = 1; i < channels.size(); i++) {

                            Channel current = channels.get(i);

                            if (current.getLowerBound() < lowerBound) {

                                lowerBound = current.getLowerBound();

                            }

                            if (current.getUpperBound() > upperBound) {

                                upperBound = current.getUpperBound();

                            }

                            if (current.getChannelPower() > maxPower) {

                                maxPower = current.getChannelPower();
                                maxChannel = current.getChannel();
                                mx = current;

                            }

                        }

                        // If the strongest channel is not active, the marker shows "FRS?" with an
                        // empty second line instead of a number and power.
                        if (mx.isActive()) {

                            drawChannelMarker(c, x, y, width, height, startFreq,
                                    displaySampleRate, lowerBound, upperBound, "FRS: " + maxChannel,
                                    "RSSI: " + (int) maxPower);

                        } else {

                            drawChannelMarker(c, x, y, width, height, startFreq,
                                    displaySampleRate, lowerBound, upperBound, "FRS?", "");

                        }

                        break;

                    }

                    // Keeps only ATSC channels that overlap none of the LTE channels already drawn
                    // this frame.
                    case ATSC: {

                        List<Channel> filteredChannels = new ArrayList<Channel>();

                        for (int i = 0; i < channels.size(); i++) {

                            Channel ch = channels.get(i);
                            boolean overlap = false;

                            for (int j = 0; j < masterAddedChannels.size() && !overlap; j++) {

                                overlap = ch.isOverlapping(masterAddedChannels.get(j));

                            }

                            if (!overlap) {

                                filteredChannels.add(ch);

                            }

                        }

                        drawChannelMarkerCombined(c, x, y, width, height, startFreq,
                                displaySampleRate, filteredChannels);

                        break;
                    }

                    case GSM: {

                        List<Channel> gsmChannelsToDraw = new ArrayList<Channel>();
                        // GSM channels are compared against the raw UMTS list from the map, not
                        // the deduplicated UMTS channels, so any overlap with a listed UMTS
                        // channel hides the GSM channel.
                        List<Channel> umtsChannels = map.get(TechnologyType.UMTS);

                        for (int channelIndex = 0, channelsSize =
                             channels.size(); channelIndex < channelsSize; channelIndex++) {

                            Channel ch = channels.get(channelIndex);
                            boolean gsmInUmts = false;

                            for (int i = 0; umtsChannels != null && i < umtsChannels.size() && !gsmInUmts; i++) {

                                Channel umtsCh = umtsChannels.get(i);

                                if (umtsCh.isOverlapping(ch)) {

                                    gsmInUmts = true;

                                }

                            }

                            if (!gsmInUmts) {

                                gsmChannelsToDraw.add(ch);

                            }

                        }

                        drawGSMChannelMarkerCombined(c, x, y, width, height, startFreq,
                                displaySampleRate, gsmChannelsToDraw);

                        break;
                    }

                    // Channels are copied into UMTSChannel objects, sorted by power from strongest
                    // to weakest, then added greedily so a channel is dropped when it overlaps any
                    // stronger channel already kept.
                    case UMTS: {

                        Channel[] sortedChannels = new Channel[channels.size()];

                        for (int i = 0; i < channels.size(); i++) {

                            sortedChannels[i] = new UMTSChannel(channels.get(i));

                        }

                        Arrays.sort(sortedChannels, new Comparator<Channel>() {

                            @Override
                            public int compare(Channel first, Channel second) {

                                // Arguments are reversed relative to the usual order, producing a
                                // descending sort by power.
                                return Float.compare(second.getChannelPower(), first.getChannelPower());

                            }

                        });

                        // Example with powers -60, -70 and -80 dBm, where -70 overlaps -60: -60 is
                        // kept, -70 is dropped, and -80 is kept if it overlaps neither kept
                        // channel.
                        List<Channel> addedChannels = new ArrayList<Channel>();

                        for (int i = 0; i < sortedChannels.length; i++) {

                            boolean channelOverlaps = false;

                            for (int j = 0; j < addedChannels.size() && !channelOverlaps; j++) {

                                if (sortedChannels[i].isOverlapping(addedChannels.get(j))) {

                                    channelOverlaps = true;

                                }

                            }

                            if (!channelOverlaps) {

                                addedChannels.add(sortedChannels[i]);

                            }
                        }

                        drawChannelMarkerCombined(c, x, y, width, height, startFreq,
                                displaySampleRate, addedChannels);

                        break;
                    }

                    // Same strongest-first overlap filtering as UMTS, using LTEChannel copies.
                    case LTE: {

                        Channel[] sortedChannels = new Channel[channels.size()];

                        for (int i = 0, existingChannelsSize = channels.size(); i < existingChannelsSize; i++) {

                            sortedChannels[i] = new LTEChannel(channels.get(i));

                        }

                        Arrays.sort(sortedChannels, new Comparator<Channel>() {

                            @Override
                            public int compare(Channel first, Channel second) {

                                return Float.compare(second.getChannelPower(), first.getChannelPower());

                            }

                        });

                        List<Channel> addedChannels = new ArrayList<Channel>();

                        for (int i = 0; i < sortedChannels.length; i++) {

                            boolean channelOverlaps = false;

                            for (int j = 0; j < addedChannels.size() && !channelOverlaps; j++) {

                                if (sortedChannels[i].isOverlapping(addedChannels.get(j))) {

                                    channelOverlaps = true;

                                }

                            }

                            if (!channelOverlaps) {

                                addedChannels.add(sortedChannels[i]);

                            }
                        }

                        drawChannelMarkerCombined(c, x, y, width, height, startFreq,
                                displaySampleRate, addedChannels);

                        //LTE with overlapping bandwidth needs to be merged onto the master list
                        for (Channel ch : addedChannels) {
                            // Only channels that survived the overlap filter are recorded for the
                            // ATSC check.
                            masterAddedChannels.add(ch);
                        }

                        break;
                    }

                    // Any other technology draws all its channels, grouped by
                    // drawChannelMarkerCombined without overlap filtering.
                    default: {

                        drawChannelMarkerCombined(c, x, y, width, height, startFreq,
                                displaySampleRate, channels);

                        break;

                    }

                }

            }

        }

    }

    /**
     * Groups channels into runs of consecutive channel numbers and draws one marker per run, from
     * the first channel's lower bound to the last channel's upper bound, with the technology name
     * and the list of numbers as labels.
     */
    protected void drawChannelMarkerCombined(Canvas c, float x, float y, float width, float height,
                                                                                long centerFreq, long displaySampleRate, List<Channel> channels) {

        // The TreeSet orders channels by Channel's own ordering and drops entries that compare
        // equal; runs are detected only between neighbours in that iteration order.
        Set<Channel> set = new TreeSet<Channel>();

        for (Channel ch : channels) {

            set.add(ch);

        }

        Channel[] sortedChannels = set.toArray(new Channel[set.size()]);

        Channel start = null;
        Channel end = null;

        String channelListStr = "";
        int startChannel = -1;
        int endChannel = -1;

        // start and end track the first and last channel of the current run; startChannel and
        // endChannel their numbers.
        for (int i = 0; i < sortedChannels.length; i++) {

            if (start == null) {

                start = sortedChannels[i];
                end = sortedChannels[i];
                startChannel = sortedChannels[i].getChannel();
                endChannel = sortedChannels[i].getChannel();

            } else {

                // A gap ends the run: for channels 5, 6, 7, 10 the run 5-7 is drawn with label "5,
                // 6, 7" when 10 is reached, and 10 starts a new run.
                if (sortedChannels[i].getChannel() - 1 != endChannel) {

                    channelListStr = "";

                    //build channel string
                    for (int j = startChannel; j <= endChannel; j++) {

                        channelListStr += Integer.toString(j);
                        if (j != endChannel) {
                            channelListStr += ", ";
                        }

                    }

                    drawChannelMarker(c, x, y, width, height, centerFreq, displaySampleRate,
                            start.getLowerBound(), end.getUpperBound(), start.getTechnologyName(), channelListStr);

                    start = sortedChannels[i];
                    end = sortedChannels[i];
                    startChannel = sortedChannels[i].getChannel();
                    endChannel = sortedChannels[i].getChannel();

                } else {

                    endChannel = sortedChannels[i].getChannel();
                    end = sortedChannels[i];

                }

            }

        }

        // The last run is still open after the loop and is flushed here; an empty list leaves
        // start null and draws nothing.
        if (start != null) {

            channelListStr = "";

            //build channel string
            for (int j = startChannel; j <= endChannel; j++) {

                channelListStr += Integer.toString(j);
                if (j != endChannel) {
                    channelListStr += ", ";
                }

            }

            drawChannelMarker(c, x, y, width, height, centerFreq, displaySampleRate, start.getLowerBound(),
                    end.getUpperBound(), start.getTechnologyName(), channelListStr);

        }

    }

    /**
     * Draws every GSM channel as its own rectangle, then draws all labels in a second pass so no
     * later rectangle covers an earlier label.
     */
    protected void drawGSMChannelMarkerCombined(Canvas c, float x, float y, float width,
                                                                                   float height, long centerFreq, long displaySampleRate,
                                                                                       List<Channel> channels) {

        Set<Channel> set = new TreeSet<Channel>();

        for (Channel ch : channels) {

            set.add(ch);

        }

        Channel[] sortedChannels = set.toArray(new Channel[set.size()]);

        for (Channel ch : sortedChannels) {

            drawGSMChannelMarker(c, x, y, width, height, centerFreq, displaySampleRate,
                    ch.getLowerBound(), ch.getUpperBound(), "GSM", Integer.toString(ch.getChannel()));

        }

        String line1 = "GSM";

        for (int i = 0; i < sortedChannels.length; i++) {

            String line2 = Integer.toString(sortedChannels[i].getChannel());

            line2 += " (" + ((int) sortedChannels[i].getChannelPower()) + " dBm)";

            // Labels are staggered into seven rows 40 pixels apart by channel number modulo 7, so
            // neighbouring channels' labels do not land at the same height; channel 12 gives 12 %
            // 7 = 5, placing its text at y + 220.
            drawGSMChannelMarkerText(c, x, y + 20 + sortedChannels[i].getChannel() % 7 * 40, width, height, centerFreq, displaySampleRate,
                    sortedChannels[i].getLowerBound(), sortedChannels[i].getUpperBound(), line1, line2);

        }

    }

    /**
     * Labels a single channel with its technology name and number on the first line and its power,
     * truncated to an integer, on the second.
     */
    protected void drawChannelMarker(Canvas c, float x, float y, float width, float height,
                                                                        long centerFreq, long displaySampleRate, Channel ch) {

        drawChannelMarker(c, x, y, width, height, centerFreq, displaySampleRate,
                ch.getLowerBound(), ch.getUpperBound(), ch.getTechnologyName() + ": " + ch.getChannel(),
            "RSSI: " + (int) ch.getChannelPower());

    }

    /**
     * Draws one translucent marker rectangle for a frequency range plus two text lines at its left
     * edge; centerFreq is the display centre.
     */
    protected void drawChannelMarker(Canvas c, float x, float y, float width, float height,
                                                                        long centerFreq, long displaySampleRate, long channelStart, long channelEnd,
                                                                            String channelTextLine1, String channelTextLine2) {

        // Ranges entirely outside the visible window are skipped; ranges partly inside are drawn
        // and rely on the caller's clip.
        if (channelEnd < (centerFreq - (displaySampleRate / 2)) || channelStart > (centerFreq + displaySampleRate / 2)) {

            return;

        }

        long START_FREQ = centerFreq - (displaySampleRate / 2);
        float markerStart = channelStart - START_FREQ;
        float markerWidth = channelEnd - channelStart;

        // Worked example: rate 20 MHz over width 1000 gives 20 kHz per pixel; with centre 100 MHz
        // the window starts at 90 MHz, so a 95-96 MHz channel gets x1 = x + 250 and w = 50.
        float pixelSize_hz = displaySampleRate / width;

        float x1 = (1f / pixelSize_hz) * (markerStart) + x;
        float y1 = y;
        float w = (markerWidth) * (1f / pixelSize_hz);
        float h = y1 + height;

        RectF marker = new RectF(x1, y1, x1 + w, y1 + h);

        c.drawRect(marker, channelPaint);

        // Each label's background is drawn before its text so the text sits on top.
        drawLabelBackground(c, channelTextLine1, axisLabelPaint, x1, y + DisplayDensity.scale(10));

        c.drawText(channelTextLine1, x1, y + DisplayDensity.scale(10), axisLabelPaint);

        drawLabelBackground(c, channelTextLine2, axisLabelPaint, x1, y + DisplayDensity.scale(30));

        c.drawText(channelTextLine2, x1, y + DisplayDensity.scale(30), axisLabelPaint);

    }

    /**
     * Draw an individual GSM channel marker. The channel marker will be drawn in the x, y, width and height specified.
     *
     * @param c to draw on
     * @param x coordinate to draw marker at
     * @param y coordinate to draw marker at
     * @param width of the canvas s
     * @param height of the canvas
     * @param centerFreq The center frequency of the overall display
     * @param displaySampleRate The width of the display
     * @param channelStart The starting frequency of the GSM channel
     * @param channelEnd The ending frequency of the GSM channel
     * @param channelTextLine1 Text to display in the marker
     * @param channelTextLine2 Text to display in the marker
     */
    protected void drawGSMChannelMarker(Canvas c, float x, float y, float width, float height,
                                                                           long centerFreq, long displaySampleRate, long channelStart, long channelEnd,
                                                                               String channelTextLine1, String channelTextLine2) {

        // Uses the same visibility test and frequency-to-pixel mapping as drawChannelMarker but
        // draws only the rectangle; the text parameters are not drawn here.
        if (channelEnd < (centerFreq - (displaySampleRate / 2)) || channelStart > (centerFreq + displaySampleRate / 2)) {

            return;

        }

        long START_FREQ = centerFreq - (displaySampleRate / 2);
        float markerStart = channelStart - START_FREQ;
        float markerWidth = channelEnd - channelStart;

        float pixelSize_hz = displaySampleRate / width;

        float x1 = (1f / pixelSize_hz) * (markerStart) + x;
        float y1 = y;
        float w = (markerWidth) * (1f / pixelSize_hz);
        float h = y1 + height;

        RectF marker = new RectF(x1, y1, x1 + w, y1 + h);

        c.drawRect(marker, channelPaint);

    }

    /**
     * Draw an individual GSM channel marker text. The channel marker will be drawn in the x, y, width and height specified.
     *
     * @param c to draw on
     * @param x coordinate to draw marker at
     * @param y coordinate to draw marker at
     * @param width of the canvas s
     * @param height of the canvas
     * @param centerFreq The center frequency of the overall display
     * @param displaySampleRate The width of the display
     * @param channelStart The starting frequency of the GSM channel
     * @param channelEnd The ending frequency of the GSM channel
     * @param channelTextLine1 Text to display in the marker
     * @param channelTextLine2 Text to display in the marker
     */
    protected void drawGSMChannelMarkerText(Canvas c, float x, float y, float width, float height,
                                                                               long centerFreq, long displaySampleRate, long channelStart, long channelEnd,
                                                                                   String channelTextLine1, String channelTextLine2) {

        if (channelEnd < (centerFreq - (displaySampleRate / 2)) || channelStart > (centerFreq + displaySampleRate / 2)) {

            return;

        }

        long START_FREQ = centerFreq - (displaySampleRate / 2);
        float markerStart = channelStart - START_FREQ;
        float markerWidth = channelEnd - channelStart;

        // Recomputes the same mapping as drawGSMChannelMarker so the text starts at the
        // rectangle's left edge.
        float pixelSize_hz = displaySampleRate / width;

        float x1 = (1f / pixelSize_hz) * (markerStart) + x;
        float y1 = y;
        float w = (markerWidth) * (1f / pixelSize_hz);
        float h = y1 + height;

        // Uses messagePaint rather than axisLabelPaint, unlike drawChannelMarker, with the same
        // size and typeface settings.
        drawLabelBackground(c, channelTextLine1, messagePaint, x1, y1 + DisplayDensity.scale(10));

        c.drawText(channelTextLine1, x1, y1 + DisplayDensity.scale(10), messagePaint);

        drawLabelBackground(c, channelTextLine2, messagePaint, x1, y1 + DisplayDensity.scale(30));

        c.drawText(channelTextLine2, x1, y1 + DisplayDensity.scale(30), messagePaint);

    }

    protected void setDrawFrequencyLabels(boolean drawFrequencyLabels) {

        this.drawFrequencyLabels = drawFrequencyLabels;

    }

    protected void setDrawPowerLabels(boolean drawPowerLabels) {

        this.drawPowerLabels = drawPowerLabels;

    }

    protected void setDrawAlternatePowerLabels(boolean drawAlternatePowerLabels) {

        this.drawAlternatePowerLabels = drawAlternatePowerLabels;
    }

    /**
     * Draws horizontal grid lines every 20 dB; cellWidth is accepted but not used for the lines.
     */
    protected void drawPowerLines(Canvas c, float x, float y, float width,
                                                                     float height, float cellWidth) {

        c.save();
        c.translate(x, y);
        float step = 20.0f;
        float pwr;
        float y1;

        if (drawAlternatePowerLabels) {

        }

        // The loop covers -140 to -40 dBm; with dbmToY, -140 lands on the bottom edge and -40 on
        // the top edge.
        for (pwr = -140.0f; pwr < -20.0f; pwr += step) {

            y1 = dbmToY(pwr, height);
            c.drawLine(0, y1, width, y1, guidePaint);

        }

        c.restore();
    }

    /**
     * Labels every other vertical grid line with its frequency near the bottom edge, and writes
     * the unit name once near the bottom-right corner.
     */
    protected void drawFrequencyLabels(Canvas c, float x, float y,
                                                                          float width, float height, long startFreq, int step, long displaySampleRate) {

        c.save();
        c.translate(x, y);

        long freq;
        float x1;

        long sampleRate = (displaySampleRate);

        // One unit chosen from startFreq is used for every label, so all labels share the same
        // magnitude.
        Frequency.Unit unit = Frequency.Unit.getBestUnit(startFreq);

        // Starting at one step and advancing two steps labels the odd grid lines; with 10
        // divisions that is the lines at 1/10, 3/10, 5/10, 7/10 and 9/10 of the width.
        for (long i = 0 + step; i <= sampleRate; i += 2L * step) {

            freq = startFreq + i;
            x1 = ((float) i / (float) (sampleRate)) * width;

            //Only draw if on screen
            if (x1 > 0 && x1 < width) {

                String str = unit.toFrequencyMagnitudeString((freq), 4);
                float strWidth = axisLabelPaint.measureText(str);
                // Text starts 50 scaled units left of its grid line, roughly centring a label of
                // about that half-width on the line.
                float strX = x1 - DisplayDensity.scale(50);
                float strY = height - DisplayDensity.scale(10);
                float strHeight = axisLabelPaint.getTextSize();

                c.drawRoundRect(
                    new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(5),
                        strY + DisplayDensity.scale(5)), 3f, 3f, labelBackgroundPaint);
                c.drawText(str, strX, strY, axisLabelPaint);

            }

        }

        c.drawText(unit.toString(), width - DisplayDensity.scale(60), height - DisplayDensity.scale(35),
            axisLabelPaint);

        c.restore();
    }

    /**
     * Draws a rounded dark box fitted to str as measured with textPaint, reaching from one text
     * height above the baseline to 5 scaled units below it and 5 scaled units beyond each side.
     */
    protected void drawLabelBackground(Canvas c, String str, Paint textPaint, float strX, float strY) {

        float strWidth = textPaint.measureText(str);
        float strHeight = textPaint.getTextSize();

        c.drawRoundRect(
            new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(5),
                strY + DisplayDensity.scale(5)), 6f, 6f, labelBackgroundPaint);

    }

    /**
     * Draws dBm labels at the left edge, every 10 dB or every 20 dB when drawAlternatePowerLabels
     * is set.
     */
    protected void drawPowerLabels(Canvas c, float x, float y, float width, float height) {

        c.save();
        c.translate(x, y);

        float pwr;
        float y1;
        float step = 10.0f;

        if (drawAlternatePowerLabels) {

            step = 20.0f;
        }

        // Only levels strictly inside the height get labels, so -140 (bottom) and -40 (top) are
        // skipped; with a 10 dB step, -130 through -50 are shown, and -30 falls above the view.
        for (pwr = -140.0f; pwr < -20.0f; pwr += step) {

            y1 = dbmToY(pwr, height);

            //Only draw if on screen
            if (y1 > 0 && y1 < height) {

                // The text baseline is 4 scaled units below the grid line so the label sits
                // roughly centred on it.
                String str = (int) pwr + "";
                float strWidth = axisLabelPaint.measureText(str);
                float strX = DisplayDensity.scale(10);
                float strY = y1 + DisplayDensity.scale(4);
                float strHeight = axisLabelPaint.getTextSize();

                c.drawRoundRect(
                    new RectF(strX - DisplayDensity.scale(5), strY - strHeight, strX + strWidth + DisplayDensity.scale(5),
                        strY + DisplayDensity.scale(5)), 3f, 3f, labelBackgroundPaint);
                c.drawText(str, strX, strY, axisLabelPaint);

            }

        }

        c.restore();
    }

    /**
     * Draws a vertical line at every step from the left edge; the right edge itself gets no line
     * because the loop stops before startFreq plus the span.
     */
    protected void drawFrequencyLines(Canvas c, float x, float y,
                                                                         float width, float height, long startFreq, int step, long displaySampleRate) {

        c.save();
        c.translate(x, y);

        long freq;
        float x1;
        long sampleRate = (displaySampleRate);

        // Example with 10 divisions: lines at x = 0, width/10, ..., 9·width/10.
        for (freq = startFreq; freq < startFreq + sampleRate; freq += step) {

            long i = freq - startFreq;
            x1 = ((float) i / (float) sampleRate) * width;
            c.drawLine(x1, 0, x1, height, guidePaint);

        }

        c.restore();
    }

    /**
     * Linear map where -40 dBm gives 0 and each 100 dB spans the full height; -90 dBm with height
     * 400 gives y = 200. Values above -40 dBm give negative y, above the view.
     */
    protected final float dbmToY(float dbm, float height) {

        return (float) (-(dbm + 40) / 100d) * height;

    }

    //calculates the array start index for an FFT given the total number of expected points
    //  origin (0,0) is at the left edge
    protected int getStartIndex(int masterLength, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, int fftSize) {

        // masterLength pixels cover the display span, so the result is the pixel where the data's
        // lower edge falls, rounded down; it is negative when the data starts left of the display.
        float pixelSize_hz = (float) displaySampleRate / (float) masterLength;
        float binSize_hz = (float) dataSampleRate / (float) fftSize;
        float displayStartHz = (displayCenterFreq - (displaySampleRate / 2f));
        float dataStartHz = (dataCenterFreq - (dataSampleRate / 2f));

        // Worked example: display 90-110 MHz over 1000 pixels is 20 kHz per pixel; data 95-105 MHz
        // starts 5 MHz in, giving 250.
        float xT = ((dataStartHz - displayStartHz)) / pixelSize_hz;

        int xStart = (int) Math.floor(xT);

        return xStart;

    }

    //calculates the array end index for an FFT given the total number of expected points
    //  origin (0,0) is at the left edge
    protected int getEndIndex(int masterLength, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, int fftSize) {

        float pixelSize_hz = (float) displaySampleRate / (float) masterLength;
        float binSize_hz = (float) dataSampleRate / (float) fftSize;
        float displayStartHz = (displayCenterFreq - (displaySampleRate / 2f));
        float dataStartHz = (dataCenterFreq - (dataSampleRate / 2f));

        // Adds the data span to find the data's upper edge; with the example above (5 MHz + 10
        // MHz) / 20 kHz gives 750, rounded up and padded to 751.
        float xT = ((dataStartHz - displayStartHz) + (dataSampleRate * 1)) / pixelSize_hz;

        //to catch the edges that could get cut off
        int xEnd = (int) Math.ceil(xT) + 1;

        return xEnd;

    }

    /**
     * Converts the bins into a polyline and draws it, shifting the canvas so x = 0 is the data's
     * lower edge; the bins are taken to cover dataSampleRate evenly, centred on dataCenterFreq.
     */
    public void drawFFT(Canvas c, float x, float y, float width,
                                                       float height, long displayCenterFreq, long displaySampleRate, long dataCenterFreq,
                                                           long dataSampleRate, float[] fft) {

        long centerFreq = (dataCenterFreq);
        long rate = (dataSampleRate);

        if (fft == null) {

            return;

        }

        int n = fft.length;

        // Worked example used below: display 95-105 MHz over width 500 (20 kHz per pixel), data
        // 90-110 MHz in 2000 bins (10 kHz per bin).
        float pixelSize_hz = displaySampleRate / width;
        float binSize_hz = (float) rate / (float) n;
        float displayStartHz = (displayCenterFreq - (displaySampleRate / 2f));
        float dataStartHz = (centerFreq - (rate / 2f));

        // Pixel offset of the data's lower edge from the display's left edge; in the example xT =
        // -5 MHz / 20 kHz = -250.
        float xT = (dataStartHz - displayStartHz) / pixelSize_hz;

        // Width of one bin in pixels; 10 kHz / 20 kHz gives 0.5 in the example.
        float binSize_pixels = (1f / pixelSize_hz) * (binSize_hz);

        float actualbinsPerPixel = 1f / binSize_pixels;
        // Whole number of bins per pixel, 2 in the example; above 1 the bins are decimated,
        // otherwise each bin becomes one point.
        int binsPerPixel = (int) Math.floor(actualbinsPerPixel);

        // No save is used here, so the same translation is undone by hand before every return.
        c.translate(xT + x, y);

        int i;

        float x1 = 0;
        float y1 = 0;

        int maxIndex = -1;
        int minIndex = -1;

        // Point buffers sized at three per pixel of width.
        float[] xArray = new float[(int) (width * 3)];
        float[] yArray = new float[(int) (width * 3)];
        int pointArrayIndex = 0;
        int actualTotalPoints = 0;

        // Infinite starting extremes ensure the first bin of the first group sets both the minimum
        // and the maximum.
        float powerMin = Float.POSITIVE_INFINITY;
        float powerMax = Float.NEGATIVE_INFINITY;

        // Display and data parameters are passed swapped so the indexes address the FFT array
        int startIndex = getStartIndex(fft.length, centerFreq, rate, displayCenterFreq, displaySampleRate, (int) Math
            .ceil(
                width));
        int endIndex = getEndIndex(fft.length, centerFreq, rate, displayCenterFreq, displaySampleRate, (int) Math
            .ceil(
                width));

        // With the swapped arguments the example yields startIndex 500 and endIndex 1501; bin 500
        // then sits at 0.5 × 500 − 250 = 0, the view's left edge. A negative start, when the data
        // begins inside the view, is clamped to bin 0.
        if (startIndex < 0) {

            startIndex = 0;

        }

        // The loop is also bounded by n because endIndex can exceed the bin count when the data
        // ends inside the view.
        for (i = startIndex; i < endIndex && i < n; i++) {

            if (binsPerPixel > 1) {

                // Groups end at indexes that are multiples of binsPerPixel. The bin at a boundary
                // triggers output of the previous group and its own value starts the next group.
                // Bins after the last boundary are never emitted.
                if (i != startIndex && (i % binsPerPixel == 0)) {

                    // Each closed group emits its minimum and maximum as two points, ordered by
                    // bin index so the line runs left to right and keeps both the dip and the
                    // peak; with bins 4 = -80 and 5 = -60 and two bins per pixel, the group closes
                    // at bin 6 and emits -80 at x = 4 × binSize_pixels, then -60 at x = 5 ×
                    // binSize_pixels.
                    if (minIndex < maxIndex) {

                        x1 = binSize_pixels * minIndex;
                        y1 = dbmToY(powerMin, height);

                        if (actualTotalPoints != 0) {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        } else {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        }

                        x1 = binSize_pixels * maxIndex;
                        y1 = dbmToY(powerMax, height);

                        if (actualTotalPoints != 0) {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        } else {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        }

                        // Every append increments both counters, so pointArrayIndex and
                        // actualTotalPoints always end equal.
                        actualTotalPoints += 2;

                    } else {

                        // Also taken when minIndex equals maxIndex, as in a one-bin or flat group,
                        // giving two points at the same x.
                        x1 = binSize_pixels * maxIndex;
                        y1 = dbmToY(powerMax, height);

                        if (actualTotalPoints != 0) {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        } else {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        }

                        x1 = binSize_pixels * minIndex;
                        y1 = dbmToY(powerMin, height);

                        if (actualTotalPoints != 0) {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        } else {

                            xArray[pointArrayIndex] = x1;
                            yArray[pointArrayIndex] = y1;
                            pointArrayIndex++;

                        }

                        actualTotalPoints += 2;

                    }

                    // Start the next group's extremes from the boundary bin.
                    powerMax = fft[i];
                    powerMin = fft[i];
                    maxIndex = i;
                    minIndex = i;

                } else {

                    // Between boundaries each bin only updates the running extremes and their
                    // indexes.
                    if (fft[i] > powerMax) {

                        powerMax = fft[i];
                        maxIndex = i;

                    }

                    if (fft[i] < powerMin) {

                        powerMin = fft[i];
                        minIndex = i;

                    }

                }

            } else {

                // Without decimation each bin maps straight to one point at its own x.
                x1 = binSize_pixels * i;
                y1 = dbmToY(fft[i], height);

                if (actualTotalPoints != 0) {

                    xArray[pointArrayIndex] = x1;
                    yArray[pointArrayIndex] = y1;
                    pointArrayIndex++;

                } else {

                    xArray[pointArrayIndex] = x1;
                    yArray[pointArrayIndex] = y1;
                    pointArrayIndex++;

                }

                actualTotalPoints++;

            }

        }

        // Fewer than two points cannot form a segment, for example when no bins fall in view or no
        // group boundary was reached; the translation is undone before returning.
        if (pointArrayIndex <= 1) {

            c.translate(-(xT + x), -(y));

            return;

        }

        // Both branches build the same segment list; they differ only in the paint.
        if (glow) {

            // drawLines takes four floats per segment, and joining each point to the next gives
            // one segment fewer than the number of points.
            float[] lines = new float[(pointArrayIndex - 1) * 4];

            for (i = 0; i < (actualTotalPoints - 1); i++) {

                lines[i * 4 + 0] = xArray[i];
                lines[i * 4 + 1] = yArray[i];
                lines[i * 4 + 2] = xArray[i + 1];
                lines[i * 4 + 3] = yArray[i + 1];

            }

            c.drawLines(lines, _paintSimple);

        } else {

            float[] lines = new float[(pointArrayIndex - 1) * 4];

            for (i = 0; i < (actualTotalPoints - 1); i++) {

                lines[i * 4 + 0] = xArray[i];
                lines[i * 4 + 1] = yArray[i];
                lines[i * 4 + 2] = xArray[i + 1];
                lines[i * 4 + 3] = yArray[i + 1];

            }

            c.drawLines(lines, dataPaint);

        }

        // Undoes the translation so the caller's later drawing in draw uses the view coordinates
        // again.
        c.translate(-(xT + x), -(y));

    }

    /**
     * Sets opaque black as the colour used by glClear.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Set the background frame color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Each frame only clears the GL surface to the colour set above.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Redraw background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Maps GL output to the full new surface size.
        GLES20.glViewport(0, 0, width, height);
    }
}
