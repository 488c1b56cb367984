/*
 * Stand-in for the radio's SRFS server (Matchstiq, Sidekiq, Maveriq, Quadratiq), not the radio's own
 * software. It speaks the SRFS protocol as com.telvovan.srfs.client.** speaks it (see HOSTS.md): one text
 * line per command, one reply line each. It keeps every value it is configured with and computes what it
 * sends from those values: IQ samples of a tone (at TONE_HZ) plus noise at the configured frequency and rate,
 * FFT frames of those samples, NMEA lines from its GPS block.
 */
package com.telvovan.stubs.radio;

import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SrfsServer {

    /** The RF tone the stand-in receives, in Hz (system property srfs.tone_hz). */
    public static final double TONE_HZ = Double.parseDouble(System.getProperty("srfs.tone_hz", "1001000000"));

    static final String[] TEMPLATES = {"MATCHSTIQ-RX", "SIDEKIQ-RX", "MAVERIQ-RX", "QUADRATIQ-RX", "IQ", "FFT", "GPS"};
    static final String RX = "frequency 1000000000 sample_rate 10000000 bandwidth 10000000 ";
    static final String RADIO = "decimation 1 data_flow_mode continuous";
    static final String CHANNEL = RX + "rx_gain 40 gain_mode manual lna1 enabled lna2 enabled status disabled ";
    static final Map<String, String> DEFAULTS = Map.of(
            "MATCHSTIQ-RX", RX + RADIO + " status disabled rx_calibration_factor relative step_atten 0.0 second_lna_gain 0"
                    + " rxvga1_gain 30 rxvga2_gain 0 rx_lpf 14000000 preselect auto front_lna enabled warp_voltage 2048 rx_input 2",
            "SIDEKIQ-RX", RX + RADIO + " status disabled rx_calibration_factor relative rx_gain 40 gain_mode manual",
            "MAVERIQ-RX", channels(CHANNEL + "step_atten 0.0 preselect_filter auto") + "warp_voltage 2048 " + RADIO,
            "QUADRATIQ-RX", channels(CHANNEL + "preselect auto dc_offset enabled rx_calibration_factor relative") + "warp_voltage 2048 " + RADIO,
            "IQ", "input none status disabled block_send 1024 block_skip 0 duty_cycle block block_timestamp 0",
            "FFT", "input none status disabled window rectangular alpha 1.0 rate 30.0 log2_fft_length 10",
            "GPS", "");

    final ServerSocket control;
    final Map<String, Block> blocks = new LinkedHashMap<>();
    /** configId -> {block id, configuration reply} of the frames taken with that configuration */
    final Map<Integer, String[]> configIds = new HashMap<>();
    /** The one GPS receiver that every GPS block reads. */
    final Map<String, String> gps = pairs("fix acquired latitude 39.0871 longitude -84.3602 altitude 228.1 satellites 8");
    final List<Closeable> open = new ArrayList<>();
    final long started = System.currentTimeMillis();
    final Random random = new Random();
    int nextConfigId = 1;

    class Block {
        final String name;
        final ServerSocket data = listen(0);
        final Map<String, String> cfg;
        final Map<String, String> registers = new HashMap<>();
        int configId;

        Block(String name) throws IOException {
            this.name = name;
            cfg = pairs(DEFAULTS.get(name));
            if (name.equals("GPS")) cfg.put("nmea_port", "" + data.getLocalPort());
            if (name.endsWith("-RX")) newConfig(this);
            else thread(() -> { while (true) { Socket s = data.accept(); opened(s); thread(() -> serve(this, s)); } });
        }

        String id() { return name + ":" + data.getLocalPort(); }
    }

    SrfsServer(int port) throws IOException {
        control = listen(port);
        thread(() -> { while (true) { Socket s = control.accept(); opened(s); thread(() -> serveCommands(s)); } });
    }

    public static SrfsServer start(int port) throws IOException {
        return new SrfsServer(port);
    }

    public int getPort() {
        return control.getLocalPort();
    }

    /** The value a block was configured with; block is "NAME:PORT", or "NAME" for its latest instance (its default if none). */
    public synchronized String get(String block, String key) {
        Block b = blocks.get(block);
        for (Block x : blocks.values()) if (x.name.equals(block)) b = x;
        if (block.startsWith("GPS") && gps.containsKey(key)) return gps.get(key);
        if (b == null) return DEFAULTS.containsKey(block) ? pairs(DEFAULTS.get(block)).get(key) : null;
        return b.cfg.get(key);
    }

    public synchronized void close() {
        for (Closeable c : open) try { c.close(); } catch (IOException e) { }
    }

    void serveCommands(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
        PrintWriter out = new PrintWriter(s.getOutputStream());
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            String reply;
            try {
                reply = answer(line.trim().split(" +"));
            } catch (RuntimeException | IOException e) {
                reply = "NOK " + e.getMessage();
            }
            out.print(reply + "\n");
            out.flush();
        }
    }

    synchronized String answer(String[] t) throws IOException {
        switch (t[0]) {
            case "version?":
                return "OK srfs 1.0 icd 0.8 firmware 1.0 fpga 1.0 serial_number " + Integer.toHexString(hashCode());
            case "blocks?":
                return "OK " + String.join(" ", TEMPLATES);
            case "subscriptions?":
                return "OK " + (blocks.isEmpty() ? "none" : String.join(" ", blocks.keySet()));
            case "sources?":
                return "OK " + String.join(" ", TEMPLATES) + " " + String.join(" ", blocks.keySet());
            case "subscribe!": {
                if (t.length != 3 || !DEFAULTS.containsKey(t[2])) throw new IllegalArgumentException("no such block template");
                Block b = new Block(t[2]);
                blocks.put(b.id(), b);
                return "OK " + b.data.getLocalPort();
            }
            case "unsubscribe!": {
                Block b = block(t, 3);
                blocks.remove(b.id());
                b.data.close();
                return "OK";
            }
            case "config?": {
                Block b = block(t, 3);
                if (t.length == 3) return "OK " + describe(b);
                String[] c = t.length == 5 && t[3].equals("config_id") ? configIds.get(Integer.parseInt(t[4])) : null;
                if (c == null || !c[0].equals(b.id())) throw new IllegalArgumentException("unknown config_id");
                return "OK " + c[1];
            }
            case "config!": {
                Block b = block(t, 5);
                if (t.length % 2 == 0) throw new IllegalArgumentException("expected key value pairs");
                Map<String, String> changes = new LinkedHashMap<>();
                for (int i = 3; i < t.length; i += 2) {
                    for (String key : keys(b, t[i])) changes.put(key, check(b, key, t[i + 1]));
                }
                boolean changed = false;
                for (Map.Entry<String, String> e : changes.entrySet()) {
                    Map<String, String> m = b.cfg.containsKey(e.getKey()) ? b.cfg : gps;
                    changed |= !e.getValue().equals(m.put(e.getKey(), e.getValue()));
                }
                if (changed && b.name.endsWith("-RX")) newConfig(b);
                return "OK";
            }
            case "read?": {
                Block b = block(t, 4);
                return "OK " + t[3] + " " + read(b, t[3]);
            }
            case "write!": {
                Block b = block(t, 5);
                b.registers.put(t[3], t[4]);
                return "OK " + t[3] + " " + t[4];
            }
            default:
                throw new IllegalArgumentException("unknown command " + t[0]);
        }
    }

    Block block(String[] t, int minLength) {
        Block b = t.length >= minLength && (t[1].equals("block") || t[1].equals("source")) ? blocks.get(t[2]) : null;
        if (b == null) throw new IllegalArgumentException("no such subscribed block");
        return b;
    }

    /** The keys a config! key names: itself, or "A:key" for both channels of chip A. */
    List<String> keys(Block b, String key) {
        if (b.cfg.containsKey(key) || (b.name.equals("GPS") && gps.containsKey(key))) return List.of(key);
        String[] p = key.split(":");
        if (p.length == 2 && p[0].length() == 1 && b.cfg.containsKey(p[0] + "1:" + p[1]))
            return List.of(p[0] + "1:" + p[1], p[0] + "2:" + p[1]);
        throw new IllegalArgumentException("unknown key " + key);
    }

    /** A number stays a number; an input names a subscribed signal block (and one of its channels). */
    String check(Block b, String key, String value) {
        String old = b.cfg.containsKey(key) ? b.cfg.get(key) : gps.get(key);
        if (number(old) && !number(value)) throw new IllegalArgumentException(key + " needs a number");
        if (key.equals("input") && !value.equals("none")) {
            String[] p = value.split(":");
            Block in = p.length > 1 ? blocks.get(p[0] + ":" + p[1]) : null;
            if (in == null || !in.name.endsWith("-RX") || (p.length > 2 && !in.cfg.containsKey(p[2] + ":frequency")))
                throw new IllegalArgumentException("no such input " + value);
        }
        return value;
    }

    String read(Block b, String key) {
        switch (key) {
            case "temp": return "" + (30 + Math.min(20, (System.currentTimeMillis() - started) / 60000));
            case "gps_fix": return gps.get("fix");
            case "timestamp": return "" + System.nanoTime();
        }
        String v = b.registers.containsKey(key) ? b.registers.get(key) : b.cfg.get(key);
        if (v == null) throw new IllegalArgumentException("unknown key " + key);
        return v;
    }

    /** The configuration as "key value" pairs, with the actual rate and bandwidth it computes. */
    String describe(Block b) {
        Map<String, String> m = new LinkedHashMap<>(b.cfg);
        if (b.name.equals("GPS")) m.putAll(gps);
        for (String k : b.cfg.keySet()) {
            if (!k.endsWith("bandwidth")) continue;
            String ch = k.substring(0, k.length() - "bandwidth".length());
            m.put(ch + "actual_sample_rate", b.cfg.get(ch + "sample_rate"));
            m.put(ch + "actual_bandwidth", "" + (long) Math.min(d(b.cfg.get(k)), d(b.cfg.get(ch + "sample_rate"))));
        }
        StringBuilder sb = new StringBuilder();
        m.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : " ").append(k).append(' ').append(v));
        return sb.toString();
    }

    void newConfig(Block b) {
        b.configId = nextConfigId++;
        configIds.put(b.configId, new String[] {b.id(), describe(b)});
    }

    /** {frequency, rate, configId} of the enabled signal an IQ or FFT block takes its input from, or null. */
    synchronized double[] input(Block b) {
        String[] p = b.cfg.get("input").split(":");
        Block s = p.length > 1 ? blocks.get(p[0] + ":" + p[1]) : null;
        if (s == null || !subscribed(b)) return null;
        String ch = p.length > 2 ? p[2] + ":" : s.cfg.containsKey("A1:frequency") ? "A1:" : "";
        if (!"enabled".equals(s.cfg.get(ch + "status"))) return null;
        return new double[] {d(s.cfg.get(ch + "frequency")), d(s.cfg.get(ch + "sample_rate")) / d(s.cfg.get("decimation")), s.configId};
    }

    /** n complex samples (I,Q interleaved) from sample number n0 on: the tone as seen at frequency and rate, plus noise. */
    short[] samples(double[] sig, long n0, int n) {
        double step = (TONE_HZ - sig[0]) / sig[1];
        double amplitude = Math.abs(step) < 0.5 ? 4000 : 0;
        short[] iq = new short[2 * n];
        for (int k = 0; k < n; k++) {
            double phase = 2 * Math.PI * ((step * (n0 + k)) % 1.0);
            iq[2 * k] = (short) Math.round(amplitude * Math.cos(phase) + 40 * random.nextGaussian());
            iq[2 * k + 1] = (short) Math.round(amplitude * Math.sin(phase) + 40 * random.nextGaussian());
        }
        return iq;
    }

    void serve(Block b, Socket s) throws Exception {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        if (b.name.equals("IQ")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            long n0 = 0;
            for (String line; (line = in.readLine()) != null; ) {
                List<String> t = Arrays.asList(line.trim().split(" +"));
                int n = t.get(0).equals("iq_poll") && t.contains("length") ? Integer.parseInt(t.get(t.indexOf("length") + 1)) : 0;
                double[] sig = input(b);
                if (sig == null || n <= 0 || n > (1 << 20)) continue;
                short[] iq = samples(sig, n0, n);
                n0 += n;
                out.writeShort(0);
                out.writeShort(0);
                out.writeInt(4 + 2 + 8 + 2 * iq.length);
                out.writeInt((int) sig[2]);
                out.writeShort(0);
                out.writeLong(System.currentTimeMillis() * 1000000L);
                for (short v : iq) out.writeShort(v);
                out.flush();
            }
        } else if (b.name.equals("FFT")) {
            double[] average = null;
            for (long n0 = 0, frame = 0; subscribed(b); frame++) {
                double[] sig;
                int log2;
                double alpha, rate;
                boolean hann;
                synchronized (this) {
                    sig = "enabled".equals(b.cfg.get("status")) ? input(b) : null;
                    log2 = (int) d(b.cfg.get("log2_fft_length"));
                    alpha = d(b.cfg.get("alpha"));
                    rate = d(b.cfg.get("rate"));
                    hann = !b.cfg.get("window").equals("rectangular");
                }
                if (sig == null || log2 < 1 || log2 > 16) { Thread.sleep(100); continue; }
                int n = 1 << log2;
                double[] power = powerDb(samples(sig, n0, n), hann);
                n0 += n;
                if (average == null || average.length != n) average = power;
                for (int i = 0; i < n; i++) average[i] = alpha * power[i] + (1 - alpha) * average[i];
                int upper = (int) Math.floor(sig[0] / 256);
                out.writeShort(0);
                out.writeShort(1);
                out.writeInt(6 * 4 + 2 + 2 * n);
                out.writeInt((int) sig[2]);
                out.writeInt(upper);
                out.writeInt((int) ((sig[0] / 256 - upper) * (1L << 31)));
                out.writeInt((int) sig[1]);
                out.writeInt(n);
                out.writeInt((int) frame);
                out.writeShort(-7);
                for (double p : average) out.writeShort((short) Math.max(-32768, Math.min(32767, Math.round(p * 128))));
                out.flush();
                Thread.sleep((long) (1000 / Math.max(0.1, rate)));
            }
        } else {
            while (subscribed(b)) {
                for (String line : nmea()) out.writeBytes(line + "\r\n");
                out.flush();
                Thread.sleep(1000);
            }
        }
    }

    /** Power in dB of each bin, lowest frequency first. */
    static double[] powerDb(short[] iq, boolean hann) {
        int n = iq.length / 2;
        double[] re = new double[n], im = new double[n];
        for (int i = 0, j = 0; i < n; i++) {
            double w = hann ? 0.5 - 0.5 * Math.cos(2 * Math.PI * i / n) : 1;
            re[j] = iq[2 * i] * w / n;
            im[j] = iq[2 * i + 1] * w / n;
            for (int bit = n >> 1; (j ^= bit) < bit; bit >>= 1) { }
        }
        for (int len = 2; len <= n; len <<= 1) {
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double a = -2 * Math.PI * k / len, c = Math.cos(a), s = Math.sin(a);
                    int p = i + k, q = p + len / 2;
                    double tr = re[q] * c - im[q] * s, ti = re[q] * s + im[q] * c;
                    re[q] = re[p] - tr; im[q] = im[p] - ti;
                    re[p] += tr; im[p] += ti;
                }
            }
        }
        double[] db = new double[n];
        for (int i = 0; i < n; i++) {
            int k = (i + n / 2) % n;
            db[i] = 10 * Math.log10(re[k] * re[k] + im[k] * im[k] + 1e-12);
        }
        return db;
    }

    /** $GPGGA, $GPGSA and $GPRMC lines for now, from the GPS receiver's values. */
    synchronized String[] nmea() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String time = now.format(DateTimeFormatter.ofPattern("HHmmss.SSS"));
        boolean fix = "acquired".equals(gps.get("fix"));
        double lat = d(gps.get("latitude")), lon = d(gps.get("longitude"));
        int sats = fix ? (int) d(gps.get("satellites")) : 0;
        double pdop = fix ? 6 / Math.sqrt(sats) : 0;
        String pos = String.format(Locale.ROOT, "%02d%07.4f,%s,%03d%07.4f,%s", (int) Math.abs(lat), Math.abs(lat) % 1 * 60,
                lat < 0 ? "S" : "N", (int) Math.abs(lon), Math.abs(lon) % 1 * 60, lon < 0 ? "W" : "E");
        return new String[] {
            checksum(String.format(Locale.ROOT, "GPGGA,%s,%s,%d,%02d,%.1f,%.1f,M,0.0,M,,0000", time, pos, fix ? 1 : 0, sats,
                    pdop * 0.6, d(gps.get("altitude")))),
            checksum(String.format(Locale.ROOT, "GPGSA,A,%d,,,,,,,,,,,,,%.1f,%.1f,%.1f", fix ? 3 : 1, pdop, pdop * 0.6, pdop * 0.8)),
            checksum(String.format(Locale.ROOT, "GPRMC,%s,%s,%s,000.0,000.0,%s,,,A", time, fix ? "A" : "V", pos,
                    now.format(DateTimeFormatter.ofPattern("ddMMyy"))))};
    }

    static String checksum(String body) {
        int c = 0;
        for (char ch : body.toCharArray()) c ^= ch;
        return String.format("$%s*%02X", body, c);
    }

    static String channels(String keys) {
        StringBuilder sb = new StringBuilder();
        for (String ch : new String[] {"A1", "A2", "B1", "B2"}) sb.append(keys.replaceAll("(\\S+) (\\S+) ?", ch + ":$1 $2 "));
        return sb.toString();
    }

    static Map<String, String> pairs(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        String[] t = text.trim().isEmpty() ? new String[0] : text.trim().split(" +");
        for (int i = 0; i + 1 < t.length; i += 2) m.put(t[i], t[i + 1]);
        return m;
    }

    static boolean number(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static double d(String s) {
        return Double.parseDouble(s);
    }

    interface Task { void run() throws Exception; }

    void thread(Task task) {
        Thread t = new Thread(() -> { try { task.run(); } catch (Exception e) { } });
        t.setDaemon(true);
        t.start();
    }

    synchronized boolean subscribed(Block b) {
        return blocks.containsValue(b) && !control.isClosed();
    }

    synchronized void opened(Closeable c) {
        open.add(c);
    }

    ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        opened(s);
        return s;
    }
}
