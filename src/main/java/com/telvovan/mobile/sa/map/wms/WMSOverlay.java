/*
 * Draws a semi-transparent WMS satellite image over a Google map and builds that image off the UI
 * thread. The constructor points WorldWind's user store at external storage, adds the layer to a
 * new model and turns on network retrieval. When no request is pending, each draw queues one
 * compose job for the visible area on a single worker thread. The worker stores the result in a
 * shared field, and draw paints the last stored bitmap, so the image can lag the view.
 */
package com.telvovan.mobile.sa.map.wms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindowGLSurfaceView;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.WMSTiledImageLayer;
import gov.nasa.worldwind.util.WWXML;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WMSOverlay extends Overlay {
	WMSTiledImageLayer landsatLayer = null;
	/* state saved in fields for later drawing */
	protected Paint semitransparent = new Paint();
	/**
	 * Set by draw on the UI thread and cleared by the worker, so at most one compose job is queued
	 * or running at a time.
	 */
	protected volatile boolean requesting = false;
	/**
	 * Stays null until the first compose succeeds; a failed compose keeps the previous image.
	 */
	protected volatile Bitmap image = null;
	ExecutorService pool = Executors.newSingleThreadExecutor();

	public WMSOverlay(Context context) {
		super();

		System.setProperty(
				"gov.nasa.worldwind.platform.user.store",
				new File(Environment.getExternalStorageDirectory(), "wwd")
						.getAbsolutePath());

		WorldWindowGLSurfaceView tempView = new WorldWindowGLSurfaceView(
				context);

		semitransparent.setAlpha(2184);

		landsatLayer = new WMSTiledImageLayer(
				WWXML.openDocumentFile("wwconfig/LandsatI3WMSLayer.xml", null),
				null);
		try {
			tempView.setModel((Model) WorldWind
					.createConfigurationComponent("gov.nasa.worldwind.avkey.ModelClassName"));
			tempView.getModel().getLayers().add(landsatLayer);
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		WorldWind.getNetworkStatus().setOfflineMode(false);
		landsatLayer.setNetworkRetrievalEnabled(true);

	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		final Projection pj = mapView.getProjection();

		final GeoPoint[] cornerCoords = MapUtils.getCornerCoordinates(pj,
				canvas);

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

		try {
			if (!requesting) {

				requesting = true;

				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							// cornerCoords[0] is the top-left pixel, so lr gives the maximum
							// latitude and minimum longitude, and ul the minimum latitude and
							// maximum longitude, in Sector.fromDegrees' min/max order.
							GeoPoint lr = cornerCoords[0];
							GeoPoint ul = cornerCoords[1];

							Sector s = Sector.fromDegrees(ul.getLatitudeE6() / 1E6,
									lr.getLatitudeE6() / 1E6,
									lr.getLongitudeE6() / 1E6,
									ul.getLongitudeE6() / 1E6);

							int levelNumber = 10;

							System.out.println("Getting tiles in sector...");
							// The returned tiles are discarded; the drawn image comes from the
							// compose call below.
							landsatLayer.getTilesInSector(s, levelNumber);
							System.out
									.println("Done getting tiles in sector...");

							double d = (double) width / (double) height;
							double ar = 1.0;

							Bitmap bitmap = landsatLayer.composeImageForSector(
									s, width, height, ar, levelNumber,
									"image/png", false, null, 5000);

							image = bitmap;
						} catch (Exception e) {
							// We are in a worker thread
							System.err.println("Something went wrong: " + e);
						} finally {
							// This runs after success and failure alike, so a thrown exception
							// never blocks later requests.
							requesting = false;
							System.out.println("Done with compose image request");
						}
					}
				};

				pool.submit(r);
			}

			if (image != null) {
				canvas.drawBitmap(image, 0, 0, semitransparent);
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
