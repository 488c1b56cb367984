/*
 * Keeps a bounded history of FFT spectra in a circular array and paints each new spectrum as the
 * top row of a scrolling waterfall bitmap. addFFT stores a sample in the slot named by current,
 * advances current and size, then calls addToWaterfall. addToWaterfall shifts the cached image
 * down one row and draws the newest sample over it with drawRow. One reentrant lock guards the
 * array, current and size, and offsetToIndex may take it again while a caller already holds it.
 * setExpectedSize must run before any sample is accepted, because addFFT drops spectra until a
 * width and height are known.
 */
package com.telvovan.mobile.sa.fft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.concurrent.locks.ReentrantLock;

public class FFTSampleHistory {
    /**
     * Number of filled slots, counting up to maxSize and then staying there as new samples
     * overwrite the oldest.
     */
    protected int size = 0;
    protected int maxSize;
    protected FFTSample[] samples = null;
    /**
     * Index of the slot the next sample will go into; the newest sample is one slot before it,
     * wrapping to the end of the array.
     */
    protected int current = 0;
    protected ReentrantLock currentLock = new ReentrantLock();
    protected Paint dotPaint = null;
    protected Paint bgPaint = null;
    protected WaterfallBitmapFactory bitmapFactory = null;

    /**
     * Both sizes stay -1 until setExpectedSize is called, and addFFT ignores samples while either
     * one is -1.
     */
    float defaultWidth = -1;
    float defaultHeight = -1;
    /**
     * Two bitmaps of the display size that swap roles on each row: waterfallCache holds the
     * finished image and waterfallTemp receives the next one.
     */
    Bitmap waterfallCache = null;
    Bitmap waterfallTemp = null;
    /**
     * Center and rate of the last drawn row; -1 means no row yet, so the first row never triggers
     * a rescale.
     */
    long previousDisplayCenterFreq = -1;
    long previousDisplaySampleRate = -1;


    public FFTSampleHistory() {
        this(10);
    }

    public FFTSampleHistory(int maxSize) {
        this.maxSize = maxSize;
        this.samples = new FFTSample[maxSize];

        this.dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        this.bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.BLACK);
        bitmapFactory = new WaterfallBitmapFactory();
    }

    public void clear() {
        currentLock.lock();
        try {
            // A fresh array drops all references to old samples; the waterfall bitmaps and the
            // previous center and rate are left as they are.
            this.samples = new FFTSample[maxSize];
            current = 0;
            size = 0;
        } finally {
            currentLock.unlock();
        }

    }

    public int getSize() {
        return size;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Copies the newest min(size, newSize) samples into a new array, oldest first from slot 0, so
     * the ring restarts unwrapped. Example: with length 4, current 1, size 4 and newSize 2,
     * inOrder becomes [samples[3], samples[0]], current becomes 2 and wraps to 0, and size becomes
     * 2.
     */
    public void resize(int newSize) {
        currentLock.lock();
        try {
            if (newSize != samples.length) {
                FFTSample[] temp = new FFTSample[newSize];

                int j = 0;
                FFTSample[] inOrder = new FFTSample[Math.min(size, newSize)];
                for (int i = 0; i < inOrder.length; i++) {
                    // Filling from the back while j walks to older offsets leaves inOrder ordered
                    // from oldest to newest.
                    inOrder[inOrder.length - i - 1] = samples[offsetToIndex(j)];
                    j--;
                }

                System.arraycopy(inOrder, 0, temp, 0, (Math.min(temp.length, inOrder.length)));
                samples = temp;

                maxSize = newSize;
                // The most recent sample sits at index current - 1
                current = inOrder.length;
                // When the new array is full, current wraps to 0, which is the oldest slot and so
                // the next one to overwrite.
                if (current >= samples.length) {
                    current = 0;
                }
                if (size > samples.length) {
                    size = samples.length;
                }
            }
        } finally {
            currentLock.unlock();
        }

    }

    /**
     * Returns the samples newest first: index 0 is offset 0, index 1 is offset -1, and so on for
     * size entries.
     */
    public FFTSample[] getAllSamples() {
        currentLock.lock();
        try {
            FFTSample[] temp = new FFTSample[size];
            int j = 0;
            for (int i = 0; i < temp.length; i++) {
                temp[i] = samples[offsetToIndex(j)];
                j--;
            }
            return temp;
        } finally {
            currentLock.unlock();
        }
    }

    public FFTSample getMostRecent() {
        currentLock.lock();
        try {
            return samples[offsetToIndex(0)];

        } finally {
            currentLock.unlock();
        }

    }

    /**
     * Maps an offset relative to the newest sample (0 is the newest, -1 the one before) to an
     * array index. Only one wrap is applied, so the offset must lie within one array length of
     * current - 1. Example: with length 10 and current 2, offset -4 gives -3 + 10 = 7.
     */
    protected int offsetToIndex(int offset) {
        currentLock.lock();
        try {
            int actualIndex = current + offset - 1;
            if (actualIndex < 0) {
                actualIndex = actualIndex + samples.length;
            } else if (actualIndex >= samples.length) {
                actualIndex = actualIndex - samples.length;
            }
            return actualIndex;
        } finally {
            currentLock.unlock();
        }
    }

    /**
     * Returns the index for offset, then advances current and size. addFFT passes 1, which gives
     * current itself, the slot after the newest.
     */
    protected int offsetToIndexAndIncrement(int offset) {
        currentLock.lock();
        try {
            int actualIndex = current + offset - 1;
            if (actualIndex < 0) {
                actualIndex = actualIndex + samples.length;
            } else if (actualIndex >= samples.length) {
                actualIndex = samples.length - actualIndex;
            }

            current++;
            if (current >= samples.length) {
                current = 0;
            }
            // Size grows only until the ring is full; after that each write replaces the oldest
            // sample.
            if (size < maxSize) {
                size++;
            }
            return actualIndex;

        } finally {
            currentLock.unlock();
        }
    }

    /**
     * Offsets follow offsetToIndex. While fewer than maxSize samples exist, older offsets can land
     * on empty slots and return null.
     */
    public FFTSample get(int offset) {
        return samples[offsetToIndex(offset)];
    }

    public void addFFT(long dataCenter, long dataSampleRate, float[] fft) {
        //Add to circular queue
        if (defaultWidth == -1 || defaultHeight == -1) {
            //cannot render any FFT's until these are set.
            return;
        }
        // The sample is stored and the waterfall updated under one hold of the lock, so
        // getMostRecent inside addToWaterfall sees this sample.
        currentLock.lock();
        try {


            samples[offsetToIndexAndIncrement(1)] = new FFTSample(dataCenter, dataSampleRate, fft);

            //Update FFT Waterfall
            addToWaterfall(defaultWidth, defaultHeight,
                    dataCenter, dataSampleRate);
        } finally {
            currentLock.unlock();
        }
    }


    public Bitmap getCachedBitmap() {
        return waterfallCache;
    }

    /**
     * If the size changes after a waterfall exists, the old image is scaled into a bitmap of the
     * new size so the history is kept; for example, going from width 500 to 1000 scales by 2.
     * Before the first sample there is no cache, so only the sizes are stored, which also avoids
     * dividing by the initial -1.
     */
    public void setExpectedSize(float width, float height) {
        if (defaultHeight != height || defaultWidth != width) {
            bitmapFactory.setSize(width, height);

            if (waterfallCache != null) {
                float scaleX = width / defaultWidth;
                float scaleY = height / defaultHeight;
                Bitmap temp = bitmapFactory.createBitmap(width, height);
                Canvas c = new Canvas(temp);
                c.scale(scaleX, scaleY);
                c.drawBitmap(waterfallCache, 0, 0, null);
                waterfallCache = temp;
                waterfallTemp = bitmapFactory.createBitmap(width, height);
            }
            defaultWidth = width;
            defaultHeight = height;
        }
    }

    /**
     * Builds the next waterfall frame in waterfallTemp: the previous image shifted down one row,
     * the newest sample drawn in the top row, and then the two bitmaps swapped.
     */
    protected void addToWaterfall(float defaultWidth, float defaultHeight,
                                  long dataCenter, long dataSampleRate) {

        //Implementation using 2 reusable bitmaps.
        if (waterfallCache == null) {
            //allocate the initial reusable bitmaps
            waterfallCache = bitmapFactory.createBitmap(defaultWidth, defaultHeight);
            waterfallTemp = bitmapFactory.createBitmap(defaultWidth, defaultHeight);
        }
        float numSpectrumRows = (float) getMaxSize();
        // Each stored sample gets an equal row, so the image holds maxSize rows; a height of 500
        // with maxSize 10 gives 50-pixel rows.
        float binHeight = (float) waterfallCache.getHeight() / numSpectrumRows;

        boolean change = false;
        if (previousDisplayCenterFreq != -1 && previousDisplaySampleRate != -1
                &&
                (previousDisplayCenterFreq != dataCenter || previousDisplaySampleRate != dataSampleRate)) {

            // A blank bitmap is used after a tuning change, because the rescaled old image may not
            // cover the whole width and stale pixels would otherwise show.
            waterfallTemp = bitmapFactory.createBitmap(defaultWidth, defaultHeight);
            change = true;
        }

        Canvas temp = new Canvas(waterfallTemp);

        temp.save();
        if (previousDisplayCenterFreq != -1 && previousDisplaySampleRate != -1
                &&
                (previousDisplayCenterFreq != dataCenter || previousDisplaySampleRate != dataSampleRate)) {

            long freqDelta = (dataCenter - previousDisplayCenterFreq);
            float freqDeltaPercent = ((float) freqDelta) / (float) dataSampleRate;

            // With an old rate of 2,000,000 and a new rate of 4,000,000, rateDeltaPercent is 0.5
            // and scale is 0.5, so the old image is drawn at half width. The first translate, a
            // quarter width, centers it. The later translate shifts it by the center change as a
            // fraction of the new rate, and the scale then multiplies that shift.
            double rateDeltaPercent = ((double) dataSampleRate - (double) previousDisplaySampleRate) / dataSampleRate;


            float scale = 1 - (float) rateDeltaPercent;

            temp.translate(0.5f * defaultWidth * (1 - scale), 0);
            temp.scale(scale, 1.0f);
            float xDelta = defaultWidth * freqDeltaPercent;
            temp.translate(-xDelta, 0);

        }

        //Shift the previous rows down by one row
        temp.drawBitmap(waterfallCache, 0, binHeight, null);
        // Restoring before drawRow keeps the new row free of the rescale transform.
        temp.restore();
        //Draw row at top
        FFTSample sample = getMostRecent();
        // The display span passed is the new sample's own center and rate, so the top row spans
        // the width as this sample's data.
        drawRow(temp, 0, 0, defaultWidth, binHeight,
                dataCenter, dataSampleRate,
                sample.getCenter(), sample.getSampleRate(),
                sample.getFFT(),
                dotPaint);

        //Swap bitmaps, keep waterfallCache as the current.
        Bitmap t = waterfallCache;
        waterfallCache = waterfallTemp;
        waterfallTemp = t;
        // After a tuning change, the old cache now sitting in waterfallTemp is replaced by a blank
        // bitmap for the next frame.
        if (change) {
            waterfallTemp = bitmapFactory.createBitmap(defaultWidth, defaultHeight);
        }

        previousDisplayCenterFreq = dataCenter;
        previousDisplaySampleRate = dataSampleRate;
    }

    /**
     * Paints one spectrum as a strip of colored rectangles, placing bins by frequency within the
     * display span. Example: a display rate of 2,000,000 over width 1000 gives 2000 Hz per pixel;
     * 4096 bins at a data rate of 2,000,000 are about 488 Hz each, so a bin is about 0.244 pixels
     * and binsPerPixel is 4. A null fft draws nothing.
     */
    public static void drawRow(Canvas c, float x, float y, float width, float rowHeight, long displayCenterFreq, long displaySampleRate, long dataCenterFreq, long dataSampleRate, float[] fft, Paint dotPaint) {
        if (fft != null) {

            int n = fft.length;

            float pixelSize_hz = (float) displaySampleRate / width; //hz per pixel
            float binSize_hz = (float) dataSampleRate / (float) n; //hz per bin

            float displayStartHz = displayCenterFreq - ((float) displaySampleRate / 2.0f);

            float dataStartHz = dataCenterFreq - ((float) dataSampleRate / 2.0f);

            // Pixel offset of the first bin from the display's left edge; it is 0 when data and
            // display share center and rate.
            float xT = (dataStartHz - displayStartHz) / pixelSize_hz;


            float binSize_pixels = 1 / pixelSize_hz * binSize_hz;
            float actualbinsPerPixel = 1 / binSize_pixels;
            // Because of the floor, anything from 1 up to 2 bins per pixel still takes the
            // one-rectangle-per-bin path.
            int binsPerPixel = (int) Math.floor(actualbinsPerPixel);

            c.translate(x + xT, y);
            int actualTotalPoints = 0;
            //Subsample the row data
            int maxIndex = -1;
            int minIndex = -1;
            float powerMin = Float.POSITIVE_INFINITY;
            float powerMax = Float.NEGATIVE_INFINITY;
            float prevX = 0;
            float endX = 0;
            float x1 = 0;
            float y1 = 0;

            for (int i = 0; i < n; i++) {
                // Bins are grouped binsPerPixel at a time. Each group tracks its lowest and
                // highest value and their indices, and is painted when the next group starts.
                if (binsPerPixel > 1) {
                    if (i != 0 && (i % binsPerPixel) == 0) {
                        //Draw the last two points
                        if (minIndex < maxIndex) {
                            x1 = binSize_pixels * minIndex;
                            // endX is the position of the later of the two extreme indices, so
                            // each rectangle runs from the previous group's end to this one.
                            endX = binSize_pixels * maxIndex;

                            if (prevX != -1) {
                                // The color comes from the group's maximum: power -140 gives hue
                                // 240 (blue), -40 gives hue 0 (red), with alpha 200.
                                float mag = (140.0f + powerMax) / 100.0f;
                                int magColor = Color.HSVToColor(200, new float[]{(1 - mag) * 240.0f, 1.0f, 1.0f});
                                dotPaint.setColor(magColor);
                                c.drawRect(new RectF(prevX, y1, endX, y1 + rowHeight), dotPaint);
                            }
                            prevX = endX;
                            actualTotalPoints = actualTotalPoints + 2;
                        } else {
                            x1 = binSize_pixels * maxIndex;
                            endX = binSize_pixels * minIndex;

                            if (prevX != -1) {
                                float mag = (140.0f + powerMax) / 100.0f;
                                int magColor = Color.HSVToColor(200, new float[]{(1 - mag) * 240.0f, 1.0f, 1.0f});
                                dotPaint.setColor(magColor);
                                c.drawRect(new RectF(prevX, y1, endX, y1 + rowHeight), dotPaint);
                            }
                            prevX = endX;
                            actualTotalPoints = actualTotalPoints + 2;
                        }
                        // The boundary bin starts the next group as both its minimum and its
                        // maximum.
                        powerMax = fft[i];
                        maxIndex = i;
                        powerMin = fft[i];
                        minIndex = i;

                    } else {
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
                    // Draws one rectangle per bin, binSize_pixels wide, colored by the bin's own
                    // power with the same mapping.
                    float mag = (fft[i] + 140.0f) / 100.0f;
                    //Assume mag is 0-1 converted to hue value.
                    int magColor = Color.HSVToColor(200, new float[]{(1 - mag) * 240.0f, 1.0f, 1.0f});
                    dotPaint.setColor(magColor);
                    x1 = binSize_pixels * i;
                    y1 = 0;
                    c.drawRect(new RectF(x1, y1, x1 + binSize_pixels, y1 + rowHeight), dotPaint);
                    actualTotalPoints++;
                }
            }
            // The last group has no following boundary, so it is drawn here up to the last bin.
            if (binsPerPixel > 1 && maxIndex != -1) {
                // The last rectangle ends at the right edge of the final bin. maxIndex stays -1
                // only for an empty fft, which skips this step.
                endX = binSize_pixels * n;
                float mag = (140.0f + powerMax) / 100.0f;
                int magColor = Color.HSVToColor(200, new float[]{(1 - mag) * 240.0f, 1.0f, 1.0f});
                dotPaint.setColor(magColor);
                c.drawRect(new RectF(prevX, y1, endX, y1 + rowHeight), dotPaint);
                actualTotalPoints = actualTotalPoints + 2;
            }
            // Undoing the translation returns the canvas to the caller's transform.
            c.translate(-(xT + x), -y);

        }
    }

    /**
     * One spectrum together with the center frequency and sample rate it was taken at; the fft
     * array is kept by reference.
     */
    public static class FFTSample {
        protected long center;
        protected long sampleRate;
        protected float[] fft;

        protected long mapCenter;
        protected int mapRate;
        protected int[] map = null;

        public FFTSample(long center, long sampleRate, float[] fft) {
            this.center = center;
            this.sampleRate = sampleRate;
            this.fft = fft;
        }

        public long getCenter() {
            return center;
        }

        public long getSampleRate() {
            return sampleRate;
        }

        public float[] getFFT() {
            return fft;
        }

        /**
         * The cached map is keyed on display center and rate only, so a call with a different
         * width but the same keys returns the earlier map.
         */
        public int[] getMap(int width, long displayCenterFreq, int displaySampleRate) {
            // The map is rebuilt only when none exists or the display rate or display center
            // differs.
            if (map == null || mapRate != displaySampleRate || mapCenter != displayCenterFreq) {

                //NOTE: the map cache is invalidated here when the sampleRate actually changes.
                mapCenter = displayCenterFreq;
                mapRate = displaySampleRate;
                map = WaterfallRenderer.makeMap(0, width, displayCenterFreq, displaySampleRate,
                        center, sampleRate, fft);
            }
            return map;
        }
    }

}
