/*
 * Extends SAClient with SRFS-specific access: server address, control port and version details,
 * whole-configuration get and set through BasicRxConfig, the local DC-offset switch, and property
 * change listeners.
 */
package com.telvovan.srfs.client;

import com.telvovan.io.CommandFailedException;
import com.telvovan.sa.client.SAClient;
import com.telvovan.srfs.client.source.signal.BasicRxConfig;

import java.beans.PropertyChangeListener;

public interface SrfsClient extends SAClient
{
    public String getHostAddress();
    public int getControlPort();
    public SrfsVersionInformation getSrfsVersionInformation();
    public BasicRxConfig getConfiguration() throws CommandFailedException;
    public void setConfiguration(BasicRxConfig config) throws CommandFailedException;
    public boolean isLocalDcOffsetEnabled();
    public void setLocalDcOffsetEnabled(boolean enabled);
    public void addPropertyChangeListener(PropertyChangeListener listener);
    public void removePropertyChangeListener(PropertyChangeListener listener);
}
