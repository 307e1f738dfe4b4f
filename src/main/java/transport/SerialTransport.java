/*
 * Exchanges bytes with a device over a serial port through the RXTX library. BuildUI lists the
 * serial ports whose names start with /dev/tty or COM and offers a fixed set of baud rates.
 * OpenPort then opens the chosen port at 8 data bits, one stop bit and no parity. Incoming data
 * arrives through serialEvent, which pushes each byte into the shared OutputBuffer, while
 * SendToPort writes to the port's output stream. The port counts as open exactly while serialPort
 * is non-null; only a fully successful initializeInterface sets it, and only ClosePort clears it.
 */
package transport;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import util.Log;
import util.Reporter;

public class SerialTransport extends BaseTransport implements ActionListener, SerialPortEventListener
{	
	/**
	 * Port names in combo box order, so a selected index maps straight back to a name;
	 * updatePortList rebuilds it.
	 */
	private String[] portlst = null;
	private String[] baudlst = new String[]{"9600","19200","38400","57600","115200"};
	/**
	 * An index into baudlst, not a rate: 4 selects 115200.
	 */
	private int DEFAULT_BAUD = 4;
	
	JComboBox m_Port;						// combo box containing available serial ports
	JComboBox m_Baud;						// combo box containing available baud rates

	/**
	 * Shown by Report and set only after a successful open.
	 */
	String currentPort = null;
	int currentBaud = -1;
	SerialPort serialPort = null;			// SerialPort object as defined by the RXTX library
	/**
	 * Streams of the open port. They are assigned before the event listener is added, so
	 * serialEvent never runs while they are unset.
	 */
	InputStream in;
	OutputStream out;
	
	@Override
	public boolean IsPortOpen()
	{
		return (null != serialPort);
	}
	
	public boolean OpenPort(String portToOpen, String baudToSet)
	{
		boolean result = IsPortOpen();
		if(!result)
		{
			// A port that is already open is kept as it is; the arguments apply only when nothing
			// is open.
			result = initializeInterface(portToOpen, baudToSet);
		}
		return result;
	}
	
	@Override
	public boolean OpenPort()
	{
		boolean result = IsPortOpen();
		if(!result)
		{
			// Uses the port and baud rate selected in the combo boxes, so BuildUI must have run
			// first.
			result = initializeInterface();
		}
		return result;
	}

	@Override
	public void ClosePort() 
	{
		if(IsPortOpen())
		{
			// Removes the event listener before closing, then drops the reference so IsPortOpen
			// reports closed.
			serialPort.removeEventListener();
			serialPort.close();
			serialPort = null;
		}
	}

	@Override
	public void SendToPort(byte[] tgtVector, int length)
	{
		if(IsPortOpen())
		{
			try
			{
				for(int k_index = 0; k_index < length; k_index++) {
					// Bytes are written one at a time. An IOException stops the loop and is logged;
					// the remaining bytes are not sent.
					out.write(tgtVector[k_index]);
				}
			}
			catch(IOException e) 
			{
				Log.Log(Log.ERR_LEVEL, "send failed");
			}
		}
	}
	
	@Override
	public JComponent BuildUI() throws Exception
	{
		JComponent newComp = new JPanel( new GridBagLayout() );
		GridBagConstraints grid = new GridBagConstraints();
		final JPanel p_Panel = (JPanel)newComp;
					
		int row = 0;
		grid.anchor = GridBagConstraints.LINE_START;

		{
			final JLabel l_Port = new JLabel("Serial Port:");
			m_Port = new JComboBox();
			// With no earlier selection to restore, the first listed port ends up selected; an
			// empty list stops the panel from being built.
			if(!updatePortList(-1)) {
				throw new Exception("No serial ports available");
			}
			m_Port.addActionListener(this);
	
			grid.gridy = row++; grid.gridx = 0;
			p_Panel.add(l_Port, grid);
			grid.gridx = 1;
			p_Panel.add(m_Port, grid);
		}

		{
			final JLabel l_Baud = new JLabel("Baud Rate:");
			m_Baud = new JComboBox(baudlst);
			m_Baud.setSelectedIndex(DEFAULT_BAUD);
			m_Baud.addActionListener(this);

			grid.gridy = row++; grid.gridx = 0;
			p_Panel.add(l_Baud, grid);
			grid.gridx = 1;
			p_Panel.add(m_Baud, grid);
		}

		return newComp;
	}

	@Override
	public void SetUIEnable(boolean enable) 
	{
		m_Port.setEnabled(enable);
		m_Baud.setEnabled(enable);
	}

	@Override
	public void Report(Reporter r) 
	{
		r.PostMessage("Serial Transport:");
		r.PostMessage("  Port: " + currentPort);
		r.PostMessage("  Baud: " + currentBaud);
	}

	@Override
	public String[] GetAdditionalInfo(byte[] data, int index) 
	{
		String[] msg = null;
		int size = data[index];
		int checkSize = (data.length - (1 + index));
		// The length byte is read as signed, so only 1..127 passes, and that many bytes must be
		// present after it.
		if((checkSize >= size) && (size > 0))
		{
			// Rounds up to whole lines of eight bytes. For example, a length of 10 gives 2 lines:
			// eight bytes after "Data: " and two after the indent.
			int dataline = (size + 7) / 8;
			int lIndex = 0;

			msg = new String[dataline];
			index++;
			msg[lIndex] = "Data: ";
			
			// eight bytes per line
			for(int jIndex = 0; jIndex < size; jIndex++) {
				if((jIndex > 0) && (jIndex % 8) == 0) {
					msg[++lIndex] = "      ";
				}
				// %02x prints a byte as two hex digits even when it is negative, for example -1 as
				// ff.
				msg[lIndex] += String.format("%02x", data[index+jIndex]);
			}
		}
		
		return msg;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if(e.getSource() == m_Port)
		{
			if(IsPortOpen())
				JOptionPane.showMessageDialog(m_Port.getRootPane(), "You must release and re-connect before the port change will take effect");
		}
		else if(e.getSource() == m_Baud)
		{
			if(IsPortOpen())
				JOptionPane.showMessageDialog(m_Baud.getRootPane(), "You must release and re-connect before the baud rate change will take effect");
		}
	}

	@Override
	public void serialEvent(SerialPortEvent events) 
	{
		// Only DATA_AVAILABLE is handled; other event types are ignored.
		switch(events.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				try { 
					int availableBytes;
					// Keeps reading until nothing more is reported available, so bytes that arrive
					// during the copy are taken in the same event.
					while((availableBytes = in.available()) >= 1) {
						byte[] readBuffer = new byte[availableBytes];
						in.read(readBuffer, 0, availableBytes);
						for(int k_index = 0; k_index < availableBytes; k_index++) {
							// When OutputBuffer refuses a byte, the event ends at once and the
							// rest of the bytes already read are discarded.
							if(!OutputBuffer.push(readBuffer[k_index])) {
								return;
							}
						}
					}
				}
				catch(IOException e) {
					Log.Log(Log.ERR_LEVEL, "read failed");
				}
				
				break;
		}
	}

	private boolean updatePortList(int previous)
		throws Exception
	{
		CommPortIdentifier tempPortId = null;
		ArrayList<String> foundPorts = new ArrayList<String>();
		// Remembers the name at the previous index so it can be selected again after the list is
		// rebuilt; -1 means there is none.
		String prevName = (previous >= 0 && null != portlst) ? portlst[previous] : null;

		Enumeration<?> portEnum;
		try
		{
			portEnum = CommPortIdentifier.getPortIdentifiers();
		}
		catch(Throwable t)
		{
			// Any Throwable from RXTX, errors included, is rethrown as a plain Exception carrying
			// its message.
			throw new Exception(t.getMessage());
		}

		while(portEnum.hasMoreElements())
		{
			String curName;
			CommPortIdentifier portId = (CommPortIdentifier)portEnum.nextElement();
			if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				curName = portId.getName();
				// Only names starting with these prefixes are listed; other serial ports are
				// skipped.
				if( curName.startsWith( "/dev/tty" ) || curName.startsWith( "COM" ) )
					foundPorts.add( curName );
			}
		}

		// portlst is null only before the first build, when the combo box is still empty.
		if( null != portlst )
			m_Port.removeAllItems();

		int length = foundPorts.size();
		portlst = new String[length];

		if( length > 0 )
		{
			int match = -1;
			for( int i = 0 ; i < length ; i++ )
			{
				portlst[i] = foundPorts.get(i);
				m_Port.addItem(portlst[i]);
				if( null != prevName && prevName.equals(portlst[i]))
					match = i;
			}

			if( match >= 0 )
				m_Port.setSelectedIndex(match);

			return true;
		}
		// An empty port list returns false, which BuildUI turns into an exception.
		return false;
	}

	public boolean initializeInterface()
	{
		return initializeInterface(portlst[m_Port.getSelectedIndex()], baudlst[m_Baud.getSelectedIndex()]);		
	}
	
    public boolean initializeInterface(String portToOpen, String baudToSet)
    {
    	// A null baud rate falls back to baudlst[DEFAULT_BAUD], which is 115200; any other string
    	// is parsed as decimal.
    	if(null == baudToSet)
    		baudToSet = baudlst[DEFAULT_BAUD];

    	int baudVal = Integer.parseInt(baudToSet);
    	SerialPort newPort;
    	CommPortIdentifier portId;
    	try
    	{
    		try
    		{
    			portId = CommPortIdentifier.getPortIdentifier(portToOpen);
        	    // Waits up to 2000 ms for the port if another owner holds it.
        	    newPort = (SerialPort)portId.open("SerialExample"+portToOpen, 2000);
			}
    		catch(Exception e)
    		{
    			Log.Log(Log.ERR_LEVEL, "Unable to find/open port: " + portToOpen);
    			return false;
    		}
    		
    		try
    		{
    			newPort.setSerialPortParams( baudVal,
        			 						 SerialPort.DATABITS_8,
        			 						 SerialPort.STOPBITS_1,
        			 						 SerialPort.PARITY_NONE );
    		}
    		catch(UnsupportedCommOperationException uoe)
    		{
    			Log.Log(Log.ERR_LEVEL, "Probably an unsupported Speed (" + baudVal + ") or 8N1 is not supported");
    			// Each failure after opening closes the new port before returning false, so the
    			// port is not left held.
    			newPort.close();
    			return false;
    		}

    		try 
    		{
	            in = newPort.getInputStream();
	            out = newPort.getOutputStream();
            }
    		catch(IOException e2) 
    		{
            	Log.Log(Log.ERR_LEVEL, "couldn't get streams"); 
            	newPort.close();
            	return false;
            }

    		try 
    		{
    			newPort.addEventListener(this);
    			newPort.notifyOnDataAvailable(true);
            }
    		catch(TooManyListenersException e) 
    		{
            	Log.Log(Log.ERR_LEVEL, "couldn't add listener");
    			newPort.close();
    			return false;
            }
        }
    	catch(Exception e)
    	{
    		Log.Log(Log.ERR_LEVEL, "Port in Use");
    		e.printStackTrace();
    		return false;
    	}
    	
    	// State changes only here, after every step succeeded, so a failed attempt leaves the
    	// transport closed and Report shows the values of the last good open.
    	serialPort = newPort;
    	currentPort = portToOpen;
    	currentBaud = baudVal;
    	return true;
    }
}
// end of class SerialTransport
