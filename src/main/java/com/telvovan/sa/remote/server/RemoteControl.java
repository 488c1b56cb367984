/*
 * What a command handler calls: device client access, IQ delivery, setting updates and data link
 * reset.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.client.SAClient;

public interface RemoteControl
{
  public SAClient getFMCClient();
  public void updateSampleRate(int rate);
  public void updateCenterFrequency(long center);
  public void sendIq(short[] iq);
  
  public void resetDataServer();
}
