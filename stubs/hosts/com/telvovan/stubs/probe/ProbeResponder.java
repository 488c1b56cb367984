/*
 * Stand-in for an SRFS unit answering the "srfs?" discovery probe of io/BroadcastListener (a host
 * stand-in, not part of the app). It joins the multicast group 224.1.255.255 on one network
 * interface (lo by default, so nothing leaves this machine) and answers each "srfs?" it hears with
 * "srfs <the asker's address:port>", sent to the group. Other datagrams
 * (its own answers among them) are ignored.
 * Usage: ProbeResponder [port [interface]]  (defaults 3333 and lo); runs until killed.
 */
package com.telvovan.stubs.probe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

public class ProbeResponder implements Runnable {
    static final String GROUP = "224.1.255.255";

    private final MulticastSocket socket;
    private final InetSocketAddress group;

    public ProbeResponder(int port, String interfaceName) throws IOException {
        NetworkInterface ni = NetworkInterface.getByName(interfaceName);
        group = new InetSocketAddress(InetAddress.getByName(GROUP), port);
        socket = new MulticastSocket(port);
        socket.setNetworkInterface(ni);
        socket.joinGroup(group, ni);
    }

    @Override
    public void run() {
        byte[] buf = new byte[1400];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if ("srfs?".equals(new String(buf, 0, p.getLength(), "US-ASCII"))) {
                    byte[] answer = ("srfs " + p.getAddress().getHostAddress() + ":" + p.getPort()).getBytes("US-ASCII");
                    socket.send(new DatagramPacket(answer, answer.length, group));
                }
            }
        } catch (SocketException closed) {
            // close() ends the loop
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3333;
        String ni = args.length > 1 ? args[1] : "lo";
        System.out.println("Answering srfs? on " + GROUP + ":" + port + " (" + ni + ")");
        new ProbeResponder(port, ni).run();
    }
}
