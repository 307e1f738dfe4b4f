package fenranor;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the device stand-in from stubs/, a socat pty pair (PTY + "0" for the stand-in, PTY + "1"
 * for the loader) and batch runs of the loader, each as the README does.
 */
public class Devices
{
	public static final String PTY = "/dev/ttyFWT";
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static final String CP = System.getProperty("java.class.path");
	static Process ptys = null;

	public static synchronized void startPtys() throws Exception
	{
		System.setProperty("gnu.io.rxtx.SerialPorts", PTY + "1");
		if (null == ptys) {
			ptys = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PTY + "0",
					"pty,raw,echo=0,link=" + PTY + "1").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(ptys::destroy));
			for (int i = 0; (i < 50) && !new File(PTY + "1").exists(); i++) {
				Thread.sleep(100);
			}
		}
	}

	/** Starts the stand-in with args and returns once it serves. */
	public static Process standIn(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", CP, "stubs/DeviceStandIn.java"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		do {
			line = out.readLine();
			assertNotNull("stand-in did not start", line);
		} while (!line.startsWith("Device stand-in on"));
		new Thread(() -> out.lines().count()).start();
		return p;
	}

	/** Runs the loader with args, appends what it prints to out and returns its exit code. */
	static int run(StringBuilder out, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-Dgnu.io.rxtx.SerialPorts=" + PTY + "1",
				"-cp", CP, "fenranor.Main"));
		cmd.addAll(Arrays.asList(args));
		File log = File.createTempFile("fenranor", ".log");
		log.deleteOnExit();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		out.append(new String(Files.readAllBytes(log.toPath())));
		return p.exitValue();
	}
}
