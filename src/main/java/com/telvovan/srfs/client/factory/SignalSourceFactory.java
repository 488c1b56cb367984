package com.telvovan.srfs.client.factory;

import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.srfs.client.source.data.DataSource;
import com.telvovan.srfs.client.source.signal.SignalCommandClient;
import com.telvovan.srfs.client.source.signal.SignalSource;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxSource;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqRxCommandClient;
import com.telvovan.srfs.client.source.signal.maveriq.MaveriqRxSource;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.quadratiq.QuadratiqRxSource;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.sidekiq.SidekiqRxSource;
import com.telvovan.srfs.client.source.signal.usrp.UsrpCommandClient;
import com.telvovan.srfs.client.source.signal.usrp.UsrpSource;

/**
 * Factory that creates signal client objects and
 * signal sources.
 */
public class SignalSourceFactory
{
	
	/**
	 * The default signal sources supported by the factory.
	 */
	public static final String[] DEFAULT_SIGNAL_SOURCES = { "MATCHSTIQ-RX", 
														 	"MAVERIQ-RX",
														 	"SIDEKIQ-RX",
														 	"QUADRATIQ-RX",
															"USRP",
														 	"SINE" };
	
	/**
	 * Create a signal command client for the given signal source.
	 * @param commandClient the SrfsServer command client to pass to the signal client
	 * @param src the signal source to create a command client for
	 * @return a signal command client for the given source
	 */
	public static SignalCommandClient createSignalCommandClient(SRFSCommandClient commandClient, SignalSource src)
	{
		SignalCommandClient r;
		// The first match wins, so order matters. A source whose text contains "usrp" always gets
		// a UsrpCommandClient, whatever else the text names.
		if (src.toString().toLowerCase().contains("usrp"))
		{
			r = new UsrpCommandClient(commandClient, src);
		}
		else if(src.toString().toLowerCase().contains("matchstiq"))
		{
			// The source's text must agree with its class. If the text names matchstiq but the
			// source is another class, this cast throws ClassCastException, and the casts below
			// behave the same way.
			r = new MatchstiqRxCommandClient(commandClient, (MatchstiqRxSource)src);
		}
		else if(src.toString().toLowerCase().contains("maveriq"))
		{
			r = new MaveriqRxCommandClient(commandClient, (MaveriqRxSource)src);
		}
		else if(src.toString().toLowerCase().contains("sidekiq"))
		{
			r = new SidekiqRxCommandClient(commandClient, (SidekiqRxSource)src);
		}
		else if(src.toString().toLowerCase().contains("quadratiq"))
		{
			r = new QuadratiqRxCommandClient(commandClient, (QuadratiqRxSource)src);
		}
		else
		{
			// A source naming no known device, such as "SINE", gets the generic client.
			r = new SignalCommandClient(commandClient, src);
		}
		return r;
	}
	
	/**
	 * Create a signal source for the given data source.
	 * @param dataSource the data source for the signal source
	 * @return          a signal source for the given data source
	 */
	public static SignalSource createSignalSource(DataSource dataSource)
	{
		SignalSource signalSource;
		// USRP is detected from toString() and the other devices from getName(), both compared in
		// lower case, so "SIDEKIQ-RX" matches "sidekiq".
		if (dataSource.toString().toLowerCase().contains("usrp"))
		{
			signalSource = new UsrpSource(dataSource);
		}
		else if(dataSource.getName().toLowerCase().contains("matchstiq"))
		{
			signalSource = new MatchstiqRxSource(dataSource);
		}
		else if(dataSource.getName().toLowerCase().contains("maveriq"))
		{
			signalSource = new MaveriqRxSource(dataSource);
		}
		else if(dataSource.getName().toLowerCase().contains("sidekiq"))
		{
			signalSource = new SidekiqRxSource(dataSource);
		}
		else if(dataSource.getName().toLowerCase().contains("quadratiq"))
		{
			signalSource = new QuadratiqRxSource(dataSource);
		}
		else
		{
			// A name containing none of the device words, such as "SINE", gets a plain
			// SignalSource.
			signalSource = new SignalSource(dataSource);
		}
		return signalSource;
	}
	
}
