package com.telvovan.io;

import static org.junit.Assert.assertTrue;

import com.telvovan.stubs.probe.ProbeResponder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;

import org.junit.Test;

public class BroadcastListenerTest {

    @Test(timeout = 30000)
    public void probesThisMachineAndPrintsTheUnitsAnswer() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        ProbeResponder unit = new ProbeResponder(port, "lo");
        Thread t = new Thread(unit);
        t.start();
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setProperty("broadcast_listener.address", "127.0.0.1");
        System.setProperty("broadcast_listener.interface", "lo");
        System.setProperty("broadcast_listener.port", Integer.toString(port));
        System.setProperty("broadcast_listener.rounds", "1");
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            BroadcastListener.main(new String[0]);
        } finally {
            System.setOut(saved);
            System.clearProperty("broadcast_listener.address");
            System.clearProperty("broadcast_listener.interface");
            System.clearProperty("broadcast_listener.port");
            System.clearProperty("broadcast_listener.rounds");
            unit.close();
            t.join(5000);
        }
        String text = out.toString("UTF-8");
        // The plain UDP probe to 127.0.0.1 comes back to the listener's own socket; on the group the
        // unit answers.
        assertTrue(text, text.contains("RX: srfs?"));
        assertTrue(text, text.contains("RX: srfs 127.0.0.1:" + port));
        assertTrue(text, text.contains("Listener done..."));
    }
}
