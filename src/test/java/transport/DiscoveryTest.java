package transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import fenranor.Devices;

/** Ethernet: committing the address field queries the network; the port opens and closes. */
public class DiscoveryTest
{
	@Test
	public void addressFieldQueriesStandIn() throws Exception
	{
		BlockingQueue<String> replies = new ArrayBlockingQueue<>(4);
		EthernetTransport eth = new EthernetTransport() {
			@Override
			public void addQueryReply(String s, String ip, String mac, String port, String flags)
			{
				replies.add(s + " " + ip);
			}
		};
		eth.BuildUI();
		Process device = Devices.standIn("udp", "127.0.0.1", "7304");
		try {
			eth.t_Address.setText("127.0.0.1");
			// postActionEvent fires the field's action as if Enter were pressed, which sends the
			// query.
			eth.t_Address.postActionEvent();
			// poll returns null after 5 s, so a missing reply fails this equality check.
			assertEquals("127.0.0.1 7304", replies.poll(5, TimeUnit.SECONDS));
		} finally {
			device.destroy();
		}
	}

	@Test
	public void releaseRightAfterConnect()
	{
		EthernetTransport eth = new EthernetTransport();
		assertTrue(eth.OpenPort("127.0.0.1", "7305"));
		eth.ClosePort();
		assertFalse(eth.IsPortOpen());
	}
}
