/*
 * Runs a background thread that repeatedly asks an SAClient for IQ blocks and forwards each one to
 * an IQHandler, choosing the handler method by block type and by whether the configuration is
 * known. The constructor only records the handler; start(SAClient) supplies the client and
 * launches the thread. Polling pauses while remote control is active and ends when stop() clears
 * the running flag, the client disconnects, or a newer poll thread replaces this one. Each cycle
 * sleeps so cycles start about pollingPeriod ms apart, but never for less than MIN_POLL_SLEEP.
 */
package com.telvovan.tech.rf;

import com.telvovan.sa.client.SAClient;
import com.telvovan.sa.remote.server.RemoteControlService;

public class IQPoller implements Runnable {
    /**
     * Both defaults can be overridden by these system properties; values are milliseconds passed
     * to Thread.sleep.
     */
    public static final long DEFAULT_POLL_PERIOD = Long.getLong("iq_poll_period", 100L);
    public static final long MIN_POLL_SLEEP = Long.getLong("min_iq_poll_sleep", 10L);

    protected volatile boolean running = false;
    /**
     * Marks the one thread allowed to keep polling; a thread that no longer matches leaves the
     * loop.
     */
    private volatile Thread pollThread = null;
    protected IQHandler handler = null;
    protected SAClient client = null;
    protected long pollingPeriod = DEFAULT_POLL_PERIOD;

    public IQPoller(IQHandler handler) {
        this.handler = handler;

        System.out.println("Created an IQPoller from SpectrumAnalyzerCore");
    }

    public void setPollingPeriod(long period) {
        this.pollingPeriod = period;
    }

    public long getPollingPeriod() {
        return pollingPeriod;
    }

    public void start(SAClient client) {
        // The client is replaced even when a poll thread is already running, so a restart can
        // switch clients.
        this.client = client;
        start();
    }

    /**
     * Synchronized so two concurrent calls cannot both see running as false and start two threads.
     */
    private synchronized void start() {
        if (!running) {
            running = true;
            pollThread = new Thread(this);
            pollThread.start();
        }
    }

    /**
     * Only clears the flag; if start runs again before the old thread notices, the pollThread
     * check makes the old thread exit instead of polling alongside the new one.
     */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        IQBlock iq;
        long requestStart = 0L, requestTotalTime, sleep;
        while (running && pollThread == Thread.currentThread() && client != null && client.isConnected()) {
            // Pause polling while remote control is active.
            while (RemoteControlService.getInstance().isRemoteActive() && running) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    // NOP
                }
            }
            try {
                requestStart = System.currentTimeMillis();
                iq = client.grabIQ();
                if (iq != null) {
                    // Multi-source blocks use the multi-source overload only when the handler
                    // supports it; otherwise a block with configuration is passed whole and one
                    // without is passed as raw interleaved samples.
                    if (handler instanceof MultiSourceIQHandler && iq instanceof MultiIQBlock)
                        ((MultiSourceIQHandler) handler).setIq((MultiIQBlock) iq);
                    else if (iq.isConfigurationAvailable())
                        handler.setIq(iq);
                    else
                        handler.setIq(iq.getIq());
                }
            } catch (Exception e) {
                System.err.println("Error getting IQ: " + e.toString());
                e.printStackTrace();

                // Backs off one second after a failed grab so repeated errors do not spin; that
                // delay also counts in requestTotalTime, so the next sleep drops to the minimum.
                try {
                    Thread.sleep(1000);
                } catch (Exception e2) {
                    //NOP
                }
            }

            if (client == null) {
                running = false;
            } else {
                requestTotalTime = System.currentTimeMillis() - requestStart;
                // With pollingPeriod 100 and a 30 ms request, sleep is 70; a 150 ms request gives
                // -50, raised to MIN_POLL_SLEEP (10 by default).
                sleep = Math.max(pollingPeriod - requestTotalTime, MIN_POLL_SLEEP);
                try {
                    Thread.sleep(sleep);
                } catch (Exception e) {
                    // NOP
                }
            }
        }

        // Only the current poll thread clears running, so a thread replaced by a restart cannot
        // stop the new one.
        synchronized (this) {
            if (pollThread == Thread.currentThread())
                running = false;
        }
    }
}
