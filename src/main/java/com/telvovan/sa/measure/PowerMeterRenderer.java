/*
 * Draws a vertical bar meter of rounded cells stacked from the bottom up, colored from green
 * through amber and orange to red by height. Every cell is painted faintly first, then repainted
 * opaque if the clamped power exceeds that cell's threshold. The four fill paints are shared and
 * have their alpha changed during draw.
 */
package com.telvovan.sa.measure;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class PowerMeterRenderer {
	protected float minPower = -100;
	protected float maxPower = -50;

	protected float cellHeight = 20f;
	protected float cellSpacing = 6f;

	protected Paint cellBgPaint = new Paint();
	protected Paint lowPaint;
	protected Paint medPaint;
	protected Paint warmPaint;
	protected Paint hotPaint;

	public PowerMeterRenderer() {
		cellBgPaint.setStyle(Paint.Style.FILL);
		cellBgPaint.setColor(Color.WHITE);
		cellBgPaint.setAlpha(255);
		cellBgPaint.setAntiAlias(true);

		lowPaint = new Paint();
		lowPaint.setStyle(Paint.Style.FILL);
		lowPaint.setColor(Color.rgb(0x99, 0xcc, 0x00));
		lowPaint.setAlpha(100);
		lowPaint.setAntiAlias(true);

		medPaint = new Paint();
		medPaint.setStyle(Paint.Style.FILL);
		medPaint.setColor(Color.rgb(0xff, 0xbb, 0x33));
		medPaint.setAlpha(100);
		medPaint.setAntiAlias(true);

		warmPaint = new Paint();
		warmPaint.setStyle(Paint.Style.FILL);
		warmPaint.setColor(Color.rgb(0xff, 0x88, 0x00));
		warmPaint.setAlpha(100);
		warmPaint.setAntiAlias(true);

		hotPaint = new Paint();
		hotPaint.setStyle(Paint.Style.FILL);
		hotPaint.setColor(Color.rgb(0xff, 0x44, 0x44));
		hotPaint.setAlpha(100);
		hotPaint.setAntiAlias(true);
	}

	public void setCellHeight(float cellHeight) {
		this.cellHeight = cellHeight;
	}

	public float getCellHeight() {
		return cellHeight;
	}

	public void setCellSpacing(float cellSpacing) {
		this.cellSpacing = cellSpacing;
	}

	public float getCellSpacing() {
		return cellSpacing;
	}

	public void setMinPower(float min) {
		minPower = min;
	}

	public float getMinPower() {
		return minPower;
	}

	public void setMaxPower(float max) {
		maxPower = max;
	}

	public float getMaxPower() {
		return maxPower;
	}

	/**
	 * Picks a color by the cell's fraction of the bar. Example: with 7 cells, cells 0 to 2 are
	 * green, 3 and 4 amber, 5 orange and 6 red.
	 */
	protected Paint getCellPaint(int i, int cells) {
		float percent = (float) i / cells;

		Paint p;
		if (percent <= 0.3f) {
			p = lowPaint;
		} else if (percent <= 0.6f) {
			p = medPaint;
		} else if (percent <= 0.8f) {
			p = warmPaint;
		} else {
			p = hotPaint;
		}

		return p;
	}

	public void draw(Canvas c, int x, int y, int width, int height, float power) {
		c.save();

		RectF clip = new RectF(x, y, x + width, y + height);
		c.clipRect(clip);

		// These flags record clamping: a power below the range lights no cells, and a power above
		// it lights all of them.
		boolean underMin = false;
		boolean overMax = false;

		if (power < minPower) {
			power = minPower;
			underMin = true;
		}

		if (power > maxPower) {
			power = maxPower;
			overMax = true;
		}

		float powerRange = maxPower - minPower;
		// The bar holds as many cells as fit, counting one fewer gap than cells. Example: height
		// 200 with 20 px cells and 6 px spacing gives 206 / 26 = 7 cells.
		int cells = (int) ((height + cellSpacing) / (cellHeight + cellSpacing));

		for (int i = 0; i < cells; i++) {
			Paint p = getCellPaint(i, cells);

			float l = x;
			float b = y + (height - ((i * cellHeight) + (i * cellSpacing)));
			float t = b - cellHeight;
			float r = x + width;

			// The shared paint may still have alpha 255 from lighting a cell earlier, so it is
			// reset before the faint pass.
			p.setAlpha(50);

			RectF r1 = new RectF(l, t, r, b);
			c.drawRoundRect(r1, 6f, 6f, p);

			float percent = (float) i / cells;
			// Cell i lights when minPower + i/cells of the range is below the power. Example: -100
			// to -50 with 7 cells and power -80 lights cells 0 to 2.
			if (underMin == false && ((minPower + (percent * powerRange)) < power || overMax == true)) {
				p.setAlpha(255);
				c.drawRoundRect(r1, 6f, 6f, p);

			}

		}

		c.restore();
	}

};
