/*
 * Callbacks a command connection fires on each received line and on closing.
 */
package com.telvovan.sa.remote.server;

public interface RemoteConnectionRequester
{
  public void handleRemoteDisconnected();
  public void handleRemoteConnected();
}
