/*
 * Ties a command server on port and a data server on port + 1 to the FMC client and a local IQ
 * handler. sendIq pushes each block to remote data clients on the caller's thread and queues
 * delivery to the IQHandler on a single-thread pool. Configuration updates go through the same
 * pool, so the handler receives them in submission order. The center and rate fields hold -1 until
 * known, and nothing is published until both are set. start recreates the pool if an earlier stop
 * shut it down.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.client.SAClient;
import com.telvovan.tech.rf.IQHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteControlServer implements RemoteControl {

    protected int port = -1;
    protected RemoteControlCommandServer commandServer = null;
    protected RemoteControlDataServer dataServer = null;
    protected SAClient fmcClient = null;
    protected IQHandler iqHandler = null;
    protected ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * -1 marks a value not yet known, for this and currentRate.
     */
    protected long currentCenter = -1;
    protected long currentRate = -1;
    protected RemoteConnectionRequester remoteConnectionRequester = null;

    public RemoteControlServer(int port) {
        this.port = port;
        commandServer = new RemoteControlCommandServer(this, port);
        // The data port is always one above the command port, e.g. 4815 and 4816.
        dataServer = new RemoteControlDataServer(this, port + 1);
    }

    public void setRemoteConnectionRequester(RemoteConnectionRequester requester) {
        this.remoteConnectionRequester = requester;
        commandServer.setRemoteConnectionRequester(requester);
    }

    @Override
    public SAClient getFMCClient() {
        return fmcClient;
    }

    public void setFMCClient(SAClient fmcClient) {
        this.fmcClient = fmcClient;
        if (this.fmcClient != null) {
            try {
                // A failing query leaves the earlier value, -1 if none was ever read.
                currentCenter = this.fmcClient.getCenterFrequency();
            } catch (Exception ok) {
            }
            try {
                currentRate = this.fmcClient.getSampleRate();
            } catch (Exception ok) {
            }
        }
    }

    public void setIQHandler(IQHandler iqHandler) {
        this.iqHandler = iqHandler;
    }

    public RemoteControlCommandServer getCommandServer() {
        return commandServer;
    }

    public RemoteControlDataServer getDataServer() {
        return dataServer;
    }

    @Override
    public void sendIq(final short[] iq) {
        // forward iq to data server
        dataServer.setIq(iq);

        // forward iq to local iq handler
        if (iqHandler != null) {
            // The handler receives the caller's array itself, not the data server's copy.
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    iqHandler.setIq(iq);
                }
            });
        }
    }

    @Override
    public void updateCenterFrequency(long center) {
        currentCenter = center;
        // Publishing waits until both center and rate are known and a handler exists.
        if (iqHandler != null && currentCenter != -1 && currentRate != -1) {
            publishUpdatedConfiguration();
        }
    }

    @Override
    public void updateSampleRate(int rate) {
        currentRate = rate;
        if (iqHandler != null && currentCenter != -1 && currentRate != -1) {
            publishUpdatedConfiguration();
        }
    }

    protected void publishUpdatedConfiguration() {
        // The task reads currentCenter and currentRate when it runs, not when submitted, so it may
        // publish values set after this call.
        pool.submit(new Runnable() {
            @Override
            public void run() {
                iqHandler.setConfiguration(currentCenter, currentRate);
            }
        });
    }

    public void start() {
        // stop shuts the pool down and a shut-down executor rejects new tasks, so a restart needs
        // a fresh one.
        if (pool.isShutdown()) {
            pool = Executors.newSingleThreadExecutor();
        }
        commandServer.start();
        dataServer.start();
    }

    public void stop() {
        commandServer.stop();
        dataServer.stop();
        pool.shutdown();
    }

    @Override
    public void resetDataServer() {
        // Restarts only the data port; command connections are untouched.
        dataServer.stop();
        dataServer.start();
    }
}
