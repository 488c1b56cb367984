/*
 * Listens on both ports RemoteControlClient uses: the command port and the data port at port + 1.
 * The test makes the client drop and redo its data connection, then checks that IQ sent afterwards
 * arrives as one frame on the new data connection.
 */
package com.telvovan.sa.remote.server;

import static org.junit.Assert.assertArrayEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RemoteControlClientTest {

    @Test(timeout = 30000)
    public void iqAfterADataResetGoesOutOnTheNewDataConnection() throws Exception {
        // Both port and port + 1 must be free for the two listening sockets.
        int port = RemoteControlServiceTest.freePortPair();
        RemoteControlClient client = new RemoteControlClient("127.0.0.1", port);
        try (ServerSocket command = new ServerSocket(port); ServerSocket data = new ServerSocket(port + 1)) {
            client.start();
            // The command connection is accepted first, then the first data connection.
            try (Socket c = command.accept(); Socket d1 = data.accept()) {
                client.resetDataServer();
                try (Socket d2 = data.accept()) {
                    // A 10 s read timeout turns a missing frame into a failure before the 30 s
                    // test limit.
                    d2.setSoTimeout(10000);
                    // the acknowledgement the data client waits for after a frame
                    d2.getOutputStream().write(1);
                    // Waits up to 5 s (50 times 100 ms) for the client's new data stream to be in
                    // place before sending.
                    for (int i = 0; i < 50 && client.dataClient.out == null; i++) {
                        Thread.sleep(100);
                    }
                    client.sendIq(new short[] {1, -2, 300, -400});
                    byte[] frame = new byte[4 + 8];
                    new DataInputStream(d2.getInputStream()).readFully(frame);
                    // The frame is "EPIQ" followed by each short in big-endian order: 1 is 0,1; -2
                    // (0xFFFE) is -1,-2; 300 (0x012C) is 1,44; -400 (0xFE70) is -2,112.
                    assertArrayEquals(new byte[] {'E', 'P', 'I', 'Q', 0, 1, -1, -2, 1, 44, -2, 112}, frame);
                }
            }
        } finally {
            client.stop();
        }
    }
}
