/*
 * Stand-in radio program (Matchstiq, Sidekiq, Maveriq, Quadratiq): starts the SRFS stand-in (SrfsServer) and
 * the radio's SSH stand-in on this machine. Arguments: SRFS port (default 7737), SSH port (default 2222).
 */
package com.telvovan.stubs.radio;

import java.util.concurrent.CountDownLatch;

public class StandInRadio {

    public static void main(String[] args) throws Exception {
        int srfsPort = args.length > 0 ? Integer.parseInt(args[0]) : 7737;
        int sshPort = args.length > 1 ? Integer.parseInt(args[1]) : 2222;
        SrfsServer srfsServer = SrfsServer.start(srfsPort);
        System.out.println("Stand-in radio: SRFS on 127.0.0.1:" + srfsServer.getPort());
        RadioSshServer ssh = RadioSshServer.start(sshPort, srfsServer);
        System.out.println("Stand-in radio: SSH on 127.0.0.1:" + ssh.getPort());
        new CountDownLatch(1).await();
    }
}
