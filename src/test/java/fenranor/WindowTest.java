/*
 * Drives the window operations through Main and its static MainPanel, using the Demo transport so
 * no device is needed. Before each test, Main is built, the Demo tab is selected and doConnect is
 * called. The test then polls ConnectionEstablished for up to 5 s. After each test, doConnect is
 * called again, which releases the device if it is still connected. Results are read only from the
 * status text, which waitFor polls for up to 30 s.
 */
package fenranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import hal.ZipDataHandler;

/** Window operations through Main and its MainPanel, connected to the Demo transport. */
public class WindowTest
{
	Main main;
	Main.MainPanel ui;

	@BeforeClass
	public static void serialPort() throws Exception
	{
		// startPtys also sets gnu.io.rxtx.SerialPorts in this JVM, so the serial port list sees
		// the pty.
		Devices.startPtys();
	}

	@Before
	public void connect() throws Exception
	{
		main = new Main(true);
		ui = Main.ui;
		ui.tp_Transport.setSelectedIndex(ui.tp_Transport.indexOfTab("Demo"));
		ui.doConnect();
		long end = System.currentTimeMillis() + 5000;
		while (!main.ConnectionEstablished) {
			// The message is the status text, which explains a connection that never came up.
			assertTrue(ui.t_Status.getText(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@After
	public void release()
	{
		// doConnect toggles, so it is called only while connected; calling it otherwise would
		// start a new connection.
		if (main.ConnectionEstablished) ui.doConnect();
	}

	void waitFor(String text) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!ui.t_Status.getText().contains(text)) {
			assertTrue("no '" + text + "' in:\n" + ui.t_Status.getText(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// Waits for text, then for the sequence to end and give the buttons back
	void waitForEnd(String text) throws Exception
	{
		waitFor(text);
		long end = System.currentTimeMillis() + 5000;
		// b_Verify is enabled again once the sequence has ended, so a following doOneStep does not
		// overlap the one still running.
		while (!ui.b_Verify.isEnabled()) {
			assertTrue("sequence did not end", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	void load(String name)
	{
		main.dataHandler = main.handlerFactory.LoadFile("src/test/resources/" + name);
		// A zip also needs zipHandler set and zipIndex reset to 0, so the full sequence starts at
		// the archive's first file.
		if (main.dataHandler instanceof ZipDataHandler) {
			main.zipHandler = (ZipDataHandler) main.dataHandler;
			main.zipIndex = 0;
		}
	}

	@Test
	public void connectShowsBootInfoAndReleases() throws Exception
	{
		assertEquals(3, ui.tp_Transport.getTabCount());
		assertEquals("Serial", ui.tp_Transport.getTitleAt(1));
		waitFor("Extra: test");
		String text = ui.t_Status.getText();
		assertTrue(text, text.contains("Bootloader Firmware Version: 1.0-10"));
		assertTrue(text, text.contains("Device ID:  0x0000"));
		assertTrue(text, text.contains("Boot State: 8000"));
		assertTrue(text, text.contains("Demo Transport:"));
		assertEquals("Release", ui.b_Connect.getText());
		ui.doConnect();
		waitFor("Device released");
		assertEquals("Connect", ui.b_Connect.getText());
	}

	@Test
	public void devInfoReadsBootInfoAgain() throws Exception
	{
		waitFor("Boot State");
		ui.doBLInfo(true);
		long end = System.currentTimeMillis() + 5000;
		// Splitting on the phrase gives at least 3 pieces only when it appears twice: once from
		// connecting and once from doBLInfo.
		while (ui.t_Status.getText().split("Bootloader Firmware Version").length < 3) {
			assertTrue(ui.t_Status.getText(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void eraseClearsFlash() throws Exception
	{
		ui.doErase();
		waitFor("Flash Erased");
	}

	@Test
	public void programSendsAllRecords() throws Exception
	{
		load("fw.hex");
		ui.doProgram();
		waitFor("Programming completed");
		assertEquals(100, ui.pb_Progress.getValue());
	}

	@Test
	public void verifyComparesDeviceCrc() throws Exception
	{
		load("fw.hex");
		ui.doProgram();
		waitFor("Programming completed");
		ui.doVerify();
		waitFor("Verification successful (ba85)");
		// Erasing after a good verify makes the device CRC differ, so the second verify must fail.
		ui.doErase();
		waitFor("Flash Erased");
		ui.doVerify();
		waitFor("Verification failed");
	}

	@Test
	public void eraseProgramVerifyHexAndCry() throws Exception
	{
		load("fw.hex");
		ui.doOneStep(true);
		waitForEnd("Verification successful (ba85)");
		load("fw.cry");
		ui.doOneStep(true);
		waitForEnd("Verification successful (92c3)");
		// Only waitFor is used here because no step follows that needs the sequence to have ended.
		load("badcrc.cry");
		ui.doOneStep(true);
		waitFor("Verification failed (92c3 != 92c4)");
	}

	@Test
	public void fullSequenceProgramsEachLevel() throws Exception
	{
		load("fw.zip");
		ui.doOneStep(true);
		waitFor("Device returned, level = 1");
		waitFor("Full Program Sequence complete");
	}

	@Test
	public void resetRunReleasesDevice() throws Exception
	{
		main.xResetRun(true);
		waitFor("Command issued to reset / run application");
		waitFor("Device released");
	}

	@Test
	public void readConfigShowsTransportInfo() throws Exception
	{
		ui.doReadTransport();
		waitFor("Ethernet Transport Config Info:");
		waitFor("IP Address: 0.0.0.0");
		assertTrue(ui.b_WriteTransport.isEnabled());
	}
}
