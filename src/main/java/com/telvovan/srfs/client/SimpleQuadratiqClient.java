package com.telvovan.srfs.client;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.srfs.client.source.data.iq.IQCommandClient;
import com.telvovan.srfs.client.source.data.iq.IQSource;
import com.telvovan.srfs.client.source.data.iq.IQSourceDataClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqNetworkConfig;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqRxConfig;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;
import com.telvovan.tech.rf.MultiIQBlock;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * SRFS client for a Quadratiq receiver. On connect, this client subscribes one IQ source per user selected channel
 * and grabs IQ data from all of them concurrently.
 */
public class SimpleQuadratiqClient extends SimpleSrfsClient implements QuadratiqClient {

    public static final String QUADRATIQ_SOURCE_NAME = "QUADRATIQ-RX";
    protected List<IQSourceDataClient> iqDataClients = new ArrayList<IQSourceDataClient>();
    protected List<IQCommandClient> iqCommandClients = new ArrayList<IQCommandClient>();
    protected List<IQSource> iqSources = new ArrayList<IQSource>();
    protected Map<String, Boolean> perChannelLocalDcOffsetSettings = new HashMap<String, Boolean>();

    /**
     * Four worker threads match the four channels (A1, A2, B1, B2), so a full selection grabs from
     * every channel at once; any extra data clients wait in the queue for a free thread.
     */
    protected ExecutorService pool = Executors.newFixedThreadPool(4);

    /**
     * Constructs an SRFS client from the given SRFS client.
     * @param srfsClient The SRFS client to construct this client from.
     */
    public SimpleQuadratiqClient(SimpleSrfsClient srfsClient) {
        super(srfsClient);
    }

    /**
     * Constructs an SRFS client using the supplied SRFS address and port.
     * @param address An IP address or hostname representing the SRFS to connect to.
     * @param port A port number to establish the control socket connection to.
     */
    public SimpleQuadratiqClient(String address, int port) {
        super(address, port, QUADRATIQ_SOURCE_NAME, null, null);
    }

    /**
     * Constructs an SRFS client using the supplied SRFS address and port.
     * @param address An IP address or hostname representing the SRFS to connect to.
     * @param port A port number to establish the control socket connection to.
     * @param requester An object which handleConnected and handleDisconnected callbacks should be forwarded to.
     * This parameter can be null.
     */
    public SimpleQuadratiqClient(String address, int port, final ConnectionRequester<QuadratiqClient> requester) {
        super(address, port, QUADRATIQ_SOURCE_NAME, null, null);
        // Forwards to the requester passed in, captured at construction, and reports this client
        // rather than the base SrfsClient as the connected source.
        super.setConnectionRequester(new ConnectionRequester<SrfsClient>() {

            @Override
            public void handleConnected(SrfsClient source) {
                if (requester != null) {
                    requester.handleConnected(SimpleQuadratiqClient.this);
                }
            }

            @Override
            public void handleDisconnected(boolean normal, String status) {
                if (requester != null) {
                    requester.handleDisconnected(normal, status);
                }
            }

        });
    }

    /**
     * Constructs an SRFS client using the supplied SRFS address and port.
     * @param address An IP address or hostname representing the SRFS to connect to.
     * @param port A port number to establish the control socket connection to.
     * @param streamingIqHandler The handler that IQ data clients deliver streamed IQ data to. This parameter can be
     * null.
     * @param requester An object which handleConnected and handleDisconnected callbacks should be forwarded to.
     * This parameter can be null.
     */
    public SimpleQuadratiqClient(String address, int port, IQHandler streamingIqHandler,
                                 final ConnectionRequester<QuadratiqClient> requester) {
        super(address, port, QUADRATIQ_SOURCE_NAME, streamingIqHandler, null);
        // Same forwarding as the other constructors, with the requester captured from the
        // parameter.
        super.setConnectionRequester(new ConnectionRequester<SrfsClient>() {

            @Override
            public void handleConnected(SrfsClient source) {
                if (requester != null) {
                    requester.handleConnected(SimpleQuadratiqClient.this);
                }
            }

            @Override
            public void handleDisconnected(boolean normal, String status) {
                if (requester != null) {
                    requester.handleDisconnected(normal, status);
                }
            }

        });
    }

    @Override
    public void setStreamingIqHandler(IQHandler streamingIqHandler) {
        this.streamingIqHandler = streamingIqHandler;
        // Data clients that already exist get the new handler too, so the change takes effect
        // without reconnecting.
        for (IQSourceDataClient client : iqDataClients) {
            client.setRequester(streamingIqHandler);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation replaces the base class implementation instead of extending it.
     */
    @Override
    public void connect() throws ConnectionFailedException {

        try {

            if (pool.isShutdown()) {
                pool = Executors.newFixedThreadPool(4);
            }

            // A new control client is made on every connect, so none of the state from an earlier
            // connection is reused.
            controlClient = new SRFSCommandClient(address, port);

            // Connect to the SRFS
            try {
                controlClient.connect();
            } catch (UnknownHostException uhe) {
                throw new ConnectionFailedException("Unknown Host", uhe);
            } catch (IOException ioe) {
                throw new ConnectionFailedException("Connection failed", ioe);
            }

            // Request the SRFS signal source
            try {
                signalSource = selectSignalSource();
            } catch (CommandFailedException cfe) {
                throw new ConnectionFailedException("Unable to subscribe to signal source", cfe);
            }
            // selectSignalSource can return null without throwing, and everything below needs a
            // signal source.
            if (signalSource == null) {
                throw new ConnectionFailedException("A suitable signal source could not be found");
            }

            signalCommandClient = signalSource.getCommandClient();

            // List of user selected channels per device (chip/SDR)
            List<String> availableChannels = new ArrayList<String>();
            availableChannels.add("A1");
            availableChannels.add("A2");
            availableChannels.add("B1");
            availableChannels.add("B2");

            List<String> userSelectedChannels = new ArrayList<String>();

            // Reads the comma-separated system property "channels", and selects all four channels
            // when it is not set. StringTokenizer drops empty tokens, so "A1,,B1" gives A1 and B1.
            // A repeated name is added to the list twice and gets a second IQ subscription. A name
            // that is not one of the four still gets a subscription but no status entry below.
            String userSelectedChannelCSV = System.getProperty("channels", "A1,A2,B1,B2");
            StringTokenizer st = new StringTokenizer(userSelectedChannelCSV, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // The list order sets the order of sources, data clients and blocks returned by
                // grabIQ.
                userSelectedChannels.add(token);

                //Make sure local dc offset already has an entry
                perChannelLocalDcOffsetSettings.put(token, false);
            }

            // Request the SRFS IQ source
            IQSource[] sources;

            try {
                // Returns one entry per selected channel, at the same index as the channel name.
                sources = selectIQSources(userSelectedChannels);
            } catch (CommandFailedException cfe) {
                throw new ConnectionFailedException("Unable to subscribe or configure IQ source", cfe);
            }
            // This replaces the list from any earlier connect rather than adding to it. close
            // reads it to decide what to unsubscribe.
            iqSources = Arrays.asList(sources);

            // Cleared before rebuilding, so a reconnect does not keep clients from the previous
            // connection.
            iqCommandClients.clear();
            iqDataClients.clear();

            // Set up a command client and a data client for each IQ source
            for (IQSource source : sources) {
                if (source == null) {
                    continue;
                }

                IQCommandClient commandClient = source.getCommandClient();
                iqCommandClients.add(commandClient);

                // If streaming IQ is requested, enable status
                try {
                    // A failure here is only printed, and setup goes on with the remaining
                    // sources.
                    commandClient.setStatusEnabled(streamIq);
                } catch (CommandFailedException e) {
                    e.printStackTrace();
                }

                // Connect to the IQ data source
                IQSourceDataClient iqSourceDataClient = new IQSourceDataClient(source);
                // Polling and streaming are mutually exclusive: polling is on exactly when
                // streaming is off.
                iqSourceDataClient.setPollingEnabled(!streamIq);
                iqSourceDataClient.setRequester(streamingIqHandler);
                iqDataClients.add(iqSourceDataClient);
                System.out.println("Added IQSourceDataClient to the list: " + iqSourceDataClient.toString());
            }

            //update statuses for all source
            String[] tempChannels = new String[availableChannels.size()];
            boolean[] tempStatus = new boolean[availableChannels.size()];

            // Builds one entry for each of the four channels, true only for those the user
            // selected. For example, channels=A1,B2 gives A1=true, A2=false, B1=false, B2=true.
            for (int i = 0; i < tempChannels.length; i++) {
                tempChannels[i] = availableChannels.get(i);

                if (userSelectedChannels.contains(availableChannels.get(i))) {
                    tempStatus[i] = true;
                } else {
                    tempStatus[i] = false;
                }
            }

            try {
                signalCommandClient.setStatusEnabled(tempChannels, tempStatus);
            } catch (CommandFailedException e) {
                // The cause is not attached, so only this message reaches the caller.
                throw new ConnectionFailedException("Unable to update source status");
            }

            // all data sources are associated with their sources, time to connect
            for (IQSourceDataClient client : iqDataClients) {
                try {
                    client.connect();
                } catch (UnknownHostException uhe) {
                    throw new ConnectionFailedException("IQ Unknown Host", uhe);
                } catch (IOException ioe) {
                    throw new ConnectionFailedException("IQ port connection failed", ioe);
                }
            }

            // If the control TCP socket connection is closed on the other side, we need to also close out this SRFS Client,
            // which in turn notifies that requester and cleans up the IQ sockets.
            controlClient.setConnectionRequester(new ConnectionRequester<SRFSCommandClient>() {
                @Override
                public void handleConnected(SRFSCommandClient source) {
                }

                @Override
                public void handleDisconnected(boolean normal, String status) {
                    if (requester != null) {
                        requester.handleDisconnected(normal, status);
                    }
                    // The requester is told first, then the IQ and GPS sockets are closed.
                    SimpleQuadratiqClient.this.close();
                }
            });

            // Notify the client that the connection was a success
            if (requester != null) {
                requester.handleConnected(this);
            }

        } catch (ConnectionFailedException cfe) {
            // Releases whatever was set up before the failure, including sockets already open and
            // subscriptions already made, then rethrows the original exception.
            close(true);
            throw cfe;
        }
    }

    /**
     * Disconnects this Simple Srfs Client from the SRFS, unsubscribing IQ sources
     * as necessary and closing IQ and GPS sockets.
     */
    @Override
    public void close(boolean normal) {

        try {
            // The list is cleared in finally, so it is empty afterwards even if a close call
            // throws.
            for (IQSourceDataClient iqSourceDataClient : iqDataClients) {
                if (iqSourceDataClient != null) {
                    iqSourceDataClient.close();
                }
            }
        } finally {
            iqDataClients.clear();
        }

        try {
            if (gpsDataClient != null) {
                gpsDataClient.close();
            }
        } finally {
            gpsDataClient = null;
        }

        // Unsubscribe from the IQ source if requested
        if (unsubscribeIqWhenDone) {
            // Every exception is swallowed so that the remaining unsubscribes and the control
            // connection close still run. A failure on one source does not skip the sources after
            // it in the list.
            for (IQSource source : iqSources) {
                try {
                    controlClient.unsubscribe(source);
                } catch (Exception e) {
                    // Swallow, this exception
                }
            }
        }

        // Unsubscribe from the signal source if requested
        if (unsubscribeSignalWhenDone) {
            try {
                controlClient.unsubscribe(signalSource);
            } catch (Exception e) {
                // Swallow, this exception
            }
        }


        // Unsubscribe from the GPS source if requested
        if (unsubscribeGpsWhenDone && gpsSource != null) {
            try {
                controlClient.unsubscribe(gpsSource);
            } catch (Exception e) {
                // Swallow, this exception
            }
        }

        // Close the SRFS control connection
        try {
            // The control connection is closed last because the unsubscribe calls above go through
            // it.
            if (controlClient != null) {
                controlClient.close(normal);
            }
        } finally {
            controlClient = null;
        }

        // Release the command clients and sources
        signalCommandClient = null;
        iqCommandClient = null;
        signalSource = null;
        iqSource = null;

        // Release the worker threads; connect starts a new pool if needed.
        pool.shutdown();
    }

    /**
     * Returns true if this Quadratiq RX Client is currently connected to a Quadratiq RX SRFS.
     */
    @Override
    public boolean isConnected() {
        // Reports false after close, because close sets controlClient to null.
        return (controlClient != null ? controlClient.isConnected() : false);
    }

    /**
     * Picks a single free IQ source (or, when reuse is allowed, one already subscribed to our signal
     * source) and subscribes to it once per selected channel. Each subscription is pointed at its
     * own channel of the signal source. Throws CommandFailedException when no usable source is available.
     */
    protected IQSource[] selectIQSources(List<String> userSelectedChannels) throws CommandFailedException {

        // Retrieve all available IQ sources
        IQSource[] availableIqSoures = controlClient.getIQSources();
        System.out.println("User selected channels: " + userSelectedChannels.toString());
        System.out.println("Available IQ Source Count: " + availableIqSoures.length + ", Sources: " + Arrays.toString(availableIqSoures));

        // Make the decision on which IQ source to use
        IQSource selectedSource = null;
        // Without reuse, the loop does not stop at the first free candidate, so the last
        // unsubscribed source in the array is the one chosen.
        for (int i = 0; i < availableIqSoures.length; i++) {

            IQSource candidate = availableIqSoures[i];

            // If reuse is allowed, take an IQ source already subscribed to our signal source
            if (reuseIqSource) {
                if (candidate.isSubscribed() && candidate.getSignalSource() == signalSource) {
                    selectedSource = candidate;
                    break;
                }
            }

            if (!candidate.isSubscribed()) {
                selectedSource = candidate;
                continue;
            }
        }

        // Only an unsubscribed source, or a reused one, passes this check.
        if (selectedSource == null || (selectedSource.isSubscribed() && !reuseIqSource)) {
            throw new CommandFailedException("Unable to select an IQ source");
        }

        IQSource selectedSources[] = new IQSource[userSelectedChannels.size()];

        //split source into user selected channels
        for (int i = 0; i < userSelectedChannels.size(); i++) {
            // Each call subscribes the same chosen source again. Entry i is paired with
            // userSelectedChannels.get(i).
            selectedSources[i] = controlClient.subscribe(selectedSource);

            // Select which signal source the IQ source should use
            if (selectedSources[i] != null && selectedSources[i].isSubscribed()) {
                selectedSources[i].getCommandClient().setSource(userSelectedChannels.get(i), signalSource);
            }
        }

        return selectedSources;
    }

    @Override
    public MultiIQBlock grabIQ(int blockSize) throws CommandFailedException {

        //setup our tasks for concurrent exec
        List<IQGrabTask> tasks = new ArrayList<IQGrabTask>();

        for (IQSourceDataClient c : iqDataClients) {
            // The setting is unboxed into the task's boolean, so the map must hold an entry for
            // each data client's channel. A missing entry throws NullPointerException here.
            // connect seeds every selected channel with false.
            tasks.add(new IQGrabTask(c, blockSize, perChannelLocalDcOffsetSettings.get(c.getChannel())));
        }

        try {
            //invoke and block until all have returned
            List<Future<IQBlock>> futures = pool.invokeAll(tasks);

            IQBlock[] blocks = new IQBlock[futures.size()];

            for (int i = 0; i < futures.size(); i++) {
                try {
                    // A task that failed leaves a null in its slot. The other channels' blocks are
                    // still returned, so callers must handle null entries.
                    blocks[i] = futures.get(i).get();
                } catch (ExecutionException e) {
                    // ignore this one
                }
            }

            return new MultiIQBlock(blocks);

        } catch (InterruptedException ex) {
            // Only the message of the interruption is kept in the new exception.
            throw new CommandFailedException("Fail: " + ex);
        }
    }

    @Override
    public String[] getAvailableChannels() {
        // These are the same four names connect uses to build the channel status list.
        return new String[]{"A1", "A2", "B1", "B2"};
    }

    @Override
    public QuadratiqRxCommandClient getSignalCommandClient() {
        // Assumes the signal source's command client is a QuadratiqRxCommandClient. Any other type
        // throws ClassCastException.
        return (QuadratiqRxCommandClient) super.getSignalCommandClient();
    }

    public long getSampleRate(String channel) throws CommandFailedException {
        return getSignalCommandClient().getSampleRate(channel);
    }

    public void setSampleRate(long sampleRate, String channel) throws CommandFailedException {
        getSignalCommandClient().setSampleRate(sampleRate, channel);
    }

    @Override
    public long getBandwidth(String channel) throws CommandFailedException {
        return getSignalCommandClient().getBandwidth(channel);
    }

    @Override
    public void setBandwidth(long bandwidth, String channel) throws CommandFailedException {
        getSignalCommandClient().setBandwidth(bandwidth, channel);
    }

    public long getCenterFrequency(String channel) throws CommandFailedException {
        return getSignalCommandClient().getCenterFrequency(channel);
    }

    public void setCenterFrequency(long centerFrequency, String channel) throws CommandFailedException {
        getSignalCommandClient().setCenterFrequency(centerFrequency, channel);
    }

    @Override
    public boolean isDcOffsetCorrectionEnabled(String channel) throws CommandFailedException {
        return getSignalCommandClient().isDcOffsetCorrectionEnabled(channel);
    }

    @Override
    public void setDcOffsetCorrectionEnabled(boolean enabled, String channel) throws CommandFailedException {
        getSignalCommandClient().setDcOffsetCorrection(enabled, channel);
    }

    @Override
    public boolean isLocalDcOffsetEnabled(String channel) {
        // A channel with no entry counts as disabled. Entries exist for the selected channels once
        // connect has parsed them, or for any channel set through setLocalDcOffsetEnabled.
        Boolean enabled = perChannelLocalDcOffsetSettings.get(channel);
        return enabled != null && enabled;
    }

    @Override
    public void setLocalDcOffsetEnabled(boolean enabled, String channel) {
        // This is a client-side setting only. It is read when each grabIQ builds its tasks, so it
        // applies from the next grab on.
        perChannelLocalDcOffsetSettings.put(channel, enabled);
    }

    @Override
    public boolean isAutomaticGainControlEnabled(String channel) throws CommandFailedException {
        return getSignalCommandClient().isAutomaticGainControlEnabled(channel);
    }

    @Override
    public void setAutomaticGainControlEnabled(boolean enable, String channel) throws CommandFailedException {
        getSignalCommandClient().setAutomaticGainControlEnabled(enable, channel);
    }

    @Override
    public int getGain(String channel) throws CommandFailedException {
        return getSignalCommandClient().getRxGain(channel);
    }

    @Override
    public void setRxGain(int gain, String channel) throws CommandFailedException {
        getSignalCommandClient().setRxGain(gain, channel);
    }

    @Override
    public boolean isLna1Enabled(String channel) throws CommandFailedException {
        return getSignalCommandClient().isLna1Enabled(channel);
    }

    @Override
    public void setLna1Enabled(boolean enable, String channel) throws CommandFailedException {
        getSignalCommandClient().setLna1Enabled(enable, channel);
    }

    @Override
    public boolean isLna2Enabled(String channel) throws CommandFailedException {
        return getSignalCommandClient().isLna2Enabled(channel);
    }

    @Override
    public void setLna2Enabled(boolean enable, String channel) throws CommandFailedException {
        getSignalCommandClient().setLna2Enabled(enable, channel);
    }

    @Override
    public QuadratiqRxCommandClient.PreselectFilter getPreselectFilter(String channel) throws CommandFailedException {
        return getSignalCommandClient().getPreselectFilter(channel);
    }

    @Override
    public void setPreselectFilter(QuadratiqRxCommandClient.PreselectFilter filter, String channel) throws CommandFailedException {
        getSignalCommandClient().setPreselectFilter(filter, channel);
    }

    @Override
    public int getVitaStreamIdBase() throws CommandFailedException {
        return getSignalCommandClient().getVitaStreamIdBase();
    }

    @Override
    public void setVitaStreamIdBase(int vitaStreamIdBase) throws CommandFailedException {
        getSignalCommandClient().setVitaStreamIdBase(vitaStreamIdBase);
    }

    @Override
    public boolean getUseJumboFrames() throws CommandFailedException {
        return getSignalCommandClient().getUseJumboFrames();
    }

    @Override
    public void setUseJumboFrames(boolean isJumbo) throws CommandFailedException {
        getSignalCommandClient().setUseJumboFrames(isJumbo);
    }

    @Override
    public void set10GbePortASourceMacAddress(String macAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortASourceMacAddress(macAddress);
    }

    @Override
    public void set10GbePortASourceIpAddress(String ipAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortASourceIpAddress(ipAddress);
    }

    @Override
    public void set10GbePortASourcePort(int port) throws CommandFailedException {
        getSignalCommandClient().set10GbePortASourcePort(port);
    }

    @Override
    public void set10GbePortADestinationMacAddress(String macAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortADestinationMacAddress(macAddress);
    }

    @Override
    public void set10GbePortADestinationIpAddress(String ipAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortADestinationIpAddress(ipAddress);
    }

    @Override
    public void set10GbePortADestinationPort(int port) throws CommandFailedException {
        getSignalCommandClient().set10GbePortADestinationPort(port);
    }

    @Override
    public void set10GbePortBSourceMacAddress(String macAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortBSourceMacAddress(macAddress);
    }

    @Override
    public void set10GbePortBSourceIpAddress(String ipAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortBSourceIpAddress(ipAddress);
    }

    @Override
    public void set10GbePortBSourcePort(int port) throws CommandFailedException {
        getSignalCommandClient().set10GbePortBSourcePort(port);
    }

    @Override
    public void set10GbePortBDestinationMacAddress(String macAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortBDestinationMacAddress(macAddress);
    }

    @Override
    public void set10GbePortBDestinationIpAddress(String ipAddress) throws CommandFailedException {
        getSignalCommandClient().set10GbePortBDestinationIpAddress(ipAddress);
    }

    @Override
    public void set10GbePortBDestinationPort(int port) throws CommandFailedException {
        getSignalCommandClient().set10GbePortBDestinationPort(port);
    }

    @Override
    public void setChipANetworkConfiguration(QuadratiqNetworkConfig chipANetworkConfiguration) throws CommandFailedException {
        getSignalCommandClient().setChipANetworkConfiguration(chipANetworkConfiguration);
    }

    @Override
    public QuadratiqNetworkConfig getChipANetworkConfiguration() throws CommandFailedException {
        return getSignalCommandClient().getChipANetworkConfiguration();
    }

    @Override
    public void setChipBNetworkConfiguration(QuadratiqNetworkConfig chipBNetworkConfiguration) throws CommandFailedException {
        getSignalCommandClient().setChipBNetworkConfiguration(chipBNetworkConfiguration);
    }

    @Override
    public QuadratiqNetworkConfig getChipBNetworkConfiguration() throws CommandFailedException {
        return getSignalCommandClient().getChipBNetworkConfiguration();
    }

    @Override
    public int getWarpVoltage() throws CommandFailedException {
        return getSignalCommandClient().getWarpVoltage();
    }

    @Override
    public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
        getSignalCommandClient().setWarpVoltage(warpVoltage);
    }

    @Override
    public int getDecimation() throws CommandFailedException {
        return getSignalCommandClient().getDecimation();
    }

    @Override
    public void setDecimation(int decimation) throws CommandFailedException {
        getSignalCommandClient().setDecimation(decimation);
    }

    @Override
    public boolean isGpsFixAcquired() throws CommandFailedException {
        return getSignalCommandClient().isGpsFixAcquired();
    }

    @Override
    public void setConfiguration(QuadratiqRxConfig config) throws CommandFailedException {
        getSignalCommandClient().setConfiguration(config);
    }

    @Override
    public QuadratiqRxConfig getConfiguration() throws CommandFailedException {
        return getSignalCommandClient().getConfiguration();
    }

    @Override
    public void setDataFlowMode(QuadratiqRxCommandClient.DataFlowMode mode) throws CommandFailedException {
        getSignalCommandClient().setDataFlowMode(mode);
    }

    @Override
    public QuadratiqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException {
        return getSignalCommandClient().getDataFlowMode();
    }

    @Override
    public String getApplicationName() {
        return "Quadratiq";
    }

    @Override
    public boolean isDecimationAvailable() {
        return getSignalCommandClient().isDecimationAvailable();
    }

    @Override
    public QuadratiqRxCommandClient.ReferencePllSource getReferencePllSource() throws CommandFailedException {
        return getSignalCommandClient().getReferencePllSource();
    }

    @Override
    public void setReferencePllSource(QuadratiqRxCommandClient.ReferencePllSource refPllSource) throws CommandFailedException {
        getSignalCommandClient().setReferencePllSource(refPllSource);
    }

    @Override
    public QuadratiqRxCommandClient.PpsSource get1PpsSource() throws CommandFailedException {
        return getSignalCommandClient().get1PpsSource();
    }

    @Override
    public void set1PpsSource(QuadratiqRxCommandClient.PpsSource ppsSource) throws CommandFailedException {
        getSignalCommandClient().set1PpsSource(ppsSource);
    }

    @Override
    public int getTemp() throws CommandFailedException {
        return getSignalCommandClient().getTemp();
    }

    @Override
    public long getCurrentTimestamp() throws CommandFailedException {
        return getSignalCommandClient().getCurrentTimestamp();
    }

    @Override
    public boolean isReferencePllLocked() throws CommandFailedException {
        return getSignalCommandClient().isReferencePllLocked();
    }

    @Override
    public boolean is1PpsLocked() throws CommandFailedException {
        return getSignalCommandClient().is1PpsLocked();
    }

    @Override
    public boolean isExternal10MhzReferencePresent() throws CommandFailedException {
        return getSignalCommandClient().isExternal10MhzReferencePresent();
    }

    @Override
    public QuadratiqRxCommandClient.LedMode getLedMode() throws CommandFailedException {
        return getSignalCommandClient().getLedMode();
    }

    @Override
    public void setLedMode(QuadratiqRxCommandClient.LedMode mode) throws CommandFailedException {
        getSignalCommandClient().setLedMode(mode);
    }

    @Override
    public boolean isIfOutputEnabled() throws CommandFailedException {
        return getSignalCommandClient().isIfOutputEnabled();
    }

    @Override
    public void setIfOutputEnabled(boolean enable) throws CommandFailedException {
        getSignalCommandClient().setIfOutputEnabled(enable);
    }

    @Override
    public String getIfInputChannel() throws CommandFailedException {
        return getSignalCommandClient().getIfInputChannel();
    }

    @Override
    public void setIfInputChannel(String channel) throws CommandFailedException {
        getSignalCommandClient().setIfInputChannel(channel);
    }

    @Override
    public long getIfOutputFrequency() throws CommandFailedException {
        return getSignalCommandClient().getIfOutputFrequency();
    }

    @Override
    public void setIfOutputFrequency(long frequency) throws CommandFailedException {
        getSignalCommandClient().setIfOutputFrequency(frequency);
    }

    protected class IQGrabTask implements Callable<IQBlock> {

        protected IQSourceDataClient client;
        protected int blockSize;
        protected boolean localDcOffsetEnabled;

        public IQGrabTask(IQSourceDataClient dataClient, int blockSize, boolean localDcOffsetEnabled) {
            this.client = dataClient;
            this.blockSize = blockSize;
            this.localDcOffsetEnabled = localDcOffsetEnabled;
        }

        @Override
        public IQBlock call() throws Exception {
            try {
                IQBlock block = client.grabIQ(blockSize);

                //apply local dc correction
                if ((block != null) && (localDcOffsetEnabled)) {
                    short[] samples = block.getIq();

                    // The sums are long so that adding many short values cannot overflow.
                    long i_accum = 0;
                    long q_accum = 0;
                    int i;

                    // perform mean sample value accumulation
                    for (i = 0; i < (samples.length / 2); i++) {
                        i_accum += samples[2 * i + 0];
                        q_accum += samples[2 * i + 1];
                    }

                    double i_dc_offset = (double) i_accum / (samples.length / 2);
                    double q_dc_offset = (double) q_accum / (samples.length / 2);

                    // subtract the mean sample value from each sample
                    for (i = 0; i < (samples.length / 2); i++) {
                        samples[2 * i + 0] = toSample(samples[2 * i + 0] - i_dc_offset);
                        samples[2 * i + 1] = toSample(samples[2 * i + 1] - q_dc_offset);
                    }
                }

                return block;
            } catch (IOException ioe) {
                // Both checked failures become CommandFailedException. invokeAll wraps it in an
                // ExecutionException, and grabIQ turns that into a null slot.
                throw new CommandFailedException(ioe);
            } catch (InterruptedException ie) {
                throw new CommandFailedException(ie);
            }
        }
    }
}
