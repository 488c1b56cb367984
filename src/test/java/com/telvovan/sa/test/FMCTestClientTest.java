package com.telvovan.sa.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FMCTestClientTest {

    @Test
    public void grabsBigEndianIQBlocksAndLoopsOverTheFile() throws Exception {
        FMCTestClient client = new FMCTestClient(RuntimeEnvironment.getApplication(), FMCTestClient.SampleDataType.TONE);
        byte[] bytes = Files.readAllBytes(Paths.get("res/raw/tone1"));
        short[] file = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).asShortBuffer().get(file); // big-endian
        short[] first = client.grabIQ();
        assertEquals(2048, first.length);
        for (int i = 0; i < first.length; i++) {
            assertEquals(file[i], first[i]);
        }
        for (int i = 1; i < file.length / 2048; i++) {
            client.grabIQ();
        }
        assertArrayEquals(first, client.grabIQ());
    }
}
