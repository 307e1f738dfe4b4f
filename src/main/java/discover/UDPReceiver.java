/*
 * Starts a background thread that reads discovery replies from a given datagram socket and passes
 * them to a transport; stop() ends that thread's loop, and finalize calls stop.
 */
package discover;

import java.io.IOException;
import java.net.DatagramSocket;

import transport.EthernetTransport;

public class UDPReceiver
{
  UDPReceiverThread listener;

  public UDPReceiver()
  {
  }

  public void run(DatagramSocket drcvr, EthernetTransport dest) throws IOException
  {
    listener = new UDPReceiverThread(drcvr, dest);
    listener.start();
  }

  public void stop()
  {
    listener.stopListening();
  }

  /* overrides protected Object.finalize() */
  public void finalize()
  {
    stop();
  }
}
