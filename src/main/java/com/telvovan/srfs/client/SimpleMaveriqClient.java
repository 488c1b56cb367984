/*
 * Connects to a signal-resource server as a multichannel receiver client, then turns per-channel
 * tuning calls and block grabs into commands and data reads. connect opens the control link and
 * picks a signal source. It reads that source's channel list and keeps only the channels named in
 * the "channels" system property. It then subscribes one IQ source per kept channel and opens one
 * data client for each. close tears these down and shuts the worker pool, which connect recreates;
 * grabIQ reads one block from every data client in parallel on that pool and can subtract each
 * channel's mean from its samples, while channel-less receiver calls throw.
 */
package com.telvovan.srfs.client;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.srfs.client.source.data.iq.IQCommandClient;
import com.telvovan.srfs.client.source.data.iq.IQSource;
import com.telvovan.srfs.client.source.data.iq.IQSourceDataClient;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqClient;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqRxCommandClient;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqRxConfig;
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleMaveriqClient extends SimpleSrfsClient implements MaveriqClient {

    /**
     * Passed as the source name to the base constructor by the address-and-port constructors.
     */
    public static final String MAVERIQ_SOURCE_NAME = "MAVERIQ-RX";

    /**
     * Filled by connect in the same order as the non-null IQ sources; grabIQ builds one task per
     * entry and close empties it.
     */
    protected List<IQSourceDataClient> iqDataClients = new ArrayList<IQSourceDataClient>();
    /**
     * Filled alongside iqDataClients; connect clears it before refilling it, while close leaves it
     * as is.
     */
    protected List<IQCommandClient> iqCommandClients = new ArrayList<IQCommandClient>();
    /**
     * Holds the array from selectIQSources as a fixed-size list view, possibly with null entries;
     * close tries to unsubscribe each entry when unsubscribeIqWhenDone is set.
     */
    protected List<IQSource> iqSources = new ArrayList<IQSource>();
    
    /**
     * Keyed by channel name as written in the "channels" property; connect seeds each matched
     * channel with false, and grabIQ reads the value for each data client's channel.
     */
    protected Map<String, Boolean> perChannelLocalDcOffsetSettings = new HashMap<String, Boolean>();

    /**
     * Four worker threads for grabIQ; close shuts the pool down and connect replaces it when it is
     * shut, so the client can connect again after close.
     */
    protected ExecutorService pool = Executors.newFixedThreadPool(4);
    
    /**
     * Empty until connect reads the channel list, and stays empty if that query fails.
     */
    protected String[] availableChannels = new String[0];

    /**
     * Builds from an existing base client through the base copy constructor; no requester is
     * wrapped here.
     */
    public SimpleMaveriqClient(SimpleSrfsClient client) {
        super(client);
    }

    public SimpleMaveriqClient(final String address, final int port) {
        super(address, port, MAVERIQ_SOURCE_NAME, null, null);
    }

    /**
     * Wraps the given requester in an adapter so that callbacks hand back this MaveriqClient
     * rather than the base SrfsClient; a null requester turns both callbacks into no-ops.
     */
    public SimpleMaveriqClient(final String address, final int port, final ConnectionRequester<MaveriqClient> requester) {
        super(address, port, MAVERIQ_SOURCE_NAME, null, null);
        super.setConnectionRequester(new ConnectionRequester<SrfsClient>() {

            @Override
            public void handleConnected(SrfsClient source) {
                if (requester != null) {
                    requester.handleConnected(SimpleMaveriqClient.this);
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
     * Same as the requester constructor, plus a handler that is handed to each data client that
     * connect creates.
     */
    public SimpleMaveriqClient(final String address, final int port, final IQHandler streamingIqHandler, final ConnectionRequester<MaveriqClient> requester) {
        super(address, port, MAVERIQ_SOURCE_NAME, streamingIqHandler, null);
        super.setConnectionRequester(new ConnectionRequester<SrfsClient>() {

            @Override
            public void handleConnected(SrfsClient source) {
                if (requester != null) {
                    requester.handleConnected(SimpleMaveriqClient.this);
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
     * Stores the handler and pushes it to every existing data client; clients created later by
     * connect pick it up from the field.
     */
    @Override
    public void setStreamingIqHandler(IQHandler streamingIqHandler) {
        this.streamingIqHandler = streamingIqHandler;
        for (IQSourceDataClient client : iqDataClients) {
            client.setRequester(streamingIqHandler);
        }
    }

    @Override
    public void connect() throws ConnectionFailedException {

        // Every ConnectionFailedException raised below lands in the catch at the end, which closes
        // whatever was opened before it rethrows.
        try {

            // A pool shut down by an earlier close would reject grabIQ tasks, so a fresh one is
            // made here.
            if (pool.isShutdown()) {
                pool = Executors.newFixedThreadPool(4);
            }
            controlClient = new SRFSCommandClient(address, port);

            try {
                controlClient.connect();
            } catch (UnknownHostException uhe) {
                throw new ConnectionFailedException("Unknown Host", uhe);
            } catch (IOException ioe) {
                throw new ConnectionFailedException("Connection failed", ioe);
            }

            try {
                signalSource = selectSignalSource();
            } catch (CommandFailedException cfe) {
                throw new ConnectionFailedException("Unable to subscribe to signal source", cfe);
            }

            if (signalSource == null) {
                throw new ConnectionFailedException("A suitable signal source could not be found");
            }

            signalCommandClient = signalSource.getCommandClient();

            // A failed channel query is logged and treated as no channels, which leaves no user
            // channel selected and makes connect fail further on.
            try{
                availableChannels = signalCommandClient.getAvailableChannels();
            }catch(CommandFailedException ex){
                availableChannels = new String[0];
                Logger.getLogger(SimpleMaveriqClient.class.getName()).log(Level.SEVERE, null, ex);
            }

            List<String> userSelectedChannels = new ArrayList<String>();
            // Each comma-separated token is kept only if it matches an available channel ignoring
            // case, and it keeps the user's spelling; e.g. channels=a1,B2,a1 against A1,A2,B1,B2
            // yields [a1, B2], and the second a1 is logged as a duplicate.
            final String userSelectedChannelCSV = System.getProperty("channels", "A1,A2,B1,B2");
            StringTokenizer tokenizer = new StringTokenizer(userSelectedChannelCSV, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                for (String availableChannel : availableChannels) {
                    if (availableChannel.equalsIgnoreCase(token)) {
                        System.out.println(getClass().getName() + ":connect - Adding user channel " + token);
                        if (!userSelectedChannels.contains(token)) {
                            userSelectedChannels.add(token);
                        } else {
                                System.out.println(getClass().getName() + ":connect - Ignoring duplicate user channel " + token);
                        }
                        // Every match, duplicates included, resets that channel's DC offset
                        // removal to off.
                        perChannelLocalDcOffsetSettings.put(token, false);
                    }
                }
            }

            IQSource[] sources;
            try {
                sources = selectIQSources(userSelectedChannels);
            } catch (CommandFailedException cfe) {
                throw new ConnectionFailedException("Unable to subscribe or configure IQ source", cfe);
            }

            // An empty result means no user channel survived the filter, so there is nothing to
            // stream and connect fails.
            iqSources = Arrays.asList(sources);

            if (iqSources.isEmpty()) {
                throw new ConnectionFailedException("Unable to select any suitable IQ sources");
            }

            // The lists are cleared only after source selection succeeded, then rebuilt from the
            // non-null sources; a null slot means subscribe returned nothing for that channel, so
            // it gets no clients.
            iqCommandClients.clear();
            iqDataClients.clear();

            for (IQSource source : sources) {
                if (source == null) {
                    continue;
                }

                IQCommandClient commandClient = source.getCommandClient();
                iqCommandClients.add(commandClient);
                try {
                    // Status messages are enabled when streaming and polling is enabled otherwise,
                    // so each data client uses one delivery mode; a failure here is printed and
                    // the source is still used.
                    commandClient.setStatusEnabled(streamIq);
                } catch (CommandFailedException e) {
                    e.printStackTrace();
                }

                IQSourceDataClient iqSourceDataClient = new IQSourceDataClient(source);
                iqSourceDataClient.setPollingEnabled(!streamIq);
                iqSourceDataClient.setRequester(streamingIqHandler);
                iqDataClients.add(iqSourceDataClient);
                System.out.println(getClass().getName() + ":connect - Added IQSourceDataClient to the list: " + iqSourceDataClient.toString());
            }
            
            // Builds an enable flag for every available channel, true where it matches a selected
            // channel ignoring case; with the example above the flags are true, false, false,
            // true.
            String[] tempChannels = new String[availableChannels.length];
            boolean[] tempStatus = new boolean[availableChannels.length];

            for (int i = 0; i < tempChannels.length; i++) {
                tempChannels[i] = availableChannels[i];
                
                tempStatus[i] = false;
                for (String selectedChannel : userSelectedChannels) {
                    if (selectedChannel.equalsIgnoreCase(availableChannels[i])) {
                        tempStatus[i] = true;
                    }
                }
            }

            try {
                signalCommandClient.setStatusEnabled(tempChannels, tempStatus);
            } catch (CommandFailedException e) {
                throw new ConnectionFailedException("Unable to update source status");
            }

            // Data connections open only after all sources are configured and the channel states
            // are sent; any failure aborts through the catch below, which closes the clients
            // already opened.
            for (IQSourceDataClient dataClient : iqDataClients) {
                try {
                    dataClient.connect();
                } catch (UnknownHostException uhe) {
                    throw new ConnectionFailedException("IQ Unknown Host", uhe);
                } catch (IOException ioe) {
                    throw new ConnectionFailedException("IQ port connection failed", ioe);
                }
            }

            // Once connected, a drop of the control link reports the disconnect to the inherited
            // requester and then closes this client.
            controlClient
                    .setConnectionRequester(new ConnectionRequester<SRFSCommandClient>() {

                        @Override
                        public void handleConnected(SRFSCommandClient source) {
                        }

                        @Override
                        public void handleDisconnected(boolean normal, String status) {
                            if (requester != null) {
                                requester.handleDisconnected(normal, status);
                            }
                            SimpleMaveriqClient.this.close();
                        }
                    });

            // Connected is reported only after every step above has succeeded.
            if (requester != null) {
                requester.handleConnected(this);
            }
        } catch (ConnectionFailedException cfe) {
            // Tears down the partial connection before rethrowing, so a failed connect leaves the
            // data client list empty and the pool shut.
            close(true);
            throw cfe;
        }
    }

    /**
     * Tears down in order: data clients, GPS client, unsubscriptions, control link, then the pool.
     * Each finally resets its field even when closing throws, and unsubscribe errors are swallowed
     * per source, so one failed unsubscribe does not stop the rest.
     */
    @Override
    public void close(boolean normal) {

        try {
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

        // The sources to unsubscribe are the ones connect recorded, so this runs even after a
        // connect that failed late.
        if (unsubscribeIqWhenDone) {
            for (IQSource source : iqSources) {
                try {
                    controlClient.unsubscribe(source);
                } catch (Exception e) {
                }
            }
        }
        if (unsubscribeSignalWhenDone) {
            try {
                controlClient.unsubscribe(signalSource);
            } catch (Exception e) {
            }
        }
        if (unsubscribeGpsWhenDone && gpsSource != null) {
            try {
                controlClient.unsubscribe(gpsSource);
            } catch (Exception e) {
            }
        }

        try {
            if (controlClient != null) {
                controlClient.close(normal);
            }
        } finally {
            controlClient = null;
        }

        // iqDataClients and controlClient were reset above, while iqSources and iqCommandClients
        // keep their contents until the next connect.
        signalCommandClient = null;
        iqCommandClient = null;
        signalSource = null;
        iqSource = null;
        // shutdown lets grab tasks that are already running finish but rejects new ones until
        // connect makes a new pool.
        pool.shutdown();
    }

    @Override
    public boolean isConnected() {
        // False whenever controlClient is null, as it is after close.
        return controlClient != null ? controlClient.isConnected() : false;
    }

    /**
     * Picks one template source from the server's list, then subscribes it once per user channel
     * and binds each result to that channel of the current signal source. Returns an array as long
     * as the channel list, with null where subscribe gave null.
     */
    protected IQSource[] selectIQSources(List<String> userSelectedChannels) throws CommandFailedException {
        IQSource[] selectedSources;
        
        IQSource[] availableIqSoures = controlClient.getIQSources();
        
        System.out.println("User selected channels: " + userSelectedChannels.toString());
        System.out.println("Available IQ Source Count: " + availableIqSoures.length + ", Sources: " + Arrays.toString(availableIqSoures));
        
        IQSource selectedSource = null;
        
        // E.g. with S0 free, S1 subscribed to this signal source and S2 free: when reuse is on, S0
        // is picked and then S1 replaces it and ends the loop; when reuse is off, the last free
        // source, S2, wins.
        for (int i = 0; i < availableIqSoures.length; i++) {
            IQSource is = availableIqSoures[i];
            if (reuseIqSource && is.isSubscribed() && is.getSignalSource() == signalSource) {
                selectedSource = is;
                break;
            }
            if (!is.isSubscribed()) {
                selectedSource = is;
            }
        }
        
        // Throws unless the pick is a non-null, unsubscribed source, or a reused one.
        if(selectedSource == null || (selectedSource.isSubscribed() && !reuseIqSource)){
            throw new CommandFailedException("Unable to select an IQ source");
        }
        
        // There is one slot per channel, in the same order as userSelectedChannels, so slot i is
        // bound to channel i.
        selectedSources = new IQSource[userSelectedChannels.size()];
        
        IQSource source;
        for (int i = 0; i < userSelectedChannels.size(); i++) {
            // The same selected source is subscribed on each pass; whatever the server returns for
            // each call is what gets stored and configured.
            source = controlClient.subscribe(selectedSource);
            selectedSources[i] = source;
            // Null or unsubscribed results stay in the array but are not bound to a channel.
            if (source != null && source.isSubscribed()) {
                source.getCommandClient().setSource(userSelectedChannels.get(i), signalSource);
            }
        }
        
        return selectedSources;
    }

    /**
     * Builds one task per data client, runs them together on the pool and waits for all of them.
     * Results follow the order of iqDataClients, because invokeAll returns futures in task order.
     * An interrupt while waiting becomes a CommandFailedException, and with no data clients the
     * MultiIQBlock wraps an empty array.
     */
    @Override
    public MultiIQBlock grabIQ(int blockSize) throws CommandFailedException {
        List<IQGrabTask> tasks = new ArrayList<IQGrabTask>();
        for (IQSourceDataClient c : iqDataClients) {
            // The DC offset flag is read once here, so a change made during a grab applies from
            // the next grab.
            tasks.add(new IQGrabTask(c, blockSize, perChannelLocalDcOffsetSettings.get(c.getChannel())));
        }
        try {
            List<Future<IQBlock>> futures = pool.invokeAll(tasks);
            IQBlock[] blocks = new IQBlock[futures.size()];

            for (int i = 0; i < futures.size(); i++) {
                try {
                    blocks[i] = futures.get(i).get();
                } catch (ExecutionException e) {
                    // Just leave the data as null, might error out in downstream... deal with it.
                }
            }

            return new MultiIQBlock(blocks);
        } catch (InterruptedException ex) {
            throw new CommandFailedException("Fail: " + ex);
        }
    }

    @Override
    public String[] getAvailableChannels() {
        // Returns the internal array itself, not a copy.
        return availableChannels;
    }
    
    @Override
    public MaveriqRxCommandClient getSignalCommandClient() {
        // The cast assumes that the signal source's command client is a MaveriqRxCommandClient;
        // most accessors below go through it.
        return (MaveriqRxCommandClient) super.getSignalCommandClient();
    }

    /**
     * Sample rate and center frequency are read and written on the device per channel; nothing is
     * cached in this client.
     */
    public long getSampleRate(String channel) throws CommandFailedException {
        return getSignalCommandClient().getSampleRate(channel);
    }

    public void setSampleRate(long sampleRate, String channel) throws CommandFailedException {
        getSignalCommandClient().setSampleRate(sampleRate, channel);
    }

    public long getCenterFrequency(String channel) throws CommandFailedException {
        return getSignalCommandClient().getCenterFrequency(channel);
    }

    public void setCenterFrequency(long centerFrequency, String channel) throws CommandFailedException {
        getSignalCommandClient().setCenterFrequency(centerFrequency, channel);
    }

    @Override
    public long getBandwidth(String channel) throws CommandFailedException {
        return getSignalCommandClient().getBandwidth(channel);
    }

    @Override
    public void setBandwidth(long bandwidth, String channel) throws CommandFailedException {
        getSignalCommandClient().setBandwidth(bandwidth, channel);
    }

    /**
     * A channel that was never set reads as false.
     */
    @Override
    public boolean isLocalDcOffsetEnabled(String channel) {
        Boolean enabled = perChannelLocalDcOffsetSettings.get(channel);
        return enabled != null && enabled;
    }

    @Override
    public void setLocalDcOffsetEnabled(boolean enabled, String channel) {
        // Kept only in this client and not sent to the device; grabIQ applies it by subtracting
        // each block's mean.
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
        // Reads the channel's receive gain through getRxGain.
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
    public double getStepAttenuation(String channel) throws CommandFailedException {
        return getSignalCommandClient().getStepAttenuation(channel);
    }

    @Override
    public void setStepAttenuation(double stepAtten, String channel) throws CommandFailedException {
        getSignalCommandClient().setStepAttenuation(stepAtten, channel);
    }

    @Override
    public MaveriqRxCommandClient.PreselectFilter getPreselectFilter(String channel) throws CommandFailedException {
        return getSignalCommandClient().getPreselectFilter(channel);
    }

    @Override
    public void setPreselectFilter(MaveriqRxCommandClient.PreselectFilter filter, String channel) throws CommandFailedException {
        getSignalCommandClient().setPreselectFilter(filter, channel);
    }
    
    /**
     * The channel-less forms of the receiver settings all throw, because each channel here is
     * tuned separately.
     */
    @Override
    public boolean isAutomaticGainControlEnabled() throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public void setAutomaticGainControlEnabled(boolean enable) throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public int getGain() throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public void setRxGain(int gain) throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public boolean isLna1Enabled() throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public void setLna1Enabled(boolean enable) throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public boolean isLna2Enabled() throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public void setLna2Enabled(boolean enable) throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public double getStepAttenuation() throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public void setStepAttenuation(double stepAtten) throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public MaveriqRxCommandClient.PreselectFilter getPreselectFilter() throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    @Override
    public void setPreselectFilter(MaveriqRxCommandClient.PreselectFilter filter) throws CommandFailedException{
        throw new IllegalArgumentException("Unsupported on " + getApplicationName() + ", must specify a channel.");
    }

    /**
     * Warp voltage is not offered in any form.
     */
    @Override
    public int getWarpVoltage() throws CommandFailedException {
        throw new IllegalArgumentException("Unsupported on " + getApplicationName());
    }

    @Override
    public void setWarpVoltage(int warpVoltage) throws CommandFailedException {
        throw new IllegalArgumentException("Unsupported on " + getApplicationName());
    }

    /**
     * Decimation, GPS fix and temperature are device-wide and go to the signal command client
     * without a channel.
     */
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
    public int getTemp() throws CommandFailedException {
        return getSignalCommandClient().getTemp();
    }

    /**
     * The whole configuration and the data flow mode likewise pass through unchanged.
     */
    @Override
    public void setConfiguration(MaveriqRxConfig config) throws CommandFailedException {
        getSignalCommandClient().setConfiguration(config);
    }

    @Override
    public MaveriqRxConfig getConfiguration() throws CommandFailedException {
        return getSignalCommandClient().getConfiguration();
    }

    @Override
    public void setDataFlowMode(MaveriqRxCommandClient.DataFlowMode mode) throws CommandFailedException {
        getSignalCommandClient().setDataFlowMode(mode);
    }

    @Override
    public MaveriqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException {
        return getSignalCommandClient().getDataFlowMode();
    }

    @Override
    public String getApplicationName() {
        // Used in the messages of the unsupported calls above.
        return "Maveriq";
    }

    @Override
    public boolean isDecimationAvailable() {
        return getSignalCommandClient().isDecimationAvailable();
    }

    /**
     * Reads one block from one data client and, when asked, removes its DC offset; grabIQ builds
     * the instances and runs them on the pool.
     */
    protected class IQGrabTask implements Callable<IQBlock> {

        protected IQSourceDataClient client;
        protected int blockSize;
        protected boolean localDcOffsetEnabled;

        public IQGrabTask(IQSourceDataClient client, int blockSize, boolean localDcOffsetEnabled) {
            this.client = client;
            this.blockSize = blockSize;
            this.localDcOffsetEnabled = localDcOffsetEnabled;
        }

        @Override
        public IQBlock call() throws Exception {
            try {
                // IOException and InterruptedException from the read are wrapped in
                // CommandFailedException, which grabIQ sees as an ExecutionException and turns
                // into a null slot.
                IQBlock block = client.grabIQ(blockSize);

                if (block != null && localDcOffsetEnabled) {
                    short[] samples = block.getIq();

                    // Long totals hold sums of 16-bit values without overflow for any length an
                    // array can have.
                    long iTotal = 0;
                    long qTotal = 0;
                    int i;

                    for (i = 0; i < samples.length / 2; i++) {
                        iTotal += samples[i * 2 + 0];
                        qTotal += samples[i * 2 + 1];
                    }

                    // For samples 10, 4, 20, 6 the means are 15 and 5, and the samples become -5,
                    // -1, 5, 1; an empty array makes both means NaN, but the loop below then runs
                    // zero times.
                    double iAvg = ((double) iTotal) / (samples.length / 2);
                    double qAvg = ((double) qTotal) / (samples.length / 2);

                    // The corrected values are written back into the array that getIq returned.
                    for (i = 0; i < samples.length / 2; i++) {
                        // The result is rounded, clamped to the 16-bit range and then cast back to
                        // short, so the block keeps its 16-bit sample type.
                        samples[i * 2 + 0] = toSample(samples[i * 2 + 0] - iAvg);
                        samples[i * 2 + 1] = toSample(samples[i * 2 + 1] - qAvg);
                    }

                    return block;
                }

                return block;
            } catch (IOException ioe) {
                throw new CommandFailedException(ioe);
            } catch (InterruptedException ie) {
                throw new CommandFailedException(ie);
            }
        }
    }
}
