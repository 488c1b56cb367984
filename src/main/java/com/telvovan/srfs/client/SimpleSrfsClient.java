/*
 * Connects to an SRFS server and builds a receive chain from it: a control connection, a signal
 * source picked by name prefix, an IQ source bound to that signal, an IQ data client that either
 * polls or streams, and an optional GPS feed. connect must run first, because the tuning, IQ and
 * version methods go through fields that are null until then and again after close. A
 * ConnectionFailedException from any connect step triggers close(true) before it is rethrown. Once
 * connected, a drop of the control connection notifies the requester and closes everything. grabIQ
 * fetches blocks and, unless disabled, removes their DC offset locally.
 */
package com.telvovan.srfs.client;

import com.telvovan.gps.GpsInformation;
import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.srfs.client.factory.SignalSourceFactory;
import com.telvovan.srfs.client.source.data.iq.IQCommandClient;
import com.telvovan.srfs.client.source.data.iq.IQSource;
import com.telvovan.srfs.client.source.data.iq.IQSourceDataClient;
import com.telvovan.srfs.client.source.gps.GpsCommandClient;
import com.telvovan.srfs.client.source.gps.GpsSource;
import com.telvovan.srfs.client.source.gps.GpsSourceDataClient;
import com.telvovan.srfs.client.source.signal.BasicRxConfig;
import com.telvovan.srfs.client.source.signal.SignalCommandClient;
import com.telvovan.srfs.client.source.signal.SignalSource;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleSrfsClient implements SrfsClient
{
    /** The address of the SRFS server */
    protected String address = "";
    /** The SRFS control port */
    protected int port = -1;
    /** The streaming IQ handler */
    protected IQHandler streamingIqHandler = null;
    /** The connection requester */
    protected ConnectionRequester<SrfsClient> requester = null;
    /** The user specified signal source names to search for */
    protected List<String> userSpecifiedSignalList = new ArrayList<String>();
    /** The required signal */
    protected String requiredSignal = null;
    /** Should we reuse an already subscribed signal source? */
    protected boolean reuseSignalSource = true;
    /** Should we reuse an already subscribed IQ source? */
    protected boolean reuseIqSource = false;
    /** Should we unsubscribe the signal source upon close? */
    protected boolean unsubscribeSignalWhenDone = false;
    /** Should we unsubscribe the IQ source upon close? */
    protected boolean unsubscribeIqWhenDone = true;
    /** Should we unsubscribe the GPS source upon close? */
    protected boolean unsubscribeGpsWhenDone = true;
    /** Additional sources to whatever the user specified should be searched? */
    protected boolean searchIncludesDefaultSignals = true;
    /** Enable streaming IQ? */
    protected boolean streamIq = false;
    /** Should the local client apply it's expected adjustment to the DC offset. */
    protected boolean localDcOffsetEnabled = true;
    /** The polled IQ block size */
    protected int polledIqBlockSize = Integer.getInteger("polled_iq_block_size", 1024);

    /** The SRFS control client */
    protected SRFSCommandClient controlClient = null;
    /** The signal source selected */
    protected SignalSource signalSource = null;
    /** The signal command client */
    protected SignalCommandClient signalCommandClient = null;
    /** The IQ source selected */
    protected IQSource iqSource;
    /** The IQ command client */
    protected IQCommandClient iqCommandClient;
    /** The IQ Data Client */
    protected IQSourceDataClient iqDataClient;
    /** The GPS source selected */
    protected GpsSource gpsSource;
    /** The GPS command client */
    protected GpsCommandClient gpsCommandClient;
    /** The GPS Data Client */
    protected GpsSourceDataClient gpsDataClient;

    /**
     * Copies every field by reference, so both objects then share the same control, signal, IQ and
     * GPS clients and the same user signal list; closing either one closes the shared connections
     * but clears only its own fields.
     */
    protected SimpleSrfsClient(SimpleSrfsClient client)
    {
        this.address = client.address;
        this.port = client.port;
        this.streamingIqHandler = client.streamingIqHandler;
        this.requester = client.requester;
        this.userSpecifiedSignalList = client.userSpecifiedSignalList;
        this.requiredSignal = client.requiredSignal;
        this.reuseSignalSource = client.reuseSignalSource;
        this.reuseIqSource = client.reuseIqSource;
        this.unsubscribeSignalWhenDone = client.unsubscribeSignalWhenDone;
        this.unsubscribeIqWhenDone = client.unsubscribeIqWhenDone;
        this.unsubscribeGpsWhenDone = client.unsubscribeGpsWhenDone;
        this.searchIncludesDefaultSignals = client.searchIncludesDefaultSignals;
        this.streamIq = client.streamIq;
        this.localDcOffsetEnabled = client.localDcOffsetEnabled;
        this.polledIqBlockSize = client.polledIqBlockSize;
        this.controlClient = client.controlClient;
        this.signalSource = client.signalSource;
        this.signalCommandClient = client.signalCommandClient;
        this.iqSource = client.iqSource;
        this.iqCommandClient = client.iqCommandClient;
        this.iqDataClient = client.iqDataClient;
        this.gpsSource = client.gpsSource;
        this.gpsCommandClient = client.gpsCommandClient;
        this.gpsDataClient = client.gpsDataClient;
    }

    /**
     * Leaves requiredSignal null, so connect searches the user list and then the default source
     * names.
     */
    public SimpleSrfsClient(String address, int port)
    {
        super();
        this.address = address;
        this.port = port;
    }

    /**
     * A non-null requiredSignal restricts the search to that one name prefix; null falls back to
     * the user list and the defaults.
     */
    public SimpleSrfsClient(String address, int port, String requiredSignal, ConnectionRequester<SrfsClient> requester)
    {
        this.address = address;
        this.port = port;
        this.requiredSignal = requiredSignal;
        this.requester = requester;
        if (streamingIqHandler == null)
        {
            streamIq = false;
        }
    }

    /**
     * A handler alone does not turn on streaming: streamIq stays false until
     * setStreamingEnabled(true), and the handler reaches the IQ data client only during connect.
     */
    public SimpleSrfsClient(String address, int port, String requiredSignal, IQHandler streamingIqHandler, ConnectionRequester<SrfsClient> requester)
    {
        this.address = address;
        this.port = port;
        this.requiredSignal = requiredSignal;
        this.streamingIqHandler = streamingIqHandler;
        this.requester = requester;
        if (streamingIqHandler == null)
        {
            streamIq = false;
        }
    }

    /**
     * Before connect the handler is only stored, and connect passes it on; after connect it is
     * also swapped into the live IQ data client.
     */
    public void setStreamingIqHandler(IQHandler streamingIqHandler)
    {
        this.streamingIqHandler = streamingIqHandler;
        if (iqDataClient != null)
        {
            iqDataClient.setRequester(streamingIqHandler);
        }
    }

    public String getHostAddress()
    {
        return address;
    }

    public int getControlPort()
    {
        return port;
    }

    /**
     * The disconnect hook reads this field when it fires, so changing it after connect still takes
     * effect for disconnects.
     */
    public void setConnectionRequester(ConnectionRequester<SrfsClient> requester)
    {
        this.requester = requester;
    }

    public void connect() throws ConnectionFailedException
    {
        try
        {
            // A fresh control client is made on every call. The steps below depend on this order:
            // the IQ source is bound to the chosen signal source, and the data client needs the
            // chosen IQ source.
            controlClient = new SRFSCommandClient(address, port);
            try
            {
                controlClient.connect();
            }
            catch (UnknownHostException uhe)
            {
                throw new ConnectionFailedException("Unknown Host", uhe);
            }
            catch (IOException ioe)
            {
                throw new ConnectionFailedException("Connection failed", ioe);
            }

            try
            {
                signalSource = selectSignalSource();
            }
            catch (CommandFailedException cfe)
            {
                throw new ConnectionFailedException("Unable to subscribe to signal source", cfe);
            }
            // Null means no available source name starts with any search name, or the search list
            // was empty.
            if (signalSource == null)
            {
                throw new ConnectionFailedException("A suitable signal source could not be found");
            }
            signalCommandClient = signalSource.getCommandClient();

            try
            {
                iqSource = selectIQSource();
            }
            catch (CommandFailedException cfe)
            {
                throw new ConnectionFailedException("Unable to subscribe or configure IQ source", cfe);
            }
            if (iqSource == null)
            {
                throw new ConnectionFailedException("A suitable IQ source could not be found");
            }
            iqCommandClient = iqSource.getCommandClient();
            if (iqCommandClient != null)
            {
                try
                {
                    // Turns the IQ source's status output on only in streaming mode and off
                    // otherwise.
                    iqCommandClient.setStatusEnabled(streamIq);
                }
                catch (CommandFailedException cfe)
                {
                    cfe.printStackTrace();
                    // this is acceptable issue, go on with normal data
                    // streaming
                }
            }
            iqDataClient = new IQSourceDataClient(iqSource);
            // Polling and streaming exclude each other: polling is on exactly when streamIq is
            // false, and setStreamingEnabled later flips both together.
            iqDataClient.setPollingEnabled(!streamIq);
            iqDataClient.setRequester(streamingIqHandler);
            try
            {
                // Unlike the IQ status step, a failure here aborts the whole connect, and the
                // original cause is not attached.
                signalCommandClient.setStatusEnabled(true);
            }
            catch (CommandFailedException e)
            {
                throw new ConnectionFailedException("Unable to enabled signal source status");
            }
            try
            {
                iqDataClient.connect();
            }
            catch (UnknownHostException uhe)
            {
                throw new ConnectionFailedException("IQ Unknown Host", uhe);
            }
            catch (IOException ioe)
            {
                throw new ConnectionFailedException("IQ port connection failed", ioe);
            }
            
            System.out.println("About to get GPS source...");

            try
            {
                // Any exception here lands in the catch, including the NullPointerException on the
                // next line when no free GPS source exists. The catch closes and unsubscribes
                // whatever GPS part was set up and leaves all three GPS fields null, so
                // isGpsCapable returns false.
                gpsSource = selectGpsSource();
                gpsCommandClient = gpsSource.getCommandClient();
                gpsDataClient = new GpsSourceDataClient(gpsSource);
                gpsDataClient.connect();
            }
            catch (Exception e)
            {
                // quietly fail, not all SRFS instances will have GPS
                if (gpsDataClient != null)
                {
                    try
                    {
                        gpsDataClient.close();
                    }
                    catch (Exception ce)
                    {
                    }
                }
                if (gpsSource != null)
                {
                    try
                    {
                        controlClient.unsubscribe(gpsSource);
                    }
                    catch (Exception ue)
                    {
                    }
                }
                gpsSource = null;
                gpsCommandClient = null;
                gpsDataClient = null;
            }
            // Installed only after every step has succeeded, so a failure during connect is
            // handled by the catch below instead. On a later drop the requester gets the status
            // first, and then close clears the state, always with normal set to true.
            controlClient.setConnectionRequester(new ConnectionRequester<SRFSCommandClient>()
            {
                @Override
                public void handleConnected(SRFSCommandClient source)
                {
                }

                @Override
                public void handleDisconnected(boolean normal, String status)
                {
                    if (requester != null)
                    {
                        requester.handleDisconnected(normal, status);
                    }
                    close();
                }
            });
            if (requester != null)
            {
                // Reports success with this instance, so a subclass is passed under its own
                // runtime type.
                requester.handleConnected(this);
            }
        }
        catch (ConnectionFailedException cfe)
        {
            // Closes whatever was opened so far before rethrowing; close checks each data client
            // for null and swallows unsubscribe errors, so a partly built connection can be
            // closed.
            close(true);
            throw cfe;
        }
    }

    /**
     * Builds an ordered name list: requiredSignal alone, or else the user names followed by the
     * defaults when enabled. Returns the first available source whose name starts with the
     * earliest list name, ignoring case, and subscribes it if needed. Returns null when nothing
     * matches.
     */
    protected SignalSource selectSignalSource() throws CommandFailedException
    {
        SignalSource[] availableSignals = controlClient.getSignalSources();
        List<String> signalSearchList = new ArrayList<String>();
        if (requiredSignal != null)
        {
            signalSearchList.add(requiredSignal);
        }
        else
        {
            signalSearchList.addAll(userSpecifiedSignalList);
            if (searchIncludesDefaultSignals)
            {
                signalSearchList.addAll(Arrays.asList(SignalSourceFactory.DEFAULT_SIGNAL_SOURCES));
            }
        }
        for (String name : signalSearchList)
        {
            for (int i = 0; i < availableSignals.length; i++)
            {
                SignalSource ss = availableSignals[i];
                if (ss.getName().toUpperCase().startsWith(name.toUpperCase()))
                {
                    // When the match is already subscribed and reuse is off, later sources with
                    // the same prefix are scanned and the last one is taken, subscribed or not.
                    // With RX-0 subscribed and RX-1 and RX-2 free, prefix RX picks RX-2; if no
                    // later match exists, the subscribed one is returned.
                    if(ss.isSubscribed() && !reuseSignalSource)
                    {
                        for(int j = i+1;j < availableSignals.length;j++)
                        {
                            if(availableSignals[j].getName().toUpperCase().startsWith(name.toUpperCase()))
                            {
                                ss = availableSignals[j];
                            }
                        }
                    }
                    if (!ss.isSubscribed())
                    {
                        // The object returned by subscribe replaces the listed entry and is the
                        // one the caller keeps.
                        ss = controlClient.subscribe(ss);
                    }
                    return ss;
                }
            }
        }
        return null;
    }

    /**
     * Needs signalSource set first, because it is compared by identity and then bound to the
     * chosen IQ source.
     */
    protected IQSource selectIQSource() throws CommandFailedException
    {
        IQSource[] availableIqSoures = controlClient.getIQSources();
        System.out.println("Available IQ Sources: " + Arrays.toString(availableIqSoures));
        IQSource selectedSource = null;
        for (int i = 0; i < availableIqSoures.length; i++)
        {
            IQSource is = availableIqSoures[i];
            System.out.println("IQ Source: " + is.getFullName() + ", isSubscribed: " + is.isSubscribed() + ", signalSource: " + is.getSignalSource());

            // With reuse on, the first subscribed source already bound to this exact signal source
            // object wins at once. Otherwise the loop keeps the last unsubscribed source seen, so
            // [A free, B taken, C free] yields C.
            if (reuseIqSource && is.isSubscribed() && is.getSignalSource() == signalSource)
            {
                selectedSource = is;
                break;
            }
            else if (!is.isSubscribed())
            {
                selectedSource = is;
            }
        }
        if (selectedSource != null && !selectedSource.isSubscribed())
        {
            selectedSource = controlClient.subscribe(selectedSource);
        }
        // Binding happens only when the source ended up subscribed. Null is returned when the list
        // is empty, or when every source is taken and none can be reused.
        if (selectedSource != null && selectedSource.isSubscribed())
        {
            selectedSource.getCommandClient().setSource(signalSource);
        }
        return selectedSource;
    }

    /**
     * Subscribes the first unsubscribed GPS source, or returns null when there is none, which
     * makes connect drop GPS.
     */
    protected GpsSource selectGpsSource() throws CommandFailedException
    {
        GpsSource[] availableGpsSoures = controlClient.getGpsSources();
        System.out.println("Number of GPS Sources: " + availableGpsSoures.length + ", Sources: " + availableGpsSoures);
        GpsSource selectedSource = null;
        for (int i = 0; i < availableGpsSoures.length; i++)
        {
            GpsSource is = availableGpsSoures[i];
            if (!is.isSubscribed())
            {
                selectedSource = is;
                break;
            }
            else if (!is.isSubscribed())
            {
                selectedSource = is;
            }
        }
        if (selectedSource != null && !selectedSource.isSubscribed())
        {
            selectedSource = controlClient.subscribe(selectedSource);
        }
        return selectedSource;
    }

    public void close()
    {
        close(true);
    }

    /**
     * Data clients close first. The IQ, signal and GPS subscriptions are then released as the
     * flags allow, each error ignored. The control connection closes last, since the unsubscribe
     * calls go through it. The normal flag is passed only to the control client.
     */
    public void close(boolean normal)
    {
        try
        {
            if (iqDataClient != null)
            {
                iqDataClient.close();
            }
        }
        finally
        {
            // Cleared in finally, so the field is null even if closing the data client throws.
            iqDataClient = null;
        }
        try
        {
            if (gpsDataClient != null)
            {
                gpsDataClient.close();
            }
        }
        finally
        {
            gpsDataClient = null;
        }
        // With the defaults the IQ and GPS subscriptions are released and the signal source
        // subscription is kept.
        if (unsubscribeIqWhenDone)
        {
            try
            {
                controlClient.unsubscribe(iqSource);
            }
            catch (Exception e)
            {
            }
        }
        if (unsubscribeSignalWhenDone)
        {
            try
            {
                controlClient.unsubscribe(signalSource);
            }
            catch (Exception e)
            {
            }
        }
        if (unsubscribeGpsWhenDone)
        {
            if (gpsSource != null)
            {
                try
                {
                    controlClient.unsubscribe(gpsSource);
                }
                catch (Exception e)
                {
                }
            }
        }
        try
        {
            if (controlClient != null)
            {
                controlClient.close(normal);
            }
        }
        finally
        {
            controlClient = null;
        }
        signalCommandClient = null;
        iqCommandClient = null;
        signalSource = null;
        iqSource = null;
    }

    /**
     * False before connect and after close, because close sets controlClient to null.
     */
    public boolean isConnected()
    {
        return controlClient != null ? controlClient.isConnected() : false;
    }

    public boolean isConfigurationSupported()
    {
        return true;
    }
    
    public boolean isStreamingEnabled()
    {
        return streamIq;
    }
    
    /**
     * Before connect only the flag changes, and connect applies it. Once connected, the IQ status
     * output and polling are switched in opposite directions.
     */
    public void setStreamingEnabled(boolean enable) throws CommandFailedException
    {
        streamIq = enable;
        if (iqCommandClient != null)
        {
            iqCommandClient.setStatusEnabled(enable);
        }
        if(iqDataClient != null)
        {
            iqDataClient.setPollingEnabled(!enable);
        }
    }

    public SignalCommandClient getSignalCommandClient()
    {
        return signalCommandClient;
    }

    /**
     * Sends a raw command over the control connection and returns the reply; this needs a prior
     * connect.
     */
    public String sendCommand(String cmd) throws CommandFailedException
    {
        return controlClient.send(cmd);
    }

    /**
     * This and the tuning accessors below delegate to the selected signal source's command client,
     * so they need a successful connect.
     */
    public BasicRxConfig getConfiguration() throws CommandFailedException
    {
        return signalCommandClient.getConfiguration();
    }

    public void setConfiguration(BasicRxConfig config) throws CommandFailedException
    {
        signalCommandClient.setConfiguration(config);
    }

    public void setCenterFrequency(long frequency) throws CommandFailedException
    {
        signalCommandClient.setCenterFrequency(frequency);
    }

    public void setSampleRate(long sampleRate) throws CommandFailedException
    {
        signalCommandClient.setSampleRate(sampleRate);
    }

    public void setBandwidth(long bandwidth) throws CommandFailedException
    {
        signalCommandClient.setBandwidth(bandwidth);
    }

    public long getCenterFrequency() throws CommandFailedException
    {
        return signalCommandClient.getCenterFrequency();
    }

    public long getSampleRate() throws CommandFailedException
    {
        return signalCommandClient.getSampleRate();
    }

    public long getBandwidth() throws CommandFailedException
    {
        return signalCommandClient.getBandwidth();
    }

    public int getPolledIqBlockSize()
    {
        return polledIqBlockSize;
    }

    public void setPolledIqBlockSize(int blockSize)
    {
        this.polledIqBlockSize = blockSize;
    }

    public boolean isIQBlockSizeConfigurable()
    {
        return true;
    }

    /**
     * Shares the polled block size, which only the no-argument grabIQ reads.
     */
    @Override
    public int getIQBlockSize()
    {
        return getPolledIqBlockSize();
    }

    @Override
    public void setIQBlockSize(int blockSize)
    {
        setPolledIqBlockSize(blockSize);
    }

    public IQBlock grabIQ() throws CommandFailedException
    {
        return grabIQ(polledIqBlockSize);
    }

    public IQBlock grabIQ(int blockSize) throws CommandFailedException
    {
        try
        {
            IQBlock block = iqDataClient.grabIQ(blockSize);
            if (block != null && localDcOffsetEnabled)
            {
                // remove the mean of the I and Q channels (DC offset)
                short samples[] = block.getIq();
                // The totals are longs so that summing many 16-bit values cannot overflow.
                long iTotal = 0, qTotal = 0;
                for (int i = 0; i < samples.length / 2; i++)
                {
                    iTotal += samples[i * 2 + 0];
                    qTotal += samples[i * 2 + 1];
                }
                double iAvg = iTotal / (double)(samples.length / 2);
                double qAvg = qTotal / (double)(samples.length / 2);
                for (int i = 0; i < samples.length / 2; i++)
                {
                    // Subtracting a fractional mean can push a value past the short range, which
                    // is why toSample rounds and clamps.
                    samples[i * 2 + 0] = toSample(samples[i * 2 + 0] - iAvg);
                    samples[i * 2 + 1] = toSample(samples[i * 2 + 1] - qAvg);
                }
            }
            return block;
        }
        catch (IOException ioe)
        {
            // I/O failures and interruption both surface as CommandFailedException with the cause
            // attached.
            throw new CommandFailedException(ioe);
        }
        catch (InterruptedException ie)
        {
            throw new CommandFailedException(ie);
        }
    }

    /**
     * The nearest 16-bit sample to a value, held at the ends of the range.
     */
    protected static short toSample(double value)
    {
        // 32767.6 rounds to 32768 and is held at 32767; -2.5 rounds to -2.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
    
    @Override
    public String getVersionString() throws CommandFailedException
    {
        return controlClient.getVersionString();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Listeners reach the signal source only while connected; one added before connect or
        // after close is dropped, and a later connect does not register it.
        if(signalSource != null)
        {
            signalSource.addPropertyChangeListener(listener);
        }
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if(signalSource != null)
        {
            signalSource.removePropertyChangeListener(listener);
        }
    }

    @Override
    public boolean isLocalDcOffsetEnabled()
    {
        return localDcOffsetEnabled;
    }

    @Override
    public void setLocalDcOffsetEnabled(boolean enabled)
    {
        this.localDcOffsetEnabled = enabled;
    }

    @Override
    public String getApplicationName()
    {
        return "SRFS";
    }

    @Override
    public SrfsVersionInformation getSrfsVersionInformation()
    {
        return controlClient.getSrfsVersionInformation();
    }

    @Override
    public BoundsL getCenterFrequencyBounds()
    {
        return getSignalCommandClient().getCenterFrequencyBounds();
    }

    @Override
    public BoundsL getSampleRateBounds()
    {
        return getSignalCommandClient().getSampleRateBounds();
    }

    @Override
    public boolean isGpsCapable()
    {
        // True only when connect set up GPS and close has not run since.
        return gpsDataClient != null;
    }

    @Override
    public GpsInformation getLastGpsInformation()
    {
        return gpsDataClient != null ? gpsDataClient.getLastGpsInformation() : null;
    }
}
