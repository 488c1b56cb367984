/*
 * Presents a group of Matchstiq clients as one MatchstiqClient, built on the client list and
 * add/remove handling of MultiSrfsClient. Most getters answer from the client at index 0 alone.
 * Each setter writes to index 0 first and then to every later client in list order. Two reads
 * combine the whole group instead: GPS fix is true only if every client reports one, and
 * temperature is the highest reading. Every accessor except isGpsFixAcquired starts at index 0, so
 * the group needs at least one client before any of them is called.
 */
package com.telvovan.srfs.client.source.signal.matchstiq.multi;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.SAClient;
import com.telvovan.srfs.client.SrfsClient;
import com.telvovan.srfs.client.multi.MultiSrfsClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxCommandClient;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;

import java.util.List;

public class MultiMatchstiqClient extends MultiSrfsClient implements MatchstiqClient
{
    /**
     * Builds an empty group; clients must be added before any index-0 accessor is used.
     */
    public MultiMatchstiqClient ()
    {
        super();
    }

    public MultiMatchstiqClient (SrfsClient... clients)
    {
        super (clients);
    }

    /**
     * The list is copied into an array to reach the varargs constructor; a null list fails here
     * with a NullPointerException.
     */
    public MultiMatchstiqClient (List<MultiSrfsClient> clients)
    {
        super (clients.toArray(new MultiSrfsClient[0]));
    }

    @Override
    public void add (SAClient client)
    {
        // instanceof is false for null, so a null client is rejected with the same
        // IllegalArgumentException as a client of another type.
        if (!(client instanceof MatchstiqClient))
        {
            throw new IllegalArgumentException ("Can not mix client types");
        }
        super.add (client);
    }

    @Override
    public void remove (SAClient client)
    {
        // Needs no type check, since removing a member cannot put a mismatched client into the
        // group.
        super.remove (client);
    }

    /**
     * Casts without checking, so a member that is not a MatchstiqClient raises a
     * ClassCastException here; i must lie between 0 and clients.size() - 1.
     */
    protected MatchstiqClient getMatchstiqClient (int i)
    {
        return (MatchstiqClient) clients.get(i);
    }

    @Override
    public MatchstiqRxConfig getConfiguration () throws CommandFailedException
    {
        // Reads only the first client; after a partial setter failure, other clients may hold
        // different settings than the value returned.
        return getMatchstiqClient(0).getConfiguration();
    }

    @Override
    public void setConfiguration (MatchstiqRxConfig config) throws CommandFailedException
    {
        // This call is outside the try, so if the first client fails the exception leaves at once
        // and no later client is touched.
        getMatchstiqClient(0).setConfiguration(config);
        // Failures on later clients are printed, and the first one is thrown once every client has
        // been tried. After a partial failure the group can hold mixed settings. Every setter below
        // follows this same order.
        CommandFailedException failure = null;
        // Starts at 1 because index 0 has already been written above.
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setConfiguration(config);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                // Only the first later failure is kept for rethrowing; any that follow appear only
                // as printed stack traces.
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public boolean isFrontLnaEnabled () throws CommandFailedException
    {
        return getMatchstiqClient(0).isFrontLnaEnabled();
    }

    @Override
    public void setFrontLnaEnabled (boolean enable) throws CommandFailedException
    {
        // Same order as setConfiguration. For example, with three clients where client 1 fails,
        // clients 0 and 2 are enabled, a trace is printed, and then client 1's exception is
        // thrown.
        getMatchstiqClient(0).setFrontLnaEnabled(enable);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setFrontLnaEnabled(enable);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public double getStepAttenuation () throws CommandFailedException
    {
        return getMatchstiqClient(0).getStepAttenuation();
    }

    @Override
    public void setStepAttenuation (double stepAtten) throws CommandFailedException
    {
        // Client 0 failing stops the call before any other client is changed; later failures are
        // collected as above.
        getMatchstiqClient(0).setStepAttenuation(stepAtten);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setStepAttenuation(stepAtten);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public int getSecondLnaGain () throws CommandFailedException
    {
        return getMatchstiqClient(0).getSecondLnaGain();
    }

    @Override
    public void setSecondLnaGain (int secondLnaGain) throws CommandFailedException
    {
        // The same gain value is sent to every client.
        getMatchstiqClient(0).setSecondLnaGain(secondLnaGain);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setSecondLnaGain(secondLnaGain);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public int getRxVga1Gain () throws CommandFailedException
    {
        return getMatchstiqClient(0).getRxVga1Gain();
    }

    @Override
    public void setRxVga1Gain (int vgaGain) throws CommandFailedException
    {
        // Writes index 0 first, then each later client, rethrowing the first later failure.
        getMatchstiqClient(0).setRxVga1Gain(vgaGain);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setRxVga1Gain(vgaGain);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public int getRxVga2Gain () throws CommandFailedException
    {
        return getMatchstiqClient(0).getRxVga2Gain();
    }

    @Override
    public void setRxVga2Gain (int vgaGain) throws CommandFailedException
    {
        // Writes index 0 first, then each later client, rethrowing the first later failure.
        getMatchstiqClient(0).setRxVga2Gain(vgaGain);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setRxVga2Gain(vgaGain);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public MatchstiqRxCommandClient.PreselectFilter getPreselectFilter () throws CommandFailedException
    {
        return getMatchstiqClient(0).getPreselectFilter();
    }

    @Override
    public void setPreselectFilter (MatchstiqRxCommandClient.PreselectFilter filter) throws CommandFailedException
    {
        // The filter object is passed unchanged to every client.
        getMatchstiqClient(0).setPreselectFilter(filter);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setPreselectFilter(filter);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public int getLowPassFilterBandwidth () throws CommandFailedException
    {
        return getMatchstiqClient(0).getLowPassFilterBandwidth();
    }

    @Override
    public void setLowPassFilterBandwidth (int lowpassFilterBandwidth) throws CommandFailedException
    {
        // Writes index 0 first, then each later client, rethrowing the first later failure.
        getMatchstiqClient(0).setLowPassFilterBandwidth(lowpassFilterBandwidth);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setLowPassFilterBandwidth(lowpassFilterBandwidth);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public int getWarpVoltage () throws CommandFailedException
    {
        return getMatchstiqClient(0).getWarpVoltage();
    }

    @Override
    public void setWarpVoltage (int warpVoltage) throws CommandFailedException
    {
        // Writes index 0 first, then each later client, rethrowing the first later failure.
        getMatchstiqClient(0).setWarpVoltage(warpVoltage);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setWarpVoltage(warpVoltage);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public int getDecimation () throws CommandFailedException
    {
        return getMatchstiqClient(0).getDecimation();
    }

    @Override
    public void setDecimation (int decimation) throws CommandFailedException
    {
        // Writes index 0 first, then each later client, rethrowing the first later failure.
        getMatchstiqClient(0).setDecimation(decimation);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setDecimation(decimation);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public void setDataFlowMode (MatchstiqRxCommandClient.DataFlowMode mode) throws CommandFailedException
    {
        // Writes index 0 first, then each later client, rethrowing the first later failure.
        getMatchstiqClient(0).setDataFlowMode (mode);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setDataFlowMode(mode);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public MatchstiqRxCommandClient.DataFlowMode getDataFlowMode () throws CommandFailedException
    {
        // Reports the mode of the first client only.
        return getMatchstiqClient(0).getDataFlowMode();
    }

    @Override
    public boolean isGpsFixAcquired () throws CommandFailedException
    {
        // An empty group reports false instead of being vacuously true. Because && short-circuits,
        // querying stops at the first client without a fix. For example, with three clients where
        // client 1 reports false, client 2 is never asked. An exception from any queried client
        // propagates unchanged.
        boolean aquired = (clients.size() != 0);
        for (SAClient c : clients)
        {
            aquired = aquired && ((MatchstiqClient) c).isGpsFixAcquired();
        }
        return aquired;
    }

    @Override
    public int getTemp () throws CommandFailedException
    {
        // Returns the highest reading in the group. For example, readings of 41, 47 and 44 give
        // 47. Unlike the setters, a failure on any client ends the call at once.
        int temp = getMatchstiqClient(0).getTemp ();
        for (int i=1; i<clients.size(); i++)
        {
            temp = Math.max (temp, getMatchstiqClient(i).getTemp());
        }
        return temp;
    }

    @Override
    public boolean isDecimationAvailable ()
    {
        // Follows client 0 only and declares no checked exception.
        return getMatchstiqClient (0).isDecimationAvailable();
    }

    @Override
    public int getRxPath () throws CommandFailedException
    {
        return getMatchstiqClient (0).getRxPath();
    }

    @Override
    public void setRxPath (int path) throws CommandFailedException
    {
        // Writes index 0 first, then each later client, rethrowing the first later failure.
        getMatchstiqClient (0).setRxPath(path);
        CommandFailedException failure = null;
        for (int i=1; i<clients.size(); i++)
        {
            try
            {
                getMatchstiqClient(i).setRxPath(path);
            }
            catch (CommandFailedException cfe)
            {
                cfe.printStackTrace();
                if (failure == null) failure = cfe;
            }
        }
        if (failure != null) throw failure;
    }
}
