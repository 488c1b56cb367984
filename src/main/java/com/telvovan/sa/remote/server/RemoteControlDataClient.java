/*
 * Streams IQ sample frames to one connected socket and keeps a worker thread parked until the
 * connection is stopped. execute opens the socket's streams, then waits on runLock in 30-second
 * slices while running is true; stop clears the flag, closes the socket and notifies runLock so
 * that wait ends at once. The owning data server calls setIq, which caps counted sends at
 * MAX_OUTSTANDING and hands the samples to sendIQ. sendIQ encodes a frame, writes it and blocks
 * for a one-byte reply before releasing its slot. sendIQ needs the streams that execute sets.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.remote.server.test.SingleClientHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteControlDataClient extends SingleClientHandler {

  /**
   * Upper bound on sends counted in outstandingCount; setIq drops samples beyond it rather than
   * queueing them.
   */
  static public final int MAX_OUTSTANDING = 5;

  /**
   * Written at the start of every frame, ahead of the samples.
   */
  static public final byte[] HEADER = "EPIQ".getBytes();
  /**
   * Empty, so frames carry nothing after the samples, though its length still enters the frame
   * size.
   */
  static public final byte[] FOOTER = new byte[0];

  protected Socket client;

  protected boolean running = false;
  protected PrintWriter writer = null;
  protected RemoteControl remote = null;
  protected byte[] buffer = null;
  protected ByteBuffer byteBuffer = null;
  protected AtomicInteger outstandingCount = new AtomicInteger();
  protected ExecutorService pool = Executors.newSingleThreadExecutor();
  protected InputStream in = null;
  protected OutputStream out = null;
  /**
   * Monitor that the execute thread waits on and stop notifies.
   */
  private final Object runLock = new Object();

  public RemoteControlDataClient(RemoteControlDataServer server, Socket client, RemoteControl remote) {
    super(server);
    this.client = client;
  }

  public boolean isConnected() {
    // A socket keeps reporting connected after it is closed, so the isClosed check is what marks a
    // stopped client.
    return client != null && client.isConnected() && !client.isClosed();
  }

  @Override
  protected void execute() {
    running = true;
    try {
      out = client.getOutputStream();
      in = client.getInputStream();
      // The flag is rechecked after every timeout or wakeup, and interrupts are swallowed, so only
      // stop ends this loop.
      while (running) {
        synchronized (runLock) {
          try {
            runLock.wait(30000);
          } catch (InterruptedException ok) {
          }
        }
      }
    } catch (IOException ioe) {
      // Getting a stream failed, so the worker ends without a usable connection.
      running = false;
    }
  }

  @Override
  public void stop() {
    // Cleared before the notify so the woken execute loop sees it and exits.
    running = false;
    try {
      client.close();
    } catch (Exception ok) {
    } finally {
      // Notifying in finally wakes the execute loop even when closing the socket throws.
      synchronized (runLock) {
        runLock.notifyAll();
      }
    }
  }

  public void disconnect() {
    stop();
  }

  public void setIq(final short[] iq) {
    if (isConnected()) {
      // Samples that arrive while MAX_OUTSTANDING sends are counted are dropped without notice;
      // sendIQ's finally releases the count.
      if (outstandingCount.get() < MAX_OUTSTANDING) {
        outstandingCount.incrementAndGet();
        sendIQ(iq);
      }
    } else {
      System.err.println("Can not forward IQ: No longer connected to client");
    }
  }

  protected void sendIQ(short[] iq) {
    try {
      if (!isConnected()) {
        return;
      }
      // A frame is header plus two bytes per sample plus footer, e.g. 1024 samples give 4 + 2048 +
      // 0 = 2052 bytes; the buffer is reused while that size holds.
      if (buffer == null || buffer.length != (iq.length * 2) + HEADER.length + FOOTER.length) {
        buffer = new byte[iq.length * 2 + HEADER.length + FOOTER.length];
        byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
      }

      ((Buffer) byteBuffer).clear();
      byteBuffer.put(HEADER);
      for (int i = 0; i < iq.length; i++) {
        // Big-endian order writes the high byte first, e.g. 0x1234 goes out as 0x12 then 0x34.
        byteBuffer.putShort(iq[i]);
      }
      byteBuffer.put(FOOTER);
      ((Buffer) byteBuffer).flip();

      try {
        // Writes the whole backing array, which the frame fills exactly because the buffer was
        // sized to match.
        out.write(buffer);

        // wait for the client's acknowledgement
        in.read();
        System.out.println("DATA SENT.");

      } catch (IOException ioe) {
        System.err.println("Error writing out IQ: " + ioe.getMessage());
        // After this the client reports not connected, and the data server drops it on its next
        // pass.
        disconnect();
      } catch (Exception e) {
        System.err.println("Other error: " + e.getMessage());
        e.printStackTrace();
      }
    } finally {
      // Released on every path, including the early return for a disconnected client.
      outstandingCount.decrementAndGet();
    }
  }

}
