/*
 * Adapts the SRFS client to a Sidekiq receiver. Its address-based constructors require a signal
 * source whose name starts with SIDEKIQ-RX and turn off local DC-offset removal. The Sidekiq-only
 * queries and settings are forwarded to the connected signal command client, after casting it to
 * the Sidekiq type.
 */
package com.telvovan.srfs.client;

import com.telvovan.io.CommandFailedException;
import com.telvovan.io.ConnectionRequester;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxConfig;
import com.telvovan.tech.rf.IQHandler;

public class SimpleSidekiqClient extends SimpleSrfsClient implements SidekiqClient
{
    /**
     * Passed to the base as the required signal, so selectSignalSource searches only for sources
     * whose names start with this text, ignoring case; SIDEKIQ-RX-0 or sidekiq-rx-1 would both
     * match.
     */
    public static final String SIDEKIQ_SOURCE_NAME =  "SIDEKIQ-RX";

    /**
     * Takes over an existing client by sharing its references, including any live connections, and
     * keeps its localDcOffsetEnabled value, which this constructor does not reset.
     */
    public SimpleSidekiqClient(SimpleSrfsClient client)
    {
        super(client);
    }

    public SimpleSidekiqClient(String address, int port)
    {
        super(address, port, SIDEKIQ_SOURCE_NAME, null, null);
        // Set after super so it overrides the base default of true; grabIQ then returns Sidekiq
        // blocks without subtracting the I/Q means.
        localDcOffsetEnabled = false;

    }

    public SimpleSidekiqClient(String address, int port, final ConnectionRequester<SidekiqClient> requester)
    {
        super(address, port, SIDEKIQ_SOURCE_NAME, null, null);
        // Adapts the Sidekiq-typed requester to the base type so connect and the disconnect hook
        // can call it; a null requester is accepted and is then never notified.
        super.setConnectionRequester(new ConnectionRequester<SrfsClient>()
        {

            @Override
            public void handleConnected(SrfsClient source)
            {
                if (requester != null)
                {
                    // The argument the base passes is this same instance, typed only as
                    // SrfsClient, so this object is handed on under its Sidekiq type.
                    requester.handleConnected(SimpleSidekiqClient.this);
                }
            }

            @Override
            public void handleDisconnected(boolean normal, String status)
            {
                if (requester != null)
                {
                    requester.handleDisconnected(normal, status);
                }
            }

        });
        localDcOffsetEnabled = false;
    }

    /**
     * Same as the requester constructor, but also stores the handler that connect gives to the IQ
     * data client for streamed blocks.
     */
    public SimpleSidekiqClient(String address, int port, IQHandler streamingIqHandler, final ConnectionRequester<SidekiqClient> requester)
    {
        super(address, port, SIDEKIQ_SOURCE_NAME, streamingIqHandler, null);
        super.setConnectionRequester(new ConnectionRequester<SrfsClient>()
        {

            @Override
            public void handleConnected(SrfsClient source)
            {
                if (requester != null)
                {
                    requester.handleConnected(SimpleSidekiqClient.this);
                }
            }

            @Override
            public void handleDisconnected(boolean normal, String status)
            {
                if (requester != null)
                {
                    requester.handleDisconnected(normal, status);
                }
            }

        });
        localDcOffsetEnabled = false;
    }

    @Override
    public SidekiqRxCommandClient getSignalCommandClient()
    {
        // The cast assumes the SIDEKIQ-RX source hands back a SidekiqRxCommandClient, and any
        // other type raises ClassCastException. Before connect this returns null, so every
        // delegating method below throws NullPointerException until connected.
        return (SidekiqRxCommandClient) super.getSignalCommandClient();
    }

    @Override
    public boolean isGpsFixAcquired() throws CommandFailedException
    {
        return getSignalCommandClient().isGpsFixAcquired();
    }

    @Override
    public int getTemp() throws CommandFailedException
    {
        return getSignalCommandClient().getTemp();
    }

    @Override
    public void setConfiguration(SidekiqRxConfig config) throws CommandFailedException
    {
        getSignalCommandClient().setConfiguration(config);
    }

    @Override
    public SidekiqRxConfig getConfiguration() throws CommandFailedException
    {
        return getSignalCommandClient().getConfiguration();
    }

    @Override
    public void setDataFlowMode(SidekiqRxCommandClient.DataFlowMode mode) throws CommandFailedException
    {
        getSignalCommandClient().setDataFlowMode(mode);
    }

    @Override
    public SidekiqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException
    {
        return getSignalCommandClient().getDataFlowMode();
    }

    @Override
    public String getApplicationName()
    {
        return "Sidekiq";
    }

    @Override
    public boolean isDecimationAvailable()
    {
        return getSignalCommandClient().isDecimationAvailable();
    }

    @Override
    public boolean isAutomaticGainControlEnabled() throws CommandFailedException
    {
        return getSignalCommandClient().isAutomaticGainControlEnabled();
    }

    @Override
    public void setAutomaticGainControlEnabled(boolean enable) throws CommandFailedException
    {
        getSignalCommandClient().setAutomaticGainControlEnabled(enable);
    }

    @Override
    public int getGain() throws CommandFailedException
    {
        // Maps the generic getGain onto the Sidekiq receive-gain command.
        return getSignalCommandClient().getRxGain();
    }

    @Override
    public void setRxGain(int gain) throws CommandFailedException
    {
        getSignalCommandClient().setRxGain(gain);
    }

}
