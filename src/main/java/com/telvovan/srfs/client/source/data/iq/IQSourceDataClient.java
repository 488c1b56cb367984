/*
 * Receives length-framed messages from a signal source over a blocking TCP channel and turns IQ
 * sample messages into IQBlock objects. connect() opens the channel and starts a TaskRunner thread
 * that repeatedly reads an 8-byte big-endian header (short bmi, short type, int length) and then
 * exactly that many payload bytes. IQ messages (types 0 and 5) are matched to a BasicRxConfig by
 * config id, cached in configIdMap, and delivered either to the single-slot pollingQueue when
 * polling is enabled or to the requester's setIq otherwise. grabIQ writes an iq_poll command on
 * the same channel and waits on that queue, so it needs connect() and polling enabled. The
 * volatile running flag, cleared by close() or by the loop itself, stops the reader.
 */
package com.telvovan.srfs.client.source.data.iq;

import com.telvovan.srfs.client.SrfsVersionInformation;
import com.telvovan.srfs.client.source.signal.BasicRxConfig;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class IQSourceDataClient {
   
   public static final boolean DEBUG = true;
   
   /**
    * Boolean.getBoolean reads the system property debug_iq_data_flow and is false unless it is set
    * to "true"; it gates per-message tracing and the repeated-sample check.
    */
   public static final boolean DEBUG_DATA_FLOW = Boolean.getBoolean("debug_iq_data_flow");
   
   protected ExecutorService pool = Executors.newSingleThreadExecutor();
   
   protected IQSource source = null;
   protected Socket socket = null;
   protected SocketChannel channel = null;
   /**
    * Volatile because connect() and close() run on caller threads while the reader loop tests it
    * on its own thread.
    */
   protected volatile boolean running = false;
   protected IQHandler requester = null;
   
   protected volatile boolean paused = false;
   protected volatile boolean pollingEnabled = false;
   /**
    * Starts true because pollingEnabled starts false; setPollingEnabled keeps it the inverse, so
    * the 30 ms drop rule in the reader applies only in push mode.
    */
   protected volatile boolean preventStarvation = !pollingEnabled;
   /**
    * Integer system property polled_iq_block_size, default 1024; used as the length by the
    * no-argument grabIQ().
    */
   protected int polledIqBlockSize = Integer.getInteger("polled_iq_block_size", 1024);
   
   protected long connectTime = 0;
   protected long firstRequestTime = 0;
   protected long firstBlockTime = 0;
   
   /**
    * Capacity 1 and the reader uses add(), which throws IllegalStateException when full, so a
    * block arriving before the previous one is taken is dropped with a message instead of blocking
    * the reader.
    */
   protected ArrayBlockingQueue<IQBlock> pollingQueue = new ArrayBlockingQueue<IQBlock>(1, false);
   
   /**
    * Only successful lookups are stored, so an id whose lookup failed or returned null is asked
    * for again on its next message.
    */
   protected HashMap<Integer, BasicRxConfig> configIdMap = new HashMap<Integer, BasicRxConfig>();
   
   /**
    * When false, a config id missing from configIdMap is never fetched and the message becomes an
    * IQBlock without frequency or rate data.
    */
   protected boolean lookupConfigIds = false;
   
   /**
    * Read only when DEBUG_DATA_FLOW is set; starts empty so the first comparison cannot match a
    * non-empty block.
    */
   protected short[] previousIq = new short[0];
   
   
   /**
    * Any failure while asking for version information is printed and leaves lookupConfigIds false;
    * for example an ICD version of 0.1 keeps it false and 0.2 sets it true.
    */
   public IQSourceDataClient(IQSource source) {
      this.source = source;
      
      try {
         SrfsVersionInformation versionInfo = this.source.getCommandClient().getSRFSCommandClient().getSrfsVersionInformation();
         if (versionInfo.getIcdVersion() >= 0.2) {
            lookupConfigIds = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   
   
   /**
    * Pushes the current polling mode to the device before any data is read, so status output and
    * data flow mode agree with how the reader will deliver blocks; a failure there is only
    * printed.
    */
   public void connect() throws UnknownHostException, IOException {
      
      try {
         System.out.println("Making sure we start off with IQ status enabled/disabled based on polling");
         this.setPollingEnabled(this.pollingEnabled);
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      if (this.socket != null) {
         System.err.println("Warning: Possibly already connected");
      } else {
         System.out.println("Signal source connecting... (" + this.source.getAddress() + ":" + this.source.getPort() + ")");
         // SocketChannel.open with an address connects before returning; if it throws, running
         // stays false and no reader thread starts.
         this.channel = SocketChannel.open(new InetSocketAddress(this.source.getAddress(), this.source.getPort()));
         this.socket = channel.socket();
         channel.configureBlocking(true);
         
         // Must be set before the thread starts, or the loop condition would be false at once and
         // the thread would exit.
         this.running = true;
         
         System.out.println("Signal source connected!");
         
         // Each successful connect starts a fresh reader; after a bad header the old reader calls
         // connect() and then breaks out, so only the new thread keeps reading.
         new Thread(new TaskRunner()).start();
      }
   }
   
   
   
   public String getChannel() {
      return source.getChannel();
   }
   
   
   
   /**
    * The flag is stored first so the reader sees the new delivery mode at once; status is enabled
    * only when not polling, and a Matchstiq is switched to block transfer for polling or
    * continuous transfer otherwise. An exception after the first line leaves pollingEnabled
    * changed while the device settings may be only partly applied.
    */
   public void setPollingEnabled(boolean pollingEnabled) {
      
      this.pollingEnabled = pollingEnabled;
      
      //IMPORTANT! This has to be the spot where we send the command to enable status only when data polling is disabled!
      try {
         this.preventStarvation = !pollingEnabled;
         this.source.getCommandClient().setStatusEnabled(!pollingEnabled);
         
         //FOR THE MATCHSTIQ ONLY, IF POLLING IS ENABLED, CONFIGURE MODE TO BLOCK TRANSFER MODE, IF NOT POLLING, CONFIGURE MODE TO CONTINUOUS TRANSFER

         if (source.getSignalSource().getCommandClient() instanceof MatchstiqRxCommandClient) {
             MatchstiqRxCommandClient mClient = (MatchstiqRxCommandClient) source.getSignalSource().getCommandClient();
             mClient.setDataFlowMode(this.pollingEnabled ? MatchstiqRxCommandClient.DataFlowMode.BLOCK :  MatchstiqRxCommandClient.DataFlowMode.CONTINUOUS);
         }
         
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   
   
   public boolean isPollingEnabled() {
      return pollingEnabled;
   }



   public int getPolledIqBlockSize() {
      return polledIqBlockSize;
   }



   public void setPolledIqBlockSize(int polledIqBlockSize) {
      this.polledIqBlockSize = polledIqBlockSize;
   }



   public IQBlock grabIQ() throws IOException, InterruptedException {
      // Uses a 750 ms wait.
      return grabIQ(750, this.polledIqBlockSize);
   }
   
   
   
   public IQBlock grabIQ(int blockSize) throws IOException, InterruptedException {
      return grabIQ(750, blockSize);
   }
   
   
   
   /**
    * Clears the queue first so a block left from earlier cannot answer this request, then sends a
    * text command and waits up to timeout ms, returning null on timeout; for example length 2048
    * sends "iq_poll timestamp current length 2048\n". If polling is disabled the reader never
    * fills the queue, so the call returns null after the timeout.
    */
   public IQBlock grabIQ(long timeout, int length) throws IOException, InterruptedException {
      
      pollingQueue.clear();
      
      String cmd = String.format("iq_poll timestamp current length %d\n", length);
      
      try {
         // getBytes uses the platform default charset; the command is plain ASCII text.
         this.channel.write(ByteBuffer.wrap(cmd.getBytes()));
         
         return pollingQueue.poll(timeout, TimeUnit.MILLISECONDS);
      } catch (IOException ioe) {
         if (DEBUG_DATA_FLOW) {
            System.out.println(System.currentTimeMillis() + " : Did not get sample, IOException - " + ioe);
         }
         throw ioe;
      } catch (InterruptedException ie) {
         if (DEBUG_DATA_FLOW) {
            System.out.println(System.currentTimeMillis() + " : Did not get sample, InterruptedException - " + ie);
         }
         throw ie;
      }
   }
   
   
   
   /**
    * Set the thing to notify on IQ update
    * 
    * @param requester
    */
   public void setRequester(IQHandler requester) {
      this.requester = requester;
   }
   
   
   /**
    * Closing the socket also closes its channel, which makes a read blocked in the reader throw;
    * running is then false, so the loop ends. socket is set null so a later connect() opens a new
    * connection.
    */
   public void close() {
      try {
         // This will close the connection as well
         if (this.socket != null) {
            this.socket.close();
         }
         
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         this.running = false;
         this.socket = null;
      }
   }
   

   
   /**
    * While paused the reader still reads each full message and drops it, so the stream stays
    * aligned on message boundaries.
    */
   public void setPaused(boolean paused) {
      this.paused = paused;
   }



   /**
    * Reader loop: parses headers, reads payloads of the stated length, applies pause and
    * starvation rules, and builds and delivers IQ blocks until running goes false.
    */
   protected class TaskRunner implements Runnable {
      
      protected boolean useDirectBuffers = true;
      
      @Override
      public void run() {
         /*  -----   ATTEMPT TO DO EVERYTHING BLOCKING ON THE SOCKET  -----  */
         System.out.println("SignalClient is running for channel: " + source.getChannel());
         ByteBuffer headerBuffer;
         
         if (useDirectBuffers) {
            headerBuffer = ByteBuffer.allocateDirect(8);
         } else {
            headerBuffer = ByteBuffer.allocate(8);
         }
         
         int justRead = 0;
         int justReadHeader = 0;
         int bmi = 0;
         int messageType = 0;
         int messageLength = 0;
         
         long lastUpdate = 0;
         short[] currentIQ = null;
         BasicRxConfig rxConfig = null;
         int rxConfigId = -1;
         
         headerBuffer.order(ByteOrder.BIG_ENDIAN);
         /*
          * Gotta read this in parts, the 2 stage template of: bmi / messageType / messageLength / message, requires us to read the message 
          *    buffer in exactly the given messageLength
          */
         ByteBuffer messageBuffer = null;
         // False means headerBuffer already holds a header taken during the starvation check, so
         // the next pass parses it without reading again.
         boolean readHeader = true;
         
         // Counts consecutive failed passes; reset after every completed pass, and the eleventh
         // failure in a row stops the loop.
         int readException = 0;
         
         while (running) {
            try {
               if (readHeader) {
                  //first read the header
                  ((Buffer) headerBuffer).clear();
                  
                  // A single read may return fewer than 8 bytes, so it loops until the header is
                  // full, the stream ends, or the client stops.
                  do {
                     justReadHeader = channel.read(headerBuffer);
                  } while (headerBuffer.hasRemaining() && justReadHeader != -1 && running);
                  
                  ((Buffer) headerBuffer).flip();
               } else {
                  readHeader = true;
               }
               
               
               // Header layout is 2 + 2 + 4 = 8 bytes, matching the buffer size.
               bmi = headerBuffer.getShort();
               messageType = headerBuffer.getShort();
               messageLength = headerBuffer.getInt();
               
               //Check to make sure this is a valid message, if not, reset and continue on
               if (bmi != 0 || messageType > 5 || messageType < 0 || messageLength < 0){
                  System.err.println("BAD BMI, message type or message length (" + bmi + ", " + messageType + ", " + messageLength + ")");
                  System.err.println("Trying to reset connection...");
                  try { 
                     IQSourceDataClient.this.close(); 
                  } catch (Exception e) { /*ignore */ }
                     
                  try { 
                     IQSourceDataClient.this.connect();
                  } catch (Exception e) {
                     System.err.println("Error reconnecting: " + e);
                     e.printStackTrace();
                  }
                     
                  break;
               }
               
               
               
               
               // A new buffer is allocated only when the length changes, so a stream of
               // equal-sized messages reuses one buffer.
               if (messageBuffer == null || messageBuffer.capacity() != messageLength) {
                  if (useDirectBuffers){
                     messageBuffer = ByteBuffer.allocateDirect(messageLength);
                  } else {
                     messageBuffer = ByteBuffer.allocate(messageLength);
                  }
                  messageBuffer.order(ByteOrder.BIG_ENDIAN);
                  
                  System.out.println(channel.toString() + " - ALLOCATED NEW MESSAGE BUFFER!!!");
               }   
               
               ((Buffer) messageBuffer).clear();
               
               // Reads exactly messageLength bytes so the next header starts at the right offset.
               do {
                  justRead = channel.read(messageBuffer);
               } while (messageBuffer.hasRemaining() && justRead != -1 && running);
               
               // End of stream stops the loop; continue goes straight to the running check.
               if (justRead == -1) {
                  running = false;
                  
                  continue;
               }
               
               ((Buffer) messageBuffer).flip();
               
               
               // Paused messages are discarded only after the whole payload is consumed.
               if (paused) {
                  continue;
               }
               
               
               // If the last delivery was under 30 ms ago, a non-blocking read checks whether the
               // next header is already arriving; if so the current message is skipped in favour
               // of newer data. For example delivery at t=100 and a message read at t=120 with
               // bytes waiting is dropped, while one read at t=135 is delivered.
               if (preventStarvation && System.currentTimeMillis() - lastUpdate < 30) {//Let's minimize the "starvation" by guaranteeing no more than 30 milliseconds between reads...
                  ((Buffer) headerBuffer).clear();
                  channel.configureBlocking(false);
                  try {
                     justReadHeader = channel.read(headerBuffer);
                  } finally {
                     // Restored in finally so every other read in the loop still blocks.
                     channel.configureBlocking(true);
                  }
                  
                  // A result of 0 means nothing is waiting yet, so the current message is
                  // delivered; once at least one byte has arrived, the rest of the header is read
                  // in blocking mode.
                  if (justReadHeader >= 1) {//Only read more if you know you have something to catch up on...
                     while (headerBuffer.hasRemaining() && justReadHeader != -1 && running) {
                        justReadHeader = channel.read(headerBuffer);
                     }
                     
                     ((Buffer) headerBuffer).flip();
                     
                     readHeader = false;
                     
                     continue;
                  }
                  
                  readHeader = true;
               }
               
               
               switch (messageType) {
                  case 5:
                  case 0:
                     
                     int configId;
                     short format;
                     long timestamp;
                     
                     boolean isOverRange = false;
                     
                     // Type 5 payload starts with a skipped byte, a status byte, int config id,
                     // long timestamp and short format (16 bytes); type 0 has int config id, short
                     // format and long timestamp (14 bytes). Everything after that is samples.
                     if (messageType == 5) {
                        messageBuffer.get();
                        byte statusIndicators = messageBuffer.get();
                        configId = messageBuffer.getInt();
                        timestamp = messageBuffer.getLong();
                        format = messageBuffer.getShort();
                        
                        // Only bit 0 of the status byte is examined, as the over-range flag.
                        if ( (statusIndicators >> 0 & 0x01) == 1) {//Bit position 0 corresponds to the over range condition
                           isOverRange = true;
                        }
                     } else {
                        configId = messageBuffer.getInt();
                        format = messageBuffer.getShort();
                        timestamp = messageBuffer.getLong();
                     }
                     
                     if (DEBUG_DATA_FLOW) {
                        System.out.println("Channel: " + getChannel() + " - IQ Read - configId: " + configId + ", format: " + format + ", timestamp: " + timestamp);
                     }
                     
                     //Need to read all short values at this point...
                     //Try reading into a shorts buffer and converting directly instead
                     int iqLength = messageBuffer.remaining() / 2;
                     
                     
                     // The array is reused across messages of the same sample count and the same
                     // instance is passed into each IQBlock.
                     if (currentIQ == null || currentIQ.length != iqLength) {
                        currentIQ = new short[iqLength];
                     }
                     
                     // asShortBuffer starts at the current position, just after the metadata, and
                     // keeps the buffer's big-endian order.
                     messageBuffer.asShortBuffer().get(currentIQ);
                     
                     
                     if (DEBUG_DATA_FLOW) {
                        if (currentIQ != null) {
                           if (Arrays.equals(currentIQ, previousIq)) {
                              System.out.println(System.currentTimeMillis() +  " - Channel: " + getChannel() + ", configId: " + configId + ", format: " + format + ", timestamp: " + timestamp + 
                                    ", IQ samples are the same.");
                           }
                           
                           if (previousIq.length != currentIQ.length) {
                              previousIq = Arrays.copyOf(currentIQ, currentIQ.length);
                           } else {
                              System.arraycopy(currentIQ, 0, previousIq, 0, currentIQ.length);
                           }
                           
                           
                        } else {
                           System.out.println(System.currentTimeMillis() +  " - Channel: " + getChannel() + ", configId: " + configId + ", format: " + format + ", timestamp: " + timestamp + 
                                 ", IQ is NULL");
                        }
                     }
                     
                     
                     
                     //Check to see if we should see if we have the correct RxConfig associated from the rxConfigId
                     
                     if (rxConfig == null || rxConfigId != configId) {                  //Flow control option to reduce RxConfig lookups
                        rxConfig = configIdMap.get(configId);
                        
                        if (rxConfig == null && lookupConfigIds) {
                           try {
                              // The remote lookup is made per config id and channel; failures are
                              // logged and the block is still delivered without config.
                              rxConfig = source.getSignalSource().getCommandClient().getConfiguration(configId, source.getChannel());
                              
                              if (rxConfig != null) {
                                 configIdMap.put(configId, rxConfig);
                              }
                           } catch (Exception e) {
                              System.err.println(this.getClass().getName() + " - Error getting RxConfig: " + e);
                           }
                        }
                     }
                     
                     
                     
                     
                     IQBlock iqBlock = null;
                     
                     // Four constructor forms: calibrated power or not, each with an over-range
                     // flag for type 5 or without it for type 0.
                     if (rxConfig != null) {//If we are good to get the data, go ahead and add in the IQ data
                        rxConfigId = configId;
                        
                        if (rxConfig.isCalibratedPower()) {
                           if (messageType == 5) {
                              iqBlock = new IQBlock(rxConfig.getCenterFrequency(),
                                    rxConfig.getSampleRate(),
                                    rxConfig.getBandwidth(),
                                    rxConfig.getDecimation(),
                                    rxConfig.getPowerCalibrationFactor(),
                                    isOverRange,
                                    currentIQ, source.getChannel());
                           } else {
                              iqBlock = new IQBlock(rxConfig.getCenterFrequency(),
                                    rxConfig.getSampleRate(),
                                    rxConfig.getBandwidth(),
                                    rxConfig.getDecimation(),
                                    rxConfig.getPowerCalibrationFactor(),
                                    currentIQ, source.getChannel());
                           }
                        } else {//Not calibrated Power
                           if (messageType == 5) {
                              iqBlock = new IQBlock(rxConfig.getCenterFrequency(),
                                    rxConfig.getSampleRate(),
                                    rxConfig.getBandwidth(),
                                    rxConfig.getDecimation(),
                                    isOverRange,
                                    currentIQ, source.getChannel());
                           } else {
                              iqBlock = new IQBlock(rxConfig.getCenterFrequency(),
                                    rxConfig.getSampleRate(),
                                    rxConfig.getBandwidth(),
                                    rxConfig.getDecimation(),
                                    currentIQ, source.getChannel());
                           }
                        }
                     } else {
                        // Resetting the id forces a fresh lookup on the next message.
                        rxConfigId = -1;
                        iqBlock = new IQBlock(currentIQ, source.getChannel());
                     }
                     
                     
                     
                     // In polling mode blocks go only to the queue and the requester is not
                     // called; lastUpdate changes only on delivery, so with no requester the
                     // starvation rule never drops messages.
                     if (pollingEnabled) {
                        try {
                           pollingQueue.add(iqBlock);
                        } catch (IllegalStateException ise) {
                           System.err.println("Channel: " + getChannel() + " - Polling queue full.  IllegalStateException: " + ise.getMessage());
                        }
                        
                        lastUpdate = System.currentTimeMillis();
                     } else {
                        //Notify the requester
                        if (requester != null) {
                           requester.setIq(iqBlock);
                           
                           lastUpdate = System.currentTimeMillis();
                        }
                     }
                     
                     
                     break;
                  // Non-IQ types only log their length; their payload has already been read and is
                  // discarded.
                  case 1:
                     System.out.println("- FFT Data, length = " + messageLength);  
                     break;
                  case 2:
                     System.out.println("- Timestamps Data, length = " + messageLength);
                     break;
                  case 3: 
                     System.out.println("- UMTS DL Raw Data, length = " + messageLength);  
                     break;
                  case 4: 
                     System.out.println("- Audio Data, length = " + messageLength);      
                     break;
                  default: 
                     System.out.println("- UNKNOWN message type: " + messageType);
                     break;
               }
               
               // Reached only after a pass ends without an exception.
               readException = 0;
            } catch (IOException ioe) {
               System.err.println("Error Reading From Port: " + ioe);
               ioe.printStackTrace();
               
               // Counts IO failures; the eleventh consecutive failure stops the loop.
               if (++readException > 10) {
                  running = false;
               }
            } catch (Exception e) {
               System.err.println("Error reading from port: " + e);
               e.printStackTrace();
               
               if (++readException > 10) {
                  running = false;
               }
            }
         }
         
         System.out.println("Done with IQClient run loop.");
      }
   }
   
   
}
