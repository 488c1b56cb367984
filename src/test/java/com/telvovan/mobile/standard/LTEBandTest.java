/*
 * Redirects System.out to a UTF-8 buffer while LTEBand.main runs, then checks the printed band 13
 * lines in both directions. The lines show 0.1 MHz per channel step: 5189 is 9 channels above 5180
 * and 0.9 MHz above 746 MHz.
 */
package com.telvovan.mobile.standard;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LTEBandTest {

    @Test
    public void mainPrintsBand13ChannelsAndTheirFrequenciesBothWays() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on so everything main prints reaches the buffer.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            LTEBand.main(new String[0]);
        } finally {
            // The real stream is put back in finally, so a throwing main does not leave later
            // tests printing into the buffer.
            System.setOut(saved);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("5180 --> 746 MHz"));
        assertTrue(text, text.contains("5189 --> 746.9 MHz"));
        assertTrue(text, text.contains("    746.9 MHz --> 5189"));
    }
}
