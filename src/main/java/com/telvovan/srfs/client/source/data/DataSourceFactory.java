/*
 * Turns source name text into the DataSource subclass chosen by that name, and pairs each source
 * with the command client class matching its getType value. parseSourceName runs first, then
 * configureCommandClient stores the client on the source.
 */
package com.telvovan.srfs.client.source.data;

import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.factory.SignalSourceFactory;
import com.telvovan.srfs.client.source.data.fft.FFTCommandClient;
import com.telvovan.srfs.client.source.data.fft.FFTSource;
import com.telvovan.srfs.client.source.data.iq.IQCommandClient;
import com.telvovan.srfs.client.source.data.iq.IQSource;
import com.telvovan.srfs.client.source.gps.GpsCommandClient;
import com.telvovan.srfs.client.source.gps.GpsSource;
import com.telvovan.srfs.client.source.signal.SignalSource;

public class DataSourceFactory {

    private DataSourceFactory() {
    }

    public static DataSource parseSourceName(String name) {
        DataSource src = DataSource.parse(name);

        // "FFT" matches in any case, but "IQ" and "GPS" only in upper case. Any other name, such
        // as "iq", goes to SignalSourceFactory.
        if (src.getName().toUpperCase().equals("FFT")) {
            src = new FFTSource(src);
        } else if (src.getName().equals("IQ")) {
            src = new IQSource(src);
        } else if (src.getName().equals("GPS")) {
            src = new GpsSource(src);
        } else {
            src = SignalSourceFactory.createSignalSource(src);
        }
        return src;
    }

    public static void configureCommandClient(SRFSCommandClient client, DataSource src) {
        // Writes the protected field directly, which works because the factory is in DataSource's
        // package.
        src.commandClient = createCommandClient(client, src);
    }

    public static DataCommandClient createCommandClient(SRFSCommandClient client, DataSource src) {
        DataCommandClient dcc = null;
        // The casts rely on getType matching the source's subclass. In the GENERIC case, the
        // DataCommandClient constructor throws IllegalArgumentException for a source that is not
        // subscribed.
        switch (src.getType()) {
            case GENERIC:
                dcc = new DataCommandClient(client, src);
                break;
            case SIGNAL:
                dcc = SignalSourceFactory.createSignalCommandClient(client, (SignalSource) src);
                break;
            case FFT:
                dcc = new FFTCommandClient(client, (FFTSource) src);
                break;
            case IQ:
                dcc = new IQCommandClient(client, (IQSource) src);
                break;
            case GPS:
                dcc = new GpsCommandClient(client, (GpsSource) src);
                break;
        }
        return dcc;
    }
}
