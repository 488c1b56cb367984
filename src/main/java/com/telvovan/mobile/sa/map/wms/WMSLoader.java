/*
 * Loads map imagery in two ways: as WorldWind texture tiles for a geographic box, from a WMS layer
 * configured by an XML file when the loader is built, or as a bitmap decoded from a URL.
 */
package com.telvovan.mobile.sa.map.wms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.WMSTiledImageLayer;
import gov.nasa.worldwind.render.GpuTextureTile;
import gov.nasa.worldwind.util.WWXML;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WMSLoader {

	public static String TAG = "WMSLoader Exception";
	WMSTiledImageLayer landsatLayer = new WMSTiledImageLayer(
			WWXML.openDocumentFile("wwconfig/LandsatI3WMSLayer.xml", null),
			null);

	public WMSLoader() {
	}

	public GpuTextureTile[][] loadWWMap(int width, int height, GeoPoint ul,
			GeoPoint lr) {

		// Sector.fromDegrees takes minimum latitude, maximum latitude, minimum longitude, then
		// maximum longitude, so ul must be the upper-left corner and lr the lower-right; tiles are
		// fetched at level 10.
		Sector s = Sector.fromDegrees(lr.getLatitudeE6() / 1E6,
				ul.getLatitudeE6() / 1E6, ul.getLongitudeE6() / 1E6,
				lr.getLongitudeE6() / 1E6);
		GpuTextureTile[][] tiles = landsatLayer.getTilesInSector(s, 10);
		return tiles;

	}

	public Bitmap loadMap(URL url) {
		InputStream input = null;
		try {
			// A failed open is only logged, so decoding goes on with input still null.
			input = url.openStream();
		} catch (IOException e) {
		    Log.e(TAG, "****************** Error in WMSLoader: " 
		    		+ e.getMessage());
		}

		Bitmap bitmap = BitmapFactory.decodeStream(input);
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Log.e(TAG, "****************** Error in WMSLoader: "
						+ e.getMessage());
			}
		}
		return bitmap;

	}
}
