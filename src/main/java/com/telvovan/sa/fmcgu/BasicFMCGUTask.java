/*
 * Adapts one unit's command and data connections to the FFTDataController interface. In client
 * mode it connects to address:port for commands and port + 1 for data; in server mode it listens
 * on those two ports and accepts one connection on each. After start(), a single Runner thread
 * issues the commands, applying the center and rate requests recorded by the setters and asking
 * for IQ captures, while the data reader's thread delivers each frame through handleIQ() tagged
 * with the current settings. The volatile fields are the state shared between caller threads, the
 * Runner and the data reader.
 */
package com.telvovan.sa.fmcgu;

import com.telvovan.io.ConnectionRequester;
import com.telvovan.mobile.sa.DataControllerProvider;
import com.telvovan.sa.util.SweepController;
import com.telvovan.tech.rf.FFTDataController;
import com.telvovan.tech.rf.FFTHandler;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.IQHandler;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasicFMCGUTask implements DataControllerProvider, FFTDataController, FMCGUIQHandler
{
    protected String address;
    protected int port;
    
    protected IQHandler iqHandler;
    protected FFTHandler fftHandler;
    
    /**
     * Runs the single Runner loop that issues command-socket traffic after start().
     */
    protected ExecutorService pool = Executors.newSingleThreadExecutor();

    /**
     * Runs the teardown from close() off the caller's thread.
     */
    private ExecutorService commandPool = Executors.newSingleThreadExecutor();
    /**
     * Last center frequency and sample rate accepted by the unit, -1 while unknown; read by the
     * data reader thread when tagging IQ blocks.
     */
    protected volatile long curentCenterFrequency = -1;
    protected volatile long currentSampleRate = -1;
    protected BasicFMCGUCommandClient commandClient = null;
    protected BasicFMCGUDataReader dataReader = null;
    
    protected volatile boolean running = false;
    /**
     * While true the Runner sweeps and the public setters ignore requests.
     */
    protected volatile boolean sweepActive = false;
    /**
     * Suppresses capture requests while the Runner still applies pending settings.
     */
    protected volatile boolean paused = false;

    protected ConnectionRequester<DataControllerProvider> connectionRequester = null;
    
    private final Object waitObject = new Object();

    protected boolean serverMode = false;
    ServerSocket commandServer = null;
    ServerSocket dataServer = null;
    protected BasicFMCGUCommandClient.FMCGUHostType hostType = BasicFMCGUCommandClient.FMCGUHostType.UNKNOWN;
    
    /**
     * Server mode: the unit connects in, to port for commands and port + 1 for data; the clients
     * are created in start().
     */
    public BasicFMCGUTask(int port)
    {
        this.address = null;
        this.port = port;
        System.out.println("Creating FMCGU client for (" + address + ", " + port + ")");
        serverMode = true;
    }
    
    public BasicFMCGUTask(String address, int port)
    {
        this.address = address;
        this.port = port;
        
        System.out.println("Creating FMCGU client for (" + address + ", " + port + ")");
        
        this.commandClient = new BasicFMCGUCommandClient(address, port);
        // Data uses the port just after the command port.
        this.dataReader = new BasicFMCGUDataReader(this, address, port + 1);
    }
    
    public void setSweepActive(boolean sweepActive)
    {
        this.sweepActive = sweepActive;
    }
    
    public void setIqHandler(IQHandler iqHandler)
    {
        this.iqHandler = iqHandler;
    }
    
    public void setFFTHandler(FFTHandler fftHandler)
    {
        this.fftHandler = fftHandler;
    }

    /**
     * Empty here; it is called after every change to the current center or sample rate.
     */
    protected void publishConfigurationUpdate()
    {
    }

    public void setConnectionRequester(ConnectionRequester connectionRequester)
    {
        this.connectionRequester = connectionRequester;
    }

	@Override
	public void handleIQ(short[] iq) {
		// Runs on the data reader thread; the block is tagged with whatever center and rate are
		// current when the frame arrives.
		if (iqHandler != null) {
			iqHandler.setIq(new IQBlock(curentCenterFrequency, currentSampleRate, iq));
		}
	}
	
	/**
	 * Each pass either runs a sweep or applies pending settings and requests one IQ capture, with
	 * a 10 ms pause between passes, until running is cleared.
	 */
	protected class Runner implements Runnable
	{
		public Runner()
		{
		}
		
		@Override
		public void run()
		{
			while (running)
			{
				if (sweepActive)
				{
					// runSweep() returns only once the sweep is turned off, the task stops or the
					// connection drops; continue skips the pause.
					runSweep();
					continue;
				}
				else
				{
					// Make sure we know current center and sample rate
		        	if (curentCenterFrequency == -1 || currentSampleRate == -1)
		        	{
		                // Re-queried on every pass until both are known, e.g. after an earlier
		                // read returned -1. Seeding the pending values from them keeps the code
		                // below from writing settings the unit already has.
		                curentCenterFrequency = commandClient.getCenterFrequency();
		                currentSampleRate = commandClient.getSampleRate();
		                if (curentCenterFrequency != -1 && currentSampleRate != -1)
		                {
		                    newFrequency = curentCenterFrequency;
		                    newSampleRate = currentSampleRate;
		                    if (iqHandler != null)
		                        iqHandler.setConfiguration(curentCenterFrequency, currentSampleRate);
		                    publishConfigurationUpdate();
		                } 
		        	}
					
					// set, if requested and needed
		        	if (newFrequency != -1 && newFrequency != curentCenterFrequency)
		        	{
		        		try
		        		{
			        		// The current value changes only after the unit accepts the write, so
			        		// a failed write stays pending and is retried on the next pass.
			        		commandClient.setCenterFrequency(newFrequency);
			        		curentCenterFrequency = newFrequency;
		        		}
		        		catch (Exception e)
		        		{
		        			e.printStackTrace();
		        		}
		        	}
		        	if (newSampleRate != -1 && newSampleRate != currentSampleRate)
		        	{
		        		try
		        		{
			        		commandClient.setSampleRate(newSampleRate);
			        		currentSampleRate = newSampleRate;
		        		}
		        		catch (Exception e)
		        		{
		        			e.printStackTrace();
		        		}
		        		
		        	}
					
					try
					{
						// When paused no capture is requested, but the loop keeps running and
						// settings are still applied.
						if (!paused)
							commandClient.grabIQ();
					}
					catch (FMCGUCommandFailedException cfe)
					{
						// After a failed capture the loop waits one second before trying again.
						System.err.println("Failed to grab IQ: " + cfe.getMessage());
						try
						{
							Thread.sleep(1000L);
						}
						catch (Exception e)
						{
						}
					}
					catch (Exception e)
					{
						try
						{
							Thread.sleep(1000L);
						}
						catch (Exception e2)
						{
						}
					}
				}
				try
				{
					Thread.sleep(10);
				}
				catch (Exception e)
				{
				}
			}
		}

        /**
         * Steps the center frequency from 300 MHz to 1 GHz in increments equal to the sample rate,
         * so consecutive captures tile the band, then wraps back to the start. With the default 10
         * MHz step that is 71 centers (300, 310, ... 1000 MHz); with the 50 MHz step for FMC_1RX
         * it is 15.
         */
        public void runSweep()
        {
        	final long START_FREQ = 300000000L;
        	final long END_FREQ = 1000000000L;        	
        	int STEP_SAMPLERATE = 10000000;
        	
        	switch (hostType)
        	{
	        	case FMC_1RX:
	        		STEP_SAMPLERATE = 50000000;
	        		break;
	        		
	        	// UNKNOWN also falls here and keeps the 10 MHz step.
	        	case RUSH:
	        	default:
	        		// keep default
	        	
        	}
        	 
        	long currentFreq = START_FREQ;
            try
            {
            	// Set once per sweep; if it fails the sweep continues and currentSampleRate keeps
            	// its previous value.
            	commandClient.setSampleRate(STEP_SAMPLERATE);
            	currentSampleRate = STEP_SAMPLERATE;
            	publishConfigurationUpdate();
            }
			catch (FMCGUCommandFailedException cfe)
			{
				System.err.println("Failed to set sample rate: " + cfe.getMessage());
			}

			while (sweepActive && running && isConnected())
            {
				// 1000 MHz itself is still captured; only the next step, 1010 MHz with a 10 MHz
				// step, wraps to 300 MHz.
				if (currentFreq > END_FREQ)
					currentFreq = START_FREQ;
            	
				try
				{
					commandClient.setCenterFrequency(currentFreq);
					// Updated only on success, so IQ blocks stay tagged with the last center the
					// unit accepted.
					curentCenterFrequency = currentFreq;
	            	publishConfigurationUpdate();
				}
				catch (FMCGUCommandFailedException cfe)
				{
					System.err.println("Failed to set center frequency: " + cfe.getMessage());
				}
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {}
				
				try
				{
					commandClient.grabIQ();
				}
				catch (FMCGUCommandFailedException cfe)
				{
					System.err.println("Failed to grab IQ: " + cfe.getMessage());
				}
				
				// step by one sample-rate width
				currentFreq += STEP_SAMPLERATE;
            }
        }
		
	}
	
   	/**
   	 * Connects or accepts both channels, records the unit's current settings and host type, then
   	 * starts the Runner; success or failure is reported to the connection requester.
   	 */
   	public void start()
   	{
   	    try
   	    {
   	        if (serverMode)
   	        {
   	            commandServer = new ServerSocket(port);
   	            dataServer = new ServerSocket(port + 1);
   	            System.out.println("Creating Command Client from ServerSocket....");
   	            // Blocks until the unit connects to the command port, then likewise for the data
   	            // port, in that order.
   	            Socket commandClientSocket = commandServer.accept();
   	            commandClient = new BasicFMCGUCommandClient(commandClientSocket);
   	            System.out.println("Creating Data Client from ServerSocket....");
   	            Socket dataClientSocket = dataServer.accept();
   	            dataReader = new BasicFMCGUDataReader(this, dataClientSocket);
   	            
               dataReader.start();
   
               try
               {
                   // Each listening socket is closed after one accepted connection, so no further
                   // connections are taken.
                   commandServer.close();
               }
               catch (Exception e)
               {
                   e.printStackTrace();
               }
               finally
               {
                   commandServer = null;
               }
               
               try
               {
                   dataServer.close();
               }
               catch (Exception e)
               {
                   e.printStackTrace();
               }
               finally
               {
                   dataServer = null;
               }
               
   
   	        }
   	        else
   	        {
   	            System.out.println("Connecting to command client...");
   	            // Connecting here makes an unreachable command port fail start() rather than the
   	            // first later command.
   	            commandClient.connect();
   	            System.out.println("Connecting to data reader...");
   	            // The data connection is opened on the reader's own thread, so a failure there is
   	            // only logged and does not fail start().
   	            dataReader.start();
   	        }
   	        
            // Set before the Runner is submitted, because its loop exits at once while running is
            // false.
            running = true;
            
            curentCenterFrequency = commandClient.getCenterFrequency();
            
            currentSampleRate = commandClient.getSampleRate();
            
            try
            {
            	// The host type decides the fixed rate chosen by setSampleRate() and the step used
            	// by runSweep().
            	hostType = commandClient.getHostType();
            }
			catch (Exception e)
			{
				e.printStackTrace();
			}
            
            if (curentCenterFrequency != -1 && currentSampleRate != -1)
            {
                // If either query failed, nothing is seeded and the Runner retries the queries on
                // its first pass.
                newFrequency = curentCenterFrequency;
                newSampleRate = currentSampleRate;
                if (iqHandler != null)
                    iqHandler.setConfiguration(curentCenterFrequency, currentSampleRate);
                publishConfigurationUpdate();
            }
    
            pool.submit(new Runner());
            
            if (connectionRequester != null)
                connectionRequester.handleConnected(this);
   	    }
   	    catch (Exception e)
   	    {
   	        System.err.println("Failed to start FMCGU Clients");
   	        e.printStackTrace();
   	        // On any failure the Runner is never submitted and the requester is notified with
   	        // false and the error message.
   	        running = false;
   	        
   	        if (connectionRequester != null)
   	            connectionRequester.handleDisconnected(false, "Failed to start FMCGU Clients: " + e.getMessage());
   	    }
   	}
   	
    @Override
    public FFTDataController getController()
    {
        return this;
    }
    
    @Override
    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    @Override
	public boolean isConnected()
    {
        return commandClient.isConnected();
    }
    
    @Override
	public void close() {
		// Clearing running ends the Runner loop after its current pass.
		running = false;

        // Teardown runs on commandPool so close() returns without waiting for sockets to close;
        // each step swallows its own exception, for example from listening sockets that are
        // already null, so the later steps still run.
        commandPool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    commandClient.close();
                }
                catch (Exception e) { }
                finally
                {
                    commandClient = null;
                }
                
                try
                {
                    dataReader.stop();
                }
                catch (Exception e) { }
                finally
                {
                    dataReader = null;
                }
    
                try
                {
                    commandServer.close();
                }
                catch (Exception e) {}
                finally
                {
                    commandServer = null;
                }
    
                try
                {
                    dataServer.close();
                }
                catch (Exception e) {}
                finally
                {
                    dataServer = null;
                }            
                
                if (connectionRequester != null)
                    connectionRequester.handleDisconnected(true, "");                
            }
        });
        // shutdown lets the queued teardown finish but accepts no new tasks; neither pool is
        // waited on.
        commandPool.shutdown();
        pool.shutdown();
	}

    /**
     * Pending settings from the setters, -1 while none; the Runner writes a value whenever it
     * differs from the current one, so it stays pending until a write succeeds.
     */
    protected volatile long newFrequency = -1;
    protected volatile long newSampleRate = -1;
    
    @Override
    public void setCenterFrequency(long centerFrequency)
    {
        // Requests made during a sweep are dropped, not queued.
        if (sweepActive)
        {
            System.err.println("setCenterFrequency rejected because sweep in progress");
            return;
        }
        else
        {
            // round down to a whole MHz
            long freq = (centerFrequency / 1000000) * 1000000;
            // Integer division truncates to whole MHz, e.g. 915,432,100 becomes 915,000,000; the
            // Runner sends it on a later pass.
            newFrequency = freq;
        }
    }

    @Override
    public long getCenterFrequency()
    {
        return curentCenterFrequency;
    }
    
    @Override
    public void setSampleRate(long sampleRate)
    {
        if (sweepActive)
        {
            return;
        }
        else
        {
        	long sr = sampleRate;
            // The requested value is replaced by the single rate each host type uses: 50 MHz for
            // FMC_1RX and 10 MHz for RUSH or UNKNOWN, e.g. a 20 MHz request on RUSH becomes 10
            // MHz.
            switch (hostType)
            {
            	case FMC_1RX:
            	{
	            	if (sr != 50000000L) {
	            		sr = 50000000L;	            		
	            	}
					break;
            	}
            	
            	case RUSH:
            	default:
            	{
            		if (sr != 10000000L) {
            			sr = 10000000L;
            		}
            	}
            }
        	
            // No request is recorded if the unit already runs at that rate.
            if (sr != currentSampleRate)
            	newSampleRate = sr; 
        }        
    }
    
    
    @Override
    public long getSampleRate()
    {
        return currentSampleRate;
    }

	@Override
	public void setFftSize(int fftSize) {
		// Ignore
	}

	@Override
	public int getFftSize() {
		// Fixed at 1024, matching the reader's FRAME_SIZE samples per block; setFftSize() ignores
		// changes.
		return 1024;
	}

	@Override
	public boolean isSweepSupported() {
		return false;
	}

	@Override
	public SweepController getSweepController() {
		return null;
	}

 
}
