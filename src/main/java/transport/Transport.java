/*
 * Declares the contract each transport implements: open, close, send and read, build and enable
 * its settings panel, report its state and decode extra reply bytes. Alongside it are shared byte
 * codes and bit masks.
 */
package transport;

import javax.swing.JComponent;

import util.Reporter;

public interface Transport {
	/**
	 * ASCII control codes for start of heading, end of transmission and data link escape.
	 */
	final byte SOH = 1;
	final byte EOT = 4;
	final byte DLE = 0x10;

	/**
	 * Command codes, followed by the RC_STAT status values and then the PRGM result values.
	 */
	final byte CP_READ_BOOT_INFO   = 0x01;
	final byte CP_RESET_RUN        = 0x02;
	final byte CP_SET_TRANSPORT    = 0x03;
	final byte CP_READ_TRANS_INFO  = 0x04;
	final byte CP_WRITE_TRANS_INFO = 0x05;
	final byte CP_ERASE_FLASH      = 0x10;
	final byte CP_PROGRAM_FLASH    = 0x20;
	final byte CP_READ_CRC         = 0x30;
	final byte RC_STAT_CMD_OK      = 0x00;
	final byte RC_STAT_BAD_FRAME   = 0x01;
	final byte RC_STAT_BAD_SID     = 0x02;
	final byte RC_STAT_CRC_ERR     = 0x03;
	final byte RC_STAT_BAD_CMD     = 0x04;
	final byte RC_STAT_ERROR       = (byte)0xff;
	
	final byte PRGM_OK             = 0x00;
	final byte PRGM_REC_LEN_ERR    = 0x10;
	final byte PRGM_CRC_ERR        = 0x11;
	final byte PRGM_BAD_REC_TYPE   = 0x12;
	final byte PRGM_WRITE_ERR      = 0x13;
	final byte PRGM_ENC_SIZE_ERR   = 0x20;
	final byte PRGM_DEC_SIZE_ERR   = 0x21;
	
	// Boot information
	final int BOOTDATA_ST_BOOT      = 0x8000;
	final int BOOTDATA_ST_APPVEC    = 0x4000;
	final int BOOTDATA_ST_LEVEL     = 0x000f;
	// Transport information
	final int BOOTDATA_ST_TRANSPORT = 0x0300;
	final int BOOTDATA_ST_SERIAL    = 0x0000;
	final int BOOTDATA_ST_NETWORK   = 0x0100;
	// Serial Port information
	final int BOOTDATA_SER_PORT     = 0x000f;

	/**
	 * Each implementation shown answers from its own state: a live listener thread or a non-null
	 * serial port.
	 */
	public boolean IsPortOpen();
	
	public boolean OpenPort();
	
	public void ClosePort();

	public void SendToPort(byte[] tgtVector, int length);
	
	public int ReadFromPort(byte[] tgtVector, int length);
	
	public JComponent BuildUI() throws Exception;
	
	public void SetUIEnable(boolean enable);
	
	public void Report(Reporter r); 
	
	/**
	 * Both implementations shown read a length byte at index and return null when the data is too
	 * short.
	 */
	public String[] GetAdditionalInfo(byte[] data, int index);
}
