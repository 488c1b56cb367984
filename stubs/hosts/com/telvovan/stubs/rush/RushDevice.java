/*
 * Stand-in for the RUSH UART device (a host stand-in, not part of the app). It speaks the device's
 * line protocol over a TCP socket, so RushUartClient can be driven through the socket's streams:
 * every line is echoed and every exchange ends with the prompt '>'.
 *   B W <name> <value>  keeps the value, answers ACK (or NCK and a message line)
 *   B R <name>          answers ACK and the kept value ("lo rx" in MHz, "chanbw" in kHz, "clock" as
 *                       the rate in Hz then the internal-clock flag, the order RushUartClient reads)
 *   F W <reg> <value>   keeps the register value, answers ACK
 *   F g                 answers ACK, then 64 x (I, Q) int16 big-endian: a tone received at TONE_HZ,
 *                       mixed down by the current "lo rx" and sampled at the current "adclk"
 * Usage: RushDevice [port]  (default 7740, 0 picks a free port). -Drush_tone_hz moves the tone.
 */
package com.telvovan.stubs.rush;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class RushDevice implements Runnable {
    public static final double TONE_HZ = Double.parseDouble(System.getProperty("rush_tone_hz", "915500000"));
    public static final int SAMPLES_PER_GRAB = 64;
    /** Variable names the device knows; "reg" takes one more token, the register address. */
    static final String[] NAMES = {"lo rx", "enable rx", "verbosity", "adclk", "rfgain", "bbgain", "chanbw", "clock", "rxvga2", "reg", "version"};

    private final ServerSocket server;
    private final Map<String, String> vars = new ConcurrentHashMap<String, String>();
    private final Map<String, String> registers = new ConcurrentHashMap<String, String>();
    private final Random noise = new Random();
    private long sampleIndex = 0;

    private RushDevice(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        vars.put("version", "RUSH stand-in 1.0");
    }

    public static RushDevice start(int port) throws IOException {
        RushDevice device = new RushDevice(port);
        Thread t = new Thread(device, "rush-device");
        t.setDaemon(true);
        t.start();
        return device;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }, "rush-device-line");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder line = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\r') continue;
                if (b != '\n') {
                    line.append((char) b);
                    continue;
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write((line + "\r\n").getBytes());
                answer(line.toString().trim(), reply);
                reply.write('>');
                out.write(reply.toByteArray());
                out.flush();
                line.setLength(0);
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private void answer(String cmd, ByteArrayOutputStream reply) throws IOException {
        if (cmd.isEmpty()) return;
        String[] t = cmd.split(" ", 3);
        String rest = t.length > 2 ? t[2].trim() : "";
        String[] r = rest.split(" ");
        if (t.length < 2) {
            reply.write(("NCK\r\nunknown command: " + cmd + "\r\n").getBytes());
        } else if (t[0].equals("B") && t[1].equalsIgnoreCase("W")) {
            String name = nameOf(rest);
            String value = name == null ? "" : rest.substring(name.length()).trim();
            String error = name == null ? "unknown variable" : check(name, value);
            if (error == null) {
                vars.put(name, value);
                reply.write("ACK\r\n".getBytes());
            } else {
                reply.write(("NCK\r\n" + error + "\r\n").getBytes());
            }
        } else if (t[0].equals("B") && t[1].equalsIgnoreCase("R")) {
            String value = vars.get(rest);
            if (value == null) {
                reply.write(("NCK\r\n" + rest + " not set\r\n").getBytes());
            } else {
                String unit = rest.equals("lo rx") ? " MHz" : rest.equals("chanbw") ? " kHz" : "";
                if (rest.equals("clock")) {
                    // kept as written: "<flag> <rate> kHz"
                    String[] c = value.split(" ");
                    value = Math.round(Double.parseDouble(c[1]) * 1000) + " " + c[0];
                }
                reply.write(("ACK\r\n" + value + unit + "\r\n").getBytes());
            }
        } else if (t[0].equals("F") && t[1].equals("W") && r.length == 2 && r[1].matches("[0-9A-Fa-f]{8}")) {
            registers.put(r[0].toUpperCase(), r[1]);
            reply.write("ACK\r\n".getBytes());
        } else if (t[0].equals("F") && t[1].equals("g") && t.length == 2) {
            reply.write("ACK\r\n".getBytes());
            reply.write(samples());
            reply.write("\r\n".getBytes());
        } else {
            reply.write(("NCK\r\nunknown command: " + cmd + "\r\n").getBytes());
        }
    }

    private static String nameOf(String rest) {
        for (String n : NAMES) {
            if (rest.startsWith(n + " ")) {
                if (!n.equals("reg")) return n;
                String[] t = rest.split("\\s+");
                return t.length > 2 ? "reg " + t[1] : null;
            }
        }
        return null;
    }

    /** Returns why the value is refused, or null. */
    private static String check(String name, String value) {
        try {
            if (name.equals("version")) return "version is read only";
            if (name.equals("lo rx") || name.equals("rfgain")) Double.parseDouble(value);
            else if (name.equals("adclk") || name.equals("chanbw") || name.equals("bbgain")) Long.parseLong(value);
            else if (name.equals("clock") && !value.matches("[01] [0-9.]+ kHz")) return "bad clock: " + value;
            return null;
        } catch (NumberFormatException e) {
            return "bad value: " + value;
        }
    }

    private synchronized byte[] samples() {
        double lo = Double.parseDouble(vars.getOrDefault("lo rx", "800")) * 1e6;
        double rate = Double.parseDouble(vars.getOrDefault("adclk", "10000000"));
        double offset = TONE_HZ - lo;
        double amplitude = Math.abs(offset) < rate / 2 ? 8000 : 0;
        ByteBuffer bb = ByteBuffer.allocate(SAMPLES_PER_GRAB * 4);
        for (int i = 0; i < SAMPLES_PER_GRAB; i++, sampleIndex++) {
            double phase = 2 * Math.PI * offset / rate * sampleIndex;
            bb.putShort((short) (amplitude * Math.cos(phase) + noise.nextGaussian() * 20));
            bb.putShort((short) (amplitude * Math.sin(phase) + noise.nextGaussian() * 20));
        }
        return bb.array();
    }

    public static void main(String[] args) throws Exception {
        RushDevice device = start(args.length > 0 ? Integer.parseInt(args[0]) : 7740);
        System.out.println("RUSH stand-in device listening on 127.0.0.1:" + device.getPort());
        Thread.currentThread().join();
    }
}
