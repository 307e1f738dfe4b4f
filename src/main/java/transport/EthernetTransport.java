/*
 * Sends and receives UDP datagrams through one socket bound on the local interface whose address
 * best matches the configured target. OpenPort picks that interface by comparing text prefixes. It
 * then starts a ListenerTask thread that binds an ephemeral port and copies each received payload
 * longer than one byte into the shared OutputBuffer; the thread exits once its socket is closed.
 * SendToPort borrows the listener's socket, so sends work only while that thread lives, and
 * ClosePort stops the thread and waits for it. The Swing fields supply the address and port, and
 * pressing Enter in the address field while the port is closed broadcasts a discovery query.
 */
package transport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.DefaultFormatter;

import discover.UDPReceiver;
import discover.UDPSender;
import util.Log;
import util.Reporter;

/**
 * UDP transport. A background listener thread owns the socket that both receives and sends. The
 * port counts as open exactly while that listener thread lives.
 */
public class EthernetTransport extends BaseTransport implements ActionListener 
{
	static final String DEFAULT_IP_ADDR = "192.168.1.101";
	/**
	 * Used when OpenPort gets a null port string, and as the initial value of the port field.
	 */
	static final int DEFAULT_PORT = 7263;

	/**
	 * Background thread holding the socket; it is null until an open succeeds and is null again
	 * after ClosePort.
	 */
	private ListenerTask listener = null;
	private UDPSender sender = null;
	private UDPReceiver receiver = null;

	/**
	 * Target of every send. Both are set at the start of each open attempt and shown by Report, so
	 * they keep the last values tried even when opening failed.
	 */
	private String currentAddress = null;
	private int currentPort = -1;

	@Override
	public boolean IsPortOpen()
	{
		// Because of isAlive, the port reads as closed as soon as the listener thread ends,
		// including when it could not bind its socket.
		return (null != listener) && listener.isAlive();
	}
	
	public boolean OpenPort(String addr, String port)
	{
		// A port that is already open returns true with nothing changed, so a second call cannot
		// replace the running listener or its target.
		boolean result = IsPortOpen();
		if(!result)
		{
			Log.Log(Log.INF_LEVEL, "Opening: " + addr + ":" + port);

			currentAddress = addr;
			// A null port falls back to DEFAULT_PORT; any other string is parsed as a decimal int,
			// for example "7263" gives 7263.
			currentPort = (null != port) ? Integer.parseInt(port) : DEFAULT_PORT;
			try
			{
				// If no local address shares even a first character with the target, this is null
				// and the method returns false without starting a thread.
				String i_Name = getClosestInterface(currentAddress);
				if(null != i_Name)
				{
					// A null check string makes the listener keep every payload, not only those
					// beginning with a given prefix.
					listener = new ListenerTask(i_Name, null);
					listener.start();
					// True here only means the thread started. The socket is bound inside the
					// thread, so IsPortOpen can turn false moments later if binding fails.
					result = true;
				}
			}
			catch(Exception e)
			{
				listener = null;
			}
		}
		return result;
	}
	
	@Override
	public boolean OpenPort()
	{
		// Reads the target from the Swing fields, so BuildUI must have run first.
		return OpenPort(t_Address.getText(), t_Port.getText());
	}

	@Override
	public void ClosePort() 
	{
		if(IsPortOpen())
		{
			// stopRunning clears the loop flag and closes the socket, which makes the blocking
			// receive throw so the loop can exit.
			listener.stopRunning();
			// Polls every 200 ms until the thread has closed its socket. If the thread never
			// bound, running stays false and the wait ends at once.
			while(listener.isRunning())
			{
				try
				{
					Thread.sleep(200);
				}
				catch(InterruptedException ie)
				{
					
				}
			}
			listener = null;
		}
	}

	@Override
	public void SendToPort(byte[] data, int length)
	{
		if(IsPortOpen())
		{
			// Sends leave through the listener's own socket, so their source is the bound local
			// interface and its ephemeral port.
			DatagramSocket s_socket = listener.getSocket();
			if(null != s_socket)
			{
				try
				{
					// The target string is resolved on every send rather than stored in resolved
					// form by this class.
					InetAddress addr = Inet4Address.getByName(currentAddress);
					s_socket.send(new DatagramPacket(data, length, addr, currentPort));
				}
				catch(Exception e)
				{
					Log.Log(Log.ERR_LEVEL, "send failed");				
				}
			}
			else Log.Log(Log.ERR_LEVEL, "Cannot use send socket");				
		}
	}

	/**
	 * Owns the socket for its whole life: it binds the socket in run, receives in a loop until
	 * stopRunning, then closes it and clears the running flag that ClosePort waits on.
	 */
	class ListenerTask extends Thread {
		
		/**
		 * A datagram must be longer than this, so empty and single-byte payloads are dropped.
		 */
		private final int inputMinLength = 1;
		
		/**
		 * volatile because SendToPort and stopRunning read it from other threads while run assigns
		 * it.
		 */
		volatile DatagramSocket socket = null;
		
		private volatile boolean keepRunning = true;
		private volatile boolean running = false;
		
		String IPaddress = null;
		String checkString = null;

		public ListenerTask(String i_Address, String i_check) {
			IPaddress = i_Address;
			checkString = i_check;
		}
		
		public void run() {
			if(!running) {
				try {
					// Port 0 lets the system pick a free local port on the chosen interface
					// address.
					socket = new DatagramSocket(new InetSocketAddress(IPaddress, 0));
					// A payload longer than 128 bytes does not fit, and DatagramSocket discards
					// the excess of a longer datagram.
					byte[] buf = new byte[128];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);

					Log.Log(Log.INF_LEVEL, "Ethernet listener started on port " + socket.getLocalPort());
					Log.Log(Log.INF_LEVEL, "  Local IP address " + socket.getLocalAddress().getHostAddress());

					keepRunning = true;
					// Set only after binding succeeds, so ClosePort's wait does not spin for a
					// listener that never opened.
					running = true;
					while(keepRunning) {
						try {
							socket.receive(packet);
							if(inputMinLength < packet.getLength()) {
								// Copies the received bytes out because the next receive reuses
								// the same buffer.
								byte[] packetData = new byte[packet.getLength()];
								System.arraycopy(packet.getData(), 0, packetData, 0, packetData.length);
								
								// With a check string, a payload is kept only when its text,
								// decoded with the platform charset, begins with that string.
								if(null != checkString) {
									if(new String(packetData).startsWith(checkString)) {
										storeData(packetData);
									}
								}
								else {
									storeData(packetData);
								}
							}
						}
						catch(Exception r_e) {
							// When stopRunning closed the socket, keepRunning is already false, so
							// the expected exception is not logged as an error. Any exception ends
							// the loop either way.
							if(keepRunning) {
								Log.Log(Log.ERR_LEVEL, "Error processing packet");
								r_e.printStackTrace();
							}
							break;
						}
					}
					socket.close();
					socket = null;
					Log.Log(Log.INF_LEVEL, "Ethernet listener stopped");
					running = false;
				}
				catch(Exception r_se) {
					Log.Log(Log.ERR_LEVEL, "Error opening input socket");
				}
			}
		}

		public DatagramSocket getSocket() {
			return socket;
		}

		public boolean isRunning() {
			return running;
		}

		public void stopRunning() {
			keepRunning = false;
			// The socket is null before it is bound
			if(null != socket)
				socket.close();
		}
	};
	
	/**
	 * Created by BuildUI and read by OpenPort() and actionPerformed, so they are null until
	 * BuildUI runs.
	 */
	JFormattedTextField t_Address;			
	JFormattedTextField t_Port;

	@Override
	public JComponent BuildUI() throws Exception
	{
		JComponent newComp = new JPanel( new GridBagLayout() );
		GridBagConstraints grid = new GridBagConstraints();
		final JPanel p_Panel = (JPanel)newComp;
					
		int row = 0;
		grid.anchor = GridBagConstraints.LINE_START;

		{
			final JLabel l_Port = new JLabel("Dest Port:");
			NumberFormat format = NumberFormat.getIntegerInstance();
			// Keeps the port as plain digits, at most five of them, with no grouping separators.
			format.setMaximumIntegerDigits(5);
			format.setGroupingUsed(false);
			t_Port = new JFormattedTextField(format);
			t_Port.setColumns(5);
			t_Port.setValue(DEFAULT_PORT);
			t_Port.addActionListener(this);

			grid.gridy = row++; grid.gridx = 0;
			p_Panel.add(l_Port, grid);
			grid.gridx = 1;
			p_Panel.add(t_Port, grid);
		}

		{
			final JLabel l_Address = new JLabel("IP Address/Network:");
			IPFormatter addrFmt = new IPFormatter();
			// Insert mode lets the user type freely; IPFormatter normalises the text when it is
			// committed.
			addrFmt.setOverwriteMode(false);
			t_Address = new JFormattedTextField(addrFmt);
			t_Address.setColumns(10);
			t_Address.setValue(DEFAULT_IP_ADDR);
			t_Address.addActionListener(this);

			grid.gridy = row++; grid.gridx = 0;
			p_Panel.add(l_Address, grid);
			grid.gridx = 1;
			p_Panel.add(t_Address, grid);
		}

		return newComp;
	}

	@Override
	public void SetUIEnable(boolean enable) 
	{
		t_Port.setEnabled(enable);
		t_Address.setEnabled(enable);
	}
	
	public void addQueryReply(String s, String ip, String mac, String port, String flags)
	{
		// Only logs each reply; nothing here changes the target fields.
		Log.Log(Log.INF_LEVEL, "Received: " + s + ", " + ip + ", " + mac + ", " + port + ", " + flags);
	}

	@Override
	public void Report(Reporter r) 
	{
		r.PostMessage("Ethernet Transport:");
		r.PostMessage("  IP Addr: " + currentAddress);
		r.PostMessage("  Port: " + currentPort);
	}

	@Override
	public String[] GetAdditionalInfo(byte[] data, int index) 
	{
		String[] msg = null;
		// The first byte is a length, and Java reads it as signed, so a value above 127 is
		// negative and fails the size test.
		int size = data[index];
		int checkSize = (data.length - (1 + index));
		
		// The length byte and the count of bytes actually present after it must both exceed 7,
		// since eight bytes are read. For example, with 10 bytes and index 1, checkSize is 8, so
		// bytes 2 to 5 give the address and bytes 6 to 9 the suffix.
		if((checkSize > 7) && (size > 7))
		{
			msg = new String[2];
			int[] addr = new int[4];
			index++;

			for(int jIndex = 0; jIndex < 4; jIndex++) {
				// Masking with 0xff turns each signed byte into 0..255, so a byte of -1 prints as
				// 255.
				addr[jIndex] = 0xff & data[index++];
			}
			msg[0] = String.format("IP Address: %d.%d.%d.%d", addr[0], addr[1], addr[2], addr[3]);
			for(int jIndex = 0; jIndex < 4; jIndex++) {
				addr[jIndex] = 0xff & data[index++];
			}
			msg[1] = String.format("MAC Suffix: %02x:%02x:%02x:%02x", addr[0], addr[1], addr[2], addr[3]);
		}
		
		return msg;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if(e.getSource() == t_Address)
		{
			// While the port is open, a change only warns. While it is closed, Enter in the
			// address field broadcasts a discovery query to the typed address.
			if(IsPortOpen())
				JOptionPane.showMessageDialog(t_Address.getRootPane(), "You must release and re-connect before the IP address change will take effect");
			else
				sendQuery(t_Address.getText());
		}
		else if(e.getSource() == t_Port)
		{
			if(IsPortOpen())
				JOptionPane.showMessageDialog(t_Port.getRootPane(), "You must release and re-connect before the port change will take effect");
		}
	}

	// Sends the discovery query; replies come back to addQueryReply through the receiver
	private void sendQuery(String addr)
	{
		try
		{
			// Sender and receiver are created once and reused. The receiver is given the sender's
			// socket and this transport.
			if(null == sender)
			{
				sender = new UDPSender();
				receiver = new UDPReceiver();
				receiver.run(sender.getSocket(), this);
			}
			// Passes a fixed network mask along with the typed address.
			sender.doBroadcast(addr, "255.255.255.0");
		}
		catch(Exception e)
		{
			Log.Log(Log.ERR_LEVEL, "Query failed: " + e.getMessage());
		}
	}

	private void storeData(byte[] buffer)
	{
		// Bytes go in order until OutputBuffer.push returns false; the rest of this payload is
		// then dropped.
		for(int k_index = 0; k_index < buffer.length; k_index++)
		{
			if(!OutputBuffer.push(buffer[k_index]))
				break;
		}
	}
	
	// Picks the local address sharing the longest textual prefix with the given address
	private String getClosestInterface(String addr)
		throws SocketException
	{
		// Collects every address of every interface as text, IPv4 and IPv6 alike.
		ArrayList<String> addresses = new ArrayList<>();
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        
        for(NetworkInterface intf : interfaces) {
        	List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        	for(InetAddress iaddr : addrs) {
        		String sAddr = iaddr.getHostAddress();
        		addresses.add(sAddr);
        	}
        }
		
		int bestSize = 0;
		String bestMatch = null;
        for(int i_index = 0; i_index < addresses.size(); i_index++) {
        	String possible = addresses.get(i_index);
        	int iLen = matchLength(addr, possible);
        	// Strictly greater keeps the first address found among equal matches, and a match of
        	// length zero never counts.
        	if(iLen > bestSize) {
        		bestSize = iLen;
        		bestMatch = possible;
        	}
        }
	    
        return bestMatch;
	}
	
	/**
	 * Counts the leading characters equal in both strings, for example 7 for "abcdefgX" against
	 * "abcdefgY"; an empty string gives 0.
	 */
	private int matchLength(String m_Addr, String m_Possible) {
		int iMaxLen = m_Addr.length();
		int pMaxLen = m_Possible.length();
		int index = 0;
		while((index < iMaxLen) && 
			  (index < pMaxLen) && 
			  (m_Addr.charAt(index) == m_Possible.charAt(index))) {
			index++;
		}
		return index;
	}
	

    private class IPFormatter extends DefaultFormatter
    {
		@Override
		public Object stringToValue(String value) 
		{
			// Keeps only digits and dots, then builds exactly four parts; a missing or empty part
			// becomes 0.
			String noIllegal = value.replaceAll("[^\\.\\d]", "");
			String[] split = noIllegal.split("\\.");
			
			String addr = "";
			int splitLen = split.length;
			for(int index = 0; index < 4; index++) {
				if(index > 0) addr = addr + ".";
				int iVal = 0;
				if((index < splitLen) && (split[index].length() > 0)) {
					String part = split[index];
					// Digits past the ninth are dropped first, so the part always parses
					if(part.length() > 9)
						part = part.substring(0, 9);
					
					// drop trailing digits until the octet fits in 0..255
					do {
						// For example, the part 300 parses, is too big and is cut to 30, which
						// ends the loop; 9999 takes two cuts to reach 99.
						iVal = Integer.parseInt(part, 10);
						if(iVal < 0) {
							iVal = 0;
						}
						else if(iVal > 255) {
							String dData = String.valueOf(iVal);
							part = dData.substring(0, dData.length()-1);
						}
					} while(iVal > 255);
				}
				// For example, the text "12.300" yields the parts 12 and 30 followed by two zeros.
				addr = addr + String.valueOf(iVal);
			}
			
			return addr;
		}

		@Override
		public String valueToString(Object value) 
		{
			// A value that is not a String, null included, shows as all zeros. A String is
			// normalised through stringToValue, so the field always shows four parts.
			String fmtAddr = "0.0.0.0";

			if(value instanceof String)
				fmtAddr = (String)stringToValue((String)value);
			return fmtAddr;
		}
    }
}
// end of class EthernetTransport
