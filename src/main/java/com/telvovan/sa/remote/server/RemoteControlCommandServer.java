/*
 * Builds RemoteControlCommandClient handlers that share one RemoteControl and connection
 * requester.
 */
package com.telvovan.sa.remote.server;

import com.telvovan.sa.remote.server.test.MultiServerListener;

import java.net.Socket;

public class RemoteControlCommandServer extends MultiServerListener<RemoteControlCommandClient>
{
  protected RemoteConnectionRequester remoteConnectionRequester = null;
  
  protected RemoteControl remote;
  
  public RemoteControlCommandServer(RemoteControl remote, int port)
  {
    super("RemoteControlCommandSever", port);
    this.remote = remote;
  }
  
  public void setRemoteConnectionRequester(RemoteConnectionRequester requester)
  {
    this.remoteConnectionRequester = requester;
  }
  
  /**
   * Passes this server so a shutdown command can stop it; the requester is read here, so setting
   * it later affects only handlers built afterwards.
   */
  protected RemoteControlCommandClient accept(Socket client)
  {
    RemoteControlCommandClient commandClient = new RemoteControlCommandClient(this, client, remote);
    commandClient.setConnectionRequester(remoteConnectionRequester);
    return commandClient;
  }
}
