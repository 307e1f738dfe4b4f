/*
 * Feeds raw byte frames straight to a DemoTransport and decodes its answers, as the loader would.
 * A frame is SOH, then the escaped payload and CRC, then EOT. send returns one hex line per
 * answer, with framing, escapes and CRC removed. Each test opens the device again with BuildUI
 * followed by OpenPort.
 */
package transport;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import util.Func;

/** The simulated device answering raw frames, as the loader sends them. */
public class DemoDeviceTest
{
	DemoTransport device = new DemoTransport();

	@Before
	public void open() throws Exception
	{
		device.BuildUI();
		device.OpenPort();
	}

	// SOH, then payload and CRC with a DLE before each SOH, EOT or DLE byte, then EOT
	static byte[] frame(int... payload)
	{
		byte[] p = new byte[payload.length + 2];
		for (int i = 0; i < payload.length; i++) p[i] = (byte) payload[i];
		// The CRC covers only the payload and is stored in the two bytes after it, before
		// escaping.
		Func.ushort2bytes(Func.CalculateCrc(p, payload.length), p, payload.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		for (byte b : p) {
			if ((b == 1) || (b == 4) || (b == 0x10)) out.write(0x10);
			out.write(b);
		}
		out.write(4);
		return out.toByteArray();
	}

	// Sends raw bytes and returns each answer's payload, CRC dropped, one answer a line
	String send(byte[] raw)
	{
		device.SendToPort(raw, raw.length);
		StringBuilder answers = new StringBuilder();
		byte[] buf = new byte[255];
		int n;
		while ((n = device.ReadFromPort(buf, 0)) > 0) {
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			// This skips the leading SOH and the trailing EOT, and drops each DLE so the byte it
			// escapes is kept.
			for (int i = 1; i < n - 1; i++) {
				if (buf[i] == 0x10) i++;
				a.write(buf[i]);
			}
			byte[] b = a.toByteArray();
			for (int i = 0; i < b.length - 2; i++) answers.append(String.format("%02x", b[i]));
			answers.append('\n');
		}
		return answers.toString();
	}

	@Test
	public void shortFrameGetsOneInvalidCommandAnswer()
	{
		assertEquals("0001\n", send(new byte[] { 1, 4 }));
		assertEquals("0201\n", send(new byte[] { 1, -1, -1, 2, 4 }));
	}

	@Test
	public void frameAfterOtherBytesIsAnswered()
	{
		byte[] ping = frame(0xff, 0xff, 1);
		byte[] raw = new byte[ping.length + 2];
		// The new array is zeroed, so two zero bytes come before the frame.
		System.arraycopy(ping, 0, raw, 2, ping.length);
		assertEquals("01004652424c", send(raw).substring(0, 12));
	}

	@Test
	public void writeTakesRecordOf128Bytes()
	{
		String ping = send(frame(0xff, 0xff, 1));
		int[] cmd = new int[3 + 5 + 128];
		// Hex characters 24 to 28 of the ping answer are its payload bytes 12 and 13, which this
		// command reuses as its first two bytes.
		cmd[0] = Integer.parseInt(ping.substring(24, 26), 16);
		cmd[1] = Integer.parseInt(ping.substring(26, 28), 16);
		cmd[2] = 0x20;
		// A HEX record follows: 128 data bytes at address 0x1000 with type 0, then data 0 to 127
		// in cmd[7] to cmd[134].
		cmd[3] = 128;
		cmd[4] = 0x10;
		int sum = 128 + 0x10;
		for (int i = 0; i < 128; i++) {
			cmd[7 + i] = i;
			sum += i;
		}
		// The sum is 0x90 + 8128 = 8272, which is 0x50 mod 256, so the checksum is 0xB0.
		cmd[135] = -sum & 0xff;
		assertEquals("2000\n", send(frame(cmd)));
		// 0x107F is the last data byte, 0x1000 + 127.
		assertEquals(127, device.VirtualROM.getByteAt(0x107F));
	}
}
