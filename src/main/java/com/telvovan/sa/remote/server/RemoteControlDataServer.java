/*
 * Accepts connections on the data port, wrapping each socket in a RemoteControlDataClient, and
 * fans every IQ block out to the active clients. setIq copies the samples once, then walks
 * activeClients under listLock. It passes the copy to connected clients and removes those that
 * report disconnected.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.remote.server.test.MultiServerListener;

import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;

public class RemoteControlDataServer extends MultiServerListener<RemoteControlDataClient> {

    protected RemoteControl remote;

    public RemoteControlDataServer(RemoteControl remote, int port) {
        super("RemoteControlDataSever", port);
        this.remote = remote;
    }

    @Override
    protected RemoteControlDataClient accept(Socket client) {
        return new RemoteControlDataClient(this, client, remote);
    }

    public void setIq(short[] iq) {
        if (activeClients != null && activeClients.size() > 0) {
            // prepare data for dispatch
            short[] copy = Arrays.copyOf(iq, iq.length);

            // publish data to all connected clients
            listLock.lock();
            try {
                Iterator<RemoteControlDataClient> ci = activeClients.iterator();
                while (ci.hasNext()) {
                    RemoteControlDataClient c = ci.next();
                    if (c.isConnected()) {
                        // Sends synchronously on this thread while listLock is held, so a slow
                        // client delays the rest.
                        c.setIq(copy);
                    } else {
                        System.err.println("Client no longer connected, removing...");
                        // Removing through the iterator keeps the walk valid.
                        ci.remove();
                    }
                }
            } finally {
                listLock.unlock();
            }
        }
    }
}
