/*
 * Process-wide singleton that runs remote control only when the enable_remote property is set. It
 * runs either as a server (a RemoteControlServer on port) or, with remote_as_client, as a client
 * that sets up adb port forwards and then connects to 127.0.0.1. The FMC client and IQ handler are
 * stored so that whichever server or client start creates receives them, and later changes go to
 * the live one. In client mode it is its own connection requester, so a remote disconnect starts a
 * new polling round. setPort restarts a running service on the new port.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.client.SAClient;
import com.telvovan.tech.rf.IQHandler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteControlService implements RemoteConnectionRequester {

    /**
     * Read once when the class loads; only presence matters, so any value enables it.
     */
    public static final boolean REMOTE_ENABLED = System.getProperty("enable_remote") != null;
    public static final boolean REMOTE_AS_CLIENT = System.getProperty("remote_as_client") != null;
    public static final String ADB_PATH = System.getProperty("adb_path", "adb");

    private static volatile RemoteControlService instance = null;
    private static ReentrantLock instanceLock = new ReentrantLock();
    protected RemoteControlServer server = null;
    protected boolean running = false;
    /**
     * Defaults to 4815 unless the integer property is set; the data port is always port + 1.
     */
    protected int port = Integer.getInteger("remote_control_server_port", 4815);
    protected volatile RemoteControlClient client = null;
    protected SAClient fmcClient = null;
    protected IQHandler iqHandler = null;
    protected ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Set and cleared by the connection callbacks at the end of this class.
     */
    protected boolean clientActive = false;

    private RemoteControlService() {
    }


    public boolean isRemoteActive() {
        if (REMOTE_AS_CLIENT) {
            return (client != null && client.isRunning() && clientActive);
        } else {
            // In server mode the service counts as active only while running with at least one
            // command or data connection.
            return (server != null && running && server.getCommandServer() != null &&
                    ((server.getCommandServer() != null && server.getCommandServer().getTotalConnections() > 0) ||
                    (server.getDataServer() != null && server.getDataServer().getTotalConnections() > 0)));
        }
    }

    public void setFMCClient(SAClient client) {
        fmcClient = client;

        if (server != null) {
            server.setFMCClient(client);
        }
        if (this.client != null) {
            this.client.setFMCClient(client);
        }
    }

    public void setIQHandler(IQHandler iqHandler) {
        this.iqHandler = iqHandler;

        if (server != null) {
            server.setIQHandler(iqHandler);
        }
        if (client != null) {
            client.setIQHandler(iqHandler);
        }
    }

    public static RemoteControlService getInstance() {
        // Double-checked locking: instance is volatile, so a thread skipping the lock still sees a
        // fully constructed object.
        if (instance == null) {
            instanceLock.lock();
            try {
                if (instance == null) {
                    instance = new RemoteControlService();
                }
            } finally {
                instanceLock.unlock();
            }
        }
        return instance;
    }

    public void setPort(int p) throws IOException {
        port = p;
        // When running, stop then start rebuilds the server or client on the new port; otherwise
        // the port is only stored for the next start.
        if (running) {
            stop();
            start();
        }
    }

    public int getPort() {
        return port;
    }

    public void start() {
        if (REMOTE_ENABLED) {
            if (running) {
                System.err.println("Error: Service is already running");
            } else {
                if (REMOTE_AS_CLIENT) {
                    startClientPolling();
                } else {
                    // A new server on each start, because stop discards the old one.
                    server = new RemoteControlServer(port);
                    server.setFMCClient(fmcClient);
                    server.setIQHandler(iqHandler);

                    server.start();
                    running = true;

                    System.out.println("IQForwarderServerService listening on port " + port);
                }
            }
        }
    }

    protected void startClientPolling() {
        // forward the data port and the command port through adb
        for (int i = 1; i >= 0; i--) {
            try {
                String cmd = String.format("%s forward tcp:%d tcp:%d", ADB_PATH, port + i, port + i);
                System.out.println("Running " + cmd);
                // exec returns without waiting for adb, so a failing adb command is not seen here.
                Runtime.getRuntime().exec(cmd);
            } catch (Exception e) {
                System.err.println("Error doing adb forwarding: " + e);
                break;
            }
        }

        client = new RemoteControlClient("127.0.0.1", port);
        client.setFMCClient(fmcClient);
        client.setIQHandler(iqHandler);
        client.setRemoteConnectionRequester(this);
        final RemoteControlClient polled = client;
        // The pool has one thread, so a new polling round queued while an older loop runs waits
        // until that loop sees client replaced and exits.
        pool.submit(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;
                // Retries client.start once a second until connected or until this client is
                // cleared or replaced. An interrupted sleep ends the loop.
                while (!connected && client == polled) {
                    try {
                        try {
                            polled.start();
                            connected = true;
                            System.out.println("Remote Client Connected!!!");
                        } catch (Exception ok) {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception ok) {
                    }
                }
            }
        });

        // Set before any connection exists; isRemoteActive relies on clientActive for the real
        // state.
        running = true;
    }


    public void stop() {
        if (REMOTE_ENABLED) {
            if (!running) {
                System.err.println("Warning: Service is already stopped");
            } else {
                try {
                    // The finally clears server and running even if server.stop throws, though
                    // such an exception skips the client teardown below.
                    if (server != null) {
                        server.stop();
                    }
                } finally {
                    server = null;
                    running = false;
                }

                try {
                    if (client != null) {
                        client.stop();
                    }
                } finally {
                    // Clearing client also ends a pending polling loop, which keeps going only
                    // while client is still the instance it polls.
                    client = null;
                    running = false;
                }
            }
        }
    }

    @Override
    public void handleRemoteConnected() {
        // Called by the client once its remote connection is up; isRemoteActive reads this flag in
        // client mode.
        clientActive = true;
    }

    @Override
    public void handleRemoteDisconnected() {
        clientActive = false;
        if (REMOTE_AS_CLIENT) {
            // Runs the adb forwards again and replaces the client, which also ends any earlier
            // polling loop.
            startClientPolling();
        }
    }
}
