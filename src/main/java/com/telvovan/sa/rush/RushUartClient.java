/*
 * Drives a serial-attached receiver through a pair of byte streams using a line-based text
 * protocol: each command goes out with a newline, the device echoes it, answers with an ACK or NCK
 * line, may send a value line or raw IQ bytes, and ends with a '>' prompt. A background runnable
 * copies input bytes into a bounded queue, and every read method polls that queue instead of the
 * stream. Command work is wrapped in Callables and submitted to one static single-thread executor,
 * so requests run one at a time in submission order while callers wait with a timeout. connect
 * must run first because it installs the streams, starts the pump and sends the startup list;
 * disconnect closes both streams and shuts the pump's pool down.
 */
package com.telvovan.sa.rush;

import com.telvovan.gps.GpsInformation;
import com.telvovan.io.CommandFailedException;
import com.telvovan.io.CommandTimeoutException;
import com.telvovan.sa.Common;
import com.telvovan.sa.client.BoundsL;
import com.telvovan.sa.client.fmc.FMCClient;
import com.telvovan.sa.client.fmc.NckException;
import com.telvovan.tech.rf.IQBlock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implements FMCClient over the serial protocol: settings map to "B W name value" writes and "B R
 * name" reads on device variables, and IQ capture uses the FPGA "F g" command.
 */
public class RushUartClient implements FMCClient {

    /**
     * Moves bytes from inputStream into a queue on its own thread, so reads elsewhere can give up
     * after a timed poll instead of blocking on the stream.
     */
    protected class InputStreamRunner implements Runnable {

        /**
         * Holds at most 32768 bytes; when it is full, put blocks the pump thread until a reader
         * drains it or flush clears it.
         */
        private final ArrayBlockingQueue<Byte> data = new ArrayBlockingQueue<Byte>(32768);
        /**
         * Volatile because the pump thread, close and the readers on the executor thread all touch
         * it; connect, close, and the end of run are the places that change it.
         */
        protected volatile boolean running = false;

        public InputStreamRunner() {
        }

        @Override
        public void run() {
            // connect has already set this before submitting the runnable, so readers that start
            // before this thread runs do not see false and return -1 at once.
            running = true;
            try {
                while (connected && running) {
                    // A blocked read only ends when a byte arrives, the stream ends or read
                    // throws, so connected and running are rechecked only between bytes.
                    int b = inputStream.read();
                    // An end-of-stream -1 is dropped and the loop calls read again while still
                    // connected and running.
                    if (b != -1) {
                        data.put((byte) b);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } finally {
                // Clearing running here lets readLine and waitForCarrot treat the next -1 as the
                // end of their wait instead of polling forever.
                running = false;
            }
        }

        /**
         * Counts only bytes already queued, not bytes still waiting in the underlying stream.
         */
        public int available() throws IOException {
            return data.size();
        }

        /**
         * running is cleared before the stream is closed, so the readers' poll loops exit on their
         * next 100 ms check.
         */
        public void close() throws IOException {
            running = false;
            inputStream.close();
        }

        /**
         * Returns the next queued byte sign-extended to an int (-128..127), or -1 if nothing
         * arrives before the client disconnects or the pump stops; it waits in 100 ms polls so
         * those flags are rechecked about ten times a second.
         */
        public int read() throws IOException {
            int ret = -1;
            if (running) {
                Byte b = null;

                try {
                    while (connected && b == null && running && Thread.currentThread().isAlive()) {
                        b = data.poll(100, TimeUnit.MILLISECONDS);
                    }

                    if (b != null) {
                        ret = b;
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            return ret;
        }

        /**
         * Waits for a first byte the same way read() does, then copies only bytes already queued,
         * up to len, without waiting again; with 10 bytes queued and len 256 it returns 10, and it
         * returns -1 only when no first byte came.
         */
        public int read(byte[] buf, int start, int len) throws IOException {
            int total = 0;
            Byte b = null;

            try {
                while (connected && b == null && running && Thread.currentThread().isAlive()) {
                    b = data.poll(100, TimeUnit.MILLISECONDS);
                }

                if (b == null) {
                    return -1;
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                return -1;
            }

            buf[start] = b.byteValue();
            total++;

            // A short count is normal here, which is why readFully keeps calling until its buffer
            // is full.
            while (total < len && data.size() > 0) {
                b = data.poll();

                if (b != null) {
                    buf[start + total] = b.byteValue();
                    total++;
                }
            }

            return total;
        }

        /**
         * Discards only what is queued now; bytes the pump has not yet moved, or that arrive
         * later, still reach the next read.
         */
        public void flush() {
            data.clear();
        }
    }
    public static final boolean DEBUG = true;
    public static final boolean PRINT_JUST_READ_COUNT = true;
    public static final String RF_GAIN_VAR_NAME = "rfgain";
    public static final String BASEBAND_GAIN_VAR_NAME = "bbgain";
    public static final String BASEBAND_FILTER_BW_VAR_NAME = "chanbw";
    public static final String SAMPLE_RATE_VAR_NAME = "adclk";
    public static final String CENTER_FREQ_VAR_NAME = "lo rx";
    public static final String CLOCK_VAR_NAME = "clock";
    public static final String IQCAL_VAR_NAME = "iqcal";
    /**
     * Writes FPGA register 09, the same register applyIqCal fills from the device's calibration
     * reply.
     */
    public static final String CLEAR_CAL_COMMAND = "F W 09 00000040";
    public static final String VERSION_VAR_NAME = "version";
    /**
     * All timeouts below are milliseconds passed to Future.get.
     */
    public static final long COMMAND_TIMEOUT = 10000;
    public static final long IQ_COMMAND_TIMEOUT = 10000;
    public static final long CONNECT_TIMEOUT = 30000;
    public static final long DISCONNECT_TIMEOUT = 30000;
    public static final long COMMAND_LINE_TIMEOUT = 30000;
    /**
     * Reply markers: writeValue scans lines for either, while readValue and the checks after the
     * scan require the whole line to equal POS_ACK.
     */
    public static final String NEG_ACK = "NCK";
    public static final String POS_ACK = "ACK";
    public static final String FPGA_CMD_CLASS_NAME = "F";
    public static final String BURX_CMD_CLASS_NAME = "B";
    /**
     * Evaluates to "F g"; sendCommand compares trimmed commands against it case-insensitively to
     * decide whether IQ bytes follow.
     */
    public static final String GO_COMMAND = String.format("%s g", FPGA_CMD_CLASS_NAME);
    public static final String[] STARTUP_COMMANDS;
    public static final int PORT_OPEN_TIMEOUT = 5000;
    /**
     * Complex samples per IQ capture, written to register 0A at startup; at 4 bytes each one
     * capture is 256 bytes, read back as 128 shorts.
     */
    public static final int BLOCK_SIZE = 64;
    public static final int BYTES_PER_COMPLEX_SAMPLE = 4;
    // used to execute commands on the input/output streams
    protected static final ExecutorService executor;

    static {
        // connect sends these in order; a failing entry is logged and the rest are still sent. The
        // first one expands to "F W 0A 00000040" for BLOCK_SIZE 64.
        STARTUP_COMMANDS = new String[]{
            String.format("F W 0A %s", toRegisterValueString(BLOCK_SIZE)),
            BURX_CMD_CLASS_NAME + " w verbosity 0",
            BURX_CMD_CLASS_NAME + " w enable rx 1",
            BURX_CMD_CLASS_NAME + " w " + SAMPLE_RATE_VAR_NAME + " 10000000",
            // tuner default to 800
            BURX_CMD_CLASS_NAME + " w " + CENTER_FREQ_VAR_NAME + " 800",
            BURX_CMD_CLASS_NAME + " w reg 5a 24",
            BURX_CMD_CLASS_NAME + " w reg 54 26",
            BURX_CMD_CLASS_NAME + " w reg 64 2a",
            BURX_CMD_CLASS_NAME + " w rxvga2 30"
        };
        // Static, so every instance shares the one worker thread and commands from different
        // clients also wait behind each other.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Upper-case hex left-padded with zeros to eight characters: 64 gives "00000040" and 255 gives
     * "000000FF"; a negative int is already eight characters from toHexString.
     */
    public static String toRegisterValueString(int val) {
        String str = Integer.toHexString(val).toUpperCase();

        while (str.length() < 8) {
            str = "0" + str;
        }

        return str;
    }
    /**
     * Both streams are set by connect; every command writes to outputStream, while input is read
     * only by the pump.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * buffer holds exactly one IQ reply, and byteBuffer wraps the same array so getShort decodes
     * the bytes readFully stored there.
     */
    private byte[] buffer = null;
    private ByteBuffer byteBuffer = null;
    private boolean useIqcal = false;
    /**
     * Volatile because the pump thread and the reader loops check it while connect and disconnect
     * change it on other threads.
     */
    protected volatile boolean connected = false;
    /**
     * Kept apart from the command executor so the pump's endless loop never holds the command
     * thread; disconnect shuts it down and connect makes a new one.
     */
    protected ExecutorService inputPool = Executors.newSingleThreadExecutor();
    protected InputStreamRunner inputRunner = null;
    protected final boolean saveData;
    protected String filename;
    protected FileOutputStream fos;

    protected RushUartClient() {
        this.saveData = false;
        filename = "tone2.bin";
        fos = null;

        // 64 samples times 4 bytes gives a 256-byte buffer.
        buffer = new byte[BLOCK_SIZE * BYTES_PER_COMPLEX_SAMPLE];

        byteBuffer = ByteBuffer.wrap(buffer);
        // Each short is decoded high byte first, so bytes 0x01 0x02 become 258.
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    protected void connect(final InputStream is, final OutputStream os)
            throws IOException, TimeoutException {
        // Runs the connect work on the shared executor with the 30 s limit.
        connect(is, os, true);
    }

    /**
     * With onPool false the work runs on the caller's thread with no time limit.
     */
    protected void connect(final InputStream is, final OutputStream os, final boolean onPool)
            throws IOException, TimeoutException {
        Callable<Boolean> c = new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                log("Attempting to connect to serial port...");
                inputStream = is;
                outputStream = os;

                Common.sleep(1000);
                // Must be true before the runnable is submitted, or its loop condition fails and
                // it stops at once.
                connected = true;
                inputRunner = new InputStreamRunner();
                inputRunner.running = true;
                // A shut-down executor rejects submit, so after disconnect a new pool is needed
                // before the pump can start again.
                if (inputPool.isShutdown()) {
                    inputPool = Executors.newSingleThreadExecutor();
                }
                inputPool.submit(inputRunner);

                // send startup commands
                log("Sending startup commands...");
                try {
                    for (String c : STARTUP_COMMANDS) {
                        try {
                            // Sent inline with false because this callable is already on the
                            // single executor thread; submitting and waiting would stall until the
                            // timeout, since the queued task cannot start while this one runs.
                            String reply = sendCommand(c, false);
                            log(" startup reply: " + reply);
                        } catch (Exception e) {
                            error("Startup command failed (" + c + "): " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    error("Failed to send startup commands");
                }

                log("Finished sending startup commands");

                return true;
            }
        };

        if (onPool) {
            Future<Boolean> ret = executor.submit(c);

            try {
                // A TimeoutException passes straight to the caller and the task is not cancelled,
                // so it may still finish the startup commands later.
                Boolean b = ret.get(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                error("Unable to connect to serial port: " + ie.getMessage());
                throw new IOException("Unable to open serial port: " + ie);
            } catch (ExecutionException ee) {
                error("Unable to connect to serial port: " + (ee.getCause() != null ? ee.getCause().getMessage() : ee.getMessage()));

                // An IOException cause is rethrown as is, so callers see the original error rather
                // than a wrapper.
                if (ee.getCause() instanceof IOException) {
                    throw (IOException) ee.getCause();
                } else {
                    throw new IOException("Unable to open serial port: " + ee);
                }
            }
        } else {
            try {
                c.call();
            } catch (Exception e) {
                throw new IOException("Unable to open serial port: " + e);
            }
        }
    }

    public void disconnect() throws IOException, TimeoutException {
        disconnect(true);
    }

    /**
     * Closes input first, then output, each in its own try so one failure does not skip the other.
     */
    public void disconnect(boolean onPool) throws IOException, TimeoutException {
        Callable<Boolean> c = new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                try {
                    try {
                        closeInputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Runs even when a close throws; shutdown stops new pump tasks but the running
                    // pump only stops when running is false and its blocked read returns or
                    // throws.
                    connected = false;
                    inputPool.shutdown();
                }

                log("Client connection terminated");
                return true;
            }
        };

        if (onPool) {
            Future<Boolean> ret = executor.submit(c);

            try {
                // As in connect, a TimeoutException is passed to the caller without cancelling the
                // task.
                Boolean b = ret.get(DISCONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                throw new IOException("Unable to close serial port: " + ie);
            } catch (ExecutionException ee) {
                throw new IOException("Unable to close serial port: " + ee);
            }
        } else {
            try {
                c.call();
            } catch (Exception e) {
                throw new IOException("Unable to close serial port: " + e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Each command goes through the executor one after another; a failure is printed and the
     * remaining commands are still sent.
     */
    public void sendCommands(String... cmds) throws IOException {
        for (String c : cmds) {
            try {
                sendCommand(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These delegates use inputRunner, which only exists after connect has run.
     */
    protected boolean isInputAvailable() throws IOException {
        return inputRunner.available() > 0;
    }

    protected int read(byte[] buf, int start, int len) throws IOException {
        return inputRunner.read(buf, start, len);
    }

    protected int read() throws IOException {
        return inputRunner.read();
    }

    protected void closeInputStream() throws IOException {
        inputRunner.close();
    }

    protected int inputStreamAvailable() throws IOException {
        return inputRunner.available();
    }

    /**
     * This consumes input up to and including the next '>' prompt. A -1 ends the wait once the
     * client is disconnected or the pump has stopped; otherwise it keeps polling.
     */
    protected void waitForCarrot() throws IOException {
        log("Waiting for carrot...");
        boolean end = false;
        while (!end) {
            int b = read();
            if ((b == '>')
                    || ((b == -1) && (!connected || !inputRunner.running))) {
                end = true;
            } else {
                end = false;
            }
        }
    }

    protected void flushInputStream() throws IOException {
        inputRunner.flush();
    }

    /**
     * This returns the text before the next '\n', which is consumed, and drops '\r' and poll
     * timeouts. On disconnect or pump stop it returns what was collected so far, possibly an
     * empty string.
     */
    protected String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean eol = false;
        while (!eol) {
            int b = read();
            if ((b == '\n')
                    || ((b == -1) && (!connected || !inputRunner.running))) {
                eol = true;
            } else {
                eol = false;
            }

            // '\r' is dropped so a CRLF line comes back without it, and -1 poll timeouts add
            // nothing.
            if (!eol && (b != '\r') && (b != -1)) {
                sb.append((char) b);
            }
        }

        return sb.toString();
    }

    /**
     * Writes the line with a newline using the platform default charset and consumes the device's
     * echo line, so the caller's next readLine sees the ACK or NCK line.
     */
    private String writeLine(String str) throws IOException {
        log("writing line: " + str);
        // we don't write the echo, but we do expect one
        outputStream.write((str + "\n").getBytes());

        String echoRsp = readLine();
        log("echo: " + echoRsp);
        return echoRsp;
    }

    /**
     * Fills b one byte at a time, skipping -1 polls, until it is full or the client disconnects;
     * returns true only when every byte arrived.
     */
    protected boolean readFully2(byte[] b) throws IOException {
        log("performing basic read...");
        int total = 0;
        while (connected && (total < b.length) && (Thread.currentThread().isAlive())) {
            int b1 = read();

            if (b1 != -1) {
                b[total++] = (byte) b1;
            }

            if ((total % 100) == 0) {
                log("Total Read: " + total);
            }
        }

        log("Total Read: " + total);

        return total == b.length;
    }

    /**
     * Fills b through the bulk read and gives up after five reads in a row return 0 or -1; since
     * an empty read costs about 100 ms of polling while connected, a silent device ends it after
     * roughly six polls, about 600 ms.
     */
    protected boolean readFully(byte[] b) throws IOException {
        boolean ret = false;

        try {
            int bytesRead = 0;
            int justRead = read(b, 0, b.length);

            if (justRead > -1) {
                bytesRead += justRead;
            }

            log("Just read " + justRead + " (total = " + bytesRead + ") of IQ");

            int totalZeroReads = 0;

            // A -1 keeps the loop going only while connected; the zero-read counter bounds it
            // either way.
            while (bytesRead < b.length && ((justRead > -1) || connected) && (totalZeroReads < 5)) {
                justRead = read(b, bytesRead, b.length - bytesRead);
                if (justRead > -1) {
                    bytesRead += justRead;
                }

                // Any read that delivers bytes resets the counter, so only five empty reads in a
                // row end the loop.
                if ((justRead == 0) || (justRead == -1)) {
                    totalZeroReads++;
                } else {
                    totalZeroReads = 0;
                }

                if (PRINT_JUST_READ_COUNT) {
                    log("Just read " + justRead + " (total = " + bytesRead + ") of IQ");
                }
            }

            if (totalZeroReads >= 5) {
                log("Exited IQ read loop due to too many zero reads");
            }

            log("Getting IQ - total bytes read from input stream: " + bytesRead + " (should be " + b.length + ") - just read bytes: " + justRead);

            // True only when exactly b.length bytes were stored; a partial fill returns false even
            // though those bytes are in b.
            ret = bytesRead == b.length;
        } catch (Exception e) {
            e.printStackTrace();

            // An IOException is rethrown; any other exception is printed and the method returns
            // false.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }

        return ret;
    }

    /**
     * Clears byteBuffer first so decoding starts at byte 0, then fills the shared buffer and
     * returns its 128 shorts; an incomplete fill becomes an NckException.
     */
    private short[] getIQReply() throws IOException, NckException {
        ((Buffer) byteBuffer).clear();
        boolean filled = readFully(buffer);

        if (!filled) {
            // A device that answers with its prompt instead of samples leaves '>' as the first
            // byte, which gets its own message.
            if (buffer[0] == '>') {
                throw new NckException("Got carrot instead of data");
            } else {
                throw new NckException("Error getting IQ - Buffer not filled");
            }
        }

        // The shorts come interleaved as I, Q, I, Q, which sendCommand's table and IQBlock rely
        // on.
        short[] array = getIQBufferAsShortArray();

        return array;
    }

    @Override
    public IQBlock grabIQ() throws CommandFailedException {
        Callable<IQBlock> c = new Callable<IQBlock>() {
            @Override
            public IQBlock call() throws IOException, NckException {
                log("Getting IQ - sending 'g' command...");
                flushInputStream();
                writeLine(GO_COMMAND);

                log("Getting IQ - g send, assuming ECHO AND ACK...");

                String ackRsp = readLine();
                log("Got ACK: " + ackRsp);
                short[] iqRsp1 = getIQReply();

                waitForCarrot();

                IQBlock ret = new IQBlock(iqRsp1);
                return ret;
            }
        };

        Future<IQBlock> ret = executor.submit(c);

        IQBlock iq = null;

        try {
            iq = ret.get(IQ_COMMAND_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            error("Error getting IQ: " + ie.getMessage());
            try {
                flushInputStream();
            } catch (Exception e) {
            }
            // 128 shorts is the same length as a real capture, so callers get an all-zero block of
            // normal size.
            iq = new IQBlock(new short[128]);
        } catch (ExecutionException ee) {
            ee.printStackTrace();
            error("Error getting IQ: " + (ee.getCause() != null ? ee.getCause().getMessage() : ee.getMessage()));

            try {
                flushInputStream();
            } catch (Exception e) {
            }

            iq = new IQBlock(new short[128]);
        } catch (TimeoutException te) {
            error("IQ Timeout");
            try {
                // cancel(true) interrupts the worker; read catches the interrupt and returns -1,
                // so the task unwinds through its read loops.
                ret.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            error("Error getting IQ: " + te);
            // Queues newline writes behind the cancelled task to push the device back to a prompt
            // before later commands run.
            sendNulls();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                // Keeps flushing at one-second intervals until the queue is found empty, so this
                // waits as long as the device keeps sending.
                while (inputStreamAvailable() > 0) {
                    flushInputStream();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            throw new CommandFailedException(te);
        } catch (Exception e) {
            e.printStackTrace();
            error("Error getting IQ: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));

            try {
                ret.cancel(true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            sendNulls();

            try {
                flushInputStream();
            } catch (Exception e2) {
            }

            error("Error getting IQ: " + e);

            iq = new IQBlock(new short[128]);
        }
        return iq;
    }

    /**
     * Returns as soon as the task is queued; the task does ten rounds of flush, newline, flush so
     * replies to the newlines are discarded as they arrive.
     */
    public void sendNulls() {
        Callable<Boolean> c = new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException, NckException {
                log("flushing streams forceably");

                for (int i = 0; i < 10; i++) {
                    flushInputStream();
                    outputStream.write("\n".getBytes());
                    outputStream.flush();
                    flushInputStream();
                }
                return true;
            }
        };

        executor.submit(c);
    }

    /**
     * Reads buffer.length / 2 shorts from byteBuffer's current position, so the position must be 0
     * first; getIQReply clears it before each fill, and a second call without that clear would
     * underflow.
     */
    private short[] getIQBufferAsShortArray() {
        short[] array = new short[buffer.length / 2];

        for (int i = 0; i < array.length; i++) {
            array[i] = byteBuffer.getShort();
        }

        return array;
    }

    /**
     * Sends "B W name value", skips lines until one mentions NCK or ACK, and on anything but an
     * exact ACK line reads one more line as the error message. Both paths consume the prompt
     * before returning or throwing.
     */
    public void writeValue(final String name, final String value) throws CommandFailedException {
        Callable<Boolean> c = new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException, NckException {
                flushInputStream();

                String command = String.format("%s W %s %s", BURX_CMD_CLASS_NAME, name, value);
                writeLine(command);

                String ack;

                log("Reading ack...");

                // Lines without either marker are skipped; an empty line from a disconnect or
                // stopped pump ends the scan as well.
                for (ack = readLine(); !ack.contains(NEG_ACK) && !ack.contains(POS_ACK) && connected && inputRunner.running; ack = readLine());

                log("Got ack type: " + ack);

                // Only a line equal to "ACK", ignoring case, succeeds; a longer line that contains
                // ACK, or the empty line returned on disconnect, takes the NCK path.
                if (!ack.equalsIgnoreCase(POS_ACK)) {
                    String errorMessage = readLine();

                    log("Got NCK, error message: " + errorMessage);
                    waitForCarrot();

                    throw new NckException(errorMessage);
                }

                waitForCarrot();

                return true;
            }
        };

        // On timeout the task is not cancelled, so it keeps the worker thread until its own reads
        // end and later commands wait behind it.
        Future<Boolean> ret = executor.submit(c);

        try {
            Boolean b = ret.get(COMMAND_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            error("Error writing value: " + ie.getMessage());
            throw new CommandFailedException(ie.getMessage());
        } catch (ExecutionException ee) {
            error("Error writing value: " + (ee.getCause() != null ? ee.getCause().getMessage() : ee.getMessage()));

            if (ee.getCause() instanceof IOException) {
                throw new CommandFailedException((IOException) ee.getCause());
            } else if (ee.getCause() instanceof NckException) {
                throw new CommandFailedException((NckException) ee.getCause());
            } else {
                throw new CommandFailedException(ee.getMessage());
            }
        } catch (TimeoutException te) {
            throw new CommandTimeoutException(te);
        }
    }

    /**
     * Sends "B R name" and expects echo, an ACK line, one value line and a prompt; the value is
     * returned trimmed.
     */
    public String readValue(final String name) throws CommandFailedException {
        Callable<String> c = new Callable<String>() {
            @Override
            public String call() throws IOException, NckException {
                flushInputStream();

                String command = String.format("%s R %s", BURX_CMD_CLASS_NAME, name);
                writeLine(command);

                String ack = readLine();
                log("Got ACK type back: " + ack);
                // Unlike writeValue, no lines are skipped: the first line after the echo must be
                // exactly ACK.
                if (!ack.equalsIgnoreCase(POS_ACK)) {
                    String nckMessage = readLine();
                    log("GOT NCK Message Back: " + nckMessage);
                    waitForCarrot();
                    throw new NckException(String.format("Failed to read %s", name));
                }

                String value = readLine();

                if (value != null) {
                    value = value.trim();
                }

                log("read value returned: " + value);

                waitForCarrot();

                return value;
            }
        };

        Future<String> ret = executor.submit(c);

        try {
            return ret.get(COMMAND_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            error("Error reading value: " + ie.getMessage());
            throw new CommandFailedException(ie.getMessage());
        } catch (ExecutionException ee) {
            error("Error reading value: " + (ee.getCause() != null ? ee.getCause().getMessage() : ee.getMessage()));

            if (ee.getCause() instanceof IOException) {
                throw new CommandFailedException((IOException) ee.getCause());
            } else if (ee.getCause() instanceof NckException) {
                throw new CommandFailedException((NckException) ee.getCause());
            } else {
                throw new CommandFailedException(ee.getMessage());
            }
        } catch (TimeoutException te) {
            throw new CommandTimeoutException(te);
        }
    }

    @Override
    public String sendCommand(final String cmd) throws CommandFailedException {
        return sendCommand(cmd, true);
    }

    public String sendCommand(final String cmd, boolean onThreadPool) throws CommandFailedException {
        Callable<String> c = new Callable<String>() {
            @Override
            public String call() throws IOException, NckException {
                log("Preparing to send command: " + cmd);
                flushInputStream();

                String command = cmd.trim();
                writeLine(command);

                StringBuilder builder = new StringBuilder();

                if (command.equalsIgnoreCase(GO_COMMAND)) {
                    log("IQ command issued from command line...");
                    String ackRsp = readLine();
                    log("Got ACK: " + ackRsp);
                    short[] iq = getIQReply();
                    builder.append("(I,Q)");
                    builder.append('\n');
                    builder.append("---------------------\n");
                    // Row i prints iq[2i] and iq[2i+1], so 128 shorts give rows 0 to 63.
                    for (int i = 0; i < iq.length / 2; i++) {
                        builder.append(iq[i * 2 + 0]);
                        builder.append('\t');
                        builder.append(iq[i * 2 + 1]);
                        builder.append('\n');
                    }
                }

                boolean end = false;
                while (!end) {
                    int b = read();
                    // Unlike waitForCarrot, any -1 ends collection, so a 100 ms pause with no byte
                    // ends the reply even while connected.
                    if ((b == '>') || (b == -1)) {
                        end = true;
                    } else {
                        if (b != '\r') {
                            builder.append((char) b);
                        }
                        end = false;
                    }
                }

                return builder.toString();
            }
        };

        try {
            String s;
            if (onThreadPool) {
                Future<String> ret = executor.submit(c);
                s = ret.get(COMMAND_LINE_TIMEOUT, TimeUnit.MILLISECONDS);
            } else {
                // Inline calls have no time limit and are used by connect, which already runs on
                // the executor thread.
                s = c.call();
            }
            return s;
        } catch (InterruptedException ie) {
            error("Error sending command: " + ie.getMessage());
            throw new CommandFailedException(ie.getMessage());
        } catch (ExecutionException ee) {
            error("Error sending command: " + (ee.getCause() != null ? ee.getCause().getMessage() : ee.getMessage()));

            if (ee.getCause() instanceof IOException) {
                throw new CommandFailedException((IOException) ee.getCause());
            } else if (ee.getCause() instanceof NckException) {
                throw new CommandFailedException((NckException) ee.getCause());
            } else {
                throw new CommandFailedException(ee.getMessage());
            }
        } catch (Exception e) {
            error("Error sending command: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));

            if (e.getCause() instanceof IOException) {
                throw new CommandFailedException((IOException) e.getCause());
            } else if (e.getCause() instanceof NckException) {
                throw new CommandFailedException((NckException) e.getCause());
            } else {
                throw new CommandFailedException(e.getMessage());
            }
        }
    }

    /**
     * These flags tell callers which settings to offer; the getters and setters below still send
     * their commands whatever a flag returns.
     */
    @Override
    public boolean isConfigurationSupported() {
        return false;
    }

    @Override
    public boolean isCenterFrequencySupported() {
        return true;
    }

    @Override
    public boolean isSampleRateSupported() {
        return true;
    }

    @Override
    public boolean isRfGainSupported() {
        return false;
    }

    @Override
    public boolean isBasebandGainSupported() {
        return false;
    }

    @Override
    public boolean isBasebandFilterBwSupported() {
        return false;
    }

    @Override
    public boolean isIqCalSupported() {
        return false;
    }

    @Override
    public boolean isIqCalEnabled() {
        // Only records the caller's choice; setCenterFrequency checks it before each retune.
        return useIqcal;
    }

    /**
     * The flag is stored first; disabling sends the register clear, enabling reads the current
     * centre frequency and applies its calibration. Failures are only logged.
     */
    @Override
    public void setIqCalEnabled(boolean enable) {
        useIqcal = enable;

        if (!enable) {
            try {
                sendCommand(CLEAR_CAL_COMMAND);
            } catch (Exception e) {
                error("Clearing out IQ cal failed");
            }
        } else {
            try {
                applyIqCal(getCenterFrequency());
            } catch (Exception e) {
                error("Failed to update IQ cal: " + e.getMessage());
            }
        }
    }

    @Override
    public long getCenterFrequency() throws CommandFailedException {
        String str = readValue(CENTER_FREQ_VAR_NAME);
        return parseFrequency(str);
    }

    @Override
    public void setCenterFrequency(long frequency) throws CommandFailedException {
        // Calibration for the new frequency is written before the tuner is moved.
        if (useIqcal) {
            applyIqCal(frequency);
        }

        // Hz to MHz with three decimals: 915000000 gives "915.000"; the float conversion keeps
        // about seven significant digits.
        float freqMhz = (float) (frequency / Math.pow(10, 6));
        writeValue(CENTER_FREQ_VAR_NAME, String.format(Locale.ROOT, "%.3f", freqMhz));
    }

    @Override
    public void setSampleRate(long frequency) throws CommandFailedException {
        // Sent as whole Hz, so 10000000 goes out as "10000000".
        writeValue(SAMPLE_RATE_VAR_NAME, String.format("%d", frequency));
    }

    @Override
    public long getSampleRate() throws CommandFailedException {
        String str = readValue(SAMPLE_RATE_VAR_NAME);
        return parseFrequency(str);
    }

    @Override
    public float getRfGain() throws CommandFailedException {
        // Only the first space-separated token is used, so "12 dB" gives 12.0; an unparsable token
        // throws NumberFormatException.
        String gainStr = readValue(RF_GAIN_VAR_NAME).split(" ")[0];

        if (gainStr.indexOf(".") == -1) {
            gainStr += ".0";
        }

        float gain = Float.parseFloat(gainStr);

        return gain;
    }

    @Override
    public void setRfGain(float gain) throws CommandFailedException {
        // One decimal with a dot whatever the default locale, so 12.5 goes out as "12.5".
        writeValue(RF_GAIN_VAR_NAME, String.format(Locale.ROOT, "%1.1f", gain));
    }

    @Override
    public int getBasebandGain() throws CommandFailedException {
        // First token of the reply parsed as an int, so "20 dB" gives 20.
        return Integer.parseInt(readValue(BASEBAND_GAIN_VAR_NAME).split(" ")[0]);
    }

    @Override
    public void setBasebandGain(int bbGain) throws CommandFailedException {
        writeValue(BASEBAND_GAIN_VAR_NAME, String.valueOf(bbGain));
    }

    @Override
    public long getBasebandFilterBw() throws CommandFailedException {
        // Parsed like the other frequencies, so a unit token after the number scales it.
        String str = readValue(BASEBAND_FILTER_BW_VAR_NAME);
        return parseFrequency(str);
    }

    @Override
    public void setBasebandFilterBw(long filterBw) throws CommandFailedException {
        // Hz to whole kHz with the fraction dropped: 28000000 gives "28000" and 1500 gives "1".
        float freqKhz = (float) (filterBw / Math.pow(10, 3));
        writeValue(BASEBAND_FILTER_BW_VAR_NAME, String.format("%d", (int) freqKhz));
    }

    public int getClockRate(boolean internalClock) throws CommandFailedException {
        // Only the first token is passed to parseFrequency, so no unit applies and the number is
        // taken as is.
        return (int) parseFrequency(readValue(CLOCK_VAR_NAME).split(" ")[0]);
    }

    public boolean isInternalClock() throws CommandFailedException {
        // True when the second token is "1"; a reply with fewer than two tokens throws
        // ArrayIndexOutOfBoundsException.
        return readValue(CLOCK_VAR_NAME).split(" ")[1].equalsIgnoreCase("1");
    }

    public void setClockRate(boolean internalClock, int frequency) throws CommandFailedException {
        float freqKhz = (float) (frequency / Math.pow(10, 3));
        // Writes the flag, the rate in kHz with six decimals and "kHz": (true, 40000000) gives "1
        // 40000.000000 kHz".
        writeValue(CLOCK_VAR_NAME, String.format(Locale.ROOT, "%d %f %s", internalClock ? 1 : 0, freqKhz, "kHz"));
    }

    /**
     * Reads "iqcal" with the frequency in MHz to two decimals as part of the variable name, strips
     * every "0x", and writes the first two tokens joined into register 09; a reply "0x1234 0x5678"
     * gives "F W 09 12345678". Any failure, including fewer than two tokens, is only logged.
     */
    public void applyIqCal(long frequency) {
        float freqMhz = (float) (frequency / Math.pow(10, 6));

        try {
            String[] bytes = readValue(String.format(Locale.ROOT, "%s %.2f", IQCAL_VAR_NAME, freqMhz)).replaceAll("0x", "").split(" ");
            sendCommand(String.format("F W 09 %s%s", bytes[0], bytes[1]));
        } catch (Exception e) {
            error("Failed to apply IQ calibration");
        }
    }

    @Override
    public boolean isGpsCapable() {
        return false;
    }

    @Override
    public GpsInformation getLastGpsInformation() {
        return null;
    }

    @Override
    public String getVersionString() throws CommandFailedException {
        return readValue(VERSION_VAR_NAME);
    }

    @Override
    public String getApplicationName() {
        // Falls back to "RUSH" when the version read fails for any reason.
        String s = "RUSH";
        try {
            s = getVersionString();
        } catch (Exception e) {
        }

        return s;
    }

    @Override
    public BoundsL getCenterFrequencyBounds() {
        // The bounds allow any non-negative value in steps of 1, so no range check happens on this
        // side.
        return new BoundsL(0, Long.MAX_VALUE, 1);
    }

    @Override
    public BoundsL getSampleRateBounds() {
        return new BoundsL(0, Long.MAX_VALUE, 1);
    }

    /**
     * Splits on single spaces and scales the number by the unit in the second token: GHz, MHz or
     * kHz in any case, anything else or nothing meaning Hz. "2.4 GHz" gives 2400000095 because 2.4
     * as a float is slightly above 2.4, and a double space leaves an empty unit token, treated as
     * Hz.
     */
    public static long parseFrequency(String str) {
        String[] tokens = str.split(" ");
        String baseStr = tokens[0];
        String unitStr = "";

        if (tokens.length > 1) {
            unitStr = tokens[1];
        }

        float base = Float.parseFloat(baseStr);
        int unitExponent = 0;

        if (unitStr.equalsIgnoreCase("GHz")) {
            unitExponent = 9;
        } else if (unitStr.equalsIgnoreCase("MHz")) {
            unitExponent = 6;
        } else if (unitStr.equalsIgnoreCase("kHz")) {
            unitExponent = 3;
        }

        // The cast truncates toward zero, so "1.5 kHz" gives 1500 and "0.0004 kHz" gives 0.
        long value = (long) (base * Math.pow(10, unitExponent));

        return value;
    }

    @Override
    public boolean isIQBlockSizeConfigurable() {
        return false;
    }

    @Override
    public int getIQBlockSize() {
        // The same value written to register 0A at startup, and the size of buffer in samples.
        return BLOCK_SIZE;
    }

    @Override
    public void setIQBlockSize(int blockSize) throws CommandFailedException {
    }

    @Override
    public long getBandwidth() throws CommandFailedException {
        // not supported
        return 0;
    }

    @Override
    public void setBandwidth(long bandwidth) throws CommandFailedException {
        // not supported
    }

    /**
     * Errors are printed to standard output with a millisecond epoch timestamp, whatever DEBUG is
     * set to.
     */
    protected void error(String msg) {
        System.out.println(String.format("[%s] ERROR - %s", Long.toString(System.currentTimeMillis()), msg));
    }

    protected void log(String msg) {
        // DEBUG is a compile-time constant, so turning it off removes every info line.
        if (DEBUG) {
            System.out.println(String.format("[%s] INFO -  %s", Long.toString(System.currentTimeMillis()), msg));
        }
    }
}
