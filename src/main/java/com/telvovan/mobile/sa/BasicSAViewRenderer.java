/*
 * Draws a live spectrum-analyzer view. handleFft copies each FFT frame and its window into fields,
 * and draw, called per frame by the base renderer, paints the background, a ten-column frequency
 * grid, 10 dB power lines, labels and the trace. The displayed window
 * (currentDisplayCenterFrequency, currentDisplaySampleRate) is kept apart from the window the data
 * covers (currentCenter, currentSampleRate). The first frame aligns the two, and afterwards
 * applyScale and addXShift move the view and push it to the controller. Power p in dB maps to y =
 * -(140 + p) / 100 * height + yOffset, so each 10 dB is a tenth of the height.
 */
package com.telvovan.mobile.sa;

import android.content.Context;

import com.telvovan.tech.Frequency;
import com.telvovan.tech.rf.FFTHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BasicSAViewRenderer extends AbstractRenderer implements FFTHandler {

  /**
   * Each method here that uses the provider checks it for null first, so without one no controller
   * settings are read or written.
   */
  protected DataControllerProvider controllerProvider = null;
  protected float period = 0.5f;
  protected int currentWidth = 1;
  protected float newPeriod = 0.5f;
  protected boolean paused = false;
  protected float xOffset = 0.0f; // The current zoom and translation
  /**
   * Added to every power-to-y mapping, so grid, labels and trace shift together; with height 400,
   * -140 dB lands at y 300 and -90 dB at y 100.
   */
  protected float yOffset = 300.0f; // The current zoom and translation

  /**
   * These describe the window of the latest data; they differ from the display fields once the
   * view is panned or zoomed.
   */
  protected long currentSampleRate = 0;
  protected float[] currentFFT = null;
  /**
   * Cleared only by the first unpaused handleFft; until then draw skips all labels.
   */
  protected boolean firstSample = true;

  protected long currentDisplayCenterFrequency = 800000000; // 800MHz
  protected long currentDisplaySampleRate = 1000000; // 1MHz
  protected long currentCenter = 935200000;

  protected ByteBuffer fftDisplayBB = null;

  protected Context mContext = null;

  /**
   * Create a new basic renderer.
   */
  public BasicSAViewRenderer(Context context) {
    this.mContext = context;
  }

  public float getPeriod() {
    return period;
  }

  public void setPeriod(float period) {
    // Clamps to [0.1, 2]: 5 becomes 2 and 0.05 becomes 0.1, and the result is stored in newPeriod.
    if(period > 2) {
      period = 2;
    }
    this.newPeriod = period < 0.1 ? 0.1f : period;
  }

  public void applyScale(float scale) {
    // Dividing the span by scale zooms in when scale is above 1: 1 MHz with scale 2 gives 500 kHz.
    // The clamp to [10 kHz, 20 MHz] also covers a scale of 0, where the infinite quotient casts to
    // Integer.MAX_VALUE, and a negative scale.
    int newRate = (int) (currentDisplaySampleRate / scale);
    this.currentDisplaySampleRate = newRate;
    if(this.currentDisplaySampleRate > 2e7) {
      this.currentDisplaySampleRate = 20000000;
    }
    if(this.currentDisplaySampleRate < 10000.0) {
      this.currentDisplaySampleRate = 10000;
    }
    if(controllerProvider != null) {
      controllerProvider.getController().setSampleRate(currentDisplaySampleRate);
    }
  }

  /**
   * Shift the display up or down
   * 
   * @param delta
   */
  public void addYShift(float delta) {
    yOffset += delta;
  }

  public void setControllerProvider(DataControllerProvider controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  /**
   * Shift the displayed center frequency by a horizontal pixel offset.
   */
  public void addXShift(float xOffsetDelta) {
    if(controllerProvider != null) {
      controllerProvider.getController().getCenterFrequency();
      long freqToUse = currentDisplayCenterFrequency;
      controllerProvider.getController().getSampleRate();
      long sampRateToUse = currentDisplaySampleRate;
      int size = controllerProvider.getController().getFftSize();
      // binSize times curResolution reduces to span / currentWidth, the hertz per pixel. For
      // example, 1 MHz over 1000 px gives 1000 Hz, so a delta of 50 lowers the center by 50 kHz.
      // currentWidth is 1 until the first draw.
      float binSize = sampRateToUse / (float) (size);
      int width = currentWidth;
      float curResolution = size / (float) width;
      this.currentDisplayCenterFrequency = freqToUse
          - (int) (xOffsetDelta * binSize * curResolution);
      
      if(controllerProvider != null) {
        controllerProvider.getController().setCenterFrequency(currentDisplayCenterFrequency);
      }
    }
  }

  @Override
  protected void draw(GL10 gl, int width, int height) {
    currentWidth = width;
    
    setColor(0, 0, 0);
    fillRect(0, 0, width, height);

    long freqToUse = currentDisplayCenterFrequency;
    long sampRateToUse = currentDisplaySampleRate;
    // A tenth of the span gives ten grid columns; 1 MHz gives 100 kHz steps.
    int step = (int) (sampRateToUse / 10.0);

    long startFreq = freqToUse - sampRateToUse / 2;

    drawFrequencyLines(width, height, startFreq, step);

    drawPowerLines(width, height);

    if(!firstSample) {
      drawFrequencyLabels(width, height, startFreq, step);
      drawPowerLabels(width, height);
      drawCurrentConfiguration(width, height);
    }

    // Drawn last so the trace lies over the grid, though the labels are only queued by drawString
    // and may be drawn when the base renderer flushes its cache.
    drawFFT(width, height);
  }

  protected void drawCurrentConfiguration(int width, int height) {
    // Only draw configuration if we're using device...
    if(controllerProvider != null) {
      // Shows the controller's values rather than this view's display fields.
      String centerStr = "Center Frequency: "
          + Frequency.Unit.toBestString(controllerProvider.getController().getCenterFrequency(), 4,
              true);
      drawString(45, 20, centerStr);
      String sampleRateStr = "Sample Rate: "
          + Frequency.Unit.toBestString(controllerProvider.getController().getSampleRate(), 4, true);
      drawString(width - 200, 20, sampleRateStr);
  
      if(currentFFT != null) {
        String fftSizeStr = "FFT Size: " + currentFFT.length;
        drawString(width - 200, 40, fftSizeStr);
      }
    }
  }

  @Override
  public void handleFft(long centerFrequency, long sampleRate, float[] data) {
    // While paused, frames are dropped and the last one stays on screen.
    if(!paused) {
      this.currentSampleRate = sampleRate;
      this.currentCenter = centerFrequency;
      // The array is reused while the FFT size is unchanged and replaced when the size changes.
      if(this.currentFFT == null || this.currentFFT.length != data.length) {
        this.currentFFT = new float[data.length];
      }
      System.arraycopy(data, 0, this.currentFFT, 0, data.length);
      // The first frame makes the display window equal the data window so the trace fills the
      // screen; later frames leave the view where it was moved.
      if(firstSample) {
        this.currentDisplayCenterFrequency = centerFrequency;
        this.currentDisplaySampleRate = sampleRate;
        firstSample = false;
      }
    }
  }

  protected void drawFFT(int width, int height) {
    float[] fft = this.currentFFT;
    long rate = currentSampleRate;
    long center = currentCenter;
    long displayRate = currentDisplaySampleRate;
    long displayCenter = currentDisplayCenterFrequency;

    if(fft != null) {
      int n = fft.length;

      float pixelSize_hz = ((float) displayRate) / width;

      float binSize_hz = ((float) rate) / n;

      // BinSize_pixels
      float displayStartHz = displayCenter - (displayRate / 2.0f);
      float dataStartHz = center - rate / 2.0f;
      // Pixel offset of the first bin from the display's left edge. With display 935.2 MHz and
      // data 935.0 MHz, both 1 MHz wide on 1000 px, this is (934.5 - 934.7 MHz) / 1000 Hz = -200.
      // Vertex x values are relative to the data start.
      float xT = (dataStartHz - displayStartHz) / pixelSize_hz;

      float binSize_pixels = binSize_hz * (1.0f / pixelSize_hz);

      float actualbinsPerPixel = (1.0f / binSize_pixels);
      // With 1 MHz on 1000 px, 1024 bins give floor(1.024) = 1, so every bin is plotted. 4096 bins
      // give 4, so each group of four bins becomes its minimum and maximum.
      int binsPerPixel = (int)Math.floor(actualbinsPerPixel);

      // Undone by translate(-xT) below, since the matrix is not saved here.
      translate(xT, 0.0f);

      int maxIndex = -1;
      int minIndex = -1;

      if(fftDisplayBB == null) {
        // 1 << 14 floats hold 8192 (x, y) points, the most one frame can write.
        fftDisplayBB = ByteBuffer.allocateDirect((1 << 14) * 4);
        fftDisplayBB.order(ByteOrder.nativeOrder());
      }
      FloatBuffer finalBuffer = fftDisplayBB.asFloatBuffer();
      finalBuffer.clear();

      int actualTotalPoints = 0;
      // The infinite starting values make bin 0 both first minimum and maximum, because i = 0
      // skips the boundary test.
      float powerMin = Float.POSITIVE_INFINITY, powerMax = Float.NEGATIVE_INFINITY;
      for (int i = 0; i < n; i++) {
        if(binsPerPixel > 1) {
          // Each finished group is emitted as two points ordered by bin index, so the line strip
          // keeps moving right.
          if(i != 0 && i % binsPerPixel == 0) {
            // Put up the previous bin's data
            if(minIndex < maxIndex) {
              float x1 = binSize_pixels * minIndex;
              float y1 = (float) (-(140f + powerMin) / 100.0) * height + yOffset;
              finalBuffer.put(x1);
              finalBuffer.put(y1);
              x1 = binSize_pixels * maxIndex;
              y1 = (float) (-(140f + powerMax) / 100.0) * height + yOffset;
              finalBuffer.put(x1);
              finalBuffer.put(y1);
              actualTotalPoints += 2;
            }
            else {
              float x1 = binSize_pixels * maxIndex;
              float y1 = (float) (-(140f + powerMax) / 100.0) * height + yOffset;
              finalBuffer.put(x1);
              finalBuffer.put(y1);
              x1 = binSize_pixels * minIndex;
              y1 = (float) (-(140f + powerMin) / 100.0) * height + yOffset;
              finalBuffer.put(x1);
              finalBuffer.put(y1);
              actualTotalPoints += 2;
            }

            // Start the next group with this bin
            powerMin = fft[i];
            powerMax = fft[i];
            maxIndex = i;
            minIndex = i;
          }
          else {
            // Just update for this set
            if(fft[i] > powerMax) {
              powerMax = fft[i];
              maxIndex = i;
            }
            if(fft[i] < powerMin) {
              powerMin = fft[i];
              minIndex = i;
            }
          }
        }
        else {
          // At most one bin per pixel, plot every point
          float x1 = binSize_pixels * i;
          float y1 = (float) (-(140f + fft[i]) / 100.0) * height + yOffset;
          finalBuffer.put(x1);
          finalBuffer.put(y1);
          actualTotalPoints += 1;
        }
      }

      // The last group meets no boundary inside the loop, so it is emitted here.
      if(binsPerPixel > 1 && maxIndex >= 0) {
        int firstIndex = minIndex < maxIndex ? minIndex : maxIndex;
        int lastIndex = minIndex < maxIndex ? maxIndex : minIndex;
        finalBuffer.put(binSize_pixels * firstIndex);
        finalBuffer.put((float) (-(140f + fft[firstIndex]) / 100.0) * height + yOffset);
        finalBuffer.put(binSize_pixels * lastIndex);
        finalBuffer.put((float) (-(140f + fft[lastIndex]) / 100.0) * height + yOffset);
        actualTotalPoints += 2;
      }

      if(actualTotalPoints > 0) {
        setColor(0, 0x99, 0);

        // fftDisplayBB shares memory with finalBuffer and is read from its own position, reset
        // here to 0.
        fftDisplayBB.position(0);
        getGl().glVertexPointer(2, GL10.GL_FLOAT, 0, fftDisplayBB);

        // The strip joins points in buffer order, which is why they were written sorted by x.
        getGl().glDrawArrays(GL10.GL_LINE_STRIP, 0, actualTotalPoints);
      }

      translate(-xT, 0.0f);
    }
  }

  protected void drawPowerLines(int width, int height) {
    setColor(0, 0, 255, 100);
    // Fourteen lines from -160 to -30 dB.
    for (float pwr = -160; pwr < -20; pwr += 10) {
      float y1 = (float) (-(140f + pwr) / 100.0) * height + yOffset;
      drawLine(0, y1, width, y1);
    }
  }

  protected void drawFrequencyLabels(int width, int height, long startFreq, int step) {
    long sampleRate = currentDisplaySampleRate;

    // Label every other frequency line
    Frequency.Unit unit = Frequency.Unit.getBestUnit(startFreq);
    // i takes odd multiples of step, so for a span divisible by ten the labels sit at 0.1, 0.3,
    // 0.5, 0.7 and 0.9 of the width.
    for (int i = step; i <= sampleRate; i += step * 2) {
      long freq = startFreq + i;
      float x1 = width * ((float) i / (float) sampleRate);
      // Labels at or beyond an edge are skipped.
      if(x1 > 0 && x1 < width)
        drawString(x1 - 35, height - 30, unit.toFrequencyMagnitudeString(freq, 4));
    }
    drawString(width / 2.0f - 15, height - 10, unit.toString());
  }

  protected void drawPowerLabels(int width, int height) {
    // Draw the power labels in multiples of 10dB
    for (float pwr = -160; pwr < -20; pwr += 10) {
      float y1 = (float) (-(140f + pwr) / 100.0) * height + yOffset;
      if(y1 > 0 && y1 < height)
        drawString(10, 5 + y1, "" + (int)pwr);
    }
  }

  protected void drawFrequencyLines(int width, int height, long startFreq, int step) {
    long sampRateToUse = currentDisplaySampleRate;

    setColor(0, 0, 255, 100);
    // A span of 1,000,005 Hz truncates step to 100 kHz, adding an eleventh line near the right
    // edge.
    for (long f = startFreq; f < startFreq + sampRateToUse; f += step) {
      long i = f - startFreq;
      float x1 = (float) width * ((float) i / (float) sampRateToUse);
      drawLine(x1, 0, x1, height);
    }
  }

  protected void onResume() {
    this.paused = false;
  }

  protected void onPause() {
    // Drawing continues; only new frames are refused.
    this.paused = true;
  }

}
