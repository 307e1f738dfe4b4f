package fenranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Command line runs, made as the README shows them, against the device stand-in. */
public class BatchTest
{
	static final String HEX = "src/test/resources/fw.hex";
	StringBuilder out = new StringBuilder();

	/**
	 * The failure message is the whole captured output, so a failed check shows what the loader
	 * printed.
	 */
	void assertOut(String text)
	{
		assertTrue(out.toString(), out.toString().contains(text));
	}

	@Test
	public void argumentErrorsPrintUsage() throws Exception
	{
		Devices.run(out, "-?");
		assertOut("Usage: java -jar fenranor.jar");
		// A serial spec with a space in the port name and a network spec with only three address
		// parts are both rejected before any connection is tried.
		Devices.run(out, "-s", "/dev/tty S0", "-f", HEX);
		assertOut(">>Err: bad serial spec");
		Devices.run(out, "-n", "127.0.0", "-f", HEX);
		assertOut(">>Err: bad network spec");
		Devices.run(out, "-f", HEX);
		assertOut(">>Err: must specify -n or -s with -f arg");
	}

	@Test
	public void networkUpdateVerifiesHexAndCry() throws Exception
	{
		Process device = Devices.standIn("udp", "127.0.0.1", "7301");
		try {
			assertEquals(0, Devices.run(out, "-n", "127.0.0.1:7301", "-f", HEX, "-v"));
			assertOut("Verification successful (ba85)");
			assertEquals(0, Devices.run(out, "-n", "127.0.0.1:7301", "-f", "src/test/resources/fw.cry"));
		} finally {
			device.destroy();
		}
	}

	@Test
	public void networkUpdateRunsArchiveSequence() throws Exception
	{
		Process device = Devices.standIn("udp", "127.0.0.1", "7302");
		try {
			assertEquals(0, Devices.run(out, "-n", "127.0.0.1:7302", "-f", "src/test/resources/fw.zip", "-v"));
			assertOut("File: fw.zip:b.hex");
			assertOut("Full Program Sequence complete");
		} finally {
			device.destroy();
		}
	}

	@Test
	public void networkUpdateFailsWithoutFileOrDevice() throws Exception
	{
		assertNotEquals(0, Devices.run(out, "-n", "127.0.0.1:7303", "-f", "nosuch.hex"));
		assertOut("Cannot find file: nosuch.hex");
		assertNotEquals(0, Devices.run(out, "-n", "127.0.0.1:7303", "-f", HEX));
		assertOut("Unable to connect to network address: 127.0.0.1:7303");
	}

	@Test
	public void serialUpdateOverPty() throws Exception
	{
		Devices.startPtys();
		Process device = Devices.standIn("serial", Devices.PTY + "0");
		try {
			assertEquals(0, Devices.run(out, "-s", Devices.PTY + "1:115200", "-f", HEX, "-v"));
			assertOut("Verification successful (ba85)");
		} finally {
			device.destroy();
		}
		// Devices.run limits the visible serial ports to PTY + "1", so COM3 cannot be opened.
		assertNotEquals(0, Devices.run(out, "-s", "COM3:9600", "-f", HEX));
		assertOut("Unable to find/open port: COM3");
	}
}
