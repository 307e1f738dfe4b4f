/*
 * Receives datagrams on a socket in a loop and hands each one of at least 13 bytes, as a copy, to
 * the Swing event thread. There publish splits the text at tabs into an address and up to four
 * port fields, then passes them to the transport. The listening flag is volatile so that
 * stopListening, called from another thread, ends the loop once the current receive returns.
 */
package discover;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.swing.SwingUtilities;

import transport.EthernetTransport;

public class UDPReceiverThread extends Thread
{
  private DatagramSocket socket = null;
  private EthernetTransport transport = null;
  private volatile boolean listening;

  public UDPReceiverThread(DatagramSocket sock, EthernetTransport trans)
  {
    super("UDPReceiverThread");
    socket = sock;
    transport = trans;
  }

  public void run()
  {
    // A datagram longer than 128 bytes is cut to fit this buffer.
    byte buf[] = new byte[128];
    DatagramPacket pkt = new DatagramPacket(buf, buf.length);

    listening = true;
    while (listening)
    {
      try
      {
        socket.receive(pkt);
        final int datalen = pkt.getLength();
        // Shorter datagrams are dropped without notice.
        if (13 <= datalen)
        {
          // Send a copy of the received data over to the main thread.
          // The packet buffer is reused by the next receive() while the Swing task may still be
          // pending, so the task needs its own copy.
          final byte[] rcvd = pkt.getData().clone();
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              publish(rcvd, datalen);
            }
          });
        }
      }
      catch (IOException e)
      {
        // The error is printed and the loop carries on with the next receive.
        e.printStackTrace();
      }
    }
  }

  /**
   * Fields come in this order, separated by tabs: address, listen port, eng port, hdf5 port, lvds
   * port; a sixth field is located but discarded. Text of 28 bytes or less yields no fields, so
   * nothing is reported. An empty field, as with two tabs in a row, makes that field take the
   * whole rest of the text and ends the split.
   */
  public void publish(byte[] buf, int datalen)
  {
    String detIp = null, lsnPort = null, engPort = null, hdf5Port = null, lvdsPort = null;
    String txt = new String(buf, 0, datalen);
    if (28 < datalen)
    {
      int pos1 = 0, pos2;
      pos2 = txt.indexOf("\t", pos1);
      if (pos2 <= pos1)
      {
        pos2 = datalen;
      }
      detIp = txt.substring(pos1, pos2);
      if (pos2 < datalen)
      {
        pos1 = pos2 + 1;
        pos2 = txt.indexOf("\t", pos1);
        if (pos2 <= pos1)
        {
          pos2 = datalen;
        }
        lsnPort = txt.substring(pos1, pos2);
        if (pos2 < datalen)
        {
          pos1 = pos2 + 1;
          pos2 = txt.indexOf("\t", pos1);
          if (pos2 <= pos1)
          {
            pos2 = datalen;
          }
          engPort = txt.substring(pos1, pos2);
          if (pos2 < datalen)
          {
            pos1 = pos2 + 1;
            pos2 = txt.indexOf("\t", pos1);
            if (pos2 <= pos1)
            {
              pos2 = datalen;
            }
            hdf5Port = txt.substring(pos1, pos2);
            if (pos2 < datalen)
            {
              pos1 = pos2 + 1;
              pos2 = txt.indexOf("\t", pos1);
              if (pos2 <= pos1)
              {
                pos2 = datalen;
              }
              lvdsPort = txt.substring(pos1, pos2);
              if (pos2 < datalen)
              {
                pos1 = pos2 + 1;
                pos2 = txt.indexOf("\t", pos1);
                if (pos2 <= pos1)
                {
                  pos2 = datalen;
                }
                pos1 = pos2 + 1;
              }
            }
          }
        }
      }
    }
    // A reply is reported only when both the listen and eng ports were found; the address, hdf5
    // and lvds values may still be null.
    if (null != lsnPort & null != engPort)
    {
      transport.addQueryReply(detIp, lsnPort, hdf5Port, engPort, lvdsPort);
    }
  }

  public void stopListening()
  {
    listening = false;
  }

  /**
   * Formats a byte as two lowercase hex digits, e.g. 0x0A gives "0a"; negative bytes become 0x80
   * to 0xff, which already have two digits.
   */
  private String hexPair(byte b)
  {
    String s = Integer.toHexString(((int) b) & 0xff);
    if (16 > b && 0 <= b)
    {
      s = "0" + s;
    }
    return s;
  }
}
