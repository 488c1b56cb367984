package com.telvovan.ssh;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.schmizz.sshj.Config;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

public class BasicSSH {
	
	public static Config DEFAULT_CONFIG = null;
	
	protected String username = "", host = "";
	protected int port = 22, connectTimeout = 60000, defaultCommandTimeout = 0;
	protected SSHClient ssh = null;
	protected OutputStream defaultOutputStream = null, defaultErrorStream = null;
	protected SSHCommandOutputHandler defaultOutputHandler = null;
	protected ReentrantLock commandLock = new ReentrantLock();
	protected boolean compressionEnabled = false;
	
	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}
	
	/**
	 * Sets the handler that will be used for command output by default.
	 * @param defaultOutputHandler
	 */
	public void setDefaultOutputHandler(SSHCommandOutputHandler defaultOutputHandler) {
		this.defaultOutputHandler = defaultOutputHandler;
	}
	
	/**
	 * Returns the default command timeout. 0 means no timeout
	 * @return The number of milliseconds to wait for a command to complete...
	 */
	public int getDefaultCommandTimeout() {
		return defaultCommandTimeout;
	}
	
	/**
	 * Sets the maximum time to wait for commands to complete. This value is
	 * inherited by commands that do not specify a timeout.
	 * @param timeout
	 */
	public void setDefaultCommandTimeout(int timeout) {
		this.defaultCommandTimeout = timeout;
	}

	/**
	 * Sets the maximum time to wait when connecting...
	 * @param connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Returns the connection timeout in milliseconds
	 * @return
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	/**
	 * Checks if this BasicSSH instance is connected
	 * @return false if disconnected
	 */
	public boolean isConnected() {
		return ssh != null && ssh.isConnected();
	}
	
	/**
	 * Returns the username.
	 * @return
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * Sets the username to use when connecting
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * Returns the host that this session is connected to
	 * @return
	 */
	public String getHost() {
		return host;
	}
	/**
	 * Sets the host that this session will be connected to
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}
	/**
	 * Returns the port which will be used when connecting
	 * @return
	 */
	public int getPort() {
		return port;
	}
	/**
	 * Sets the port which this session will be connected to
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * Disconnects from this host
	 */
	public void disconnect() {
		try {
			if(ssh != null && ssh.isConnected()) {
				IOUtils.closeQuietly(ssh);
			}
		} catch(Exception e) {
		} finally {
			ssh = null;
		}
	}
	/**
	 * Connects to the remote host using the specified parameters
	 * @param password
	 * @throws BasicSSHException if the password or username is incorrect or if a connection cannot be made
	 */
	public void connect(String password) throws BasicSSHException {
		connect(password.toCharArray());
	}
	/**
	 * Connects to the remote host using the specified parameters
	 * @param password
	 * @throws BasicSSHException if the password or username is incorrect or if a connection cannot be made
	 */
	public void connect(char[] password) throws BasicSSHException {
		if(isConnected())
			throw new BasicSSHException("Already connected");

		if(DEFAULT_CONFIG == null)
			ssh = new SSHClient();
		else
			ssh = new SSHClient(DEFAULT_CONFIG);

		//Enable compression if requested...
		if(compressionEnabled) {
			try {
				ssh.useCompression();
			} catch(Exception e) {
				//TODO: Handle exception
			}
		}

		//Load known hosts (doesnt really do anything since we are dropping verification anyway)...
		try {
			ssh.loadKnownHosts();
		} catch(IOException ioe) {
			//No worries
			ioe.printStackTrace();
		}

		//Disable host validation!
		try {
			ssh.addHostKeyVerifier(new HostKeyVerifier() {
				@Override
				public boolean verify(String hostname, int port, PublicKey key) {
					System.out.println("Verify("+hostname+":"+port+") key = "+key);
					return true;
				}
			});

		System.out.println("Connecting using: "+username);
			ssh.setConnectTimeout(connectTimeout);
			System.out.println(" to "+host+":"+port);
			ssh.connect(host, port);

			ssh.authPassword(username, password);
		} catch(IOException ioe) {
			try { ssh.disconnect(); } catch(Exception e2) { }
			ssh = null;
			throw new BasicSSHException("Failed to connect: "+ioe, ioe);
		}
	}

	public static boolean isPrintableChar( char c ) {
	    Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
	    return ( !Character.isISOControl(c) &&
	            c != '\uffff' &&
	            block != null &&
	            block != Character.UnicodeBlock.SPECIALS );
	}
	
	/**
	 * Sends a single command to the remote host
	 * @param command
	 */
	public void sendSingleCommand(String command) throws BasicSSHException {
		sendSingleCommand(command, defaultOutputHandler);
	}
	
	/**
	 * Sends a single command to the remote host
	 * @param command
	 */
	public void sendSingleCommand(String command, SSHCommandOutputHandler outputHandler) throws BasicSSHException {
		sendSingleCommand(command, outputHandler, defaultCommandTimeout);
	}
	
	/**
	 * Sends a single command to the remote host
	 * @param command
	 */
	public void sendSingleCommand(String command, int timeout) throws BasicSSHException {
		sendSingleCommand(command, defaultOutputHandler, timeout);
	}

	
	/**
	 * Sends a single command to the remote host
	 * @param command
	 */
	public void sendSingleCommand(String command, SSHCommandOutputHandler outputHandler, int commandTimeout) throws BasicSSHException {
		Session s = null;
		Session.Command cmd = null;
		
		commandLock.lock();
		try {
			if(!isConnected())
				throw new BasicSSHException("Can not send command, not connected!");
			
			System.out.println("******************** Sending ["+command+"]...");
			
			try {
				s = ssh.startSession();
				cmd = s.exec(command);
			} catch(IOException ioe) {
				throw new BasicSSHException("Communication error occurred when trying to send command: "+ioe, ioe);
			}

			SSHCommandOutputReader standardReader = null, errorReader = null;
			
			try {
				if(outputHandler == null) {
					errorReader = new SSHCommandOutputReader(null, cmd.getErrorStream(), false);
					errorReader.start();
					System.out.println(IOUtils.readFully(cmd.getInputStream()).toString());
				} else {
					standardReader = new SSHCommandOutputReader(outputHandler, cmd.getInputStream(), true);
					errorReader = new SSHCommandOutputReader(outputHandler, cmd.getErrorStream(), false);
					standardReader.start();
					errorReader.start();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				if(commandTimeout != 0)
					cmd.join(commandTimeout, TimeUnit.MILLISECONDS);
				else
					cmd.join();
			} catch(ConnectionException ce) {
				throw new BasicSSHException("Error while waiting for exit status: "+ce, ce);
			} finally {
				if(standardReader != null)
					standardReader.stop();
				if(errorReader != null)
					errorReader.stop();
			}
			
		} finally {
			try { System.out.println("closing command..."); cmd.close(); } catch(Exception e2) { }
			try { System.out.println("closing session..."); s.close(); } catch(Exception e2) { }
			commandLock.unlock();
		}
	}
	
	public static class SSHCommandOutputReader implements Runnable {
		protected SSHCommandOutputHandler handler = null;
		protected boolean standard;
		protected InputStream is = null;
		protected volatile boolean running = false;
		protected Thread thread = null;
		public SSHCommandOutputReader(SSHCommandOutputHandler handler, InputStream is, boolean standard) {
			this.handler = handler;
			this.is = is;
			this.standard = standard;
		}
		
		public void start() {
			thread = new Thread(this);
			thread.start();
		}
		
		/**
		 * Lets the reader pass on what is left of the output (up to 1 s), then stops it.
		 */
		public void stop() {
			try { thread.join(1000); } catch(Exception e) { }
			running = false;
		}
		
		@Override
		public void run() {
			running = true;
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
			String line;
			do {
				line = null;
				try {
					line = in.readLine();
				} catch(Exception e) {
					
				}
				
				if(line != null && handler != null && running) {
					if(standard) {
						handler.handleStandardOut(line);
					} else {
						handler.handleStandardError(line);
					}
				}
				
			} while(line != null && running);
			
		}
	}
	
	public void downloadFile(String remoteSrc, File localDst, FileTransferProgressHandler progressHandler) throws BasicSSHException {
		try {
			SCPFileTransfer scp = ssh.newSCPFileTransfer();
			scp.setTransferListener(new BasicTransferListener(progressHandler));
			scp.download(remoteSrc, localDst.getAbsolutePath());
		} catch(IOException ioe) {
			throw new BasicSSHException("Download failed: "+ioe, ioe);
		}
	}
	
	public void uploadFile(File localFile, String remoteDst, FileTransferProgressHandler progressHandler) throws BasicSSHException {
		try {
			SCPFileTransfer scp = ssh.newSCPFileTransfer();
			scp.setTransferListener(new BasicTransferListener(progressHandler));
			scp.upload(localFile.getAbsolutePath(), remoteDst);
		} catch(IOException ioe) {
			throw new BasicSSHException("Update failed: "+ioe, ioe);
		}
	}

	public static void main(String[] args) {
		BasicSSH ssh = null;
		try {
			System.out.println("Connecting...");
			ssh = new BasicSSH();
			ssh.setUsername("testuser");
			ssh.setHost("127.0.0.1");
			ssh.setPort(22);
			ssh.connect("PASSWORD_PLACEHOLDER");
			System.out.println("Connected!");
			System.out.println("Command 1:");
			ssh.sendSingleCommand("ls -al", null);
			System.out.println("Command 2:");
			ssh.sendSingleCommand("pwd", null);
			System.out.println("Command 3:");
			ssh.sendSingleCommand("cd /tmp/", null);
			System.out.println("Command 4:");
			ssh.sendSingleCommand("pwd", null);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try { ssh.disconnect(); } catch(Exception e) { }
			System.out.println("Disconnected!");
		}
		
	}
	
	protected class BasicTransferListener implements TransferListener {
		
		protected FileTransferProgressHandler progressHandler = null;
		protected long currentFileSize = -1;
		
		public BasicTransferListener(FileTransferProgressHandler progressHandler) {
			this.progressHandler = progressHandler;
		}
		
		@Override
		public void startedDir(String name) { }
		@Override
		public void startedFile(String name, long size) {
			currentFileSize = size;
		}
		@Override
		public void finishedFile() { }
		@Override
		public void finishedDir() { }
		@Override
		public void reportProgress(long transferred) throws IOException {
			if(progressHandler != null)
				progressHandler.handleProgress(((double)transferred) / ((double)currentFileSize));
		}
	};
}
