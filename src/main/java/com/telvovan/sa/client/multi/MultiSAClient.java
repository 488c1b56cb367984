/*
 * Presents a list of SAClient devices as one client. Getters return client 0's values. Setters
 * apply to client 0 first and then to the rest. Status checks AND together every client's answer.
 * grabIQ() and grabAllIQ() submit one capture task per client to a thread pool and wait for all of
 * them, so captures run in parallel. The results come back in list order, which means index i of
 * the result always matches clients.get(i).
 */
package com.telvovan.sa.client.multi;

import com.telvovan.gps.GpsInformation;
import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.sa.client.SAClient;
import com.telvovan.tech.rf.IQBlock;
import com.telvovan.tech.rf.MultiIQBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MultiSAClient implements SAClient
{

	/**
	 * The order matters: index 0 is the reference device for every getter, and it is also the
	 * position of that client's block in captured results.
	 */
	protected List<SAClient> clients = new ArrayList<SAClient>();
	protected ExecutorService pool;
	
	public MultiSAClient()
	{
		// The no-argument constructor fixes the pool at 32 threads. The list constructors size the
		// pool to the clients given, and an empty list makes newFixedThreadPool throw
		// IllegalArgumentException. Clients added later do not enlarge the pool, so extra capture
		// tasks wait in its queue.
		pool = Executors.newFixedThreadPool(32);
	}
	
	public MultiSAClient(List<SAClient> clients)
	{
		this.clients.addAll(clients);
		pool = Executors.newFixedThreadPool(this.clients.size());
	}
	
	public MultiSAClient(SAClient... clients)
	{
		this.clients.addAll(Arrays.asList(clients));
		pool = Executors.newFixedThreadPool(this.clients.size());
	}
	
	public void add(SAClient client)
	{
		clients.add(client);
	}
	
	public void remove(SAClient client)
	{
		clients.remove(client);
	}
	

	@Override
	public boolean isConnected() 
	{
		// Starting from !isEmpty() makes an empty list report false. Otherwise the result is true
		// only if every client is connected.
		boolean connected = !clients.isEmpty();
		for(SAClient c: clients)
		{
			connected = (connected && c.isConnected());
		}
		return connected;
	}

	
	@Override
	public boolean isConfigurationSupported() 
	{ 
		boolean confSupported = !clients.isEmpty();
		for(SAClient c: clients)
		{
	        confSupported = (confSupported && c.isConfigurationSupported());
		}
		return confSupported;
	}

	/**
	 * Builds one line per client, such as "Client 1: [FAIL] msg". A CommandFailedException from a
	 * client becomes part of that client's text instead of being thrown.
	 */
	@Override
	public String sendCommand(String cmd) throws CommandFailedException 
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < clients.size(); i++)
		{
			try
			{
				sb.append("Client ");
				sb.append(i);
				sb.append(": ");
				sb.append(clients.get(i).sendCommand(cmd));
			}
			catch(CommandFailedException cfe)
			{
				sb.append("[FAIL] ");
				sb.append(cfe.getMessage());
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	@Override
	public String getApplicationName() 
	{
		// With no clients, this and the other getters that read index 0 throw
		// IndexOutOfBoundsException.
		return clients.get(0).getApplicationName();
	}

	@Override
	public String getVersionString() throws CommandFailedException {
		return clients.get(0).getVersionString();
	}

	@Override
	public long getCenterFrequency() throws CommandFailedException 
	{
		return clients.get(0).getCenterFrequency();
	}

	@Override
	public void setCenterFrequency(long frequency) throws CommandFailedException
	{
		// A failure on the first client propagates and skips the rest; the first failure on the
		// others is thrown once all have been tried. The other setters follow the same pattern.
		clients.get(0).setCenterFrequency(frequency);
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++)
		{
			try
			{
				clients.get(i).setCenterFrequency(frequency);
			}
			catch(CommandFailedException cfe) { if (failure == null) failure = cfe; }
		}
		if (failure != null) throw failure;
	}

	@Override
	public BoundsL getCenterFrequencyBounds() 
	{
		return clients.get(0).getCenterFrequencyBounds();
	}

	@Override
	public long getSampleRate() throws CommandFailedException 
	{
		return clients.get(0).getSampleRate();
	}

	@Override
	public void setSampleRate(long sampleRate) throws CommandFailedException 
	{
		clients.get(0).setSampleRate(sampleRate);
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++)
		{
			try
			{
				clients.get(i).setSampleRate(sampleRate);
			}
			catch(CommandFailedException cfe) { if (failure == null) failure = cfe; }
		}
		if (failure != null) throw failure;
	}

	@Override
	public BoundsL getSampleRateBounds() 
	{
		return clients.get(0).getSampleRateBounds();
	}

	@Override
	public long getBandwidth() throws CommandFailedException 
	{
		return clients.get(0).getBandwidth();
	}

	@Override
	public void setBandwidth(long bandwidth) throws CommandFailedException 
	{
		clients.get(0).setBandwidth(bandwidth);
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++)
		{
			try
			{
				clients.get(i).setBandwidth(bandwidth);
			}
			catch(CommandFailedException cfe) { if (failure == null) failure = cfe; }
		}
		if (failure != null) throw failure;
	}

	@Override
	public boolean isIQBlockSizeConfigurable() 
	{
		return clients.get(0).isIQBlockSizeConfigurable();
	}

	@Override
	public int getIQBlockSize() 
	{
		return clients.get(0).getIQBlockSize();
	}

	@Override
	public void setIQBlockSize(int blockSize) throws CommandFailedException 
	{
		clients.get(0).setIQBlockSize(blockSize);
		CommandFailedException failure = null;
		for(int i = 1; i < clients.size(); i++)
		{
			try
			{
				clients.get(i).setIQBlockSize(blockSize);
			}
			catch(CommandFailedException cfe) { if (failure == null) failure = cfe; }
		}
		if (failure != null) throw failure;

	}

	
	@Override
	public MultiIQBlock grabIQ() throws CommandFailedException 
	{
		// invokeAll blocks until every task finishes and returns futures in task order. A client
		// whose grab throws leaves null at its index after the stack trace is printed. If the
		// waiting thread is interrupted, a CommandFailedException is thrown instead.
		List<IQGrabTask> tasks = new ArrayList<IQGrabTask>();
		for(SAClient c: clients)
		{
			tasks.add(new IQGrabTask(c));
		}
		try 
		{
			List<Future<IQBlock>> futures = pool.invokeAll(tasks);
			IQBlock[] blocks = new IQBlock[futures.size()];
			for(int i = 0; i < futures.size(); i++)
			{
				try {
					blocks[i] = futures.get(i).get();
				} catch (ExecutionException ex) {
					ex.printStackTrace();
				}
			}
			return new MultiIQBlock(blocks);
		} catch (InterruptedException ex) {
			throw new CommandFailedException("Fail: " + ex);
		}
	}

	
	/**
	 * Performs the same parallel capture as grabIQ() but returns the bare array, which may contain
	 * nulls, rather than a MultiIQBlock.
	 */
	public IQBlock[] grabAllIQ() throws CommandFailedException 
	{
		List<IQGrabTask> tasks = new ArrayList<IQGrabTask>();
		for(SAClient c: clients)
		{
			tasks.add(new IQGrabTask(c));
		}
		try 
		{
			List<Future<IQBlock>> futures = pool.invokeAll(tasks);
			IQBlock[] blocks = new IQBlock[futures.size()];
			for(int i = 0; i < futures.size(); i++)
			{
				try {
					blocks[i] = futures.get(i).get();
				} catch (ExecutionException ex) {
					ex.printStackTrace();
				}
			}
			return blocks;
		} catch (InterruptedException ex) {
			throw new CommandFailedException("Fail: " + ex);
		}
	}
	
	@Override
	public boolean isGpsCapable() 
	{
		return clients.get(0).isGpsCapable();
	}
	
	@Override
	public GpsInformation getLastGpsInformation() 
	{
		return clients.get(0).getLastGpsInformation();
	}
	
	
	/**
	 * Wraps one client so its grabIQ() can be submitted to the pool. Any exception it throws
	 * reaches the caller as an ExecutionException.
	 */
	protected class IQGrabTask implements Callable<IQBlock>
	{
		protected SAClient client;
		
		public IQGrabTask(SAClient client)
		{
			this.client = client;
		}
		
		
		@Override
		public IQBlock call() throws Exception 
		{
			return client.grabIQ();
		}
	}
}
