package com.telvovan.io;

import static org.junit.Assert.assertTrue;

import com.telvovan.stubs.probe.ProbeResponder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BroadcastListenerTest {

    @Test
    public void probesThisMachineAndPrintsTheUnitsAnswer() throws Exception {
        ProbeResponder unit = new ProbeResponder(3333, "lo");
        new Thread(unit).start();
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setProperty("broadcast_listener.address", "127.0.0.1");
        System.setProperty("broadcast_listener.interface", "lo");
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // main goes on probing round after round; the first replies are checked.
        Thread listener = new Thread(() -> BroadcastListener.main(new String[0]));
        // main never returns, so it runs on a daemon thread that does not keep the JVM alive after
        // the test.
        listener.setDaemon(true);
        String text = "";
        try {
            listener.start();
            // The captured text is polled every 100 ms until the responder's reply appears or 20 s
            // pass; the assertions then report whatever text was seen.
            for (long end = System.currentTimeMillis() + 20000; !text.contains("RX: srfs 127.0.0.1:3333")
                    && System.currentTimeMillis() < end; Thread.sleep(100)) {
                text = out.toString("UTF-8");
            }
        } finally {
            System.setOut(saved);
            System.clearProperty("broadcast_listener.address");
            System.clearProperty("broadcast_listener.interface");
            unit.close();
        }
        // The plain UDP probe to 127.0.0.1 comes back to the listener's own socket; on the group the
        // unit answers.
        assertTrue(text, text.contains("Trying normal UDP" + System.lineSeparator() + "RX: srfs?"));
        assertTrue(text, text.contains("RX: srfs 127.0.0.1:3333"));
    }
}
