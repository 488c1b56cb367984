/*
 * Starts LineForwarderMain with two free ports passed in system properties and connects one client
 * to each server. It checks that a line written by either client is read by the other. At the end
 * both clients send shutdown-forwarder.
 */
package com.telvovan.sa.remote.server.test;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class LineForwarderMainTest {

    static int freePort() throws IOException {
        // The port is free when the socket closes, but it is only bound later by main.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Socket connect(int port) throws Exception {
        // Up to 51 attempts, 100 ms apart; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException notYetListening) {
                if (i == 50) throw notYetListening;
                Thread.sleep(100);
            }
        }
    }

    @Test(timeout = 30000)
    public void passesLinesBetweenClientsOfTheTwoServers() throws Exception {
        // The ports are set before main runs; the test then connects to
        // LineForwarderMain.SERVER_PORT1 and SERVER_PORT2.
        System.setProperty("port1", Integer.toString(freePort()));
        System.setProperty("port2", Integer.toString(freePort()));
        LineForwarderMain.main(new String[0]);
        Socket one = connect(LineForwarderMain.SERVER_PORT1);
        Socket two = connect(LineForwarderMain.SERVER_PORT2);
        PrintWriter toOne = new PrintWriter(one.getOutputStream(), true);
        PrintWriter toTwo = new PrintWriter(two.getOutputStream(), true);
        try {
            BufferedReader fromOne = new BufferedReader(new InputStreamReader(one.getInputStream()));
            BufferedReader fromTwo = new BufferedReader(new InputStreamReader(two.getInputStream()));
            // A line reaches the other side once that client's handler runs; until then it is dropped.
            two.setSoTimeout(200);
            String got = null;
            for (int i = 0; i < 50 && got == null; i++) {
                toOne.println("from one");
                try {
                    // A timeout leaves got null, so the loop sends the line again.
                    got = fromTwo.readLine();
                } catch (SocketTimeoutException notYet) {
                }
            }
            assertEquals("from one", got);
            toTwo.println("from two");
            // Both handlers are running by now, so a single read with a 5 s timeout is enough.
            one.setSoTimeout(5000);
            assertEquals("from two", fromOne.readLine());
        } finally {
            // The shutdown line goes out on both connections in finally, whether or not the
            // assertions passed.
            toOne.println("shutdown-forwarder");
            toTwo.println("shutdown-forwarder");
            one.close();
            two.close();
        }
    }
}
