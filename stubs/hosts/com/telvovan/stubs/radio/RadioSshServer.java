/*
 * Stand-in for the SSH side of the radio (Matchstiq): not the radio's software. Apache MINA SSHD serves
 * password login, exec and SCP on 127.0.0.1. The radio's file system is a private temp folder; each
 * program file there names the program it is in a comment at its top ("# rx_samples: ..."), and running
 * the file runs that program, done here for real: rx_samples writes a capture, gps_test prints NMEA,
 * reg_test prints an FPGA register, srfs_rx starts the SRFS server, pkill stops it. The algorithms are set
 * to those the app's SSH client (sshj 0.7.0) knows.
 */
package com.telvovan.stubs.radio;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

public class RadioSshServer
{
	private final SshServer sshd;
	private final Path root;
	private final String home;
	/** The radio's own SRFS server; it also holds the radio's GPS receiver. */
	private final SrfsServer given;
	private SrfsServer srfs;
	/** The rate (Hz) the radio's sample clock runs at; the 1PPS register counts two ticks per clock cycle. */
	private long sampleClock;

	public static RadioSshServer start(int port, SrfsServer radio) throws IOException
	{
		return new RadioSshServer(port, radio);
	}

	private RadioSshServer(int port, SrfsServer radio) throws IOException
	{
		given = srfs = radio;
		try
		{
			sampleClock = Long.parseLong(radio.get("MATCHSTIQ-RX", "sample_rate"));
		}
		catch (Exception e)
		{
			sampleClock = 0;
		}
		String user = System.getProperty("matchstiq_ssh_username", "root");
		String password = System.getProperty("matchstiq_ssh_password", "root");
		home = user.equals("root") ? "/root" : "/home/" + user;
		root = Files.createTempDirectory("radio-ssh");
		Files.createDirectories(root.resolve("tmp"));
		Files.createDirectories(root.resolve(home.substring(1)));
		// rx_samples comes without its execute bit; the capture sets it
		program("/root/test_apps/rx_samples", false);
		program("/root/test_apps/gps_test", true);
		program("/root/test_apps/reg_test", true);
		program("/root/srfs_rx", true);

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		keys.setKeySize(2048);
		sshd.setKeyPairProvider(keys);
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
		sshd.setCipherFactories(Arrays.<NamedFactory<Cipher>>asList(BuiltinCiphers.aes128ctr, BuiltinCiphers.aes128cbc));
		sshd.setMacFactories(Arrays.<NamedFactory<Mac>>asList(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(Arrays.<NamedFactory<Signature>>asList(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, line) -> new Exec(line)).build());
		sshd.start();
	}

	public int getPort()
	{
		return sshd.getPort();
	}

	/** Stops SSH, and the SRFS server if srfs_rx started it (the one given to start() is its caller's). */
	public synchronized void close()
	{
		try
		{
			sshd.stop(true);
		}
		catch (IOException ignore)
		{
		}
		if (srfs != null && srfs != given)
			srfs.close();
		srfs = null;
		try (Stream<Path> files = Files.walk(root))
		{
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		catch (IOException ignore)
		{
		}
	}

	private void program(String path, boolean executable) throws IOException
	{
		Path file = map("/", path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, "#!/bin/sh\n# " + file.getFileName() + ": stand-in program of the stand-in radio, run by RadioSshServer\n");
		if (executable)
			chmodX(file);
	}

	private static void chmodX(Path file) throws IOException
	{
		Set<PosixFilePermission> perms = Files.getPosixFilePermissions(file);
		perms.addAll(Arrays.asList(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE));
		Files.setPosixFilePermissions(file, perms);
	}

	/** Maps a path on the radio to the temp folder; nothing maps outside it. */
	private Path map(String cwd, String path)
	{
		Path p = root.resolve("." + (path.startsWith("/") ? "" : cwd + "/") + path).normalize();
		return p.startsWith(root) ? p : root;
	}

	/** The program a file names at its top, or null. */
	private static String programOf(Path file) throws IOException
	{
		try (Stream<String> lines = Files.lines(file))
		{
			return lines.limit(3).filter(l -> l.startsWith("# ") && l.indexOf(':') > 2)
					.map(l -> l.substring(2, l.indexOf(':'))).findFirst().orElse(null);
		}
	}

	/** One exec request: a command line of ';'-separated commands, with "> file", "2>&1" and a trailing '&'. */
	private class Exec implements Command, Runnable
	{
		private final String line;
		private String cwd = home;
		private OutputStream out, err;
		private ExitCallback exit;

		Exec(String line)
		{
			this.line = line;
		}

		@Override
		public void setInputStream(InputStream in)
		{
		}

		@Override
		public void setOutputStream(OutputStream out)
		{
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err)
		{
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback exit)
		{
			this.exit = exit;
		}

		@Override
		public void start(ChannelSession channel, Environment env)
		{
			new Thread(this, "radio-ssh: " + line).start();
		}

		@Override
		public void destroy(ChannelSession channel)
		{
		}

		@Override
		public void run()
		{
			PrintStream o = new PrintStream(out, true), e = new PrintStream(err, true);
			int status = 0;
			for (String part : line.split(";"))
			{
				List<String> args = new ArrayList<>(Arrays.asList(part.trim().split("\\s+")));
				args.remove("&");
				if (args.get(0).isEmpty())
					continue;
				PrintStream so = o, se = e;
				try
				{
					int r = args.indexOf(">");
					if (r > 0 && r + 1 < args.size())
					{
						String target = args.get(r + 1);
						so = new PrintStream(target.equals("/dev/null") ? OutputStream.nullOutputStream() : Files.newOutputStream(map(cwd, target)), true);
						args.subList(r, r + 2).clear();
					}
					if (args.remove("2>&1"))
						se = so;
					status = execute(args, so, se);
				}
				catch (Exception ex)
				{
					se.println(args.get(0) + ": " + ex);
					status = 1;
				}
				finally
				{
					if (so != o)
						so.close();
				}
			}
			o.flush();
			e.flush();
			exit.onExit(status);
		}

		private int execute(List<String> a, PrintStream out, PrintStream err) throws Exception
		{
			String cmd = a.get(0);
			switch (cmd)
			{
				case "pwd":
					out.println(cwd);
					return 0;
				case "cd":
					String dir = a.size() > 1 ? a.get(1) : home;
					if (!Files.isDirectory(map(cwd, dir)))
					{
						err.println("sh: cd: can't cd to " + dir);
						return 2;
					}
					cwd = "/" + root.relativize(map(cwd, dir)).toString();
					return 0;
				case "ls":
					Path d = map(cwd, a.size() > 1 && !a.get(a.size() - 1).startsWith("-") ? a.get(a.size() - 1) : ".");
					try (Stream<Path> files = Files.list(d))
					{
						files.sorted().forEach(f -> out.println(String.format("%s%s %10d %s", Files.isDirectory(f) ? "d" : "-",
								permissions(f), f.toFile().length(), f.getFileName())));
					}
					return 0;
				case "sleep":
					Thread.sleep((long) (Math.min(10, Double.parseDouble(a.get(1))) * 1000));
					return 0;
				case "rm":
					if (!Files.deleteIfExists(map(cwd, a.get(1))))
					{
						err.println("rm: can't remove '" + a.get(1) + "': No such file or directory");
						return 1;
					}
					return 0;
				case "chmod":
					if (!a.get(1).equals("+x") || !Files.exists(map(cwd, a.get(2))))
					{
						err.println("chmod: can't change mode of '" + a.get(2) + "'");
						return 1;
					}
					chmodX(map(cwd, a.get(2)));
					return 0;
				case "pkill":
					return pkill(a.get(1));
			}
			Path file = map(cwd, cmd);
			if (!Files.isRegularFile(file))
			{
				err.println("sh: " + cmd + ": not found");
				return 127;
			}
			if (!Files.isExecutable(file))
			{
				err.println("sh: " + cmd + ": Permission denied");
				return 126;
			}
			String program = String.valueOf(programOf(file));
			switch (program)
			{
				case "rx_samples":
					return rxSamples(a, out, err);
				case "gps_test":
					return gpsTest(a, out);
				case "reg_test":
					return regTest(a, out, err);
				case "srfs_rx":
					return srfsRx(a, out, err);
			}
			err.println("sh: " + cmd + ": cannot execute");
			return 126;
		}

		private String permissions(Path f)
		{
			try
			{
				return PosixFilePermissions.toString(Files.getPosixFilePermissions(f));
			}
			catch (IOException e)
			{
				return "?????????";
			}
		}

		/** rx_samples FILE CENTER_HZ SAMPLES FRONT_LNA STEP_ATTEN VGA1 VGA2 LPF_HZ RATE_HZ [WARP [IQ_TYPE]] */
		private int rxSamples(List<String> a, PrintStream out, PrintStream err) throws IOException
		{
			if (a.size() < 10)
			{
				err.println("usage: rx_samples file center samples front_lna step_atten rxvga1 rxvga2 lpf rate [warp [iq_type]]");
				return 1;
			}
			long center = Long.parseLong(a.get(2));
			long samples = Long.parseLong(a.get(3));
			long rate = Long.parseLong(a.get(9));
			if (samples <= 0 || samples > 64000000 || rate <= 0)
			{
				err.println("rx_samples: invalid sample count or rate");
				return 1;
			}
			synchronized (RadioSshServer.this)
			{
				sampleClock = rate;
			}
			// The radio's tone (SrfsServer.TONE_HZ) as seen at this center and rate, plus noise, as the SRFS
			// server computes it; I,Q int16 pairs, little-endian as the radio's CPU writes them.
			double step = (SrfsServer.TONE_HZ - center) / rate;
			double amplitude = Math.abs(step) < 0.5 ? 4000 : 0;
			Random noise = new Random();
			try (DataOutputStream file = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(map(cwd, a.get(1))))))
			{
				for (long n = 0; n < samples; n++)
				{
					double phase = 2 * Math.PI * ((step * n) % 1.0);
					file.writeShort(Short.reverseBytes((short) Math.round(amplitude * Math.cos(phase) + 40 * noise.nextGaussian())));
					file.writeShort(Short.reverseBytes((short) Math.round(amplitude * Math.sin(phase) + 40 * noise.nextGaussian())));
				}
			}
			out.println(String.format("rx_samples: %d samples at %d Hz around %d Hz written to %s", samples, rate, center, a.get(1)));
			return 0;
		}

		/** gps_test BUFFER_SIZE COUNT: COUNT reports of the radio's GPS receiver, each $GPGGA, $GPGSA and $GPRMC. */
		private int gpsTest(List<String> a, PrintStream out)
		{
			int count = a.size() > 2 ? Integer.parseInt(a.get(2)) : 1;
			for (int i = 0; i < count; i++)
				for (String sentence : given.nmea())
					out.println(sentence);
			return 0;
		}

		/** reg_test raw r ADDRESS: register 0x200 is the 1PPS count, two ticks per sample clock cycle. */
		private int regTest(List<String> a, PrintStream out, PrintStream err)
		{
			if (a.size() < 4 || !a.get(1).equals("raw") || !a.get(2).equals("r"))
			{
				err.println("usage: reg_test raw r <address>");
				return 1;
			}
			long value;
			synchronized (RadioSshServer.this)
			{
				value = Long.decode(a.get(3)) == 0x200 ? 2 * sampleClock : 0;
			}
			out.println(String.format("data=0x%x", value));
			return 0;
		}

		/** srfs_rx PORT: starts the SRFS server. */
		private int srfsRx(List<String> a, PrintStream out, PrintStream err) throws IOException
		{
			int port = a.size() > 1 ? Integer.parseInt(a.get(1)) : -1;
			synchronized (RadioSshServer.this)
			{
				if (srfs != null)
				{
					err.println("srfs_rx: already running");
					return 1;
				}
				if (port <= 0 || port > 65535)
				{
					err.println("usage: srfs_rx <port>");
					return 1;
				}
				srfs = SrfsServer.start(port);
			}
			out.println("srfs_rx: listening on port " + port);
			return 0;
		}
	}

	private synchronized int pkill(String name)
	{
		if (!name.equals("srfs_rx") || srfs == null)
			return 1;
		srfs.close();
		srfs = null;
		return 0;
	}
}
