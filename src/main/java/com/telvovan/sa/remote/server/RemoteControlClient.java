/*
 * Connects out to a remote peer with two sockets, commands on the given port and data on the next
 * one, each served by its own handler on its own single-thread pool. Commands arriving on the
 * command link act on the attached SAClient. IQ they produce goes to the data client and,
 * asynchronously, to an optional local IQHandler, which also gets a configuration once center and
 * rate are both known. Connection events are passed on to an optional requester.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.client.SAClient;
import com.telvovan.tech.rf.IQHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteControlClient implements RemoteControl, RemoteConnectionRequester
{
  protected String address = null;
  protected int port = -1;
  
  protected RemoteControlCommandClient commandClient = null;
  protected RemoteControlDataClient dataClient = null;
  
  protected SAClient fmcClient = null;
  
  protected IQHandler iqHandler = null;
  
  /**
   * Feeds the local IQHandler; configuration and IQ share this one thread, so the handler sees
   * them in submission order.
   */
  protected ExecutorService pool = Executors.newSingleThreadExecutor();
  
  /**
   * -1 marks a value not yet known; configuration is published only once neither is -1.
   */
  protected long currentCenter = -1;
  protected long currentRate = -1;
  
  protected ExecutorService commandPool = Executors.newSingleThreadExecutor();
  protected ExecutorService dataPool = Executors.newSingleThreadExecutor();
  
  protected RemoteConnectionRequester remoteConnectionRequester = null;
  
  
  public RemoteControlClient(String address, int port)
  {
    this.address = address;
    this.port = port;
  }
  
  public void setRemoteConnectionRequester(RemoteConnectionRequester requester)
  {
    this.remoteConnectionRequester = requester;
  }
  
  public SAClient getFMCClient()
  {
    return fmcClient;
  }
  
  public void setFMCClient(SAClient fmcClient)
  {
    this.fmcClient = fmcClient;
    if (this.fmcClient != null)
    {
      try 
      {
        this.currentCenter = this.fmcClient.getCenterFrequency(); 
      }
      catch (Exception intentionallyIgnored) {}
      
      try
      {
        this.currentRate = this.fmcClient.getSampleRate();
      }
      catch (Exception intentionallyIgnored) {} 
    }
  }
  
  public void setIQHandler(IQHandler iqHandler)
  {
    this.iqHandler = iqHandler;
  }
  
  public void sendIq(short[] iq)
  {
    System.out.println("sendIq(" + iq + ")");
    if (dataClient != null)
    {
      System.out.println("Sending IQ via data client...");
      // The data client gets its own copy, while the local handler task reads the caller's array
      // when it runs.
      short[] copy = Arrays.copyOf(iq, iq.length);
      dataClient.setIq(copy);
    }
    if (iqHandler != null)
    {
      pool.submit(new Runnable()
      {
        public void run()
        {
          iqHandler.setIq(iq);
        }
      });
    }
  }
  
  public void updateCenterFrequency(long center)
  {
    currentCenter = center;
    
    if ((iqHandler != null) && (currentCenter != -1) && (currentRate != -1))
    {
      publishUpdatedConfiguration();
    }
  }
  
  public void updateSampleRate(int rate)
  {
    currentRate = rate;
    
    if ((iqHandler != null) && (currentCenter != -1) && (currentRate != -1))
    {
      publishUpdatedConfiguration();
    }
  }
  
  protected void publishUpdatedConfiguration()
  {
    // The task reads currentCenter and currentRate when it runs, so it sends the values current at
    // that moment, not at submission.
    pool.submit(new Runnable()
    {
      public void run()
      {
        iqHandler.setConfiguration(currentCenter, currentRate);
      }
    });
  }
  
  
  
  public void start() throws UnknownHostException, IOException
  {
    Socket commandClientSocket = new Socket(InetAddress.getByName(address), port);
    Socket dataClientSocket;
    try
    {
      dataClientSocket = new Socket(InetAddress.getByName(address), port + 1);
    }
    catch (IOException e)
    {
      // Closing the first socket before rethrowing leaves no half-opened connection pair when the
      // data port refuses.
      commandClientSocket.close();
      throw e;
    }
    this.commandClient = new RemoteControlCommandClient(null, commandClientSocket, this);
    this.dataClient = new RemoteControlDataClient(null, dataClientSocket, this);
    
    // Routes the command handler's connect and disconnect events back here, where they are
    // forwarded to remoteConnectionRequester.
    this.commandClient.setConnectionRequester(this);
 
    this.commandPool.submit(this.commandClient);
    this.dataPool.submit(this.dataClient);
  }
  
  public boolean isRunning()
  {
    return ((this.commandClient != null) && (this.dataClient != null) && (this.commandClient.running) && (this.dataClient.running));
  }
  
  public void stop()
  {
    // Each handler is stopped in its own try, so a failure or a null field, as before start, is
    // ignored and the other is still stopped.
    try
    {
      this.commandClient.stop();
    }
    catch (Exception ignored) {}
    
    finally
    {
      this.commandClient = null;
    }
    
    try
    {
      this.dataClient.stop();
    }
    catch (Exception ignored) {}
    
    finally
    {
      this.dataClient = null;
    }
    
    // Shut pools reject new tasks, so this object cannot be started again after stop.
    pool.shutdown();
    commandPool.shutdown();
    dataPool.shutdown();
  }
  
  public void resetDataServer()
  {
    try
    {
      this.dataClient.stop();
    }
    catch (Exception ignored) {}
    
    finally
    {
      this.dataClient = null;
    }
    
    try
    {
      Socket dataClientSocket = new Socket(InetAddress.getByName(address), port + 1);
      this.dataClient = new RemoteControlDataClient(null, dataClientSocket, this);
      this.dataPool.submit(this.dataClient);
    }
    catch(Exception ignored)
    {
      // If the data link cannot be reopened, the whole client is stopped.
      stop();
    }
  }

  @Override
  public void handleRemoteConnected()
  {
    if (remoteConnectionRequester != null)
    {
      remoteConnectionRequester.handleRemoteConnected();
    }
  }

  @Override
  public void handleRemoteDisconnected()
  {
    if (remoteConnectionRequester != null)
    {
      remoteConnectionRequester.handleRemoteDisconnected();
    }
  }
}
