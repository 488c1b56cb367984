/*
 * Reads the streamed spectrum of an FFTSource over a blocking TCP channel to that source's address
 * and port, one framed message at a time. Each frame is an 8-byte big-endian header (marker short,
 * type short, length int) followed by a body of that length. Type 1 bodies are decoded into a
 * frequency, a sample rate and a scaled float spectrum and passed to the FFTHandler given to
 * setRequester. The constructor connects, so run() can start at once; close() clears running to
 * end the loop, and a bad header makes the loop close and reconnect by itself.
 */
package com.telvovan.srfs.client.source.data.fft;

import com.telvovan.tech.rf.FFTHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 	FFTSourceDataClient.java
 * 
 *	Connect to a FFT data stream and process it as it is received.
 */
public class FFTSourceDataClient implements Runnable {
    // DEFINES
    public static final int FRACTION_SHIFT = 31;
    /**
     * Negated where it is used, so the combined frequency words are multiplied by 2^8, not
     * divided.
     */
    public static final int FREQUENCY_SHIFT = -8; 
    
        
	// Executor
	protected ExecutorService pool = Executors.newSingleThreadExecutor();

	// Handle to the socket
	protected FFTSource source = null;
	protected Socket socket = null;
	protected SocketChannel channel = null;
	/**
	 * Every read loop in run() checks this; being volatile, a close() from another thread is seen
	 * by the loop.
	 */
	protected volatile boolean running = false;
	protected FFTHandler requester = null;
	/**
	 * While true, messages are still read off the socket, so the stream stays in step, but nothing
	 * is decoded or delivered.
	 */
	protected volatile boolean	paused = false;
	
	// This is the output send every time it gets new data.
	protected float[] currentFFT = null;
	/**
	 * Time of the last delivery to the requester; it drives the 30 ms throttle and stays 0 until a
	 * requester has been called.
	 */
	protected long lastUpdate = 0;

    /*
     * Create a new client.
     * @param FFTSource the FFTSource with the address to be read from
     */
    public FFTSourceDataClient(FFTSource source) throws UnknownHostException, IOException {
    	this.source = source;
   		// Connects at once, so connection failures surface from the constructor.
   		connect();
    }

    public void connect() throws UnknownHostException, IOException {

    	// A non-null socket keeps the existing channel; close() nulls the socket so that a later
    	// connect() opens a fresh one.
    	if( socket != null ) {
    		System.err.println("Warning: Possibly already connected");
    	} else {
    		channel = SocketChannel.open(new InetSocketAddress(this.source.getAddress(), this.source.getPort()));
    		socket = channel.socket();
    		channel.configureBlocking(true);
    		// The in-loop reconnect relies on this: close() clears running, so the loop only goes
    		// on if this reconnect succeeds.
    		running = true;
    	}
    }

    public void setRequester( FFTHandler fft ) {
    	requester = fft;
    }
    
    /*
     * Calling this will terminate the loop
     */
    public void close() {
    	try {
    	if( socket != null ) {
    		socket.close();
    	}
    } catch( Exception e ) {
    	e.printStackTrace();
    } finally {
    	// Done in finally, so the loop stops and connect() can reopen even when closing the socket
    	// throws.
    	running = false;
    	socket = null;
    }
    }
    
    public void setPaused(boolean paused) {
    	this.paused = paused;
    }
    
    /*
     * Process messages one at a time.
     */
    @Override
    public void run ()
    {
    	System.out.println("FFTClient is running...");

        // Holds exactly one frame header.
        ByteBuffer headerBuff = ByteBuffer.allocateDirect(8);
        headerBuff.order(ByteOrder.BIG_ENDIAN);

        // Allocated on the first valid header and reused for later bodies, growing when a body
        // does not fit.
        ByteBuffer message = null;
        int bufRet=0;
        // False means the throttle step already read the next header into headerBuff, so the next
        // pass skips its own header read.
        boolean gotBufRet=true;
        
        // Loop here to listen for data
        while (running) {
            try {
            	// Clear for the next read
            	if( gotBufRet ) {
            		((Buffer) headerBuff).clear();
                	bufRet=0;

                	// blocking read...
            		do {
            			// Keeps reading until all 8 header bytes arrive, the stream ends (-1) or
            			// running is cleared.
            			bufRet = channel.read(headerBuff);
            			
            		} while(headerBuff.hasRemaining() && bufRet != -1 && running);

            		// Good to go
            		((Buffer) headerBuff).flip();
            	} else {
            		gotBufRet=true;
            	}
            	
            	// Also reached with a -1 left by the throttle step's reads, which likewise means
            	// the stream has ended.
            	if( bufRet == -1 ) {
            		// Done...
            		System.out.println("No FFT Data? -1 returned...");
            		running=false;
            		continue;
            	}

            	
                // Header...
                int BMI = headerBuff.getShort();
                int messageType = headerBuff.getShort();
                int messageLength = headerBuff.getInt();
                
                // Accepts only marker 0, types 0 or 1 and a non-negative length; anything else
                // means the stream is out of step.
                if( BMI==0 && messageType>=0 && messageType<=1 && messageLength>=0 ) {
                	// Valid header
                } else {
                	System.out.println( "BAD BMI or message type ("+BMI+", "+messageType+")");
                	System.out.println("Trying to reset connection...");
                	
                	try { 
               			close();
                	} catch( Exception e ) {}
                	try { 
   						connect();
                	} catch( Exception e ) {
                		System.err.println("Error reconnecting: "+e.getMessage());
                		e.printStackTrace();
                	}
           			// If connect() failed, running is still false from close(), so this ends the
           			// loop.
           			continue;
                }
                
                // Try to allocate a new buffer?
                if( message==null ) {
                	System.out.println("Allocate new message buffer...");
                	// Starts at 8 bytes; growMessage enlarges it as a body's bytes arrive.
                	message = ByteBuffer.allocateDirect(headerBuff.capacity());
                    message.order(ByteOrder.BIG_ENDIAN);
                }

                ((Buffer) message).clear();
                ((Buffer) message).limit(Math.min(messageLength, message.capacity()));

                // Another blocking read, growing the buffer as the data arrives...
            	do {
            		// Grows only when the buffer is full and still short of the body. Example:
            		// length 1000 with capacity 8 grows 16, 32 and so on to 512, then 1000.
            		if( !message.hasRemaining() && message.limit() < messageLength ) {
            			message = growMessage(message, messageLength);
            		}
        			bufRet = channel.read(message);
                } while((message.hasRemaining() || message.limit() < messageLength) && bufRet != -1 && running);

            	// This can happen if the above read returned -1
            	if( bufRet == -1 ) {
            		// just in case...
            		running=false;
            		continue;
            	}
            	
                // Good to go
                ((Buffer) message).flip();

                // Within 30 ms of the last delivery, a non-blocking read checks whether another
                // frame is already waiting; if any bytes are there, the rest of that header is
                // read and this message is dropped, otherwise this one is delivered.
                if( !paused ) {                // Handle data at most once every 30ms; drop this message if another is already waiting
	                if( System.currentTimeMillis() - lastUpdate < 30 ) {
	                    ((Buffer) headerBuff).clear();
	
	                    // check for more data in the stream
	                    channel.configureBlocking(false);
	                    try {
	                        // In non-blocking mode this returns 0 when no data waits, which leads
	                        // to delivering the current message.
	                        bufRet = channel.read(headerBuff);
	                    } finally {
	                        // Restored in finally so later reads block even if this read throws.
	                        channel.configureBlocking(true);
	                    }
	                    	
	                    if( bufRet >= 1 ) {
	                    	// get the rest of the data...
	            			while(headerBuff.hasRemaining() && bufRet != -1 && running) {
	            				bufRet = channel.read(headerBuff);
	            			}
	            			
	            			// Just in case...
	            			((Buffer) headerBuff).flip();
	                    	// The header already in headerBuff is parsed on the next pass instead
	                    	// of reading a new one.
	                    	gotBufRet=false;
	                    	continue;
	                    }
	                    gotBufRet=true;
	                }
	               
	                switch( messageType )
	                {
	                    // The body has already been read in full, so skipping it keeps the stream
	                    // aligned.
	                    case 0:
	                        // IQ data. Ignore
	                        System.out.println( "- IQ Data, length = "+messageLength );
	                        break;
	                    case 1:
	                        message.getInt();
                                int freqUpper = message.getInt();
	                        int freqLower = message.getInt();
                                // Upper word plus lower word times 2^-31, then times 2^8. Example:
                                // upper 100, lower 2^30 gives 100.5, then 25728.
                                double freq = ldexp( freqUpper + ldexp( freqLower, -FRACTION_SHIFT ), -FREQUENCY_SHIFT );
	                        int sampleRate = message.getInt();
	                        message.getInt();
	                        message.getInt();
	                        short log2Scale = message.getShort();

	                        // should not replace this every time
	                        int fftLength = message.remaining()/2;
	                        // The array is reused while the length stays the same, so the
	                        // requester gets the same array on later messages and its contents are
	                        // overwritten.
	                        if( currentFFT==null || currentFFT.length!=fftLength ) {
	                            currentFFT = new float[fftLength];
	                        }
	                        float scale = (float)Math.pow( 2., log2Scale );
	                        for( int i=0; i<currentFFT.length; i++ ) {
	                            currentFFT[i] = message.getShort();
	                        }
	                        
	                        for( int i=0; i<currentFFT.length; i++ ) {
	                            // Each sample is multiplied by 2^log2Scale; for example sample 300
	                            // with log2Scale -4 gives 18.75.
	                            currentFFT[i] = ldexpf( currentFFT[i], log2Scale );
	                        }
	                        
	                        if( requester!=null ) {
	                            // The cast to long drops the fractional part of the frequency.
	                            requester.handleFft( (long)freq, sampleRate, currentFFT );
	                            lastUpdate = System.currentTimeMillis();
	                        }
	                        break;
	                    default:
	                        System.out.println( "- UNKNOWN message type: "+messageType );
	                        break;
	                }
                }
                
            } catch (IOException e) {
                System.err.println("Error Reading From Port: "+e.getMessage());
                e.printStackTrace();
                // close() clears running, so an I/O error ends the loop.
                close();
                continue;
            } catch( Exception e ) {
                // Other exceptions, such as a buffer underflow when a type-1 body is under 26
                // bytes, are logged and the loop carries on.
                System.err.println("Error reading from port: "+e.getMessage());
                e.printStackTrace();
                continue;
            }
        }
        System.out.println("Done with FFTClient run loop.");
    }
    
    private static ByteBuffer growMessage( ByteBuffer message, int messageLength ) {
        System.out.println("Allocate new message buffer...");
        // Doubles the capacity, capped at the body length and at least 1; the long arithmetic
        // keeps the doubling from overflowing int.
        int capacity = (int) Math.min( (long) messageLength, Math.max( 1L, 2L * message.capacity() ) );
        ByteBuffer grown = ByteBuffer.allocateDirect(capacity);
        grown.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) message).flip();
        // After the flip, this copies the bytes read so far and leaves the position after them, so
        // the next read appends.
        grown.put(message);
        return grown;
    }
    
    public static double ldexp( double x, int exp ) {
        // Returns x times 2^exp, computed with Math.pow.
        return Math.pow( 2., exp )*x;
    }
    
    public static float ldexpf( float x, int exp ) {
        return (float)Math.pow( 2., exp )*x;
    }
}
