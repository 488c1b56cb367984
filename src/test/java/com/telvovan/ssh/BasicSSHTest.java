/*
 * Runs BasicSSH end to end against an in-process SSH server backed by an SRFS radio server. It
 * checks that a command's stdout and stderr lines reach the handler, then sends a random file up
 * by SCP and back down again. Both servers start on port 0, and the SSH port is read back from
 * getPort.
 */
package com.telvovan.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvovan.stubs.radio.RadioSshServer;
import com.telvovan.stubs.radio.SrfsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * BasicSSH against the stand-in radio's SSH (root/root, the defaults of the matchstiq_ssh_* properties):
 * a command's output lines reach the handler, and files go up and come back by SCP with progress.
 */
public class BasicSSHTest {

	@Test(timeout = 60000)
	public void commandOutputAndScpBothWays() throws Exception {
		SrfsServer radio = SrfsServer.start(0);
		// The SSH server is handed the radio server, so the radio starts first and the finally
		// block closes it last.
		RadioSshServer server = RadioSshServer.start(0, radio);
		BasicSSH ssh = new BasicSSH();
		try {
			ssh.setHost("127.0.0.1");
			ssh.setPort(server.getPort());
			ssh.setUsername("root");
			ssh.connect("root");

			final List<String> out = new CopyOnWriteArrayList<String>(), err = new CopyOnWriteArrayList<String>();
			SSHCommandOutputHandler handler = new SSHCommandOutputHandler() {
				public void handleStandardOut(String line) {
					out.add(line);
				}

				public void handleStandardError(String line) {
					err.add(line);
				}
			};
			// every line, up to the last one, arrives before the call returns
			ssh.sendSingleCommand("/root/test_apps/gps_test 8192 3", handler, 10000);
			// With these arguments gps_test prints nine lines, and the ninth is an RMC sentence.
			assertEquals(9, out.size());
			assertTrue(out.get(8).startsWith("$GPRMC,"));
			// This overload takes no timeout, and the stderr line is checked as soon as it
			// returns.
			ssh.sendSingleCommand("rm /tmp/none", handler);
			assertEquals("rm: can't remove '/tmp/none': No such file or directory", err.get(0));

			File sent = File.createTempFile("basicssh", ".bin");
			File back = new File(sent.getPath() + ".back");
			byte[] data = new byte[100000];
			// A fixed seed gives the same 100000 bytes on every run, so a failure can be repeated.
			new java.util.Random(1).nextBytes(data);
			Files.write(sent.toPath(), data);
			final List<Double> progress = new CopyOnWriteArrayList<Double>();
			FileTransferProgressHandler progressHandler = new FileTransferProgressHandler() {
				public void handleProgress(double p) {
					progress.add(p);
				}
			};
			ssh.uploadFile(sent, "/tmp/sent.bin", progressHandler);
			// Only the last progress report is checked, and it must be exactly 1.0 once the upload
			// ends.
			assertEquals(1.0, progress.get(progress.size() - 1), 0);
			// Cleared so that the download's final report is checked on its own.
			progress.clear();
			ssh.downloadFile("/tmp/sent.bin", back, progressHandler);
			assertEquals(1.0, progress.get(progress.size() - 1), 0);
			// The round trip must return the written bytes unchanged.
			assertArrayEquals(data, Files.readAllBytes(back.toPath()));
			sent.delete();
			back.delete();
		} finally {
			ssh.disconnect();
			server.close();
			radio.close();
		}
	}
}
