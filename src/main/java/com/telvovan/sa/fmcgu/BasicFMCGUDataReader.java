/*
 * Receives fixed-size IQ messages over a TCP stream on one background thread and hands each
 * decoded frame to an FMCGUIQHandler. Each message is the 4-byte header followed by 1024
 * big-endian 16-bit I/Q pairs, and one acknowledgement byte is written back after the frame is
 * delivered. The socket is either opened to address:port when run() starts or taken as already
 * accepted (server mode). A bad header or a short read calls resetConnection(), which reconnects
 * in client mode and ends the loop in server mode; stop() clears running and closes the socket.
 */
package com.telvovan.sa.fmcgu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasicFMCGUDataReader implements Runnable
{
    /**
     * Payload bytes per message: FRAME_SIZE pairs times two shorts times two bytes = 4096.
     */
    public final static int DATA_SIZE =  4096;
    /**
     * Number of I/Q sample pairs in each message.
     */
    public final static int FRAME_SIZE = 1024;
    
    public final static byte[] HEADER = { 'E', 'P', 'I', 'Q' };
    
    /**
     * Empty, so messages carry no trailer and MESSAGE_SIZE is 4 + 4096 + 0 = 4100 bytes.
     */
    public final static byte[] FOOTER = { };

    public final static int HEADER_SIZE = HEADER.length;
    public final static int FOOTER_SIZE = FOOTER.length;
    public final static int MESSAGE_SIZE = HEADER_SIZE + DATA_SIZE + FOOTER_SIZE;
    
    /**
     * Written by start(), stop() and resetConnection() from other threads, hence volatile; the
     * read loop checks it on every pass.
     */
    protected volatile boolean running = false;
    /**
     * A single worker thread, so submitted runs execute one after another, never concurrently.
     */
    protected ExecutorService pool = Executors.newSingleThreadExecutor();
    
    protected String address;
    protected int port;
    
    protected Socket client = null;
    protected InputStream is = null;
    protected OutputStream os = null;
    
    /**
     * True when built from an accepted socket; connect() then does nothing and resetConnection()
     * stops instead of reconnecting.
     */
    protected boolean serverMode = false;
    
    protected FMCGUIQHandler handler;


    public BasicFMCGUDataReader(FMCGUIQHandler handler, String address, int port)
    {
        System.out.println("BasicFMCGUDataReader(" + handler+ ", " + address + ", " + port + ")");
        this.handler = handler;
        this.address = address;
        this.port = port;
    }

    public BasicFMCGUDataReader(FMCGUIQHandler handler, Socket client)
        throws IOException
    {
        this.handler = handler;
        this.client = client;
        is = client.getInputStream();
        os = client.getOutputStream();
        System.out.println("Data reader connected!");
        serverMode = true;
    }

    public void start()
    {
        // The guard keeps repeated start() calls from queuing a second run while one is active.
        if (!running)
        {
            running = true;
            pool.submit(this);
        }
    }
    
    public void stop()
    {
        running = false;
        // Closing the socket makes a read blocked in run() fail, so the loop ends without waiting
        // for more data.
        disconnect();
    }
    
    private void connect()
            throws IOException
    {
        // In server mode the socket given to the constructor is used as is.
        if (!serverMode)
        {
            client = new Socket(InetAddress.getByName(address), port);
            is = client.getInputStream();
            os = client.getOutputStream();
            System.out.println("Data reader connected!");        
        }
    }        
    
    protected void disconnect()
    {
        try
        {
            client.close();
        }
        catch (Exception e)
        {
        }
        finally
        {
            client = null;
        }
    }
    
    /**
     * Reset the data socket connection to the FMCGU.
     */
    protected void resetConnection()
    {
        // In server mode the socket came from an accepted connection and there is no address to
        // reconnect to, so the reader stops.
        if (serverMode)
        {
            System.err.println("FMCGU - BAD IDEA TO RESET CONNECT IN SERVER MODE");
            running = false;
        }
        else
        {
            try
            {
                disconnect();     
                connect();
            }
            catch (Exception e)
            {
                System.err.println("Failed to reset connection");
                e.printStackTrace();
            }
        }        
    }
    
    public boolean isConnected()
    {
        return (client != null && client.isConnected()); 
    }
    
    @Override
    public void run()
    {
        System.out.println("BasicFMCGUDataReader start....");
        
        try
        {
            connect();
            System.out.println("BasicFMCGUDataReader Connected!");
        }
        catch (IOException ioe)
        {
            System.err.println("Unable to make initial connection to data port");
            ioe.printStackTrace();
            // With running false the read loop below is skipped and the method goes straight to
            // cleanup.
            running = false;
        }

        // Both buffers are allocated once and reused for every message.
        byte[] buffer = new byte[MESSAGE_SIZE];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        // Interleaved as I0, Q0, I1, Q1, and so on; the same array is refilled for each message,
        // so a handler that keeps the reference sees it overwritten.
        short[] sample = new short[2 * FRAME_SIZE];
        
        try {
            readLoop:
            while (isConnected() && running) {

                int totalRead = 0;
                int justRead;
                
                // A read may return fewer bytes than requested, so this accumulates until 4100
                // bytes arrive, the stream ends (-1) or running is cleared.
                do {
                    justRead = is.read(buffer, totalRead, buffer.length - totalRead);
                    if (justRead >= 0)
                        totalRead += justRead;
                } while (totalRead < buffer.length && justRead != -1 && running);
                
                if (totalRead == buffer.length) {

                    // verify header
                    for (int i = 0; i < HEADER_SIZE; ++i) {
                        // A mismatch means the stream is not aligned to a message start; the
                        // received header bytes are printed as characters and the connection is
                        // reset rather than resynchronised in place.
                        if (HEADER[i] != buffer[i]) {

                            System.out.println("Header does not match!");
                            for (int j = 0; j < HEADER_SIZE; ++j) {
                                System.out.print(new StringBuilder(String.valueOf((char)buffer[j])).append(" ").toString());
                            }
                            System.out.println("");

                            resetConnection();
                            continue readLoop;
                        }

                    }

                    ((Buffer) byteBuffer).position(HEADER_SIZE);
                    // Decoding starts after the header; each getShort consumes two bytes
                    // big-endian, so pair i comes from bytes 4+4i through 7+4i.
                    for (int i = 0; i < FRAME_SIZE; ++i) {
                        sample[(i * 2) + 0] = byteBuffer.getShort();                
                        sample[(i * 2) + 1] = byteBuffer.getShort();
                    }

                    if (handler != null) {
                        handler.handleIQ(sample);
                    }

                    // Send ACK
                    os.write('B');
                    // The 'B' byte written just before is the acknowledgement, sent only after the
                    // handler has returned.
                    os.flush();

                } else {
                    // A short message after stop() is expected, so reconnection is attempted only
                    // while still running.
                    System.out.println("Error: Did not get entire message");
                    if (running)
                        resetConnection();
                }
            }
        }
        catch (IOException ioe)
        {
            System.err.println("FMCGU IOException: " + ioe.getMessage());
        }
        catch (Exception e)
        {
            System.err.println("FMCGU Unknown problem with data reader: " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // client may already be null here after a reset or stop; the resulting exception
                // is ignored.
                client.close();
            }
            catch (Exception e)
            {
            }

            System.out.println("FMCGU IQClientMain Done.");
        }

        System.out.println("BasicFMCGUDataReader end....");
        // Clears running so a later start() can submit the reader again.
        stop();
    }    
    
}
