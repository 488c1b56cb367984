/*
 * Reads framed messages from a signal source over a blocking socket channel and hands IQ samples
 * to an IQHandler. The constructor connects, and run then loops while running: it reads an 8-byte
 * big-endian header, validates it, reads the body, and decodes IQ bodies into shorts for the
 * requester. close and setPaused change volatile flags that the loop checks between reads.
 */
package com.telvovan.srfs.client.source.signal;

import com.telvovan.tech.rf.IQHandler;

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

public class SignalSourceDataClient implements Runnable {

	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	
    protected SignalSource source = null;
	
	protected Socket socket = null;
    
	protected SocketChannel channel = null;
	protected volatile boolean running = false;
	
	/** The IQHandler which receives the IQ data */
	protected IQHandler requester = null;
	
	/**
	 * While paused, bodies are still read so the stream stays framed, but they are discarded.
	 */
	protected volatile boolean paused = false;

	protected ByteBuffer bmiBuffer = ByteBuffer.allocate(2);
	protected ByteBuffer headerBuffer = ByteBuffer.allocate(8);
	
	/**
	 * Reused for every IQ message of the same length, so the array given to setIq is overwritten
	 * by the next such message.
	 */
	protected short[] currentIQ = null;

	/**
	 * Time of the last delivery to the requester, used to drop messages arriving within 30 ms of
	 * it.
	 */
	long lastUpdate = 0;
	
	public SignalSourceDataClient(SignalSource signalSource) 
			throws UnknownHostException, IOException {
		this.source = signalSource;
		connect();
	}
	
	public void connect() throws UnknownHostException, IOException {
		// A second call while connected only warns; close must run first because it resets socket
		// to null.
		if (socket != null) {
			System.err.println("Warning: Possibly already connected");
		} else {
		    System.out.println("Signal source connecting...");
		    channel = SocketChannel.open(new InetSocketAddress(source.getAddress(), source.getPort()));
		    socket = channel.socket();
		    channel.configureBlocking(true);
		    running = true;
            System.out.println("Signal source connected!");
		}		
	}

	public void setRequester(IQHandler requester) {
	    this.requester = requester;
	}
	
	public void close() {
		 try {
			 if (socket != null) socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			running = false;
			socket = null;
		}
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	@Override
	public void run() {
		System.out.println("SignalClient is running...");
		headerBuffer.order(ByteOrder.BIG_ENDIAN);
		int justRead = 0;
		ByteBuffer messageBuffer = null;
		boolean readHeader = true;
		while (running) {
			try {

				int bmi = 0;
				int messageType = 0;
				int messageLength = 0;
				if (readHeader) {
					// read header
					((Buffer) headerBuffer).clear();
					do {
						// read until all is read (blocking)
						justRead = channel.read(headerBuffer);
					} while (headerBuffer.hasRemaining() && (justRead != -1) && running);
					// if stopped - no data sent, exit
					if (justRead == -1) {
						// A value of -1 means end of stream, and clearing running lets the
						// continue end the loop.
						running = false;
						continue;
					}
					((Buffer) headerBuffer).flip();
				} else {
					// Reached when the previous pass already filled headerBuffer with the next
					// header; the flag is reset so later passes read normally.
					readHeader = true;
				}
				// parse header
				bmi = headerBuffer.getShort();
				messageType = headerBuffer.getShort();
				messageLength = headerBuffer.getInt();
				// Only bmi 0, type 0 or 1 and a non-negative length are accepted; any other header
				// means the framing is lost.
				if ((bmi != 0) || (messageType > 1) || (messageType < 0) || (messageLength < 0)) {
					System.out.println("BAD BMI, message type or length (" + bmi + ", " + messageType + ", " + messageLength + ")");
					// try to recover
					System.out.println("Trying to reset connection...");
					try {
						close();
					} catch (Exception e) { 
						// error will occur - just won't be able to close
					}
					try {
						// close set socket to null, so connect opens a fresh channel and sets
						// running again; if connect throws, running stays false and the loop
						// exits.
						connect();
					} catch (Exception e) {
						// reconnect failed - loop ends if not running
						System.err.println("Error reconnecting: " + e.getMessage());
						e.printStackTrace();
					}
					// keep going
				} else {
					// read rest of message
					// allocate buffer, if necessary
					if ((messageBuffer == null) || (messageBuffer.capacity() != messageLength)) {
						// A new buffer is made only when the length changes, so two 4108-byte
						// messages in a row share one buffer.
						messageBuffer = ByteBuffer.allocate(messageLength);
						messageBuffer.order(ByteOrder.BIG_ENDIAN);
					}
					((Buffer) messageBuffer).clear();
					// read body, block
					do {
						justRead = channel.read(messageBuffer);
					} while (messageBuffer.hasRemaining() && (justRead != -1) && running);
					// if stopped - no data sent, exit
					if (justRead == -1) {
						running = false;
						continue;
					}
					((Buffer) messageBuffer).flip();
					if (!paused) {
						// Within 30 ms of the last delivery, a non-blocking read peeks for the
						// next header; if any byte arrives, the rest is read in blocking mode and
						// the current message is dropped. If nothing arrives, the current message
						// is still delivered.
						if (System.currentTimeMillis() - lastUpdate < 30) {
							// assume listener's buffer is full - throw this message away
							// and peek at the subsequent header
							((Buffer) headerBuffer).clear();
							channel.configureBlocking(false);
							try {
								justRead = channel.read(headerBuffer);
							} finally {
								channel.configureBlocking(true);
							}
							boolean loopBack = false;
							if (justRead >= 1) {
								while (headerBuffer.hasRemaining() && (justRead != -1) && running) {
									justRead = channel.read(headerBuffer);
								}
								((Buffer) headerBuffer).flip();
								loopBack = true;
							}
							if (loopBack) {
								// got a header - parse it on the next pass without reading again
								readHeader = false;
								continue;
							}
							readHeader = true;
						}
						switch (messageType) {
						case 0:
							System.out.println("IQ Data, length = " + messageLength);
							@SuppressWarnings("unused")
                            long timestamp = messageBuffer.getInt();
							@SuppressWarnings("unused")
                            long tickHigh = messageBuffer.getInt();
							@SuppressWarnings("unused")
							long tickLow = messageBuffer.getInt();
							// Three 4-byte ints were read above, so a 4108-byte body leaves 4096
							// bytes, which gives 2048 shorts.
							int iqLength = messageBuffer.remaining()/2;
							if ((currentIQ == null) || (currentIQ.length != iqLength)) {
								currentIQ = new short[iqLength];
							}
							for (int i = 0; i < currentIQ.length; i++) {
								currentIQ[i] = messageBuffer.getShort();
							}
							if (requester != null) {
								requester.setIq(currentIQ);
								// lastUpdate moves only on delivery, so with no requester the
								// throttle never drops anything.
								lastUpdate = System.currentTimeMillis();
							}
							break;
						case 1: 
							System.out.println("- FFT Data, length = " + messageLength);
							break;
						default:
							System.out.println("- UNKNOWN message type: " + messageType);
						}
					}
				}
				
			} catch (IOException ex) {
					System.err.println("Error Reading From Port: " + ex.getMessage());
					ex.printStackTrace();
					// An I/O error closes the socket and clears running, which ends the loop;
					// other exceptions are logged and the loop continues.
					close();
			} catch (Exception e) {
					System.err.println("Error reading from port: " + e.getMessage());
					e.printStackTrace();
			}
		}
		System.out.println("Done with IQClient run loop.");
	}
	
}
