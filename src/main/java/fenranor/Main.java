package fenranor;

import hal.DataHandler;
import hal.DataHandlerFactory;
import hal.ZipDataHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;

import transport.DemoTransport;
import transport.EthernetTransport;
import transport.SerialTransport;
import transport.Transport;

import util.AppPrefs;
import util.Func;
import util.Log;
import util.Reporter;

/**
 * Provides the startup environment and user interface for the firmware
 * loader utility. The static main() method of this class should be called
 * to start the firmware loader application.
 * <p>
 * This class implements the {@link Reporter} interface in order to pass
 * information back to the user from lower-level methods. This is especially
 * useful for the methods that obtain boot information from the target
 * application.
 */
public class Main implements Reporter
{
	/** the name of this application */
	static final String AppName = "FenraNor";
	/** the name of this tool */
	static final String ToolName = "fenranor.jar";
	/** the full name of this application */
	static final String AppCaption = "Firmware Loader Utility";
	/** the copyright statement for this application */
	static final String Copyright_str = "Copyright © 2013-2016 Sample Devices Corp.";
	/** the current version of this application */
	static final String Version = "1.0b4";
	/** the default size of operational buffers */
	static final int DEFAULT_BUFFER_LENGTH = 500;

	private static final byte SOH = 0x01;
	private static final byte EOT = 0x04;
	private static final byte DLE = 0x10;

	/** read boot info command: identifies the boot loader and starts a session */
	static final byte CP_READ_BOOT_INFO = 0x01;
	/** reset command: causes the MCU to reset */
	static final byte CP_RESET_RUN = 0x02;
	
	static final byte CP_SET_TRANSPORT = 0x03;
	static final byte CP_READ_TRANS_INFO = 0x04;
	static final byte CP_WRITE_TRANS_INFO = 0x05;

	static final byte CP_ERASE_FLASH = 0x10;
	static final byte CP_PROGRAM_FLASH = 0x20;
	static final byte CP_READ_CRC = 0x30;

	static final byte RC_STAT_CMD_OK = 0x00;
	static final byte RC_STAT_BAD_FRAME = 0x01;
	static final byte RC_STAT_BAD_SID = 0x02;
	static final byte RC_STAT_CRC_ERR = 0x03;
	static final byte RC_STAT_BAD_CMD = 0x04;
	static final byte RC_STAT_ERROR = (byte)0xFF;

	// return values for PROGRAM_FLASH
	static final byte PRGM_OK            = 0x00;
	static final byte PRGM_REC_LEN_ERR   = 0x10;
	static final byte PRGM_CRC_ERR       = 0x11;
	static final byte PRGM_BAD_REC_TYPE  = 0x12;
	static final byte PRGM_WRITE_ERR     = 0x13;
	static final byte PRGM_ENC_SIZE_ERR  = 0x20;
	static final byte PRGM_DEC_SIZE_ERR  = 0x21;

	static final int BOOTDATA_ST_BOOT = 0x8000;
	static final int BOOTDATA_ST_APPVEC = 0x4000;
	static final int BOOTDATA_ST_LEVEL = 0x000F;
	static final int BOOTDATA_ST_TRANSPORT = 0x300;
	static final int BOOTDATA_ST_SERIAL = 0x000;
	static final int BOOTDATA_ST_NETWORK = 0x100;
	static final int BOOTDATA_SER_PORT = 0x000F;

	/**
	 * Local error codes are negative, so they cannot clash with the device return codes that
	 * OnTransmitFailure decodes in the same switch.
	 */
	static final byte APP_ERR_BAD_API = -2;
	static final byte APP_ERR_NEW_API = -3;
	static final byte APP_ERR_OLD_API = -4;
	static final byte APP_ERR_BAD_RESPONSE = -5;
	static final byte APP_CMD_TIMEOUT = -6;
	
	static final byte[] API_ID = { 'F','R','B','L' };
	/** the expected API major version for communication with the boot loader */
	static final byte API_VER_MAJOR = 1;
	/** the expected API minor version */
	static final byte API_VER_MINOR = 0;
	
	static final int READ_INFO_TIMEOUT = 200;
	static final int READ_INFO_RETRIES = 50;	//should wait a total of 10 seconds
	static final int PROGRAM_TIMEOUT = 500;
	static final int PROGRAM_RETRIES = 5;
	static final int READ_CRC_TIMEOUT = 5000;
	static final int READ_CRC_RETRIES = 3;
	static final int RESET_RUN_TIMEOUT = 20;
	static final int RESET_RUN_RETRIES = 1;
	static final int READ_TRANS_TIMEOUT = 200;
	static final int READ_TRANS_RETRIES = 3;
	static final int WRITE_TRANS_TIMEOUT = 500;
	static final int WRITE_TRANS_RETRIES = 5;

	static final int FULL_SEQ_WAIT_COUNT = 5;	//boot info attempts while waiting for device

	byte[] SID = new byte[2];			//session ID expected for next cmd
	int CurrentTransport = -1;			//last transport mode from BootInfo
	boolean ConnectionEstablished = false;
	boolean ProgrammingActive = false;
	boolean EPVsequence = false;		//progress with E-P-V sequence
	boolean ArchiveSequence = false;	//progress with full archive data
	int TransportInfoCnt = 0;			//number of bytes in TransportInfo
	byte[] TransportInfo = new byte[26];//state of last TRANS_INFO
	byte[] UpdateInfo = null;			//info batch to write/set transport
	byte LastSentCommand;
	boolean ResetData = false;
	int seqWaitCnt = 0;					//stored value for wait count
	
	BitFlag buttonStatus = new BitFlag();
	TransportList transports;
	Transport transportControl = null;	//active Transport subclass instance
	int currDevTypeID = -1;				//based on latest BootInfo
	DataHandlerFactory handlerFactory= new DataHandlerFactory();
	DataHandler dataHandler = null;
	ZipDataHandler zipHandler = null;
	int zipIndex = 0;
	String loadedFile = null;
	BLThread bootldrThread = null;
	int ToolStatus = 0;					//status of most recent action

	public static Main self = null;
	public static MainPanel ui = null;
	
	/**
	 * Encapsulates a series of bit fields in an integer value for managing
	 * button enable status.
	 *
	 */
	class BitFlag
	{
		/**
		 * Bit i holds the saved enable state of one button; saveButtonStatus shows the mapping.
		 */
		int flag = 0;
		
		/**
		 * Instantiates an instance without any flags set.
		 */
		public BitFlag() {
		}
		
		/**
		 * Clears the indicated bit in this flag. Bits are numbered 0 to 31.
		 * Any bit value not in this range is ignored.
		 * 
		 * @param idx the index of the bit to clear
		 */
		public void clear(int idx)
		{
			if (idx < 32) {
				flag &= ~(1 << idx);
			}
		}
		
		/**
		 * Sets the indicated bit in this flag. Bits are numbered 0 to 31.
		 * Any bit value not in this range is ignored.
		 * 
		 * @param idx the index of the bit to set
		 */
		public void set(int idx)
		{
			if (idx < 32) {
				flag |= (1 << idx);
			}
		}
		
		/**
		 * Assigns the indicated bit in this flag to the given boolean. Bits
		 * are numbered 0 to 31. Any bit value not in this range is ignored.
		 * 
		 * @param idx the index of the bit to change
		 * @param val true to set the bit, false to clear it
		 */
		public void assign(int idx, boolean val)
		{
			if (val) {
				set(idx);
			} else {
				clear(idx);
			}
		}
		
		/**
		 * Indicates if the given bit is set in this bit flag.
		 * 
		 * @param idx the index of the bit to query
		 * @return true if the indicated bit is set, false otherwise
		 */
		public boolean isSet(int idx)
		{
			boolean rv = false;
			if (idx < 32) {
				rv = (0 != (flag & (1 << idx)));
			}
			return rv;
		}
	}
	
	/**
	 * Repository for Transport instances and the UI elements from which those
	 * transports obtain information for communication. Entries are added
	 * when the UI is constructed; there is no method for removing members.
	 * <p>
	 * Once filled, the contents of this container may be enumerated
	 * for presentation to the user.
	 *  
	 */
	class TransportList
	{
		/**
		 * The four lists are parallel: index i in each refers to the same transport, and add
		 * appends to all four together.
		 */
		private ArrayList<String> a_label;
		private ArrayList<String> a_description;
		private ArrayList<Transport> a_transport;
		private ArrayList<JComponent> a_ui;
				
		/**
		 * Creates a TransportList with no members. Entries should be added to
		 * this list for all compile-time supported transports.
		 */
		public TransportList()
		{
			a_label = new ArrayList<String>();
			a_description = new ArrayList<String>();
			a_transport = new ArrayList<Transport>();
			a_ui = new ArrayList<JComponent>();
		}
		
		/**
		 * Adds an entry to the transport list with the given fields.
		 * 
		 * @param l the label for the transport
		 * @param d the description of the transport
		 * @param t a transport subclass instance
		 * @param u a UI declared specifically for use by the transport
		 */
		public void add(String l, String d, Transport t, JComponent u)
		{
			a_label.add(l);
			a_description.add(d);
			a_transport.add(t);
			a_ui.add(u);
		}
		
		/**
		 * Provides the number of transports contained in this list. This value
		 * provides the iteration count for ensuing get methods.
		 * 
		 * @return the number of transports contained in this instance  
		 */
		public int size()
		{
			return a_transport.size();
		}
		
		/**
		 * Gets the label for the indexed transport.
		 * 
		 * @param idx the index of the desired label
		 * @return the label at the indexed position, or null
		 */
		public String getLabel(int idx)
		{
			if ((0 <= idx) && (idx < a_label.size())) {
				return a_label.get(idx);
			}
			return null;
		}
		
		/**
		 * Gets the description for the indexed transport.
		 * 
		 * @param idx the index of the desired description
		 * @return the description at the indexed position, or null
		 */
		public String getDescription(int idx)
		{
			if ((0 <= idx) && (idx < a_description.size())) {
				return a_description.get(idx);
			}
			return null;
		}
		
		/**
		 * Gets the transport for the indexed entry.
		 * 
		 * @param idx the index of the desired transport
		 * @return the transport at the indexed position, or null
		 */
		public Transport getTransport(int idx)
		{
			if ((0 <= idx) && (idx < a_transport.size())) {
				return a_transport.get(idx);
			}
			return null;
		}

		/**
		 * Gets the UI for the indexed transport.
		 * 
		 * @param idx the index of the desired UI
		 * @return the UI at the indexed position, or null
		 */
		public JComponent getUI(int idx)
		{
			if ((0 <= idx) && (idx < a_label.size())) {
				return a_ui.get(idx);
			}
			return null;
		}
		
	}
	
	/**
	 * Modal dialog that edits the cached TransportInfo bytes. They hold a 2-byte serial word and,
	 * when TransportInfoCnt is 14, the IPv4 address, mask and gateway at 4 bytes each.
	 */
	class ConfigDialog extends JDialog implements ActionListener
	{
		private byte[] values = null;
		private int vsize = 0;
		
		
		private JSpinner s_sport;
		private JSpinner[] s_naddr;
		private JSpinner[] s_nmask;
		private JSpinner[] s_ngway;
		
		
		public ConfigDialog(Component parent)
		{
			super(JOptionPane.getFrameForComponent(parent), 
					"Transport Configuration", true);
			
			JPanel subpanel;
			Container pane;
			JLabel label;
			TitledBorder sub1Border;
			GridBagConstraints bag = new GridBagConstraints();
			int ival;
			int i;

			// vsize counts the bytes taken from TransportInfo and ends at 2 or 14. setValues
			// builds an array of exactly this length.
			vsize = 0;
			
			JPanel layPanel = new JPanel();
			layPanel.setLayout(new BoxLayout(layPanel, BoxLayout.PAGE_AXIS));
			
			JPanel panel1 = new JPanel(new GridBagLayout());
			sub1Border = BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.black), "Serial");
			sub1Border.setTitleJustification(TitledBorder.CENTER);
			panel1.setBorder(sub1Border);
						
			label = new JLabel("Port:");
			// The port is the low nibble of the serial word (0–15), the range the spinner model
			// allows; setValues keeps the word's other bits.
			ival = Func.bytes2ushort(TransportInfo, vsize) & BOOTDATA_SER_PORT;
			if ((ival < 0) || (15 < ival)) {
				ival = 0;
			}
			s_sport = new JSpinner(new SpinnerNumberModel(ival,0,15,1));
			vsize += 2;
			
			i = 0;
			bag.gridy = i++;
			bag.gridx = 0;
			panel1.add(label, bag);
			bag.gridx = 1;
			panel1.add(s_sport, bag);
			
			layPanel.add(panel1);
			
			// Ethernet fields exist only after a 14-byte config was read. Otherwise s_naddr stays
			// null and setValues writes the serial word alone.
			if (14 == TransportInfoCnt) {
				s_naddr = new JSpinner[4];
				s_nmask = new JSpinner[4];
				s_ngway = new JSpinner[4];
				JPanel panel2 = new JPanel(new GridBagLayout());
				sub1Border = BorderFactory.createTitledBorder(
						BorderFactory.createLineBorder(Color.black), "Ethernet");
				sub1Border.setTitleJustification(TitledBorder.CENTER);
				panel2.setBorder(sub1Border);
				
				label = new JLabel("IP Address:");
				subpanel = new JPanel(new FlowLayout());
				for(i=0; i<4; i++) {
					// Masking with 0xFF turns Java's signed byte into 0–255, so (byte)0xC0 becomes
					// 192, not -64.
					ival = TransportInfo[vsize++] & 0xFF;
					s_naddr[i] = new JSpinner(new SpinnerNumberModel(ival,0,255,1));
					subpanel.add(s_naddr[i]);
				}
				JLabel label2 = new JLabel("IP Mask:");
				JPanel subpanel2 = new JPanel(new FlowLayout());
				for(i=0; i<4; i++) {
					ival = TransportInfo[vsize++] & 0xFF;
					s_nmask[i] = new JSpinner(new SpinnerNumberModel(ival,0,255,1));
					subpanel2.add(s_nmask[i]);
				}
				JLabel label3 = new JLabel("IP Gateway:");
				JPanel subpanel3 = new JPanel(new FlowLayout());
				for(i=0; i<4; i++) {
					ival = TransportInfo[vsize++] & 0xFF;
					s_ngway[i] = new JSpinner(new SpinnerNumberModel(ival,0,255,1));
					subpanel3.add(s_ngway[i]);
				}
				
				int ii = 0;
				bag.gridy = ii++;
				bag.gridx = 0;
				panel2.add(label, bag);
				bag.gridx = 1;
				panel2.add(subpanel, bag);
				bag.gridy = ii++;
				bag.gridx = 0;
				panel2.add(label2, bag);
				bag.gridx = 1;
				panel2.add(subpanel2, bag);
				bag.gridy = ii++;
				bag.gridx = 0;
				panel2.add(label3, bag);
				bag.gridx = 1;
				panel2.add(subpanel3, bag);
				
				layPanel.add(panel2);
			}
			
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(this);
			final JButton setButton = new JButton("OK");
			setButton.setActionCommand("OK");
			setButton.addActionListener(this);

			getRootPane().setDefaultButton(setButton);

			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
			buttonPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
			buttonPane.add(Box.createHorizontalGlue());			
			buttonPane.add(cancelButton);
			buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
			buttonPane.add(setButton);

			pane = getContentPane();
			pane.add(layPanel, BorderLayout.CENTER);
			pane.add(buttonPane, BorderLayout.PAGE_END);
			
			pack();
			setLocationRelativeTo(parent);

		}
		
		/**
		 * Returns null until OK has been pressed, so a cancelled dialog gives nothing to write.
		 */
		public byte[] getValues()
		{
			return values;
		}
		
		protected void setValues()
		{
			int i, pos = 0;

			//protect values from changes in the spinner boxes
			values = new byte[vsize];
			
			//set Serial data
			Func.ushort2bytes(((Integer)s_sport.getValue()).intValue()
					| (Func.bytes2ushort(TransportInfo, pos) & ~BOOTDATA_SER_PORT), values, pos);
			pos += 2;

			//set Ethernet data (if present)
			if (null != s_naddr) {
				for(i=0; i<4; i++) {
					Integer sv = (Integer) s_naddr[i].getValue();
					values[pos++] = (byte) (sv.intValue() & 0xFF);
				}
				for(i=0; i<4; i++) {
					Integer sv = (Integer) s_nmask[i].getValue();
					values[pos++] = (byte) (sv.intValue() & 0xFF);
				}
				for(i=0; i<4; i++) {
					Integer sv = (Integer) s_ngway[i].getValue();
					values[pos++] = (byte) (sv.intValue() & 0xFF);
				}
			}

		}


		@Override
		public void actionPerformed(ActionEvent e)
		{
			//don't save values unless explicitly told to
			if ("OK".equals(e.getActionCommand())) {
				setValues();
			}
			setVisible(false);
		}


	}

	/**
	 * Provides a graphical interface for managing the firmware loading process.
	 * Operations are controlled by the buttons in the panel, and status is 
	 * reported to the user in a text area. The user can connect to the target
	 * through the selected transport, load a data file, and then erase,
	 * program and verify the device.
	 */
	public class MainPanel extends JPanel implements ActionListener
	{
		JTabbedPane tp_Transport;		//handles the transport select buttons
		JLabel l_File;					//display name of current data file
		JButton b_Connect, b_BLInfo, b_LoadFile, b_Erase, b_Program, b_Verify;
		JButton b_OneStep, b_ResetRun, b_ReadTransport, b_WriteTransport, b_SetTransport;
		JProgressBar pb_Progress;
		JTextArea t_Status;
		
		final static String DEFAULT_ONESTEP_LABEL = "Erase-Program-Verify";
		final static String ARCHIVE_ONESTEP_LABEL = "Program Full Sequence";
		
		AppPrefs prefs = null;
		
		public MainPanel() throws Exception
		{
			super(new BorderLayout());
			JComponent transUI;
			Transport transport;
			
			//init instance settings
			Main.ui = this;
			prefs = new AppPrefs();

			//initialize transport management
			transUI = null;
			try {
				transport = new EthernetTransport();
				transUI = transport.BuildUI();
			} catch (Exception e) {
				transport = null;
				JOptionPane.showMessageDialog(this, "Error initializing " +
						"Ethernet transport:\n" +
						wrapString(e.getMessage(), 80) +
						"\n\nThis transport will be ignored for this session.",
						"Transport Ignored", JOptionPane.WARNING_MESSAGE);
				Log.Log(Log.ERR_LEVEL, "Unable to load ethernet transport: " + e.getMessage());
			}
			// A transport whose constructor or UI fails is not added, so list indexes count only
			// the transports that loaded.
			if (null != transport) transports.add("Ethernet", "Select Ethernet transport", transport, transUI);
			transport = null;
			transUI = null;
			try {
				transport = new SerialTransport();
				transUI = transport.BuildUI();
			} catch (Exception e) {
				transport = null;
				JOptionPane.showMessageDialog(this, "Error initializing " +
						"Serial transport:\n" +
						wrapString(e.getMessage(), 80) +
						"\n\nThis transport will be ignored for this session.",
						"Transport Ignored", JOptionPane.WARNING_MESSAGE);
				Log.Log(Log.ERR_LEVEL, "Unable to load serial transport: " + e.getMessage());
			}
			if (null != transport) transports.add("Serial", "Select Serial transport", transport, transUI);
			transport = null;
			transUI = null;
			try {
				transport = new DemoTransport();
				transUI = transport.BuildUI();
			} catch (Exception e) {
				transport = null;
				JOptionPane.showMessageDialog(this, "Error initializing " +
						"Demo transport:\n" +
						wrapString(e.getMessage(), 80) +
						"\n\nThis transport will be ignored for this session.",
						"Transport Ignored", JOptionPane.WARNING_MESSAGE);
				Log.Log(Log.ERR_LEVEL, "Unable to load demo transport: " + e.getMessage());
			}
			if (null != transport) transports.add("Demo", "Select Demo transport", transport, transUI);
			transport = null;
			transUI = null;
			
			//create tabbed panel to contain transport options
			tp_Transport = new JTabbedPane();
			// Tabs are added in list order, so doConnect and setEnableTabs use the selected tab
			// index directly as the transports index.
			for(int i=0; i<transports.size(); i++) {
				String l = transports.getLabel(i);
				String d = transports.getDescription(i);
				transport = transports.getTransport(i);
				transUI = transports.getUI(i);
				tp_Transport.addTab(l, null, transUI, d);
			}
			
			//create main panel for access controls
			JPanel sub1 = new JPanel(new GridBagLayout());
			GridBagConstraints bag = new GridBagConstraints();
			
			JPanel panelFile = new JPanel(new FlowLayout());
			l_File = new JLabel("<no file>");
			panelFile.add(l_File);
			
			b_Connect = new JButton("Connect");
			b_Connect.addActionListener(this);
			b_BLInfo = new JButton("Dev Info");
			b_BLInfo.addActionListener(this);
			b_BLInfo.setEnabled(false);
			b_LoadFile = new JButton("Load Data File");
			b_LoadFile.addActionListener(this);
			b_LoadFile.setEnabled(false);
			b_Erase = new JButton("Erase");
			b_Erase.addActionListener(this);
			b_Erase.setEnabled(false);
			b_Program = new JButton("Program");
			b_Program.addActionListener(this);
			b_Program.setEnabled(false);
			b_Verify = new JButton("Verify");
			b_Verify.addActionListener(this);
			b_Verify.setEnabled(false);
			b_OneStep = new JButton(DEFAULT_ONESTEP_LABEL);
			b_OneStep.addActionListener(this);
			b_OneStep.setEnabled(false);
			b_ResetRun = new JButton("Reset / Run");
			b_ResetRun.addActionListener(this);
			b_ResetRun.setEnabled(false);
			pb_Progress = new JProgressBar();
			pb_Progress.setValue(0);
			pb_Progress.setStringPainted(false);
			pb_Progress.setEnabled(false);

			JLabel transportTitle = new JLabel("Transport Info");
			b_ReadTransport = new JButton("Read Config");
			b_ReadTransport.addActionListener(this);
			b_ReadTransport.setEnabled(false);
			b_WriteTransport = new JButton("Alter Config..");
			b_WriteTransport.addActionListener(this);
			b_WriteTransport.setEnabled(false);
			b_SetTransport = new JButton("Set..");
			b_SetTransport.addActionListener(this);
			b_SetTransport.setEnabled(false);

			int row = 0;
			bag.fill = GridBagConstraints.HORIZONTAL;
			bag.gridy = row++;
			bag.gridx = 0;
			bag.gridwidth = 5;
			sub1.add(panelFile, bag);

			bag.gridy = row++;
			bag.gridx = 0;
			bag.gridwidth = 2;
			sub1.add(b_Connect, bag);
			bag.gridx = 2;
			bag.gridwidth = 1;
			sub1.add(b_BLInfo, bag);
			bag.gridx = 3;
			bag.gridwidth = 2;
			sub1.add(b_LoadFile, bag);

			bag.gridy = row++;
			bag.gridx = 0;
			bag.gridwidth = 1;
			sub1.add(b_Erase, bag);
			bag.gridx = 1;
			bag.gridwidth = 2;
			sub1.add(b_Program, bag);
			bag.gridx = 3;
			bag.gridwidth = 2;
			sub1.add(b_Verify, bag);
			
			bag.gridy = row++;
			bag.gridx = 0;
			bag.gridwidth = 3;
			sub1.add(b_OneStep, bag);
			bag.gridx = 3;
			bag.gridwidth = 2;
			sub1.add(b_ResetRun, bag);

			bag.gridy = row++;
			bag.gridx = 0;
			bag.gridwidth = 5;
			sub1.add(pb_Progress, bag);

			bag.gridy = row++;
			bag.gridx = 0;
			bag.gridwidth = 5;
			sub1.add(transportTitle, bag);

			
			bag.gridy = row++;
			bag.gridx = 0;
			bag.gridwidth = 1;
			sub1.add(b_ReadTransport, bag);
			bag.gridx = 1;
			bag.gridwidth = 2;
			sub1.add(b_WriteTransport, bag);
			bag.gridx = 3;
			bag.gridwidth = 2;
			sub1.add(b_SetTransport, bag);
			
			JPanel p1 = new JPanel(new FlowLayout());
			p1.add(sub1);
			p1.setPreferredSize(new Dimension(400,250));
			
			JPanel p2 = new JPanel();
			p2.setLayout(new BoxLayout(p2, BoxLayout.PAGE_AXIS));
			p2.add(tp_Transport);
			p2.add(p1);
			p2.add(new JLabel(Version));

			t_Status = new JTextArea(20,40);
			t_Status.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
			JScrollPane p3 = new JScrollPane(t_Status);
			Dimension ps = t_Status.getPreferredScrollableViewportSize();
			ps.width += 20;	//add 20px for scrollbar
			p3.setPreferredSize(ps);
			
			add(p2, BorderLayout.WEST);
			add(p3, BorderLayout.CENTER);

			setBorder(BorderFactory.createEmptyBorder(35,10,10,10));
		}

		public void actionPerformed(ActionEvent evt)
		{
			Object src = evt.getSource();
			if (src == b_Connect) {
				doConnect();
			} else if (src == b_BLInfo) {
				doBLInfo(true);
			} else if (src == b_LoadFile) {
				doLoadFile();
			} else if (src == b_Erase) {
				doErase();
			} else if (src == b_Program) {
				doProgram();
			} else if (src == b_Verify) {
				doVerify();
			} else if (src == b_OneStep) {
				doOneStep(true);
			} else if (src == b_ResetRun) {
				xResetRun(true);
			} else if (src == b_ReadTransport) {
				doReadTransport();
			} else if (src == b_WriteTransport) {
				doWriteTransport();
			} else if (src == b_SetTransport) {
				doSetTransport();
			}
		}

		public void doConnect()
		{
			int i;
			
			pb_Progress.setValue(0);
			pb_Progress.setStringPainted(false);
			pb_Progress.setEnabled(false);
			// The same button toggles: Connect opens the selected transport, and Release tears the
			// connection down.
			if (ConnectionEstablished) {
				//release data handler, connection
				if (null != dataHandler) showFileStatus(null);
				devRelease();
				setEnableAllButtons(false);
				setEnableTabs(true);
				b_OneStep.setText(DEFAULT_ONESTEP_LABEL);
				b_ResetRun.setText("Reset / Run");
				pb_Progress.setIndeterminate(false);
				b_Connect.setText("Connect");
				b_Connect.setEnabled(true);
			} else {
				//make sure any old link is kiboshed
				devRelease();
				//init transport, report result
				i = tp_Transport.getSelectedIndex();
				transportControl = transports.getTransport(i);
				if (devConnect(true)) {
					//do UI only on success
					setEnableTabs(false);
					// Button states are saved before they are disabled. The boot info response
					// (doPrepUI case 1) restores them and then enables the session buttons.
					saveButtonStatus();
					setEnableAllButtons(false);
					try {
						// A short pause follows opening the port, before the first boot info
						// request.
						Thread.sleep(200);
					} catch (Exception e) { ; }
					// With false the request is sent even though no connection is established yet.
					doBLInfo(false);
					writeNoticeLine("Please reset device and invoke bootloader");
					transportControl.Report(self);
				}
			}
		}
		
		public void doBLInfo(boolean test)
		{
			if (ConnectionEstablished || !test) {
				if (test) {
					saveButtonStatus();
					setEnableAllButtons(false);
				}
				SendCommand(CP_READ_BOOT_INFO, READ_INFO_RETRIES, READ_INFO_TIMEOUT);
			}
		}

		public void doLoadFile()
		{
			boolean status;
			int error = 0;
					
			saveButtonStatus();

			if (null != dataHandler) {
				dataHandler.CloseHandler();
				dataHandler = null;
			}
			zipHandler = null;
			
			dataHandler = handlerFactory.LoadFile(this, prefs);
			status = (null != dataHandler);
			if (status) {
				Log.Log(Log.INF_LEVEL, "Loaded data handler: " + dataHandler.getClass().getName());
				ResetData = false;
				
				if (dataHandler instanceof ZipDataHandler) {
					zipHandler = (ZipDataHandler) dataHandler;
					// A zip archive must match the device type from the last boot info. On a
					// mismatch it is closed and ERR_BAD_DEVID is reported.
					status = zipHandler.IsValidDevTypeID(currDevTypeID);
					if (status) {
						b_OneStep.setText(ARCHIVE_ONESTEP_LABEL);
						// Archives are programmed only through the one-step sequence, so plain
						// Program is disabled.
						b_Program.setEnabled(false);
						zipIndex = 0;
					} else {
						error = DataHandlerFactory.ERR_BAD_DEVID;
						zipHandler.CloseHandler();
						zipHandler = null;
						dataHandler = null;
					}
				} else {
					b_OneStep.setText(DEFAULT_ONESTEP_LABEL);
					b_Program.setEnabled(true);
				}
			} else {
				//nothing loaded: doesn't mean anything is selected
				error = handlerFactory.GetLoadError();
			}

			//if file not loaded, unload and report result
			if (!status) {
				if (0 != error) {
					JOptionPane.showMessageDialog(this,
							handlerFactory.GetErrorMessage(error),
							"Firmware file error",
							JOptionPane.ERROR_MESSAGE);
				}

				// ERR_NO_FILE from the factory means no file was chosen.
				if (DataHandlerFactory.ERR_NO_FILE == error) {
					writeWarnLine("No data file selected");
				} else {
					writeWarnLine("Data file error");
				}
				showFileStatus(null);
				b_Program.setEnabled(false);
				b_Verify.setEnabled(false);
				b_OneStep.setEnabled(false);
			} else {
				writeNoticeLine("Data file loaded successfully");
				showFileStatus(dataHandler.GetFilename());
				// Verify stays off until a program run with the new file completes.
				b_Verify.setEnabled(false);
				b_OneStep.setEnabled(true);
			}
		}
		
		public void doErase()
		{
			if (ConnectionEstablished) {
				// Inside a sequence the buttons are already saved and disabled, so only the bar is
				// reset. Saving again here would record the disabled state.
				if (EPVsequence) {
					//keep existing, update progress
					pb_Progress.setValue(0);
					pb_Progress.setStringPainted(true);
					pb_Progress.setEnabled(true);
				} else {
					saveButtonStatus();
					setEnableAllButtons(false);
				}
				SendCommand(CP_ERASE_FLASH, 3, 5000);
			}
		}

		public void doProgram()
		{
			if (ConnectionEstablished) {
				// As in doErase, a sequence skips saving so the states saved at its start survive.
				if (!EPVsequence) {
					saveButtonStatus();
					setEnableAllButtons(false);
					pb_Progress.setValue(0);
					pb_Progress.setStringPainted(true);
					pb_Progress.setEnabled(true);
				}
				SendCommand(CP_PROGRAM_FLASH, PROGRAM_RETRIES, PROGRAM_TIMEOUT);
			}
		}

		public void doVerify()
		{
			if (ConnectionEstablished) {
				if (!EPVsequence) {
					saveButtonStatus();
					setEnableAllButtons(false);
					pb_Progress.setIndeterminate(true);
				}
				SendCommand(CP_READ_CRC, READ_CRC_RETRIES, READ_CRC_TIMEOUT);
			}
		}
		
		public void doOneStep(boolean start)
		{
			if (ConnectionEstablished) {
				boolean cont = true;
				
				// EPVsequence makes the erase response start programming and the program response
				// start verification automatically.
				EPVsequence = true;
				pb_Progress.setIndeterminate(false);
				if (null != zipHandler) {
					if (start) {
						loadedFile = null;
					}
					// For archives each call selects zipIndex. The sequence ends when the index is
					// past the archive, or when the same file is selected twice in a row because
					// the device reported the same level again.
					if (!zipHandler.SetFileIndex(zipIndex)) {
						//run out of files: exit loop
						cont = false;
					} else
					if ((null != loadedFile) && loadedFile.equals(dataHandler.GetFilename())) {
						//loaded same file twice: exit loop
						cont = false;
					}
					if (!cont) {
						restoreButtonStatus();
						EPVsequence = false;
						writeNoticeLine("Full Program Sequence complete");
					}
					// loadedFile is recorded even on the final call, so the next call with start
					// true clears it first.
					loadedFile = dataHandler.GetFilename();
					showFileStatus(loadedFile);
				}
				if (cont) {
					if (start) {
						saveButtonStatus();
						setEnableAllButtons(false);
					}
					doErase();
				}
			}
		}

		public void doReadTransport()
		{
			if (ConnectionEstablished) {
				saveButtonStatus();
				setEnableAllButtons(false);
				SendCommand(CP_READ_TRANS_INFO, READ_TRANS_RETRIES, READ_TRANS_TIMEOUT);
			}
		}

		public void doWriteTransport()
		{
			if (ConnectionEstablished) {
				if (0 < TransportInfoCnt) {
					ConfigDialog dlg = new ConfigDialog(this);
					// The dialog is modal, so this call blocks until OK or Cancel hides it.
					dlg.setVisible(true);
					
					byte[] arg = dlg.getValues();
					dlg.dispose();
					// Only a result of the same length as the cached config is sent. A cancel
					// yields null and sends nothing.
					if ((null != arg) && (arg.length == TransportInfoCnt)) {
						// UpdateInfo keeps its own copy so the WRITE_TRANS_INFO response can copy
						// it into TransportInfo.
						UpdateInfo = new byte[arg.length];
						System.arraycopy(arg, 0, UpdateInfo, 0, arg.length);
						SendCommand(CP_WRITE_TRANS_INFO, WRITE_TRANS_RETRIES, 
								WRITE_TRANS_TIMEOUT, UpdateInfo);
					}
				} else {
					JOptionPane.showMessageDialog(this, "No transports available.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		public void doSetTransport()
		{
			if (ConnectionEstablished) {
				String[] sval = null;
				String iv = null;
				// The config size shows which transports the device offers: 2 bytes means serial
				// only, and 14 adds Ethernet.
				if (2 == TransportInfoCnt) {
					iv = "Serial";
					sval = new String[] { "Serial" };
				} else
				if (14 == TransportInfoCnt) {
					sval = new String[] { "Serial", "Ethernet" };
					iv = (BOOTDATA_ST_NETWORK == CurrentTransport) ? sval[1] : sval[0];
				}
				if (null != sval) {
					String sv = (String)JOptionPane.showInputDialog(this,
							"Choose preferred transport:",
							"Choose Transport",
							JOptionPane.PLAIN_MESSAGE,
							null, sval,
							iv);
					if (null != sv) {
						// Serial is sent as 0 and Ethernet as BOOTDATA_ST_NETWORK, as a 2-byte
						// argument.
						int ival = sv.equals("Ethernet") ? BOOTDATA_ST_NETWORK : 0;
						UpdateInfo = Func.ushort2bytes(ival);
						SendCommand(CP_SET_TRANSPORT, 5, 500, UpdateInfo);
					}
				} else {
					JOptionPane.showMessageDialog(this, "No transports available.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		
		private void setEnableTabs(boolean en)	// en: true=enable; false=disable
		{
			int cnt = tp_Transport.getTabCount();
			int sel = tp_Transport.getSelectedIndex();
			
			Transport t;
			for (int i=0; i<cnt; i++) {
				// When disabling, the selected tab stays enabled so its panel remains shown. All
				// other tabs are disabled, so the transport cannot change while connected.
				if (en || (i != sel)) {
					tp_Transport.setEnabledAt(i, en);
				}
			}
			t = transports.getTransport(sel);
			t.SetUIEnable(en);
		}
		
		private void setEnableAllButtons(boolean en)
		{
			//Connect is managed elsewhere
			b_BLInfo.setEnabled(en);
			b_LoadFile.setEnabled(en);
			b_Erase.setEnabled(en);
			b_Program.setEnabled(en);
			b_Verify.setEnabled(en);
			b_OneStep.setEnabled(en);
			b_ResetRun.setEnabled(en);
			pb_Progress.setValue(0);
			pb_Progress.setStringPainted(false);
			pb_Progress.setEnabled(en);
			b_ReadTransport.setEnabled(en);
			b_WriteTransport.setEnabled(en);
			b_SetTransport.setEnabled(en);
		}
		
		private void saveButtonStatus()
		{
			// Bit positions 0–10 here must match those read in restoreButtonStatus.
			buttonStatus.assign(0, b_Connect.isEnabled());
			buttonStatus.assign(1, b_BLInfo.isEnabled());
			buttonStatus.assign(2, b_LoadFile.isEnabled());
			buttonStatus.assign(3, b_Erase.isEnabled());
			buttonStatus.assign(4, b_Program.isEnabled());
			buttonStatus.assign(5, b_Verify.isEnabled());
			buttonStatus.assign(6, b_OneStep.isEnabled());
			buttonStatus.assign(7, b_ResetRun.isEnabled());
			buttonStatus.assign(8, b_ReadTransport.isEnabled());
			buttonStatus.assign(9, b_WriteTransport.isEnabled());
			buttonStatus.assign(10, b_SetTransport.isEnabled());
		}
		
		private void restoreButtonStatus()
		{
			b_Connect.setEnabled(buttonStatus.isSet(0));
			b_BLInfo.setEnabled(buttonStatus.isSet(1));
			b_LoadFile.setEnabled(buttonStatus.isSet(2));
			b_Erase.setEnabled(buttonStatus.isSet(3));
			b_Program.setEnabled(buttonStatus.isSet(4));
			b_Verify.setEnabled(buttonStatus.isSet(5));
			b_OneStep.setEnabled(buttonStatus.isSet(6));
			b_ResetRun.setEnabled(buttonStatus.isSet(7));
			b_ReadTransport.setEnabled(buttonStatus.isSet(8));
			b_WriteTransport.setEnabled(buttonStatus.isSet(9));
			b_SetTransport.setEnabled(buttonStatus.isSet(10));
		}
		
		/**
		 * status selects the stage, and opts is stage-specific. For 1, bit 0 means already
		 * connected and bit 1 means an application vector is present. For 3 and 7, nonzero means a
		 * sequence is running. For 11, it is a percentage, or negative for an indeterminate bar.
		 */
		public void doPrepUI(int status, int opts)
		{
			//based on transport status, managed UI elements
			switch(status)
			{
			case 1:	//BootInf
				//restore saved status
				restoreButtonStatus();
				//set availability based on comm status
				if (0 == (opts & 1)) {		//not previously connected?
					b_LoadFile.setEnabled(true);
					b_Erase.setEnabled(true);
					b_ReadTransport.setEnabled(true);
					if (0 == (opts & 2)) {	//vec not present?
						b_ResetRun.setText("Reset");
					} else {
						b_ResetRun.setText("Run App");
					}
					b_ResetRun.setEnabled(true);
					b_Connect.setText("Release");
					b_BLInfo.setEnabled(true);
				}
				break;
				
			case 2:	//TransInf
				restoreButtonStatus();
				b_WriteTransport.setEnabled(true);
				b_SetTransport.setEnabled(true);
				break;
			
			case 3:	//Erase
				b_ResetRun.setText("Reset");
				if (0 != opts) {
					pb_Progress.setValue(10);
				}
				break;

			case 4:	//Program
				restoreButtonStatus();
				b_Verify.setEnabled(false);
				break;

			case 5:	//Verify
				pb_Progress.setValue(80);
				break;

			case 6:	//Done
				restoreButtonStatus();
				pb_Progress.setValue(100);
				b_Verify.setEnabled(true);
				b_ResetRun.setText("Reset / Run");
				break;

			case 7:
				if (0 == opts) pb_Progress.setIndeterminate(false);
				pb_Progress.setValue(100);
				break;

			case 8:	//Done Reset
				restoreButtonStatus();
				b_Verify.setEnabled(true);
				b_ResetRun.setText("Run App");
				break;

			case 9:	//Disconnect
				setEnableTabs(true);
				setEnableAllButtons(false);
				break;
			
			case 10: //error
				restoreButtonStatus();
				break;

			case 11: //progress update
				if (0 > opts) pb_Progress.setIndeterminate(true);
				else pb_Progress.setValue(opts);
				break;
				
			default:
				break;
			}
		}
		
		public void writeStatusLine(String text)
		{
			//keep the last 50 lines
			int nLines = t_Status.getLineCount();
			// At 53 lines, getLineEndOffset(3) removes lines 0–3, which keeps the area at about 50
			// lines before the append.
			if (nLines > 50) {
				try {
					int b = t_Status.getLineEndOffset(nLines - 50);
					t_Status.replaceRange(null, 0, b);
				} catch (BadLocationException e) { ; }
			}
			t_Status.append(text + "\n");
			//force scrolling to bottom
			t_Status.setCaretPosition(t_Status.getDocument().getLength());
		}
		
		public void setFilename(String text)
		{
			l_File.setText(text);
		}
		
	}

	/**
	 * Creates an instance capable of controlling firmware loading. There can be
	 * only one instance of the Main class (our convention is to name the local 
	 * instance <b>server</b>), since it supports a static UI.
	 *  
	 * @throws Exception if unable to initialize the UI instance
	 */
	public Main(boolean isUI) throws Exception
	{
		// transports must exist before MainPanel is built, because its constructor fills the list.
		transports = new TransportList();
		// FF FF is the SID in use before any boot info assigns one.
		SID[0] = (byte) 0xFF;
		SID[1] = (byte) 0xFF;
		// self is set before the UI is built so code reached from MainPanel can use it.
		self = this;
		if (isUI) ui = new MainPanel();
	}

	public int doSerialUpdate(String portSpec, String filename, int archive)
	{
		SerialTransport ser = new SerialTransport();
		return doUpdate(ser, ser::OpenPort, portSpec, filename, archive);
	}

	public int doNetworkUpdate(String portSpec, String filename, int archive)
	{
		EthernetTransport eth = new EthernetTransport();
		return doUpdate(eth, eth::OpenPort, portSpec, filename, archive);
	}

	/**
	 * Opens trans with opener from portSpec (name[:port or baud]), then connects, loads, erases,
	 * programs and verifies the file, or runs an archive's full sequence.
	 */
	private int doUpdate(Transport trans, BiFunction<String, String, Boolean> opener,
			String portSpec, String filename, int archive)
	{
		int rv = -1;
		boolean status;
		String port;
		
		String[] spec = portSpec.split(":");
		port = null;
		// port is set only when one follows the name; null gives the transport's default.
		if (spec.length > 1) port = spec[1];

		File test = new File(filename);
		if (!(test.exists() && !test.isDirectory())) {
			Log.Log(Log.ERR_LEVEL, "Cannot find file: " + filename);
		} else {
			transportControl = trans;
			opener.apply(spec[0], port);
			// With false, devConnect does not open the port; it only checks the port opened just
			// above.
			status = devConnect(false);
			if (status) {
				try {
					Thread.sleep(200);
				} catch (Exception e) { ; }
				ToolStatus = 0;
				// Boot info runs on its own thread while this thread polls ToolStatus. The
				// response handler sets it to +1 on success and -1 on failure.
				new Thread() 
				{
					@Override
					public void run()
					{
						xBLInfo(false);
					}
				}.start();
	
				// 1000 polls of 10 ms allow about 10 seconds for the first boot info answer,
				// matching 50 retries of 200 ms.
				int cnt = 1000;
				while ((0 == ToolStatus) && (0 < cnt)) {
					//wait for actual status
					try {
						Thread.sleep(10);
					} catch (Exception e) { ; }
					cnt--;
				}
				// Zero here means no answer arrived in time. Both zero and -1 take the "unable to
				// connect" branch.
				if (0 < ToolStatus) {
					transportControl.Report(this);
							
					zipHandler = null;
					dataHandler = handlerFactory.LoadFile(filename);
					if (null == dataHandler) {
						int error = handlerFactory.GetLoadError();
						Log.Log(Log.ERR_LEVEL, "Error: " + handlerFactory.GetErrorMessage(error));
					} else {
						int error = 0;
						status = true;
						Log.Log(Log.INF_LEVEL, "Loaded data handler: " + dataHandler.getClass().getName());
						ResetData = false;
						
						if (dataHandler instanceof ZipDataHandler) {
							zipHandler = (ZipDataHandler) dataHandler;
							status = zipHandler.IsValidDevTypeID(currDevTypeID);
							if (!status) {
								error = DataHandlerFactory.ERR_BAD_DEVID;
								zipHandler.CloseHandler();
								zipHandler = null;
								dataHandler = null;
							}
						}
						
						if (status) {
							//move to background thread
							ToolStatus = 0;
							// A -(index) argument overrides the index; otherwise zipIndex keeps
							// the level the device just reported.
							if (archive >= 0) zipIndex = archive;
							new Thread() 
							{
								@Override
								public void run()
								{
									xOneStep(true);
								}
							}.start();
							// This waits without a time limit until the update ends: a single
							// file with its verify (+1), an archive with 2, or a failure with a
							// negative value. In an archive the +1 of each verify does not end it.
							while ((0 <= ToolStatus) && (ToolStatus <= ((null == zipHandler) ? 0 : 1))) {
								try {
									Thread.sleep(10);
								} catch (Exception e) { ; }
							}
							// Only a positive result leads to exit code 0 in main; a negative
							// result gives -1.
							rv = ToolStatus;
						}
					}
				} else {
					Log.Log(Log.ERR_LEVEL, "Unable to connect to network address: " + portSpec);
					writeNoticeLine("Please make sure the device is online and in bootloader mode");
				}
			} else {
				Log.Log(Log.ERR_LEVEL, "Cannot open device");
			}
		}

		Log.Log(Log.INF_LEVEL, "Exit with tool status " + ToolStatus);
		return rv;
	}

	public void xBLInfo(boolean ignoreConnect)
	{
		if (null != ui) {
			ui.doBLInfo(ignoreConnect);
		} else {
			//without UI, certain preconditions are assumed
			if (ConnectionEstablished || !ignoreConnect) {
				SendCommand(CP_READ_BOOT_INFO, READ_INFO_RETRIES, READ_INFO_TIMEOUT);
			}
		}
	}
	
	public void xErase()
	{
		if (null != ui) {
			ui.doErase();
		} else {
			if (ConnectionEstablished) {
				SendCommand(CP_ERASE_FLASH, 3, 5000);
			}
		}
	}

	public void xProgram()
	{
		if (null != ui) {
			ui.doProgram();
		} else {
			if (ConnectionEstablished) {
				SendCommand(CP_PROGRAM_FLASH, PROGRAM_RETRIES, PROGRAM_TIMEOUT);
			}
		}
	}

	public void xVerify()
	{
		if (null != ui) {
			ui.doVerify();
		} else {
			if (ConnectionEstablished) {
				SendCommand(CP_READ_CRC, READ_CRC_RETRIES, READ_CRC_TIMEOUT);
			}
		}
	}

	public void xOneStep(boolean start)
	{
		if (null != ui) {
			ui.doOneStep(start);
		} else {
			if (ConnectionEstablished) {
				boolean cont = true;
				
				EPVsequence = true;
				if (null != zipHandler) {
					if (start) {
						loadedFile = null;
					}
					Log.Log(Log.INF_LEVEL, "Next zip index = " + zipIndex);
					if (!zipHandler.SetFileIndex(zipIndex)) {
						//run out of files: exit loop
						cont = false;
					} else
					if ((null != loadedFile) && loadedFile.equals(dataHandler.GetFilename())) {
						//loaded same file twice: exit loop
						cont = false;
					}
					if (!cont) {
						EPVsequence = false;
						writeNoticeLine("Full Program Sequence complete");
						ToolStatus = 2;
					}
					loadedFile = dataHandler.GetFilename();
					showFileStatus(loadedFile);
				}
				if (cont) {
					xErase();
				}
			}
		}
	}

	public void xResetRun(boolean single)
	{
		if (ConnectionEstablished) {
			//+1: single reset, 0: wait for next archive step, -1: sequence complete
			int step = single ? 1 : 0;
			SendCommand(CP_RESET_RUN, RESET_RUN_RETRIES, RESET_RUN_TIMEOUT);
			writeNoticeLine("\nCommand issued to reset / run application");
			if (EPVsequence && null != zipHandler) {
				// If the archive has no entry after the current index, the sequence ends after
				// this reset instead of waiting for the device to return.
				if (!zipHandler.CheckFileIndex(zipIndex + 1)) {
					step = -1;
				}
			}
			final int finalStep = step;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// The 200 ms pause runs on the event thread before any follow-up command is
					// sent.
					try {
						Thread.sleep(200);
					} catch (Exception e) { ; }
					// The device is expected to restart at the next level. seqWaitCnt allows five
					// boot info rounds before OnTransmitFailure gives up.
					if (0 == finalStep) {
						writeNoticeLine("Waiting for device..");
						chkPrepUI(11,-1);
						seqWaitCnt = FULL_SEQ_WAIT_COUNT;
						xBLInfo(false);
					} else {
						if (finalStep < 0) {
							chkPrepUI(10,0);
							ToolStatus = 2;
							EPVsequence = false;
							writeNoticeLine("Full Program Sequence complete");
						}
						if (null != ui) ui.doConnect();
						else devRelease();
					}
				}
			});
		}
	}
	
	public boolean devConnect(boolean isUI)
	{
		boolean status = false;
		
		if (null != transportControl) {
			// In batch mode the caller has already opened the port with explicit settings, so only
			// the UI path opens it here.
			if (isUI) {
				transportControl.OpenPort();
			}
			status = transportControl.IsPortOpen();
			if (status) {
				//double up on thread cleanup
				self.ShutdownIOThread();
				self.CreateIOThread();
			} else {
				// A port that failed to open is closed and dropped, so later calls see no
				// transport.
				transportControl.ClosePort();
				transportControl = null;
			}
		}
		
		return status;
	}
	
	public void devRelease()
	{
		if (ConnectionEstablished) {
			if (null != dataHandler) {
				dataHandler.CloseHandler();
				dataHandler = null;
			}
			ConnectionEstablished = false;
			TransportInfoCnt = 0;
			self.ShutdownIOThread();
			writeNoticeLine("Device released");
			EPVsequence = false;
		}
		if ((null != transportControl) && transportControl.IsPortOpen()) {
			transportControl.ClosePort();
		}
		// The transport reference is always dropped, even when no connection was ever established.
		transportControl = null;
	}
	
	/**
	 * All UI updates from the protocol handlers go through here, so batch mode (ui null) skips
	 * them.
	 */
	private void chkPrepUI(int step, int opts)
	{
		if (null != ui) {
			ui.doPrepUI(step, opts);
		}
	}
	
	/**
	 * Wraps msg at margin columns, preferring to break after a non-word character at least 3/4 of
	 * margin into the line (60 for margin 80). Each wrapped piece starts with a newline, so
	 * wrapped output begins with one. A null msg gives "", and a margin of 10 or less returns msg
	 * unchanged.
	 */
	private String wrapString(String msg, int margin)
	{
		String rv = "";
		if ((null != msg) && (margin > 10)) {
			int start = 0, cur;
			int minWrap = (margin * 3)/4;
			int lastSpace = 0;
			int len = msg.length();
			for (cur=0; cur<len; cur++) {
				if ((cur - start) >= margin) {
					//number of consecutive printable characters has been reached
					if (lastSpace > start) {
						//wrap on word boundary
						rv += "\n" + msg.substring(start, lastSpace + 1);
						// cur moves back to the break, so the loop increment resumes at the first
						// character of the new line.
						cur = lastSpace;
						start = lastSpace + 1;
						
					} else {
						//force line wrap
						rv += "\n" + msg.substring(start, cur + 1);
						start = cur + 1;
					}
				} else {
					//break candidate must be min length from start pos
					if ((cur - start) >= minWrap) {
						//is current at a word boundary?
						String mark = msg.substring(cur, cur + 1);
						if (mark.matches("\\W")) {
							//store most recent word boundary
							lastSpace = cur;
						}
					}					
				}
			}
			if (start < len) {		//final string output to end
				rv += msg.substring(start);
			}
		} else if (null != msg) {
			rv = msg;	//short circuit the wrapping code
		}
		return rv;
	}
	
	private void writeWarnLine(String text)
	{
		if (null != ui) {
			ui.writeStatusLine(text);
		} else {
			Log.Log(Log.WRN_LEVEL, text);
		}
	}
	
	private void writeNoticeLine(String text)
	{
		if (null != ui) {
			ui.writeStatusLine(text);
		} else {
			Log.Log(Log.NTC_LEVEL, text);
		}
	}
	
	 private void writeInfoLine(String text)
	 {
		 if (null != ui) {
			 // In the UI, info lines appear only above the notice level, which takes one -v.
			 if (Log.Level > Log.NTC_LEVEL) {
				 ui.writeStatusLine(text);
			 }
		 } else {
			 Log.Log(Log.INF_LEVEL, text);
		 }
	 }

	private void showFileStatus(String name)
	{
		if (null != ui) {
			if (null == name) {
				name = "<no file>";
			}
			ui.setFilename(name);
		} else {
			if (null != name) {
				Log.Log(Log.NTC_LEVEL, "File: " + name);
			}
		}
	}
	
	
	private void OnReceiveResponse(byte op, byte status, byte data[])
	{
		int i, n, itemp;
		int mask;
		int ptr = 0;
		int infoPos;
		byte ma, ml, bi;
		String[] temp;
		
		//check for error return
		if (status != RC_STAT_CMD_OK) {
			// ToolStatus is set to -1 after OnTransmitFailure returns, so it replaces any value
			// set there.
			OnTransmitFailure(op, status);
			ToolStatus = -1;
			return;
		}
		//demux request
		switch(op)
		{
		case CP_READ_BOOT_INFO:
			//API is expected to be the same in all cases here
			n = 0;
			for(i=0; i<API_ID.length; i++) {
				if (data[i] != API_ID[i]) {
					n = APP_ERR_BAD_API;
					break;
				}
			}
			if (n != 0) OnTransmitFailure(op, (byte)n);
			else {
				//continue after the API ID
				ptr = i;
				//position of additional transport info
				infoPos = data[ptr++] + ptr;
				ma = data[ptr++];
				ml = data[ptr++];
				n = 0;
				// Only the major version is compared here; any minor version is accepted and only
				// displayed.
				if (ma < API_VER_MAJOR) n = APP_ERR_OLD_API;
				else if (ma > API_VER_MAJOR) n = APP_ERR_NEW_API;
				if (0 != n) {
					OnTransmitFailure(op, (byte)n);
					break;
				}
				
				//major version checks out: read build and device type
				bi = data[ptr++];
				// The device type ID arrives low byte first, so 0x34 then 0x12 gives 0x1234. A zip
				// archive loaded later is checked against this value by IsValidDevTypeID.
				currDevTypeID = data[ptr++] & 0xFF;
				currDevTypeID |= (data[ptr++] & 0xFF) << 8;
				// The session ID returned here goes into the first two bytes of every later
				// command frame.
				SID[0] = data[ptr++];
				SID[1] = data[ptr++];
				// The boot state word is also low byte first. Its transport bits (0x300) and level
				// nibble (0x000F) are split out below.
				i = data[ptr++] & 0xFF;
				i |= (data[ptr++] & 0xFF) << 8;
				CurrentTransport = i & BOOTDATA_ST_TRANSPORT;
				//mask out level bits
				n = i & BOOTDATA_ST_LEVEL;
				// The level nibble becomes the next archive index, so the level the device reports
				// decides which archive file is programmed next.
				zipIndex = n;
				if (EPVsequence && null != zipHandler) {
					writeNoticeLine("Device returned, level = " + n);
					writeInfoLine(String.format("        Boot State: %04x", i));
					//start/continue sequence
					xOneStep(false);
				} else {
					if (!ConnectionEstablished) {
						writeNoticeLine("Device connected");
					}
					writeNoticeLine(String.format("Bootloader Firmware Version: %d.%d-%d",
							ma, ml, bi));
					writeNoticeLine(String.format("        Device ID:  0x%04x", currDevTypeID));
					writeNoticeLine(String.format("        Session ID: %02x %02x", SID[0], SID[1]));
					writeNoticeLine(String.format("        Boot State: %04x", i));
					// The byte at infoPos holds the length of the additional transport data. Zero
					// means there is none, and the transport is not asked to decode it.
					if (0 != data[infoPos]) {
						temp = transportControl.GetAdditionalInfo(data, infoPos);
						if (null != temp) {
							for (int ii=0; ii<temp.length; ii++) {
								writeNoticeLine("        " + temp[ii]);
							}
						}
					}
					//allow switch to program mode when valid app present
					mask = 0;
					if (0 != (i & BOOTDATA_ST_APPVEC)) mask |= 2;
					if (ConnectionEstablished) mask |= 1;
					chkPrepUI(1, mask);
					// Bit 0 of mask is taken before ConnectionEstablished is set. doPrepUI
					// therefore enables the session buttons only on the first boot info of a
					// connection. Bit 1 marks an application vector as present.
					ConnectionEstablished = true;
					ToolStatus = +1;
				}
			}
			break;
		case CP_SET_TRANSPORT:
			writeNoticeLine("Transport Set");
			// On success the value sent becomes the current transport: 0 for serial,
			// BOOTDATA_ST_NETWORK for Ethernet. UpdateInfo is cleared because the request is
			// finished.
			CurrentTransport = Func.bytes2ushort(UpdateInfo);
			UpdateInfo = null;
			break;
		case CP_READ_TRANS_INFO:
			i = 0;
			itemp = data[i++];
			// Only two layouts are understood: 2 bytes (serial only) and 14 bytes (serial plus
			// Ethernet). For any other size TransportInfoCnt stays unchanged.
			if ((2 != itemp) && (14 != itemp)) {
				writeWarnLine(String.format("Unsupported Config Info Size: %d", itemp));
				break;
			}
			// The length byte is not copied. TransportInfo holds only the config bytes, in the
			// layout ConfigDialog reads and writes.
			System.arraycopy(data, i, TransportInfo, 0, itemp);
			
			//serial settings
			writeNoticeLine("Serial Transport Config Info:");
			n = Func.bytes2ushort(data, i);
			i += 2;
			// The low nibble of the first word is the serial port number (0–15); the remaining
			// bits are shown as Extra.
			writeNoticeLine(String.format("    Port: %d", n & BOOTDATA_SER_PORT));
			writeNoticeLine(String.format("   Extra: 0x%03x", n & ~BOOTDATA_SER_PORT));
			//ethernet addressing
			if (itemp > 2) {
				int[] naddr = new int[4];
				writeNoticeLine("Ethernet Transport Config Info:");
				for(n=0; n<4; n++) {
					naddr[n] = data[i++] & 0xFF;
				}
				writeNoticeLine(String.format("  IP Address: %d.%d.%d.%d",
						naddr[0], naddr[1], naddr[2], naddr[3]));
				for(n=0; n<4; n++) {
					naddr[n] = data[i++] & 0xFF;
				}
				writeNoticeLine(String.format("        Mask: %d.%d.%d.%d",
						naddr[0], naddr[1], naddr[2], naddr[3]));
				for(n=0; n<4; n++) {
					naddr[n] = data[i++] & 0xFF;
				}
				writeNoticeLine(String.format("     Gateway: %d.%d.%d.%d",
						naddr[0], naddr[1], naddr[2], naddr[3]));
			}
			TransportInfoCnt = itemp;
			chkPrepUI(2, 0);
			break;
		case CP_WRITE_TRANS_INFO:
			writeNoticeLine("Transport Config Written");
			//overwrite cached values with deep copy
			System.arraycopy(UpdateInfo, 0, TransportInfo, 0, UpdateInfo.length);
			UpdateInfo = null;
			break;
		case CP_ERASE_FLASH:
			writeNoticeLine("Flash Erased");
			//op completed: re-enable buttons based on archive status
			chkPrepUI(3, EPVsequence ? 1 : 0);
			//start program sequence automatically when data is loaded
			if (EPVsequence) {
				SendCommand(CP_PROGRAM_FLASH, PROGRAM_RETRIES, PROGRAM_TIMEOUT);
			}
			// Case 4 restores the saved buttons and keeps Verify off. It runs after the optional
			// auto-program request has been queued.
			chkPrepUI(4, 0);
			break;
		case CP_PROGRAM_FLASH:
			//if another program sequence with records available, run again
			if (CP_PROGRAM_FLASH == LastSentCommand) {
				//send the next block of records
				ResetData = false;
				// SendCommand returns false once no records remain, because the packet is empty.
				// That ends the chain and falls through to "Programming completed".
				boolean sent = SendCommand(CP_PROGRAM_FLASH, PROGRAM_RETRIES, PROGRAM_TIMEOUT);
				// Outside an archive sequence, a PROGRAM_FLASH started after this chain rewinds
				// the file first, so a second Program run begins at the first record. The flag is
				// cleared before each chained send, so blocks that continue a run are never
				// rewound.
				if (!EPVsequence || (null == zipHandler)) {
					ResetData = true;
				}
				if (sent) {
					//more data sent: wait for its response
					return;
				}
			}	//end of special handler for completion
			writeNoticeLine("Programming completed");
			ProgrammingActive = false;
			//op completed: re-enable buttons
			if (EPVsequence) {
				// Case 5 moves the bar to 80 before the verify request is sent.
				chkPrepUI(5, 0);
				//auto-verify
				SendCommand(CP_READ_CRC, READ_CRC_RETRIES, READ_CRC_TIMEOUT);
			} else {
				chkPrepUI(6, 0);
			}
			break;
		case CP_READ_CRC:
			//op completed: for now, just report pass/fail
			chkPrepUI(7, EPVsequence ? 1 : 0);
			// The device returns the CRC low byte first, so 0xCD then 0xAB gives 0xABCD.
			int crc1 = ((data[1] << 8) & 0xFF00) | (data[0] & 0xFF);
			// CalculateFlashCRC returns -1 on failure, which never equals the 16-bit value read
			// here. A local calculation error therefore shows as a failed verification.
			int crc2 = CalculateFlashCRC(crc1);
			boolean cs = (crc1 == crc2);
			if (cs) {
				writeNoticeLine(String.format("Verification successful (%04x)", crc1));
				ToolStatus = +1;
			} else {
				writeWarnLine(String.format("Verification failed (%04x != %04x)", crc1, crc2));
				ToolStatus = -1;
			}
			//start run sequence automatically when data is loaded, or reset if not
			if (cs && EPVsequence && (null != zipHandler)) {
				xResetRun(false);
			} else {
				// Any other outcome ends the sequence, and case 8 restores the buttons with the
				// "Run App" label.
				EPVsequence = false;
				chkPrepUI(8, 0);
			}
			break;
		default:
			break;
		}
		if (!ConnectionEstablished) {
			chkPrepUI(9, 0);
		}

	}
	
	/**
	 * Manages the reporting of received errors or timeout. Normally operation stops
	 * upon reporting of an error, except in the case of READ_BOOT_INFO while
	 * waiting for the device during an archive sequence.
	 *  
	 * @param op the operation indicating the error
	 * @param errcode the error indicated by the device
	 */
	private void OnTransmitFailure(byte op, byte errcode)
	{
		String text = "Unknown error.";
		boolean failSuffix = true;
		boolean doReport = true;

		// Device codes (0x00–0x04, 0xFF), programming codes (0x10–0x21) and local codes (-2 to -6)
		// share this one switch. Their values must stay distinct across all three groups.
		switch(errcode)
		{
		case RC_STAT_BAD_FRAME: text = "Bad data frame (missing bytes?)."; break;
		case RC_STAT_BAD_SID:	text = "Mismatch in session ID (target reset?)."; break;
		case RC_STAT_CRC_ERR:	text = "CRC test failed."; break;
		case RC_STAT_BAD_CMD:	text = "Unknown/unsupported command."; break;
		case RC_STAT_ERROR:		text = "Error performing command."; break;

		case PRGM_REC_LEN_ERR:	text = "Insufficient data available for hex record."; break;
		case PRGM_CRC_ERR:		text = "Hex record CRC test failed."; break;
		case PRGM_BAD_REC_TYPE: text = "Unknown/unsupported hex record type."; break;
		case PRGM_WRITE_ERR:	text = "Error writing hex record."; break;
		case PRGM_ENC_SIZE_ERR: text = "Incorrect size for encrypted record."; break;
		case PRGM_DEC_SIZE_ERR: text = "Incorrect size for deciphered record."; break;
			
		case APP_CMD_TIMEOUT:	text = "No Response from the device (timeout)."; break;
		case APP_ERR_BAD_API:	text = "Mismatch in API ID."; break;
		case APP_ERR_NEW_API:	text = "API version is newer than this app supports."; failSuffix = false; break;
		case APP_ERR_OLD_API:	text = "API version is older than this app supports."; failSuffix = false; break;
		case APP_ERR_BAD_RESPONSE: text = "Poorly formed response (too short)."; failSuffix = false; break;
		}

		//some situations require special handling
		switch(op)
		{
		case CP_READ_BOOT_INFO:
			//READ_BOOT_INFO command is used to identify app. Suppress report if
			//in archive operation and still trying (use seqWaitCnt to keep track)
			if (EPVsequence && (null != zipHandler)) {
				doReport = false;
				seqWaitCnt--;
				if (seqWaitCnt > 0) {
					writeNoticeLine("..waiting.. " + seqWaitCnt);
					xBLInfo(false);
				} else if (ConnectionEstablished) {
					devRelease();
					ToolStatus = 2;
				}
			}
			break;
		case CP_PROGRAM_FLASH:
			ProgrammingActive = false;
			break;
			
		default:
			break;
		}
		//report failure to user
		if (doReport) {
			if (failSuffix) text += " Operation failed.";
			writeWarnLine(String.format("%s (op %02x)", text, op));
			chkPrepUI(10, 0);
			EPVsequence = false;
			ToolStatus = -1;
		}
		// Any failure path that released the device also resets the tabs and buttons.
		if (!ConnectionEstablished) {
			chkPrepUI(9, 0);
		}
	}

	private int CalculateFlashCRC(int crc)
	{
		long sum[] = new long[2];
		int[] crcv = new int[1];
		
		// For the demo transport the program region start is taken from the transport before the
		// CRC is computed, the same as in the READ_CRC request.
		if (transportControl instanceof DemoTransport) {
			long start = ((DemoTransport)transportControl).getStartAddress();
			dataHandler.setProgramRegion(start, -1);
		}

		if (!dataHandler.VerifyFlash(true, sum, crcv)) {
			return -1;
		}
		return crcv[0];
	}
	
	private boolean SendCommand(byte cmd, int nRetries, int waitTime)
	{
		return SendCommand(cmd, nRetries, waitTime, null);
	}
	
	private boolean SendCommand(byte cmd, int nRetries, int waitTime, byte[] argument)
	{
		int i, pos;
		int crc;
		int reclen = -1;
		int prev = 0;
		int hits = 10;
		long[] sum = new long[2];
		int[] crcv = new int[1];
		byte[] buf = new byte[DEFAULT_BUFFER_LENGTH];
		long addr, total;
		
		//the reset command does not advance the command sequence
		boolean advanceSeq = (cmd != CP_RESET_RUN);
		// This is recorded before any early return. Timeouts and short responses are then charged
		// to this command, and PROGRAM_FLASH responses can tell they belong to a chain.
		LastSentCommand = cmd;
		
		//default prefix: SID
		pos = 0;
		// Frame layout: SID (2 bytes), command (1), payload, then a 2-byte CRC over everything
		// before it.
		buf[pos++] = SID[0];
		buf[pos++] = SID[1];
		buf[pos++] = cmd;

		//handle specifics for command
		switch (cmd) {
		case CP_READ_BOOT_INFO:
			Log.Log(Log.INF_LEVEL, "-Prepping READ_BOOT_INFO");
			//change SID on read_boot_info: flush out the old cases
			buf[0] = (byte) 0xFF;
			buf[1] = (byte) 0xFF;
			break;
		case CP_RESET_RUN:
			Log.Log(Log.INF_LEVEL, "-Prepping RESET_RUN");
			//allow one try
			nRetries = 1;
			break;
		case CP_SET_TRANSPORT:
			Log.Log(Log.INF_LEVEL, "-Prepping SET_TRANSPORT");
			if (null == argument) {
				return false;
			}
			System.arraycopy(argument, 0, buf, pos, argument.length);
			pos += argument.length;
			break;
		case CP_READ_TRANS_INFO:
			Log.Log(Log.INF_LEVEL, "-Prepping READ_TRANS_INFO");
			//no callback, no arg, by default
			break;
		case CP_WRITE_TRANS_INFO:
			Log.Log(Log.INF_LEVEL, "-Prepping WRITE_TRANS_INFO");
			if (null == argument) {
				return false;
			}
			System.arraycopy(argument, 0, buf, pos, argument.length);
			pos += argument.length;
			break;
		case CP_ERASE_FLASH:
			Log.Log(Log.INF_LEVEL, "-Prepping ERASE_FLASH");
			//no callback, no arg, by default
			break;
		case CP_PROGRAM_FLASH:
			Log.Log(Log.INF_LEVEL, "-Prepping PROGRAM_FLASH");
			//perform callback to get some data records
			if (ResetData && !(dataHandler.ResetDataPointer())) {
				writeWarnLine("Unable to reset file");
				return false;
			}
			// The first record is read with the last argument true, the rest with false. -1 means
			// end of file and is not logged; any other negative value is an error.
			reclen = dataHandler.GetNextRecord(buf, pos, 5, true);
			if (reclen < 0) {
				if (reclen != -1) {
					Log.Log(Log.ERR_LEVEL, "Error reading data record: " + reclen);
				}
				return false;	//abort on failure
			}
			prev = pos;	//store start pos of reclen
			pos += reclen;
			// At most 10 further records are added per frame, so one frame carries 1 to 11 records
			// within the 500-byte buffer. A return of 0 means no more fit.
			while (hits > 0) {
				reclen = dataHandler.GetNextRecord(buf, pos, 5, false);
				if (reclen < 0) {
					if (reclen != -1) {
						Log.Log(Log.ERR_LEVEL, "Error reading additional data records: " + reclen);
						return false;	//abort on failure
					}
					break;	//terminate on eof
				} else if (reclen == 0) {	//terminate on full send
					break;
				}
				pos += reclen;
				hits--;
			}
			// Setting pos to 0 makes the check after the switch return false. The PROGRAM_FLASH
			// response handler reads that as the end of data.
			if ((pos - prev) <= 0) {
				//do not report empty packet
				pos= 0;
			} else {
				ProgrammingActive = true;
				i = dataHandler.GetPercentRead();
				if (EPVsequence) {
					// In an erase-program-verify run, programming fills the 10–80 band of the bar,
					// between erase (10) and verify (80). 50% read shows 45 and 100% shows 80.
					i = (i * 7)/10;
					i += 10;
				}
				chkPrepUI(11,i);
			}
			
			break;
		case CP_READ_CRC:
			Log.Log(Log.INF_LEVEL, "-Prepping READ_CRC");
			//pass calculation to file manager
			//note that this can take an arbitrarily long time
			if (transportControl instanceof DemoTransport) {
				long start = ((DemoTransport)transportControl).getStartAddress();
				dataHandler.setProgramRegion(start, -1);
			}
			crcv[0] = 0;
			if (!dataHandler.VerifyFlash(true, sum, crcv)) {
				writeWarnLine("Error calculating internal CRC");
				return false;
			}
			//assume a valid value (or fail earlier)
			addr = sum[0];
			total = sum[1];
			i = crcv[0];
			// The READ_CRC payload is 10 bytes: sum[0] and sum[1] at 4 bytes each, then the 16-bit
			// CRC from crcv[0].
			Func.uint2bytes(addr, buf, pos);
			Func.uint2bytes(total, buf, pos+4);
			Func.ushort2bytes(i,  buf, pos+8);
			pos += 10;
			break;
		default:
			//this shouldn't occur
			writeWarnLine("Attempt to send unknown command: " + cmd);
			return false;
		}
		if (pos == 0) {
			//terminate on empty request
			return false;
		}
		//add checksum (account for data payload)
		crc = Func.CalculateCrc(buf, pos);
		Func.ushort2bytes(crc, buf, pos);
		pos += 2;
		
		//submit through transport comm thread
		if (null == bootldrThread) return false;
		bootldrThread.submitData(buf, pos, nRetries, waitTime, advanceSeq);
		
		return true;
	}
	
	public void CreateIOThread()
	{
		if (null == bootldrThread) {
			bootldrThread = new BLThread(this);
			bootldrThread.start();
		}
	}
	
	public void ShutdownIOThread()
	{
		Log.Log(Log.INF_LEVEL, "ShutdownIOThread");
		if (null != bootldrThread) {
			bootldrThread.halt();
			bootldrThread = null;
		}
	}
	
	public Transport getTransport()
	{
		return transportControl;
	}
	
	public DataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void ProcessResponse(byte[] ntwkbuf)
	{
		// A response shorter than two bytes has no return code. Its first byte, if present, is
		// taken as the op; otherwise the last sent command is used.
		if (ntwkbuf.length < 2) {
			//bad packet
			OnTransmitFailure((ntwkbuf.length > 0) ? ntwkbuf[0] : LastSentCommand,
					APP_ERR_BAD_RESPONSE);
		} else {
			//remove op and retcode for processor
			byte op = ntwkbuf[0];
			byte rc = ntwkbuf[1];
			// stripped stays null when the response holds only the op and the return code.
			byte[] stripped = null;
			int length = ntwkbuf.length - 2;
			if (length > 0) {
				stripped = new byte[length];
				System.arraycopy(ntwkbuf, 2, stripped, 0, length);
			}
			OnReceiveResponse(op, rc, stripped);
		}
	}
	
	public void ProcessTimeout()
	{
		// A timeout is reported against the last command sent, using the local code
		// APP_CMD_TIMEOUT.
		OnTransmitFailure(LastSentCommand, APP_CMD_TIMEOUT);
	}
	
	/** free up resources */
	private void stop()
	{
		self.ShutdownIOThread();
		Log.Log(Log.NTC_LEVEL, "...Stopped");
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		stop();
	}
	
	void thisWindowClosing(WindowEvent e)
	{
		System.exit(0);
	}

	@Override
	public void PostMessage(String text)
	{
		 writeNoticeLine(text);
	}
	
	/**
	 * Prepares a JFrame for the content in the given UI 
	 */
	private static void createAndShowGUI(JComponent ui)
	{

		//Create and set up the window.
        JFrame.setDefaultLookAndFeelDecorated(true);
        
		JFrame frame = new JFrame(Main.AppCaption);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		//Set up the content pane.
		ui.setOpaque(true); //content panes must be opaque
		frame.setContentPane(ui);


		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Prints help and ends the process with exit code 0, even for errors, so callers never
	 * continue past it.
	 */
	public static void usage(String message)
	{
		if (null != message) System.err.println(">>Err: " + message);
		System.out.println("Usage: java -jar fenranor.jar [-n (ipaddr[:port]) | -s (portname[:baud])][-f (filename)][-(index)]");
		System.out.println("  -n (ipaddr[:port])   start in network mode with given IP address (and port)");
		System.out.println("  -s (portname[:baud]) start in serial mode using given portname (and baud rate)");
		System.out.println("  -f (filename)        use given file when auto-updating (requires -n or -s)");
		System.out.println("  -(index)             use given archive index when auto-updating (0-9, requires -n or -s)");
		System.out.println("  -v[v..]              set verbose mode (-vv is more verbose)");
		System.exit(0);
	}

	/**
	 * Runs the Main GUI from the event thread in support of firmware updates.
	 * The application supports several optional parameters for batch updating
	 * of devices. Most parameters require some specification of firmware to
	 * load onto the device and a valid transport to use.
	 *   
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{
		String filespec = null;
		String netspec = null;
		String serspec = null;
		int archIndex = -1;
		
		int i= 0;
		int v = Log.NTC_LEVEL;
		// Options are read up to the first argument that does not start with '-'; everything after
		// it is ignored.
		while ((args.length > i) && (args[i].length() > 0) && 
				(args[i].startsWith("-"))) {
			if (args[i].startsWith("-f")) {
				if (args[i].length() > 2) {
					filespec = args[i].substring(2);
				} else if (args.length > i+1) {
					i++;
					filespec = args[i];
				} else {
					usage("no filename arg given");
				}
			} else if (args[i].startsWith("-n")) {
				if (args[i].length() > 2) {
					netspec = args[i].substring(2);
				} else if (args.length > i+1) {
					i++;
					netspec = args[i];
				} else {
					usage("no network address arg given");
				}
				// Accepts four dot-separated groups of one to three digits, with an optional
				// :port.
				if ((null != netspec) && 
						!netspec.matches("^([0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]+)?$")) {
					usage("bad network spec");
				}
			} else if (args[i].startsWith("-s")) {
				if (args[i].length() > 2) {
					serspec = args[i].substring(2);
				} else if (args.length > i+1) {
					i++;
					serspec = args[i];
				} else {
					usage("no serial port arg given");
				}
				if ((null != serspec) && 
						!serspec.matches("^(COM[0-9]+|/dev/[^ :]+)(:[0-9]+)?$")) {
					usage("bad serial spec");
				}
			} else if (args[i].matches("^-\\d$")) {
				// Only a single digit is accepted, so archive indexes are 0–9.
				archIndex = Integer.parseInt(args[i].substring(1));
			} else if (args[i].startsWith("-v")) {
				// Each v after the first adds one level to the default of 2: -v gives 3 and -vv
				// gives 4.
				String vs = args[i].substring(1);
				while (vs.startsWith("v")) {
					vs = vs.substring(1);
					v++;
				}
			} else {
				usage(args[i].startsWith("-?") ? null : "Unknown arg '" + args[i] + "'");
			}
			i++;
		}
		
		//interpreting results
		if ((null != filespec) && (null == netspec) && (null == serspec)) {
			usage("must specify -n or -s with -f arg");
		} else if ((null != netspec) && (null != serspec)) {
			usage("cannot specify both -n and -s");
		} else if ((null != netspec) || (null != serspec)) {
			// Batch mode lowers the level by one, so the default 2 becomes 1.
			v--;	//if operating in batch mode, tailor output for min verbosity 
		}
		Log.Level = v;
		
		try {
			//instantiate app interface
			final Main server = new Main(null == filespec);
			if (null != filespec) {
				//start up with given filename
				int status = -1;
				//auto-update operations must report their completion via main
				if (null == netspec) {
					status = server.doSerialUpdate(serspec, filespec, archIndex);
				} else {
					status = server.doNetworkUpdate(netspec, filespec, archIndex);
				}
				// Exit code 0 is returned only when the update gave a positive status.
				System.exit((status > 0) ? 0 : -1);
			} else {
				//Schedule a job for the event dispatch thread:
				//creating and showing this application's GUI.
				SwingUtilities.invokeLater(new Runnable() 
				{
					public void run() {
						createAndShowGUI(ui);
					}
				});
			}
		} catch (Exception e) {
			Log.Log(Log.ERR_LEVEL, "Startup failed");
			e.printStackTrace();
		}
	}
}
