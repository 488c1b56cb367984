package com.telvovan.gps;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of handlers that passes each GpsInformation on to every handler in it. Handlers may be
 * added or removed while a record is being handed out.
 */
@SuppressWarnings("serial")
public class GpsHandlerList extends CopyOnWriteArrayList<AsynchronousGpsHandler> implements AsynchronousGpsHandler {

	/**
	 * A handler that throws is logged and the rest still get the record.
	 */
	@Override
	public void handleGps(GpsInformation gpsInfo) {
		for (AsynchronousGpsHandler handler : this) {
			try {
				handler.handleGps(gpsInfo);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
