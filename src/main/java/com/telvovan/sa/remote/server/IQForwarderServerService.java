/*
 * Process-wide singleton that owns at most one IQForwarderServer and lets it be started, stopped
 * or moved to another port. IQ handler calls are forwarded to the current server and silently
 * dropped while none is running.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class IQForwarderServerService implements IQHandler
{
  /**
   * Volatile with double-checked locking in getInstance, so the instance is created once and other
   * threads see it fully built.
   */
  private static volatile IQForwarderServerService instance = null;
  
  
  private static ReentrantLock instanceLock = new ReentrantLock();
  
  protected IQForwarderServer server = null;
  
  protected boolean running = false;
  
  /**
   * Read from a system property; Integer.getInteger falls back to 7381 when the property is absent
   * or not a number.
   */
  protected int port = Integer.getInteger("iq_forward_server_port", 7381);
  
  
  
  private IQForwarderServerService() { /* Intentionally Blank */ }
  
  public static IQForwarderServerService getInstance()
  {
    if (instance == null)
    {
      instanceLock.lock();
      try
      {
        if (instance == null)
        {
          instance = new IQForwarderServerService();
        }
      }
      finally
      {
        instanceLock.unlock();
      }
    }
    return instance;
  }
  
  
  /**
   * Restarts a running service on the new port; if start then throws, the service is left stopped.
   */
  public void setPort(int port) throws IOException
  {
    this.port = port;
    if (running)
    {
      stop();
      start();
    }
  }
  
  public int getPort()
  {
    return port;
  }
  
  public void start() throws IOException
  {
    if (running)
    {
      System.err.println("Error: Service is already running");
      return;
    }
    
    // If binding throws, running stays false and the service can be started again.
    server = new IQForwarderServer(port);
    running = true;
    
    System.out.println("IQForwarderServerService listening on port " + port);
  }
  
  public void stop()
  {
    if (!running)
    {
      System.err.println("Warning: Service is already stopped");
      return;
    }
    
    try
    {
      if (server != null)
      {
        server.stop();
      }
    }
    finally
    {
      // Runs even if server.stop throws, so the service always ends marked stopped.
      server = null;
      running = false;
    }
  }
  
  public boolean isRunning()
  {
    return running;
  }
  
  
  
  
  
  @Override
  public void setIq(short[] iq)
  {
    // Reading the field once keeps a concurrent stop that nulls it from causing a
    // NullPointerException between the check and the call.
    IQForwarderServer currentServer = server;
    if (currentServer != null)
    {
      currentServer.setIq(iq);
    }
  }
  
  @Override
  public void handleIqEnded()
  {
    IQForwarderServer currentServer = server;
    if (currentServer != null)
    {
      currentServer.handleIqEnded();
    }
  }
  
  @Override
  public void setConfiguration(long frequency, long sampleRate)
  {
    IQForwarderServer currentServer = server;
    if (currentServer != null)
    {
      currentServer.setConfiguration(frequency, sampleRate);
    }
  }

  @Override
  public void setIq(IQBlock iqBlock) 
  {
    IQForwarderServer currentServer = server;
    if (currentServer != null)
    {
      if (iqBlock.isConfigurationAvailable())
      {
        currentServer.setConfiguration(iqBlock.getCenterFrequency(), iqBlock.getSampleRate());
      }
      currentServer.setIq(iqBlock.getIq());
    }
  }

}
