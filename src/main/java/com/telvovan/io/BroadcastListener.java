package com.telvovan.io;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * System properties: broadcast_listener.address, where the UDP probe goes (default
 * 203.0.113.255); broadcast_listener.interface, the network interface of the multicast probe (e.g.
 * lo; default the system's choice).
 */
public class BroadcastListener {

  public static void main(String[] args) {
    System.out.println("Running broadcast listener...");
    int port = 3333;
    String address = System.getProperty("broadcast_listener.address", "203.0.113.255");
    String interfaceName = System.getProperty("broadcast_listener.interface");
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
      // The socket is bound to the same port the probe is sent to. No receive timeout is set, so
      // the receive below blocks until some datagram arrives.
      // The port is shared (SO_REUSEADDR) with a unit's socket on this machine.
      try (DatagramSocket ds = new DatagramSocket(null)) {
      ds.setReuseAddress(true);
      ds.bind(new InetSocketAddress(port));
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
      
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    MulticastSocket s = null;
    InetAddress group = null;
    DatagramSocket ds = null;
    try {
      group = InetAddress.getByName("224.1.255.255");
      s = new MulticastSocket(port);      
      if (interfaceName != null)
        s.setNetworkInterface(NetworkInterface.getByName(interfaceName));
      s.joinGroup(group);
      // Each of the 1000 rounds sends one probe, sleeps one second, then blocks until two
      // datagrams arrive. One missing reply stalls the loop indefinitely.
      for(int i=0; i<1000; i++) {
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
          s.receive(recv);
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
          s.leaveGroup(group);
      }
      catch(Exception e) {}
      finally {
        try {
          s.close();
        }
        catch(Exception e) {}
      }
    }
    System.out.println("Listener done...");
  }
  
}
