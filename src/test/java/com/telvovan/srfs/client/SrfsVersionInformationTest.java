/*
 * Checks that SrfsVersionInformation.parse still reads the ICD version when the version reply ends
 * in a name that has no value after it.
 */
package com.telvovan.srfs.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Parsing the reply to "version?". */
public class SrfsVersionInformationTest {

    @Test
    public void replyEndingInANameWithoutValueParses() {
        assertEquals(0.8, SrfsVersionInformation.parse(0.6, 0.8, "OK srfs 1.0 icd 0.8 libsrfs").getIcdVersion(), 0);
        assertEquals(0.8, SrfsVersionInformation.parse(0.6, 0.8, "OK srfs 1.0 icd 0.8 serial_number").getIcdVersion(), 0);
    }
}
