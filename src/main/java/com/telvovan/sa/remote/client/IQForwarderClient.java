/*
 * Streams IQ sample blocks to one connected socket as binary frames. setIq queues each block onto
 * a single background thread, which packs the header, each sample as a big-endian 16-bit value and
 * the footer into a reused buffer, then writes it out. A counter of pending writes caps the
 * backlog, so a slow peer loses blocks instead of growing an unbounded queue. A write error or
 * disconnect closes the socket and shuts the pool, after which later blocks are discarded.
 */
package com.telvovan.sa.remote.client;

import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class IQForwarderClient implements IQHandler
{
  /**
   * Upper bound on queued but unwritten blocks; blocks arriving while this many are pending are
   * dropped.
   */
  public static final int MAX_OUTSTANDING = 5;
  
  public static final byte[] HEADER = "EPIQ".getBytes();
  public static final byte[] FOOTER = new byte[] {};
  
  
  /**
   * Single thread, so frames leave in submission order and the shared buffer is used by one task
   * at a time.
   */
  protected ExecutorService pool = Executors.newSingleThreadExecutor();
  
  protected Socket socket = null;
  protected boolean connected = false;
  protected OutputStream out = null;
  
  protected byte[] buffer = null;
  protected ByteBuffer byteBuffer = null;
  
  protected AtomicInteger outstandingCount = new AtomicInteger();
  
  
  public IQForwarderClient(Socket socket) throws IOException
  {
    this.socket = socket;
    this.connected = true;
    
    if (connected)
    {
      out = this.socket.getOutputStream();
    }
  }
  
  public IQForwarderClient(String address, int port) throws UnknownHostException, IOException
  {
    this(new Socket(address, port));
  }
  
  public boolean isConnected()
  {
    return (connected && (!socket.isClosed()));
  }
  
  /**
   * Shutting the pool lets tasks already queued run, and each then returns at once because
   * isConnected is false, still decrementing the counter.
   */
  public void disconnect()
  {
    if (connected)
    {
      try 
      {
        socket.close();
      }
      catch (IOException ioe)
      {
        System.err.println("Error closing socket: " + ioe.getMessage());
      }
      finally
      {
        connected = false;
        pool.shutdown();
      }
    }
  }
  

  public void setIq(short[] iq)
  {
    if (!isConnected())
    {
      System.err.println("Can not forward IQ: No longer connected to client");
      return;
    }
    
    // Drop the block when too many writes are still pending
    if (outstandingCount.get() >= MAX_OUTSTANDING)
    {
      return;
    }
    
    outstandingCount.incrementAndGet();
    
    try
    {
    pool.submit(new Runnable()
    {
      public void run()
      {
        try
        {
          if (!isConnected())
          {
            return;
          }
          
          // Reallocates only when the block size changes; for 4 samples the frame is 8 sample
          // bytes plus the header and footer lengths.
          if ((buffer == null) || (buffer.length != ((iq.length * 2) + HEADER.length + FOOTER.length)))
          {
            buffer = new byte[(iq.length * 2) + HEADER.length + FOOTER.length];
            byteBuffer = ByteBuffer.wrap(buffer);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
          }
          
          byteBuffer.clear();
          
          byteBuffer.put(HEADER);
          
          for (int i = 0; i < iq.length; i++)
          {
            byteBuffer.putShort(iq[i]);
          }
          
          byteBuffer.put(FOOTER);
          
          byteBuffer.flip();
          
          try
          {
            out.write(buffer);
          }
          catch (IOException ioe)
          {
            System.err.println("Error writing out IQ: " + ioe.getMessage());
            // A write IOException treats the peer as gone, closing the socket so the next setIq
            // call reports it and returns.
            disconnect();
          }
          catch (Exception e)
          {
            System.err.println("Other error: " + e.getMessage());
            e.printStackTrace();
          }
        }
        finally
        {
          // Runs on every path, including the early return, so the counter always falls back once
          // the task ends.
          outstandingCount.decrementAndGet();
        }
      }
    });
    }
    catch (RejectedExecutionException ree)
    {
      // Disconnected (and the pool shut down) since the check above
      outstandingCount.decrementAndGet();
    }
  }

  @Override
  public void handleIqEnded()
  {
    // Not used, purposely left blank
  }

  @Override
  public void setConfiguration(long frequency, long sampleRate)
  {
    // Not used here, purposely left blank
  }

  @Override
  public void setIq(IQBlock iqBlock) 
  {
    setIq(iqBlock.getIq());
  }
}
