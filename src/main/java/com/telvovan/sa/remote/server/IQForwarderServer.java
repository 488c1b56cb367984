/*
 * Accepts TCP connections on a background thread and fans each IQ block out to all of them, one
 * IQForwarderClient per connection. A single lock guards the client list, which the accept thread,
 * the forwarding calls and stop all share. Each block is copied once and the copy is handed to
 * every connected client, which writes it asynchronously; clients found disconnected are removed
 * during forwarding.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.remote.client.IQForwarderClient;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class IQForwarderServer implements IQHandler
{
  protected ServerSocket serverSocket = null;
  
  protected List<IQForwarderClient> clients = new ArrayList<IQForwarderClient>();
  
  protected boolean running = false;
  
  protected ReentrantLock listLock = new ReentrantLock();
  
  
  /**
   * A null bind address listens on all local interfaces, and a backlog of 0 lets the library pick
   * its default; the accept thread starts before the constructor returns.
   */
  public IQForwarderServer(InetAddress bindAddr, int port) throws IOException
  {
    
    serverSocket = new ServerSocket(port, 0, bindAddr);
    running = true;
    new Thread(new ClientHandler()).start();
  }
  
  public IQForwarderServer(int port) throws IOException
  {
    this(null, port);
  }
  
  /**
   * Clears running before closing the socket, so the accept call that fails on close ends the
   * accept loop instead of waiting again.
   */
  public void stop()
  {
    running = false;
    listLock.lock();
    try
    {
      for (IQForwarderClient c : clients)
      {
        c.disconnect();
      }
      clients.clear();
    }
    finally
    {
      listLock.unlock();
    }
    
    try
    {
      serverSocket.close();
    }
    catch (IOException ioe)
    {
      System.err.println("Error closing");
    }
  }
  
  
  @Override
  public void setIq(IQBlock iqBlock)
  {
    if (iqBlock.isConfigurationAvailable())
    {
      setConfiguration(iqBlock.getCenterFrequency(), iqBlock.getSampleRate());
    }
    setIq(iqBlock.getIq());
    
  }
  
  public void setIq(short[] iq)
  {
    if ((clients == null) || (clients.size() <= 0))
    {
      // Nowhere to push
      return;
    }
    
    // One shared copy keeps the queued writes of all clients apart from later changes the caller
    // makes to its own array.
    short[] copy = Arrays.copyOf(iq, iq.length);
    
    listLock.lock();
    try
    {
      for (Iterator<IQForwarderClient> ci = clients.iterator(); ci.hasNext(); )
      {
        IQForwarderClient c = ci.next();
        if (c.isConnected())
        {
          c.setIq(copy);
        }
        else
        {
          System.err.println("Client no longer connected, removing...");
          // Removing through the iterator keeps the loop valid; removing from the list directly
          // would throw ConcurrentModificationException.
          ci.remove();
        }
      }
    }
    finally
    {
      listLock.unlock();
    }
  }
  
  
  /**
   * IQForwarderClient leaves this and setConfiguration empty, so neither produces any network
   * traffic.
   */
  @Override
  public void handleIqEnded()
  {
    listLock.lock();
    try
    {
      for (IQForwarderClient c : clients)
      {
        c.handleIqEnded();
      }
    }
    finally
    {
      listLock.unlock();
    }
  }
  
  @Override
  public void setConfiguration(long frequency, long sampleRate)
  {
    listLock.lock();
    try
    {
      for (IQForwarderClient c : clients)
      {
        c.setConfiguration(frequency, sampleRate);
      }
    }
    finally
    {
      listLock.unlock();
    }
  }
  
  
  protected class ClientHandler implements Runnable
  {
    public ClientHandler()
    {
      // Does nothing
    }
    
    public void run()
    {
      while (running)
      {
        try
        {
          Socket client = serverSocket.accept();
          System.out.println("Accepted Client: " + client.getInetAddress());
          
          listLock.lock();
          try
          {
            // Rechecked under the lock so a connection accepted while stop runs is closed instead
            // of being added after the list was cleared.
            if (running)
            {
              clients.add(new IQForwarderClient(client));
            }
            else
            {
              try
              {
                client.close();
              }
              catch (IOException intentionallyIgnored)
              {
                // Intentionally ignored
              }
            }
          }
          finally
          {
            listLock.unlock();
          }
        }
        catch (Exception e)
        {
          // Failures, including the exception accept throws once stop closes the socket, are
          // logged and the loop rechecks running.
          System.err.println("Error with client: " + e.getMessage());
        }
      }
    }
  }
}
