/*
 * Speaks a line-based request/response protocol over a TCP socket: each command goes out as one
 * text line and is answered by one line that must start with "ok". The socket is either supplied
 * already connected or opened lazily by connect() from the stored address and port when a command
 * is sent. sendCommand() holds commandLock for the whole write-and-read, so concurrent callers
 * never interleave requests and replies. The typed getters and setters all build on it.
 */
package com.telvovan.sa.fmcgu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

public class BasicFMCGUCommandClient
{
    /**
     * Host kinds reported by the "read host" command.
     */
    public static enum FMCGUHostType {
        FMC_1RX,
        RUSH,
        UNKNOWN
    };
    
    protected String address;
    protected int port;

    protected Socket client = null;
    protected BufferedReader reader = null;
    protected PrintWriter writer = null;

    /**
     * Held across one complete command exchange so each reply is read by the thread that sent the
     * matching command.
     */
    protected ReentrantLock commandLock = new ReentrantLock();
    /**
     * Length of the "ok " prefix (3) stripped from replies.
     */
    private int OK_LEN = "ok ".length();
    
    public BasicFMCGUCommandClient(String address, int port)
    {
        this.address = address;
        this.port = port;
    }
    
    /**
     * Wraps a socket that is already connected; address stays null and port zero.
     */
    public BasicFMCGUCommandClient(Socket client)
        throws IOException
    {
        this.client = client;
        InputStream is = client.getInputStream();
        OutputStream os = client.getOutputStream();
        reader = new BufferedReader(new InputStreamReader(is));
        // Auto-flush on println sends each command immediately, before the reply is awaited.
        writer = new PrintWriter(os, true);
    }
    
    public boolean isConnected()
    {
        return (client != null && client.isConnected()); 
    }
    
    protected void connect()
        throws IOException
    {
        // Reopens only when no socket exists; once disconnect() has nulled the field, the next
        // command reconnects.
        if (client == null || !client.isConnected())
        {
            client = new Socket(InetAddress.getByName(address), port);
            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            writer = new PrintWriter(os, true);
        }
    }
    
    /**
     * Close errors are ignored and the field is cleared in every case, so the next connect() opens
     * a fresh socket.
     */
    protected void disconnect()
    {
        try
        {
            client.close();
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            client = null;
        }
    }
    
    public void close()
    {
        disconnect();
    }

    /**
     * Send command to FMCGU command socket
     * @param cmd
     * @throws FMCGUCommandFailedException
     * @returns the response with its leading "ok " removed
     */

    public String sendCommand(String cmd)
            throws FMCGUCommandFailedException
    {
        String rsp = "";
        commandLock.lock();
        try
        {
            try
            {
                connect();
                writer.println(cmd);
                rsp = reader.readLine();
                if (rsp == null)
                {
                    // The unit closed the connection: no longer connected.
                    disconnect();
                    throw new IOException("Connection closed by the unit");
                }
                rsp = rsp.trim();
             }
            catch (IOException ioe)
            {
                // I/O failures, including the closed-connection case above, reach callers as
                // FMCGUCommandFailedException.
                throw new FMCGUCommandFailedException(ioe);
            }
            // A reply that does not start with "ok" is a failure reported by the unit; the reply
            // text goes into the exception message.
            if (!rsp.startsWith("ok")) {
                throw new FMCGUCommandFailedException("Command came back with a fail: " + rsp);
            }
        }
        catch (FMCGUCommandFailedException ccfe)
        {
            throw ccfe;
        }
        catch (Exception e)
        {
            // Any other exception is only logged, and the method then returns whatever reply it
            // had, possibly the empty string.
            System.err.println("Error with sendCommand");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Runs on success and failure alike: a reply longer than three characters loses
                // its first three, e.g. "ok 915000000" becomes "915000000", while a bare "ok" is
                // returned unchanged.
                if (rsp.length() > OK_LEN)
                    rsp = rsp.substring(OK_LEN);
            }
            catch (Exception e) { }
            commandLock.unlock();
        }
        return rsp;
    }
    
    /**
     * Compares the stripped "read host" reply case-insensitively; any other reply or a failed
     * command yields UNKNOWN.
     */
    public FMCGUHostType getHostType()
    {
        try
        {
            String rsp = sendCommand("read host");
            if (rsp.equalsIgnoreCase("rush"))
                return FMCGUHostType.RUSH;
            else if (rsp.equalsIgnoreCase("fmc-1rx"))
                return FMCGUHostType.FMC_1RX;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return FMCGUHostType.UNKNOWN;
    }
    
    /**
     * Parses the "read center" reply as a long; a failed command or an unparsable reply is printed
     * and -1 is returned, which callers treat as unknown.
     */
    public long getCenterFrequency()
    {
        long rv = -1;
        try
        {
            String rsp = sendCommand("read center");
            rv = Long.parseLong(rsp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Same as the center query but for "read rate", returning -1 on any failure.
     */
    public int getSampleRate()
    {
        int rv = -1;
        try
        {
            String rsp = sendCommand("read rate");
            rv = Integer.parseInt(rsp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rv;
    }
    
    
	/**
	 * Only triggers a capture; the samples arrive on the separate data connection, and the reply
	 * here is discarded.
	 */
	public void grabIQ() throws FMCGUCommandFailedException {
		sendCommand("read iq");
	}
	
	
    public void setCenterFrequency(long centerFrequency)
        throws FMCGUCommandFailedException
    {
        // Sends the value as a plain decimal integer, e.g. "write center 915000000".
        sendCommand(String.format("write center %d", centerFrequency));
    }

    public void setSampleRate(long sampleRate)
            throws FMCGUCommandFailedException
    {
        sendCommand(String.format("write rate %d", sampleRate));
    }
}
