package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovan.mobile.tech.Channel;
import com.telvovan.mobile.tech.GSMChannel;
import com.telvovan.sa.measure.ChannelPowerTrackerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Picking a channel on the track tab retunes the connected source to it (the simulator, reached
 * past the licence check), and the reading then follows that channel.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRetuneTest {

    @Test
    public void channelPickRetunesTheSource() throws Exception {
        PowerTrackingActivity act = Robolectric.buildActivity(PowerTrackingActivity.class).setup().get();
        ChannelPowerTrackerView tracker = act.getPowerTrackingView();
        DataViewBinder binder = new DataViewBinder(null, null, null, tracker);
        ConnectionFactory connection = new ConnectionFactory(tracker, binder, new LManager(act));
        connection.startSimulator();
        try {
            // GSM850 channel 190: 869.2 MHz + 62 * 200 kHz
            ((EditText) act.findViewById(R.id.channelMeasurementChannelEditText)).setText("190");
            for (int i = 0; i < 100 && connection.getDataControllerProvider().getController().getCenterFrequency() != 881600000L; i++)
                Thread.sleep(20);
            assertEquals(881600000L, connection.getDataControllerProvider().getController().getCenterFrequency());
            assertEquals(2000000L, connection.getDataControllerProvider().getController().getSampleRate());

            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(190, tracker.getChannel().getChannel());
            String reading = ((TextView) act.findViewById(R.id.powerReadingTextView)).getText().toString();
            assertTrue(reading, reading.matches("-?\\d+ dBm|low"));
        } finally {
            connection.getDataControllerProvider().close();
        }
    }

    /** The channel cleared on the UI thread (band pick, emptied field) between the source thread's reads of it. */
    @Test
    public void channelClearedMidFrameLeavesTheDataRunning() {
        PowerTrackingActivity act = Robolectric.buildActivity(PowerTrackingActivity.class).setup().get();
        final ChannelPowerTrackerView tracker = act.getPowerTrackingView();
        float[] fft = new float[1024];
        // between the tracker's own reads (a channel number no band holds is kept as set)
        tracker.setChannel(new GSMChannel(9999, 880000000L) {
            @Override
            public boolean isInBounds(long center, long rate) {
                tracker.setChannel(null);
                return super.isInBounds(center, rate);
            }
        });
        tracker.updatePower(880000000L, 2000000L, fft);
        // between the binder's reads
        ChannelPowerTrackerView racing = new ChannelPowerTrackerView(act) {
            @Override
            public Channel getChannel() {
                Channel c = channel;
                channel = null;
                return c;
            }
        };
        new DataViewBinder(null, null, null, racing).handleFft(880000000L, 2000000L, fft);
    }
}
