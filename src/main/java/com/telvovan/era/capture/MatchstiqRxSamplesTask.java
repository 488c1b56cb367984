/*
 * Runs one remote RF capture on a Matchstiq over SSH on a background thread and reports progress
 * and the outcome to a CaptureRequester. The caller sets the address, configuration, sample count
 * and output files, then calls start(); TaskRunner then connects, stops the SRFS process, reads
 * GPS, runs rx_samples into a remote temp file, and downloads and deletes that file. It then
 * optionally uploads a bundled reg_test, reads a 1PPS register and writes a metadata text file.
 * Every exit path restarts SRFS if enabled, disconnects and clears the running flag.
 */
package com.telvovan.era.capture;

import com.telvovan.gps.BasicGpsInformation;
import com.telvovan.gps.GpsInformation;
import com.telvovan.gps.nmea.NmeaMessage;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;
import com.telvovan.ssh.BasicSSH;
import com.telvovan.ssh.BasicSSHException;
import com.telvovan.ssh.FileTransferProgressHandler;
import com.telvovan.ssh.SSHCommandOutputHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class MatchstiqRxSamplesTask
{
	/**
	 * Milliseconds to sleep after pkill so SRFS can exit before rx_samples opens the radio.
	 */
	public static final long SLEEP_AFTER_SRFS_KILL = 2000;
	
	/**
	 * These static switches are read once when the class loads; Boolean.getBoolean is true only
	 * when the property text is "true", in any letter case.
	 */
	public static final boolean EXCLUDE_WARP_VOLTAGE = Boolean.getBoolean("rx_samples.exclude_warp_voltage");
	public static final boolean EXCLUDE_IQ_TYPE_VOLTAGE = Boolean.getBoolean("rx_samples.exclude_iq_type");
	/**
	 * Null when the property is unset, and then nothing extra is appended to the rx_samples
	 * command.
	 */
	public static final String EXTRA_RX_SAMPLES_PARAMS = System.getProperty("rx_samples.append", null);
	
	protected File metadataFile;
	
	/**
	 * Unlike the static switches above, these defaults are read from system properties each time
	 * an instance is constructed.
	 */
	protected int sshPort = Integer.getInteger("matchstiq_ssh_port", 22);
	
	protected String username = System.getProperty("matchstiq_ssh_username", "root");
	protected String password = System.getProperty("matchstiq_ssh_password", "root");
	
	protected String srfsName = System.getProperty("rx_samples.srfs", "srfs_rx");
	
	protected String rxSamplesFullPath = System.getProperty("rx_samples.path", "/root/test_apps/rx_samples");
	protected String gpsTestFullPath = System.getProperty("gps_test.path", "/root/test_apps/gps_test");
	
	// Upload a temporary copy of reg_test to the Matchstiq at capture time for the 1PPS
	// measurement and remove it again afterwards
	protected boolean useTempRegTest = !Boolean.getBoolean("use_local_reg_test");
	protected String regTestPath = System.getProperty("reg_test.path", "/root/test_apps/reg_test");
	/**
	 * Remote file that rx_samples writes into; scpCaptureAndCleanup downloads it to outputFile and
	 * then deletes it.
	 */
	protected String tempRemoteFile = "/tmp/capture.bin";
	
	/**
	 * Inner gates checked inside killSrfs() and restartSrfs(); run() first checks the matching
	 * *Enabled flag, so an action happens only when both are true.
	 */
	protected boolean killSrfs = true;
	protected boolean restartSrfs = true;
	
	/**
	 * Set by start() before the thread exists, so a second start() from the same thread returns
	 * early; cleared in run's finally block.
	 */
	protected boolean running = false;
	
	protected MatchstiqRxConfig config = null;
	protected File outputFile = null;
	protected String address = "";
	/**
	 * Inserted unchanged into the SRFS restart command, so -1 is sent if setSrfsPort is never
	 * called.
	 */
	protected int srfsPort = -1;

	protected CaptureRequester requester = null;
	
	/**
	 * Passed to rx_samples as the argument that follows the center frequency.
	 */
	protected long totalSamples = 0;
	
	protected boolean restartSrfsEnabled = true;
	protected boolean killSrfsEnabled = true;
	/**
	 * Gates the GPS read, the reg_test upload, the one-second wait, the 1PPS read and the metadata
	 * file together.
	 */
	protected boolean metadataEnabled = true;

	
	public MatchstiqRxSamplesTask()
	{
	}
	
	public void start()
	{
		if (running)
		{
			System.err.println("Capture already running...");
			return;
		}
		
		this.running = true;
		new Thread(new TaskRunner()).start();
	}
	
	public boolean isRunning()
	{
		return this.running;
	}
	
	public void setTotalSample(long totalSamples)
	{
		this.totalSamples = totalSamples;
	}
	
	public void setConfig(MatchstiqRxConfig config)
	{
		this.config = config;
	}
	
	public void setOutputFile(File outputFile)
	{
		this.outputFile = outputFile;
	}
	
	public File getOutputFile()
	{
		return this.outputFile;
	}
	
	public void setMetadataFile(File metadataFile)
	{
		this.metadataFile = metadataFile;
	}
	
	public File getMetadataFile()
	{
		return this.metadataFile;
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public void setSrfsPort(int port)
	{
		this.srfsPort = port;
	}
	
	public void setRequester(CaptureRequester requester)
	{
		this.requester = requester;
	}
	
	protected boolean isSrfsRestartEnabled()
	{
		return this.restartSrfsEnabled;
	}
	
	public void setSrfsRestartEnabled(boolean restartSrfsEnabled)
	{
		this.restartSrfsEnabled = restartSrfsEnabled;
	}

	protected boolean isSrfsKillEnabled()
	{
		return this.killSrfsEnabled;
	}
	
	public void setSrfsKillEnabled(boolean killSrfsEnabled)
	{
		this.killSrfsEnabled = killSrfsEnabled;
	}
	
	
	/**
	 * Holds the SSH session for one capture; its methods are called in a fixed order from run()
	 * and all share the ssh field.
	 */
	protected class TaskRunner implements Runnable
	{
		protected BasicSSH ssh = null;
		/**
		 * Tells restartSrfs whether to launch SRFS; it is also set when killing is disabled, so a
		 * restart still runs in that case.
		 */
		protected boolean srfsKilled = false;
		
		public TaskRunner()
		{
			super();
		}

		/**
		 * Any exception from a step skips the remaining steps and jumps to the finally block; only
		 * the helpers that catch their own errors let the capture continue.
		 */
		@Override
		public void run()
		{
			running = true;
			
			if (requester != null)
				requester.handleCaptureStarting();
			
			System.out.println("MatchstiqRxSamplesTask running...");
			
			boolean normal = false;
			int failCount = 0;
			String errorMessage = null;
			
			try
			{
				connect();
				
				// With kill disabled, srfsKilled is still marked true so the finally block will
				// launch SRFS anyway.
				if (killSrfsEnabled)
					killSrfs();
				else
					srfsKilled = true;
				
				// Taken before the GPS read and the capture, so the metadata Date is the moment
				// the capture was requested.
				long timestamp = System.currentTimeMillis();
				GpsInformation gpsInfo = null;
				if (metadataEnabled)
					gpsInfo = getGpsInformation();
				
				runRxSamples();
				long rxSampleEndTime = System.currentTimeMillis();

				scpCaptureAndCleanup();

				// reg_test is uploaded only after the capture file has been downloaded and
				// removed, which keeps it out of the capture's time window.
				if (metadataEnabled && useTempRegTest)
				{
					uploadTempRegTest();
				}
				
				if (metadataEnabled)
				{
					// Wait until at least one second has passed since rx_samples finished
					long cleanupTime = System.currentTimeMillis() - rxSampleEndTime;
					if (cleanupTime < 1000)
					{
						try
						{
							Thread.sleep(1000 - cleanupTime);
						}
						catch (Exception ignore) {}
					}
				}
				
				long onepps = 0;
				if (metadataEnabled)
					onepps = getOnePPS();
				
				if (metadataEnabled)
					createMetadata(timestamp, gpsInfo, onepps);
				
				// Depends only on useTempRegTest, not on metadataEnabled, so the rm is sent even
				// when no upload happened.
				if (useTempRegTest)
				{
					deleteTempRegTest();
				}
				
				normal = true;
			}
			catch (Exception e)
			{
				normal = false;
				
				// The message passed to the requester is "Capture Failed: " followed by the
				// exception's toString.
				if (failCount == 0)
					errorMessage = "Capture Failed: " + e;
				
				e.printStackTrace();
			}
			finally
			{
				// SRFS is restarted before the disconnect because the restart command needs the
				// open session.
				if (restartSrfsEnabled)
				{
					try
					{
						restartSrfs();
					}
					catch (Exception e)
					{
						System.err.println("Failed to restart SRFS?");
						e.printStackTrace();
					}
				}
				else
					System.out.println("SRFS restart disabled...");
				
				disconnect();
				
				// running is cleared before the callback, so the requester may start a new capture
				// from inside handleCaptureEnded.
				running = false;
				
				if (requester != null)
					requester.handleCaptureEnded(normal, errorMessage);
			}
		}
		
		protected void connect()
			throws
				BasicSSHException
		{
			if (requester != null)
				requester.handleMajorStatus("Connecting to Matchstiq...");
			
			ssh = new BasicSSH();
			ssh.setHost(address);
			ssh.setPort(sshPort);
			ssh.setUsername(username);
			ssh.connect(password);
		}
		
		/**
		 * pkill matches processes by name, so every process whose name matches srfsName is
		 * signalled.
		 */
		protected void killSrfs()
			throws
				BasicSSHException
		{
			if (killSrfs)
			{
				if (requester != null)
					requester.handleMajorStatus("Killing SRFS...");
					
				ssh.sendSingleCommand("pkill " + srfsName);
				
				srfsKilled = true;
				
				// Give SRFS time to exit
				try { Thread.sleep(SLEEP_AFTER_SRFS_KILL); } catch (Exception ignore) {}
			}
		}
		
		/**
		 * Failures here are printed and swallowed, so a missing reg_test makes only the later 1PPS
		 * read fail, not the capture.
		 */
		protected void uploadTempRegTest()
		{
			if (requester != null)
				requester.handleMajorStatus("Preparing error calculation...");
			File tempRegTestFile = null;
			FileOutputStream fos = null;
			InputStream is = null;
			
			try
			{
				tempRegTestFile = File.createTempFile("mrt", ".tmp");
				fos = new FileOutputStream(tempRegTestFile);
				
				byte[] buffer = new byte[8192];
				int total = 0;
				
				is = MatchstiqRxSamplesTask.class.getResourceAsStream("/com/telvovan/era/capture/reg_test");
				while ((total = is.read(buffer)) != -1)
				{
					fos.write(buffer, 0, total);
				}
				
				try
				{
					fos.close();
					is.close();
				}
				catch (Exception ignore) {}
				
				// The file is first copied from the classpath to a local temp file because the
				// upload takes a File; the progress handler is a no-op.
				ssh.uploadFile(tempRegTestFile, "/tmp/rt", new FileTransferProgressHandler()
				{
					@Override
					public void handleProgress(double progress)
					{
					}
				});
				
				tempRegTestFile.delete();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try { if (fos != null) fos.close(); } catch (Exception ignore) {}
				try { if (is != null) is.close(); } catch (Exception ignore) {}
				if (tempRegTestFile != null)
					tempRegTestFile.delete();
			}
			
			try
			{
				// Sent even if the upload failed, in which case chmod fails on the remote side and
				// the error is only logged.
				ssh.sendSingleCommand(String.format("chmod +x %s", "/tmp/rt"));
			}
			catch (Exception e)
			{
				System.err.println("Something went wrong when trying to remove temp file: " + e);
				e.printStackTrace();
			}
		}
		
		/**
		 * Removes the /tmp/rt copy; errors are logged so a failed cleanup never fails the capture.
		 */
		protected void deleteTempRegTest()
		{
			if (requester != null)
				requester.handleMajorStatus("Running final cleanup...");
			
			try
			{
				ssh.sendSingleCommand(String.format("rm %s", "/tmp/rt"));
			}
			catch (Exception e)
			{
				System.err.println("Something went wrong when trying to remove temp file: " + e);
				e.printStackTrace();
			}
		}
		
		protected void createMetadata(long timestamp, GpsInformation gpsInfo, long onepps)
		{
			writeMetadataFile(timestamp, config, gpsInfo, onepps);
		}
		
		/**
		 * Returns null if the algorithm or the read fails; toHashStr turns null into an empty
		 * string in the metadata.
		 */
		protected byte[] computeMd5(File f)
		{
			byte[] result = null;
			
			try
			{
				result = this.digest(f, MessageDigest.getInstance("MD5"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return result;
		}

		protected byte[] computeSha1(File f)
		{
			byte[] result = null;
			
			try
			{
				result = this.digest(f, MessageDigest.getInstance("SHA-1"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return result;
		}

		/**
		 * Returns null when the file is null or missing, or when reading throws, rather than a
		 * partial hash.
		 */
		protected byte[] digest(File f, MessageDigest md)
		{
			byte[] result = null;
			
			if (f != null && f.exists() && md != null)
			{
				FileInputStream fis = null;
				
				try
				{
					fis = new FileInputStream(f);
					
					byte[] buffer = new byte[8192];
					int total = 0;
					
					// Loops while available() reports unread bytes, feeding each read's byte count
					// into the digest.
					while (fis.available() > 0)
					{
						total = fis.read(buffer);
						md.update(buffer, 0, total);
					}
					
					result = md.digest();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (fis != null)
					{
						try { fis.close(); } catch (Exception ignore) {}
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Each byte becomes two lowercase hex digits; bytes {0x0a, (byte) 0xff} give "0aff", since
		 * %02x prints a negative byte as its unsigned value.
		 */
		public String toHashStr(byte[] hash)
		{
			if (hash == null || hash.length == 0)
				return "";
			
			Formatter formatter = new Formatter();
		    for (byte b : hash)
		        formatter.format("%02x", b);
		    return formatter.toString();
		}
		
		/**
		 * Never returns null: lines that fail to parse are skipped, and after a failed command the
		 * object holds only what parsed before the failure, possibly nothing.
		 */
		protected GpsInformation getGpsInformation()
		{
			if (requester != null)
				requester.handleMajorStatus("Obtaining GPS...");
			
			final BasicGpsInformation currentMessage = new BasicGpsInformation();
			
			try
			{
				// gps_test is called with arguments 8192 and 3; every NMEA sentence it prints
				// updates the same shared object, so later sentences overwrite earlier fields.
				this.ssh.sendSingleCommand(String.format("%s 8192 3", gpsTestFullPath), new SSHCommandOutputHandler()
				{
					@Override
					public void handleStandardOut(String line)
					{
						try
						{
							NmeaMessage nm = NmeaMessage.parse(line);
							if (nm != null)
								nm.update(currentMessage);
						}
						catch (Exception ignore) {}
					}
					
					@Override
					public void handleStandardError(String line)
					{
					}
				}, 1000 * 10);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return currentMessage;
		}
		
		protected long getOnePPS()
		{
			if (requester != null)
				requester.handleMajorStatus("Calculating frequency error...");
			
			// A one-element array so the anonymous handler can update it; Long.MAX_VALUE stays as
			// the "no reading" marker checked in writeMetadataFile.
			final long[] error = { Long.MAX_VALUE };
			
			// Uses the uploaded /tmp/rt copy when useTempRegTest is on, otherwise the reg_test
			// already on the device.
			String rtp = regTestPath;
			if (useTempRegTest)
				rtp = "/tmp/rt";
			
			try
			{
				String cmd = String.format("%s raw r 0x200; sleep 1;", rtp);
				this.ssh.sendSingleCommand(cmd, new SSHCommandOutputHandler()
				{
					@Override
					public void handleStandardOut(String line)
					{
						System.out.println("REG_TEST> " + line);
						if (line != null && line.contains("data=0x"))
						{
							// Takes everything after "data=0x" as hex, so any text after the
							// number on that line makes parseLong throw.
							String valueStr = line.substring(line.indexOf("data=0x") + "data=0x".length());
							
							System.out.println("VALUE: " + valueStr);
							
							 long v = Long.parseLong(valueStr, 16);
							 
							 System.out.println("     : " + v);
							 
							 // Keeps the half-value closest to the sample rate; for a rate of
							 // 40000000 and data=0x4C4B408 (80000008), v/2 is 40000004, a 4 Hz
							 // error, and the first reading always beats the MAX_VALUE marker.
							 if (Math.abs(v / 2 - config.getSampleRate()) < Math.abs(error[0] - config.getSampleRate()))
								 error[0] = v / 2;
							 
							 System.out.println("Freq Error: " + (v / 2 - config.getSampleRate()));
						}
					}
					
					@Override
					public void handleStandardError(String line)
					{
					}
				}, 1000 * 10);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return error[0];
		}
		
		/**
		 * Does nothing when metadataFile is null; write errors are printed, and the stream is
		 * closed in every case.
		 */
		protected void writeMetadataFile(long timestamp, MatchstiqRxConfig rxConfig, GpsInformation gpsInfo, long onepps)
		{
			if (metadataFile != null)
			{
				if (requester != null)
					requester.handleMajorStatus("Generating metadata file...");
				
				PrintStream out = null;
				
				try
				{
					out = new PrintStream(metadataFile);
					
					out.println("# General");
					out.println(String.format("Date: %s", new Date(timestamp).toString()));
					out.println(String.format("Hardware: %s", "Matchstiq"));
					
					out.println();
					out.println("# Recording");
					// outputFile must be set, since its name, length and hashes are written here.
					out.println(String.format("Filename: %s", outputFile.getName()));
					out.println(String.format("Recording Length: %d bytes", outputFile.length()));
					out.println(String.format("MD5: %s", toHashStr(computeMd5(outputFile))));
					out.println(String.format("SHA-1: %s", toHashStr(computeSha1(outputFile))));

					out.println();
					out.println("# Configuration");
					out.println(String.format("Center Frequency: %d hz", rxConfig.getCenterFrequency()));
					out.println(String.format("Sample Rate: %d hz", rxConfig.getSampleRate()));
					out.println(String.format("Preselect Filter: %s", rxConfig.getPreselectFilter().toString()));
					out.println(String.format("Lowpass Filter: %d hz", rxConfig.getRxLowpassFilter()));
					out.println(String.format("Front LNA: %s", rxConfig.isFrontLnaEnabled() ? "enabled" : "disabled"));
					out.println(String.format("2nd LNA Gain: %d", rxConfig.getSecondLnaGain()));
					out.println(String.format("RX VGA1 Gain: %d", rxConfig.getRxvga1Gain()));
					out.println(String.format("RX VGA2 Gain: %d", rxConfig.getRxvga2Gain()));
					out.println(String.format("Step Attenuation: %f", rxConfig.getStepAttenuation()));
					out.println(String.format("Warp Voltage: %d", rxConfig.getWarpVoltage()));

					out.println();
					out.println("# GPS");
					out.println(String.format("Fix: %s", gpsInfo.isFixAvailable() ? "valid" : "invalid"));
					
					if (gpsInfo.isTimeAvailable())
						out.println(String.format("GPS Time: %s", new Date(gpsInfo.getTime()).toString()));
					
					if (gpsInfo.isLatitudeAvailable())
						out.println(String.format("Latitude: %f", gpsInfo.getLatitude()));
					
					if (gpsInfo.isLongitudeAvailable())
						out.println(String.format("Longitude: %f", gpsInfo.getLongitude()));
					
					if (gpsInfo.isAltitudeAvailable())
						out.println(String.format("Altitude: %f meters", gpsInfo.getAltitude()));

					if (gpsInfo.isHeadingAvailable())
						out.println(String.format("Heading: %f degrees", gpsInfo.getHeading()));

					if (gpsInfo.isSpeedAvailable())
						out.println(String.format("Speed: %f m/s", gpsInfo.getSpeed()));

					if (gpsInfo.isSatelliteCountAvailable())
						out.println(String.format("Satellites: %d", gpsInfo.getSatelliteCount()));
					
					if (gpsInfo.isHdopAvailable())
						out.println(String.format("HDOP: %f", gpsInfo.getHdop()));
					
					if (gpsInfo.isVdopAvailable())
						out.println(String.format("VDOP: %f", gpsInfo.getVdop()));
					
					if (gpsInfo.isPdopAvailable())
						out.println(String.format("PDOP: %f", gpsInfo.getPdop()));

					out.println();
					out.println("# Frequency Error");
					// The marker means no data= line was parsed, so both values are written as
					// unknown.
					if (onepps != Long.MAX_VALUE)
					{
						out.println(String.format("GPS 1PPS Period: %d hz", onepps));
						// Same difference as the printed Freq Error: 40000004 against a 40000000
						// rate gives "Error: 4 hz".
						out.println(String.format("Error: %d hz", (onepps - rxConfig.getSampleRate())));
					}
					else
					{
						out.println(String.format("GPS 1PPS Period: unknown"));
						out.println(String.format("Error: unknown"));
					}
					
					out.println();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (out != null)
					{
						try { out.close(); } catch (Exception ignore) {}
					}
				}
			}
		}
		
		protected void runRxSamples()
			throws
				BasicSSHException
		{
			if (requester != null)
				requester.handleMajorStatus("Running rx_samples...");
			
			// Make sure rx_samples is executable
			try
			{
				ssh.sendSingleCommand("chmod +x " + rxSamplesFullPath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Positional arguments: path, remote output file, center frequency, sample count,
			// front LNA as 1 or 0, step attenuation, VGA1 gain, VGA2 gain, lowpass filter, sample
			// rate, then the optional warp voltage, IQ type 0 and extra text.
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s", rxSamplesFullPath));
			sb.append(String.format(" %s", tempRemoteFile));
			sb.append(String.format(" %d", config.getCenterFrequency()));
			sb.append(String.format(" %d", totalSamples));
			sb.append(String.format(" %d", config.isFrontLnaEnabled() ? 1 : 0));
			// Locale.ROOT keeps a dot as the decimal separator whatever the JVM's default locale
			// is.
			sb.append(String.format(Locale.ROOT, " %f", config.getStepAttenuation()));
			sb.append(String.format(" %d", config.getRxvga1Gain()));
			sb.append(String.format(" %d", config.getRxvga2Gain()));
			sb.append(String.format(" %d", config.getRxLowpassFilter()));
			sb.append(String.format(" %d", config.getSampleRate()));
			if (!EXCLUDE_WARP_VOLTAGE)
				sb.append(String.format(" %d", config.getWarpVoltage()));
			if (!EXCLUDE_IQ_TYPE_VOLTAGE)
				sb.append(String.format(" %d", 0));
			if (EXTRA_RX_SAMPLES_PARAMS != null)
			{
				sb.append(" ");
				sb.append(EXTRA_RX_SAMPLES_PARAMS);
			}
			
			// A fixed twelve-argument layout used only to compare against the built command; they
			// can match only when neither exclusion flag is set and no extra parameters are given.
			String oldCmd = String.format(Locale.ROOT, "%s %s %d %d %d %f %d %d %d %d %d %d",
					rxSamplesFullPath,
					tempRemoteFile,
					config.getCenterFrequency(),
					totalSamples,
					config.isFrontLnaEnabled() ? 1 : 0,
					config.getStepAttenuation(),
					config.getRxvga1Gain(),
					config.getRxvga2Gain(),
					config.getRxLowpassFilter(),
					config.getSampleRate(),
					config.getWarpVoltage(),
					0
					);
			
			String cmd = sb.toString();
			
			if (cmd.equals(oldCmd))
				System.out.println("Command passes!");
			else
				System.out.println("!!!Command validation failed!!!");
			
			System.out.println("Command: " + cmd);
			
			// Unlike chmod, a failure here propagates and aborts the capture.
			ssh.sendSingleCommand(cmd);
		}
		
		/**
		 * A failed download propagates and aborts the capture, while a failed remote rm is only
		 * logged.
		 */
		protected void scpCaptureAndCleanup()
			throws
				BasicSSHException
		{
			if (requester != null)
				requester.handleMajorStatus("Downloading remote capture...");
			
			ssh.downloadFile(tempRemoteFile, outputFile, new FileTransferProgressHandler()
			{
				@Override
				public void handleProgress(double progress)
				{
				}
			});
			
			// Remove the temporary file
			try
			{
				ssh.sendSingleCommand(String.format("rm %s", tempRemoteFile));
			}
			catch (Exception e)
			{
				System.err.println("Something went wrong when trying to remove temp file: " + e);
				e.printStackTrace();
			}
		}
		
		protected void restartSrfs()
			throws
				BasicSSHException
		{
			if (restartSrfs)
			{
				if (requester != null)
					requester.handleMajorStatus("Restarting SRFS...");
				
				if (srfsKilled)
				{
					// Started from the shell's working directory with output discarded and in the
					// background, so the command returns without waiting for SRFS.
					ssh.sendSingleCommand(String.format("./%s %d > /dev/null 2>&1 &", srfsName, srfsPort));
					
					// Pause of one second after launching SRFS before the session is closed.
					try { Thread.sleep(1000); } catch (Exception ignore) {}
				}
			}
		}
		
		/**
		 * Always clears ssh, even if disconnect throws, so the runner holds no session afterwards.
		 */
		protected void disconnect()
		{
			if (requester != null)
				requester.handleMajorStatus("Closing connection to Matchstiq...");
			
			try
			{
				ssh.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				ssh = null;
			}
		}
	}
}
