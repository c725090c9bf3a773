/*
 * Runs the built jar as a separate process in a fresh temp folder, against a licensing server stub
 * started from stubs/. It checks three outputs: the start message, the status printed by a second
 * jar run with -S, and a clean exit after conf/kros.active is removed. Output is read line by line
 * until an expected text appears, and tearDown kills whatever processes remain.
 */
package kros.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Шлюз из собранного jar как отдельный процесс в своей рабочей папке, против заглушки сервера лицензирования:
 * старт, -S у работающего шлюза, останов удалением conf/kros.active.
 */
public class KrosGateIT
{
	private Process licence;
	private Process gate;

	@After
	public void tearDown()
	{
		if(gate != null)
		{
			// The forced kill runs after every test, so a failed assertion leaves neither the
			// gateway nor the stub running.
			gate.destroyForcibly();
		}
		if(licence != null)
		{
			licence.destroyForcibly();
		}
	}

	private static int freePort() throws Exception
	{
		// Binding TCP and UDP on the same number shows the port is free for both at the moment of
		// the check; both sockets close on return.
		try(ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort()))
		{
			return s.getLocalPort();
		}
	}

	private static String waitFor(Process p, String text, StringBuilder out) throws Exception
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Reads until the text appears; if output ends without it, the test fails and shows
		// everything read so far.
		while((line = r.readLine()) != null)
		{
			out.append(line).append('\n');
			if(line.contains(text))
			{
				return line;
			}
		}
		throw new AssertionError("нет строки '" + text + "' в выводе:\n" + out);
	}

	private static String run(File dir, String... args) throws Exception
	{
		String[] cmd = new String[args.length + 3];
		cmd[0] = "java";
		cmd[1] = "-jar";
		cmd[2] = new File(dir, "kros-gate.jar").getPath();
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waiting, so a full pipe cannot stall the child; the run must
		// end within 60 s.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	@Test
	public void startStatusAndStop() throws Exception
	{
		Path dir = Files.createTempDirectory("krosgate-it");
		Files.copy(Paths.get("target", "kros-gate.jar"), dir.resolve("kros-gate.jar"));
		Files.createDirectories(dir.resolve("conf"));
		int root = freePort();
		try(Writer w = Files.newBufferedWriter(dir.resolve("conf/kros.properties"), StandardCharsets.UTF_8))
		{
			// Colons are escaped as the properties format allows, and both root URLs point to the
			// stub over plain http.
			w.write("server.root.url=http\\://127.0.0.1\\:" + root + "\n");
			w.write("server.root.url.https=http\\://127.0.0.1\\:" + root + "\n");
			w.write("server.http.port=" + freePort() + "\n");
			w.write("server.https.port=" + freePort() + "\n");
			w.write("receiver.UdpPK4Jupiter.ports=" + freePort() + "\n");
		}

		licence = new ProcessBuilder("java", "stubs/LicenceServerStandIn.java", String.valueOf(root))
				.redirectErrorStream(true).start();
		waitFor(licence, "Licence server stand-in", new StringBuilder());

		gate = new ProcessBuilder("java", "-jar", dir.resolve("kros-gate.jar").toString())
				.redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		waitFor(gate, "KrosGate started at", out);
		// Startup passes when the output reports either a free gateway or an error line.
		assertTrue(out.toString(), out.toString().contains("Бесплатный шлюз") || out.toString().contains("ОШИБКА"));

		String status = run(dir.toFile(), "-S");
		assertTrue(status, status.contains("Состояние сервера"));

		// The running gateway must react to the file's removal by logging FORCE REBOOT and exiting
		// with code 0 within 60 s.
		Files.delete(dir.resolve("conf/kros.active"));
		waitFor(gate, "FORCE REBOOT KrosGate", out);
		assertTrue(gate.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, gate.exitValue());
	}
}
