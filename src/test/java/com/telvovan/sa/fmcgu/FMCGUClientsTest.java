/*
 * Plays an FMCGU unit with a ServerSocket bound to loopback on a free port. One test checks that
 * the command client sends a single text line for setCenterFrequency. The other gives the data
 * reader a bad-header frame on its first connection and a good frame on the reconnect, and checks
 * that only the good samples reach the handler. frame() builds each message as a header followed
 * by big-endian shorts.
 */
package com.telvovan.sa.fmcgu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The FMCGU command and data clients against a unit played by a local server socket. */
public class FMCGUClientsTest {

    @Test(timeout = 30000)
    public void commandClientSendsASetterToTheUnit() throws Exception {
        // Port 0 picks a free port, the backlog is 1, and the socket listens on loopback only.
        try (ServerSocket unit = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            BasicFMCGUCommandClient client = new BasicFMCGUCommandClient("127.0.0.1", unit.getLocalPort());
            final String[] received = new String[1];
            // The thread accepts one connection, keeps its first line and answers "ok". Exceptions
            // are swallowed, so a failure shows up as a null received line in the assertion.
            Thread t = new Thread(() -> {
                try (Socket s = unit.accept()) {
                    received[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    new PrintWriter(s.getOutputStream(), true).println("ok");
                } catch (Exception e) {
                }
            });
            // As a daemon, a thread stuck in accept cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
            client.setCenterFrequency(915000000L);
            // Waits up to 5 s for the unit side to record the line before the client is closed and
            // the line is checked.
            t.join(5000);
            client.close();
            assertEquals("write center 915000000", received[0]);
        }
    }

    @Test(timeout = 30000)
    public void dataReaderDropsAFrameWithABadHeader() throws Exception {
        short[] iq = new short[2 * BasicFMCGUDataReader.FRAME_SIZE];
        for (int i = 0; i < iq.length; i++) {
            // A signed ramp gives every sample a distinct value (i=0 is -5000, i=1 is -4993), so
            // swapped or shifted samples would fail the array comparison.
            iq[i] = (short) (i * 7 - 5000);
        }
        final List<short[]> frames = new CopyOnWriteArrayList<short[]>();
        try (ServerSocket unit = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            BasicFMCGUDataReader reader = new BasicFMCGUDataReader(new FMCGUIQHandler() {
                @Override
                public void handleIQ(short[] samples) {
                    // The handler stores a clone, so the kept frame does not change if the array
                    // passed in is written again.
                    frames.add(samples.clone());
                }
            }, "127.0.0.1", unit.getLocalPort());
            reader.start();
            try {
                // the first connection gets a frame with a wrong header, the reconnect a good one
                try (Socket first = unit.accept()) {
                    // The payload is all zeros behind a wrong header; the reader is expected to
                    // drop it and connect again.
                    first.getOutputStream().write(frame(new byte[] { 'X', 'X', 'X', 'X' }, new short[iq.length]));
                    // The second accept is nested so the first connection stays open until the
                    // reconnect has been taken.
                    try (Socket second = unit.accept()) {
                        OutputStream os = second.getOutputStream();
                        os.write(frame(BasicFMCGUDataReader.HEADER, iq));
                        os.flush();
                        // The reader must send the byte 'B' on the new connection; reading it also
                        // blocks until the reader has written it.
                        assertEquals('B', second.getInputStream().read());
                    }
                }
            } finally {
                // The reader is stopped in finally so its thread does not outlive the test.
                reader.stop();
            }
        }
        // Exactly one frame arrives: the bad-header frame produced none.
        assertEquals(1, frames.size());
        assertArrayEquals(iq, frames.get(0));
    }

    private static byte[] frame(byte[] header, short[] iq) {
        // The buffer is MESSAGE_SIZE bytes and ByteBuffer writes big-endian by default. A header
        // plus samples longer than that would throw BufferOverflowException; a shorter message
        // would leave zeros at the end.
        ByteBuffer b = ByteBuffer.allocate(BasicFMCGUDataReader.MESSAGE_SIZE);
        b.put(header);
        for (short s : iq) {
            b.putShort(s);
        }
        return b.array();
    }
}
