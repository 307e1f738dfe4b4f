/*
 * Stand-in for the bootloader device, a host these machines lack. It serves the project's own
 * simulated device, transport.DemoTransport, to the loader:
 *   java -cp target/fenranor.jar stubs/DeviceStandIn.java udp [ADDRESS [PORT]]
 *     one command datagram in, the device's answer back in one datagram (127.0.0.1 7263 by
 *     default); it also answers the discovery query on UDPSender.QueryPort.
 *   java -cp target/fenranor.jar stubs/DeviceStandIn.java serial PTY
 *     bytes up to an unescaped EOT make one frame; the answer is written back to PTY.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import discover.UDPSender;
import transport.DemoTransport;
import transport.Transport;

public class DeviceStandIn
{
	static final DemoTransport device = new DemoTransport();

	public static void main(String[] args) throws Exception
	{
		device.BuildUI();
		device.OpenPort();
		if ((args.length > 1) && "serial".equals(args[0])) {
			serveSerial(args[1]);
		} else {
			serveUdp((args.length > 1) ? args[1] : "127.0.0.1",
					(args.length > 2) ? Integer.parseInt(args[2]) : 7263);
		}
	}

	// Hands one frame to the simulated device and collects every byte it answers
	static synchronized byte[] answer(byte[] frame, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			device.SendToPort(frame, length);
		} catch (RuntimeException e) {
			System.err.println("Bad frame: " + e);
		}
		byte[] buf = new byte[256];
		int n;
		while ((n = device.ReadFromPort(buf, 0)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void serveUdp(String address, int port) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
		// Bound before the stand-in says it serves, so no query sent after that is lost
		try {
			DatagramSocket queries = new DatagramSocket(UDPSender.QueryPort);
			Thread query = new Thread(() -> answerQueries(queries, address, port));
			query.setDaemon(true);
			query.start();
		} catch (Exception e) {
			System.err.println("No discovery answers: " + e.getMessage());
		}
		System.out.println("Device stand-in on UDP " + address + ":" + port);
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			byte[] reply = answer(packet.getData(), packet.getLength());
			if (reply.length > 0) {
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		}
	}

	// Replies with the fields UDPReceiverThread.publish reads: address, listen port, engineering
	// port, hdf5 port, lvds port, then a name
	static void answerQueries(DatagramSocket queries, String address, int port)
	{
		try (DatagramSocket socket = queries) {
			byte[] buf = new byte[64];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (UDPSender.QueryCmd.equals(new String(buf, 0, packet.getLength()))) {
					byte[] reply = (address + "\t" + port + "\t" + UDPSender.QueryPort
							+ "\t0\t0\tdevice stand-in").getBytes();
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			}
		} catch (Exception e) {
			System.err.println("No discovery answers: " + e.getMessage());
		}
	}

	static void serveSerial(String path) throws Exception
	{
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(path)) {
			System.out.println("Device stand-in on " + path);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			boolean escaped = false;
			int c;
			while ((c = in.read()) >= 0) {
				frame.write(c);
				if (escaped) {
					escaped = false;
				} else if (Transport.DLE == c) {
					escaped = true;
				} else if (Transport.EOT == c) {
					out.write(answer(frame.toByteArray(), frame.size()));
					out.flush();
					frame.reset();
				}
			}
		}
	}
}
