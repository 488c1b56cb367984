package com.telvovan.io;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

/**
 * Sends the "srfs?" probe and prints the replies. System properties: broadcast_listener.address
 * (where the UDP probe goes, default 203.0.113.255), broadcast_listener.interface (network
 * interface for the multicast probe, e.g. lo; default the system's choice), broadcast_listener.port
 * (default 3333) and broadcast_listener.rounds (multicast rounds, default 1000).
 */
public class BroadcastListener {
  static final int RECEIVE_TIMEOUT = 5000;

  public static void main(String[] args) {
    System.out.println("Running broadcast listener...");
    DatagramSocket ds = null;
    int port = Integer.getInteger("broadcast_listener.port", 3333);
    String address = System.getProperty("broadcast_listener.address", "203.0.113.255");
    String interfaceName = System.getProperty("broadcast_listener.interface");
    int rounds = Integer.getInteger("broadcast_listener.rounds", 1000);
    try {					
      InetAddress addr = InetAddress.getByName(address);
      // Probes reachability with a 5000 ms timeout; any failure is ignored so the UDP attempts
      // below still run.
      boolean deviceFound = addr.isReachable(5000);
      System.out.println("Device Reachable: " + deviceFound);
    }
    catch(Exception e) {}

    try {
      System.out.println("Trying normal UDP");
      InetAddress addr = InetAddress.getByName(address);
      // The socket is bound to the same port the probe is sent to, shared (SO_REUSEADDR) with a
      // unit's socket on this machine. The receive below waits at most RECEIVE_TIMEOUT ms.
      ds = new DatagramSocket(null);
      ds.setReuseAddress(true);
      ds.bind(new InetSocketAddress(port));
      ds.setSoTimeout(RECEIVE_TIMEOUT);
      String sendStr = "srfs?";
      // The length is counted in chars, which matches the byte count only for single-byte text
      // such as this probe.
      DatagramPacket send = new DatagramPacket (sendStr.getBytes(), sendStr.length(), addr, port);
      ds.send(send);

      byte[] buf = new byte[1400];
      DatagramPacket recv = new DatagramPacket(buf, buf.length);
      ds.receive(recv);
      String str = new String(buf,0,recv.getLength());
      System.out.println("RX: "+ str);
      
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      // Frees the port for the multicast socket below
      if (ds != null)
        ds.close();
    }
    MulticastSocket s = null;
    InetAddress group = null;
    NetworkInterface ni = null;
    try {
      group = InetAddress.getByName("224.1.255.255");
      s = new MulticastSocket(port);      
      if (interfaceName != null) {
        ni = NetworkInterface.getByName(interfaceName);
        s.setNetworkInterface(ni);
      }
      s.joinGroup(new InetSocketAddress(group, port), ni);
      s.setSoTimeout(RECEIVE_TIMEOUT);
      // Each of the rounds sends one probe, sleeps one second, then waits for two datagrams; a
      // missing one ends the round after RECEIVE_TIMEOUT ms.
      for(int i=0; i<rounds; i++) {
        String sendStr = "srfs?";
        DatagramPacket send = new DatagramPacket (sendStr.getBytes(), sendStr.length(), group, port);
        System.out.println("Sending packet...");
        s.send(send);
        try {
          Thread.sleep(1000);
        }
        catch(Exception e) {} 
        // The same buffer and packet are reused for both receives in a round.
        byte[] buf = new byte[1400];
        DatagramPacket recv = new DatagramPacket(buf, buf.length);
        for(int t=0; t<2; t++) {
          System.out.println("Waiting to recieve ("+t+") ...");
          try {
            s.receive(recv);
          }
          catch(SocketTimeoutException e) {
            System.out.println("No reply within " + RECEIVE_TIMEOUT + " ms");
            break;
          }
          String str = new String(buf,0,recv.getLength());
          System.out.println("RX: "+ str);
        }
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if(s != null && group != null)
          s.leaveGroup(new InetSocketAddress(group, port), ni);
      }
      catch(Exception e) {}
      finally {
        if (s != null)
          s.close();
      }
    }
    System.out.println("Listener done...");
  }
  
}
