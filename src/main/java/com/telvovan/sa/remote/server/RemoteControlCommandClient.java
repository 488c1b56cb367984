/*
 * Serves one line-based command session over a socket, replying to each command with a line
 * starting ok or fail. execute reads lines until the peer closes, a shutdown or exit command
 * arrives, or stop closes the socket; it notifies the requester of activity on every line and of
 * disconnection at the end. Device commands act on the SAClient obtained from the RemoteControl;
 * IQ reads go to RemoteControl.sendIq, and changed center or rate values are reported back to it
 * after the device accepts them.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.client.SAClient;
import com.telvovan.sa.remote.server.test.SingleClientHandler;
import com.telvovan.tech.rf.IQBlock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class RemoteControlCommandClient extends SingleClientHandler 
{
  /**
   * Loop flag cleared by stop, shutdown, exit or end of stream; execute sets it true when it
   * begins.
   */
  protected boolean running = false;
  
  protected PrintWriter writer = null;
  
  protected RemoteConnectionRequester requester = null;
  
  protected Socket client;
  
  protected RemoteControl remote;
  
  public RemoteControlCommandClient(RemoteControlCommandServer server, Socket client, RemoteControl remote)
  {
    super(server);
    this.client = client;
    this.remote = remote;
  }
  
  public void setConnectionRequester(RemoteConnectionRequester requester)
  {
    this.requester = requester;
  }
  
  protected void execute()
  {
    running = true;
    try
    {
      InputStream is = client.getInputStream();
      OutputStream os = client.getOutputStream();
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      // Auto-flush pushes each println reply to the socket at once.
      writer = new PrintWriter(os, true);
      
      String line;
      
      while (running)
      {
        line = reader.readLine();
        System.out.println("INPUT: " + line);
        
        try
        {
          // readLine returns null at end of stream; returning here still runs the finally block
          // that reports the disconnection.
          if (line == null)
          {
            // We have a disconnection
            System.out.println("Reader returned a null line, assumed to not be running");
            running = false;
            return;
          }
          
          line = line.trim();
          
          if (requester != null)
          {
            requester.handleRemoteConnected();
          }
          
          if (!line.equalsIgnoreCase("read iq"))
          {
            System.out.println("INPUT: " + line);
          }
          
          if (line.equalsIgnoreCase("shutdown"))
          {
            running = false;
            // server is null when built by RemoteControlClient; shutdown sends no reply either
            // way.
            if (server != null)
            {
              server.stop();
            }
            return;
          }
          else if (line.equalsIgnoreCase("reset_data_server"))
          {
            // Like shutdown, handled before the device check, so it works with no SAClient
            // attached.
            remote.resetDataServer();
            writer.println("ok");
            continue;
          }
          
          try
          {
            SAClient fmcClient = remote.getFMCClient();
            if (fmcClient == null)
            {
              // Every remaining command, including exit, is refused with this reply while no
              // device client is attached.
              writer.println("fail No FMC connection");
              System.out.println("- fail NO FMC CONNECTION");
              continue;
            }
            // Prefix commands are matched case-sensitively, unlike the equalsIgnoreCase ones.
            if (line.startsWith("write center"))
            {
              try
              {
                // Splitting on single spaces needs exactly three tokens: write center 100000000
                // passes, while a doubled space yields an empty token and four tokens, so it
                // fails.
                String[] tokens = line.split(" ");
                if (tokens.length == 3)
                {
                  String str = tokens[2];
                  
                  try
                  {
                    long value = Long.parseLong(str);
                    fmcClient.setCenterFrequency(value);
                    writer.println("ok");
                    try
                    {
                      // Reported only after the device accepted the value and ok was sent; a
                      // failure here does not change the reply.
                      remote.updateCenterFrequency(value);
                    }
                    catch (Exception ignore) {}
                  }
                  catch (Exception e)
                  {
                    writer.println("fail Failed to write center frequency: " + str);
                    
                  }
                }
                else
                {
                  writer.println("fail invalid number of arguments");
                }
              }
              catch (Exception e)
              {
                System.err.println("Unknown Error While Setting Center: " + e.getMessage());
                e.printStackTrace();
              }
            }
            else if (line.startsWith("write rate"))
            {
              String[] tokens = line.split(" ");
              if (tokens.length == 3)
              {
                String str = tokens[2];
                
                try
                {
                  // Parsed as int, so a rate above Integer.MAX_VALUE fails to parse and gets the
                  // fail reply.
                  int value = Integer.parseInt(str);
                  fmcClient.setSampleRate(value);
                  writer.println("ok");
                  
                  try
                  {
                    remote.updateSampleRate(value);
                  }
                  catch (Exception ignore) {}
                }
                catch (Exception e)
                {
                  writer.println("fail Failed to write sample rate: " + str);
                }
              }
              else
              {
                writer.println("fail invalid number of arguments");
              }
            }
            else if (line.startsWith("read center"))
            {
              // READ THE CENTER
              long center = fmcClient.getCenterFrequency();
              writer.println(String.format("ok %d", center));
            }
            else if (line.startsWith("read rate"))
            {
              // Read the sample rate
              long rate = fmcClient.getSampleRate();
              writer.println(String.format("ok %d", rate));
            }
            else if (line.equalsIgnoreCase("read iq"))
            {
              // Read the IQ
              try
              {
                IQBlock iq = fmcClient.grabIQ();
                // ok is sent only after the samples have been handed to sendIq.
                remote.sendIq(iq.getIq());
                writer.println("ok");
                System.out.println("IQ Sent OK");
              }
              catch (Exception e)
              {
                System.out.println("IQ-FAIL: Unable to get IQ - " + e.getMessage());
                writer.println("fail Error occured when getting IQ: " + e.getMessage());
              }
            }
            else if (line.startsWith("read host"))
            {
              // READ THE HOST NAME
              String hostName = fmcClient.getApplicationName();
              writer.println(String.format("ok %s", hostName));
            }
            else if (line.equalsIgnoreCase("exit"))
            {
              writer.println("ok");
              // ok is written before the socket closes; stop clears running, so the loop ends
              // after this command.
              stop();
            }
            else
            {
              writer.println("fail Unknown command");
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
            writer.println("fail Unknown Error: " + e.getMessage());
          }
        }
        catch (Exception oops)
        {
          writer.println("fail Unknown Error: " + oops.getMessage());
          oops.printStackTrace();
        }
        
        
      }
    }
    catch (Exception e)
    {
      System.err.println("Error: " + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
      if (requester != null)
      {
        // Runs on every exit from execute, including socket errors raised when stop closes the
        // connection mid-read.
        requester.handleRemoteDisconnected();
      }
    }
  }
  
  public void stop()
  {
    running = false;
    
    try
    {
      // Closing the socket makes a blocked readLine throw, which ends execute through its outer
      // catch.
      client.close();
    }
    catch (Exception intentionallyIgnored)
    {
      // Purposely left blank
    }
  }

}
