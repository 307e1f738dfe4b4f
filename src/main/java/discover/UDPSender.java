/*
 * Sends two discovery probes from one unbound datagram socket to the subnet broadcast address
 * derived from an IPv4 address and mask. getSocket exposes that same socket so that replies can be
 * read from it.
 */
package discover;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPSender
{
  public static final int QueryPort = 2001;
  public static final int WhoPort = 7262;
  public static final String QueryCmd = "CCSQ";
  public static final String WhoCmd = "#WHO[];";
  private DatagramSocket broadcastSocket;

  public UDPSender() throws Exception
  {
    broadcastSocket = new DatagramSocket();
  }

  public DatagramSocket getSocket()
  {
    return broadcastSocket;
  }

  public void doBroadcast(String ip_str, String nm_str)
  {
    InetAddress addr;
    try
    {
      addr = InetAddress.getByName(ip_str);
      byte[] ba1 = addr.getAddress();
      addr = InetAddress.getByName(nm_str);
      byte[] ba0 = addr.getAddress();
      for (int i = 0; i < 4; ++i)
      {
        ba1[i] |= ~ba0[i] & 0xff;
      }
      addr = InetAddress.getByAddress(ba1);

      byte[] buf = QueryCmd.getBytes();
      DatagramPacket pkt = new DatagramPacket(buf, buf.length, addr, QueryPort);
      broadcastSocket.send(pkt);

      buf = WhoCmd.getBytes();
      pkt = new DatagramPacket(buf, buf.length, addr, WhoPort);
      broadcastSocket.send(pkt);
    }
    catch (Exception aex)
    {
      // Any failure to resolve or send is reported as this one exception, and the cause is
      // dropped.
      throw new IllegalArgumentException("Bad address");
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    broadcastSocket.close();
  }
}
