package hal;

import util.Func;

/**
 * Byte array mirror of a flash device, written one hex record at a time through programFlash. Most
 * operations set a status level (0 ok, negative error, positive warning) and a message, read back
 * with getStatusLevel and getStatusMessage.
 */
public class VirtualFlash
{
	// Status codes
	public static final int VFLASH_ERR_NO_REC   = -6;	// Missing or malformed record
	public static final int VFLASH_ERR_REC_LEN  = -5;	// Record length indicates more data than is present in record
	public static final int VFLASH_ERR_BAD_DATA = -4;	// Record contains non-hex data
	public static final int VFLASH_ERR_CRC      = -3;	// Record CRC check failed
	public static final int VFLASH_ERR_ADDRESS  = -2;	// Address is outside the valid program region
	public static final int VFLASH_ERR          = -1;	// Generic error code
	private static final int VFLASH_WARN_IMPORTANT = 1;
	private static final int VFLASH_WARN_STANDARD  = 2;
	// Identifier code definitions
	public static final int HEX_RECORD_INFO_LEN  = 5;	// Length info + field length for all record types
	private static final byte DATA_RECORD        = (byte)0x00;	// Record contains normal data
	private static final byte END_OF_FILE_RECORD = (byte)0x01;	// Final record with null data payload = EOF
	private static final byte EXT_SEG_ADRS_RECORD  = (byte)0x02;	// Contains an extended segment address
	private static final byte STRT_SEG_ADRS_RECORD = (byte)0x03;	// Contains segment addrs for execution
	private static final byte EXT_LIN_ADRS_RECORD  = (byte)0x04;	// Contains an extended linear address
	private static final byte STRT_LIN_ADRS_RECORD = (byte)0x05;	// Contains linear addrs for execution
	// Defaults - local to our api, not part of the hex-record format
	private static final int DEFAULT_FLASH_SIZE  = (1024 * 64 * 80);
	private static final int DEFAULT_MEM_TYPE    = 0;	// Memory defaults to all ZERO bits
	private static final int DEFAULT_PAGE_SIZE   = 1024;
	// Private class members
	private int StatusLevel = 0;		// Upper level status of the last operation
	private String StatusString = null;	// More informational status message of last operation
	private byte[] VirtualMemory = null;	// Byte for byte in address order mirror of VirtualFlash
	private long VirtualMaxAddress;		// Highest address programmed - for CRC calculation
	private long VirtualMinAddress;		// Lowest address programmed - for CRC calculation
	private long VirtualExtSegAddress;	// Data offset to add to records until address is changed
	private long VirtualExtLinAddress;	// Data offset to add to records until address is changed
	private int VirtualMemType = DEFAULT_MEM_TYPE;	// Blank value type used by clearFlash()
	private long[] ProgramRegion = null;	// Start and end addresses for allowed programming

	// Constructors
	public VirtualFlash()
	{
		// Java zero-fills new arrays, so memory reads as all 0 until clearFlash runs, whatever the
		// mem-type.
		this.VirtualMemory = new byte[DEFAULT_FLASH_SIZE];
		this.initializeFlash();
	}

	// mem_type: Specifies blank value for the flash memory, in range [0..2]:
	//    '0' => All read bits assumed to be 0
	//    '1' => All read bits assumed to be 1
	//    '2' => Bits assumed to be 1, except every fourth byte which is 0
	// size: Size of the virtual flash in bytes
	public VirtualFlash(int mem_type, int size)
	{
		// Only negative values are replaced. A value above 2 is kept and later rejected by
		// clearFlash.
		if (0 > mem_type)
			mem_type = DEFAULT_MEM_TYPE;

		if (0 >= size)
			size = DEFAULT_FLASH_SIZE;

		// As in the default constructor, memory reads as all 0 until clearFlash runs.
		this.VirtualMemory = new byte[size];
		this.VirtualMemType = mem_type;
		this.initializeFlash();
	}

	// Resets all address tracking; sets the full flash as program region if none exists yet.
	public void initializeFlash()
	{
		// Initialize address tracking
		this.VirtualMaxAddress = 0;
		// Min starts above Max, so Min < Max holds only after a data record has been stored.
		this.VirtualMinAddress = this.VirtualMemory.length;
		this.VirtualExtSegAddress = 0;
		this.VirtualExtLinAddress = 0;

		// An existing program region survives, so clearFlash keeps it.
		if (null == this.ProgramRegion)
			this.setProgramRegion (0, 0);
	}

	// Locks off an address range within the virtual flash that will be modified by all future programFlash() calls.
	// start => Offset within flash; negative keeps the previous start
	// end => Offset within flash; negative keeps the previous end
	// An empty or inverted range (e.g. setProgramRegion(0,0)) selects the full flash.
	// NOTE: A new region replaces the old one.
	public void setProgramRegion (long start, long end)
	{
		// The end is exclusive. Non-negative values are stored as given.
		boolean oldRegVal = (null != this.ProgramRegion);

		// Clip inputs to previous region, or full flash if no prior region exists.
 		if (0 > start)
			start = oldRegVal ? this.ProgramRegion[0] : 0;

		if (0 > end)
			end = oldRegVal ? this.ProgramRegion[1] : this.VirtualMemory.length;

		// Invalid regions are reverted to full flash
		if (start >= end)
		{
			start = 0;
			end = this.VirtualMemory.length;
		}

		// All requirements met, so lock new region to use for programming
		this.ProgramRegion = new long[] {start, end};
	}

	// memType=[0..2] => True if memType is legal
	public boolean isValidMemType (int memType)
	{
		return ((0 <= memType) && (memType <= 2));
	}

	// Throws away all programmed data and fills the flash with the blank value of its mem-type.
	// memType => Mem-type to fill with; negative uses the mem-type from construction.
	public boolean clearFlash (int memType)
	{
		boolean valid = true;
		int i;

		// Status and address tracking are reset before the fill. With an unknown mem-type the
		// memory keeps its contents, but the tracking is still reset.
		this.setStatus (0, null);
		this.initializeFlash();

		if (0 > memType )
			memType = this.VirtualMemType;

		switch (memType)
		{
		default:
			valid = false;
			this.setStatus (VirtualFlash.VFLASH_ERR, String.format ("Unknown mem type %d", memType));
			break;

		case 0:
			// Zero flash - no bits have been programmed
			for (i = 0; i < this.VirtualMemory.length; ++i)
			{
				this.VirtualMemory[i] = 0;
			}
			break;

		case 1:
			// All flash bits have been programmed to 1
			for (i = 0; i < this.VirtualMemory.length; ++i)
			{
				this.VirtualMemory[i] = (byte)0xff;
			}
			break;

		case 2:
			// All flash bits set to 1, except every fourth byte which is 0
			for (i = 0; i < this.VirtualMemory.length; ++i)
			{
				// Bytes at indices 3, 7, 11 and so on become 0.
				if (0 != (i+1) % 4)
					this.VirtualMemory[i] = (byte)0xff;
				else
					this.VirtualMemory[i] = (byte)0x00;
			}
			break;
		}

		return valid;
	}

	// Simple wrapper for converting ASCII hex-pair record to byte array.
	// hex_rec = ':' followed by 8-bit ASCII hex-pairs for record entries
	// returns NULL if the hex-record was illegal in some way
	public byte[] convertRecord (String hex_rec)
	{
		byte[] rec = null;
		String nibbles;
		int hex_ptr;
		int rec_ptr;
		boolean valid;

		// Sanity check record content
		valid = (null != hex_rec && hex_rec.length() > 2);
 		valid = valid && hex_rec.startsWith (":");

		if (valid)
		{
			this.setStatus (0, null);

			// Convert hex-record to data byte array, skipping the leading ':'
			hex_ptr = 1;
			// One byte per hex pair: ":00000001FF" is 11 characters and yields 5 bytes. An odd
			// count of hex digits leaves the last slot unfilled, which raises the warning below.
			rec = new byte [hex_rec.length() / 2];

			for (rec_ptr = 0; hex_ptr + 1 < hex_rec.length() && rec_ptr < rec.length; ++rec_ptr)
			{
				nibbles = hex_rec.substring(hex_ptr, hex_ptr+2);
				try {
					rec[rec_ptr] = (byte)(Integer.parseInt (nibbles, 16) & 0xff);
					hex_ptr += 2;
				} catch (NumberFormatException ex) {
					rec = null;
					rec_ptr = 0;
					this.setStatus (VFLASH_ERR_BAD_DATA, String.format ("Unexpected non-hex pair: %s", nibbles));
					break;
				}
			}

			// Leftover characters or an unfilled slot only warn. The array is still returned, and
			// unfilled slots read 0.
			if (null != rec && (hex_ptr < hex_rec.length() || rec_ptr < rec.length))
			{
				// Didn't need/use all the data we were given, or it was truncated.
				this.setStatus (VFLASH_WARN_STANDARD, String.format ("Record contains extra data: %s",
					hex_rec.substring(hex_ptr)));
			}
		}
		else
		{
			this.setStatus (VirtualFlash.VFLASH_ERR_NO_REC, String.format("%s record", null==hex_rec ? "Missing" : "Illegal"));
		}

		return rec;
	}

	// Programs the our virtual flash with the Record data
	// Record = [BYTES 0 THRU LENGTH]
	public boolean programFlash (byte[] Record)
	{
		boolean valid = (null != Record && Record.length >= HEX_RECORD_INFO_LEN);

		if (valid)
		{
			this.setStatus (0, null);

			int index;

			// Masked so counts from 128 to 255 stay positive.
			int  buffLength = Record[0] & 0xff;
			// Every record carries 5 bytes besides its data: count, two address bytes, type and
			// checksum. A 21-byte record therefore holds 16 data bytes.
			int  fieldLength = Record.length - HEX_RECORD_INFO_LEN;
			int  field_index = 4;	// Where record data starts
			byte recordType = Record[3];
			int  remaining = buffLength;
			byte rec_sum = 0;

			if (fieldLength < buffLength)
			{
				this.setStatus (VirtualFlash.VFLASH_ERR_REC_LEN, String.format (
					"Record contains insufficient data (%d bytes out of expected %d)", fieldLength, buffLength));

				return false;
			}

			// Firstly check data for errors (CRC)
			for (index = 0; index < Record.length; ++index)
			{
				// Byte addition wraps modulo 256, so a well-formed record, checksum byte included,
				// sums to 0. Example: the end-of-file record 00 00 00 01 FF adds up to 0x100,
				// which wraps to 0.
				rec_sum += Record[index];
			}

			if (0 != rec_sum)
			{
				this.setStatus (VFLASH_ERR_CRC, String.format ("Record contains CRC error (%d)", rec_sum));
				return false;
			}

			// Then process for data extraction
			switch (recordType)
			{
			// Start-address records only warn; programFlash still returns true.
			case STRT_LIN_ADRS_RECORD:
				this.setStatus (VFLASH_WARN_STANDARD, String.format ("Unimplemented record type (%d), ignored", recordType));
				break;

			case EXT_LIN_ADRS_RECORD:
				if (buffLength < 2)
				{
					valid = false;
					this.setStatus (VirtualFlash.VFLASH_ERR_REC_LEN, String.format (
						"Record contains insufficient data (%d bytes out of expected %d)", buffLength, 2));
					break;
				}
				// The two data bytes become the upper 16 bits of the address, so data 00 01 gives
				// an offset of 0x10000. Only one extended offset is in force at a time, so the
				// segment offset is cleared.
				this.VirtualExtLinAddress = (Record[4] & 0xffL) << 24 | (Record[5] & 0xffL) << 16;
				this.VirtualExtSegAddress = 0;
				break;

			case STRT_SEG_ADRS_RECORD:
				this.setStatus (VFLASH_WARN_STANDARD, String.format ("Unimplemented record type (%d), ignored", recordType));
				break;

			case EXT_SEG_ADRS_RECORD:
				if (buffLength < 2)
				{
					valid = false;
					this.setStatus (VirtualFlash.VFLASH_ERR_REC_LEN, String.format (
						"Record contains insufficient data (%d bytes out of expected %d)", buffLength, 2));
					break;
				}
				// The two data bytes times 16, so data 12 34 gives an offset of 0x12340. The
				// linear offset is cleared.
				this.VirtualExtSegAddress = (Record[4] & 0xffL) << 12 | (Record[5] & 0xffL) << 4;
				this.VirtualExtLinAddress = 0;
				break;

			case END_OF_FILE_RECORD:
				this.VirtualExtSegAddress = 0;
				this.VirtualExtLinAddress = 0;
				break;

			default:
				// Don't consider an unknown type to be an error. Indicate detection,
				// and handle it like an end-of-file record.
				this.setStatus (VFLASH_WARN_IMPORTANT,
					String.format ("Unknown record type (%d), treated as end-of-file record (%d)",
						recordType, VirtualFlash.END_OF_FILE_RECORD));
				this.VirtualExtSegAddress = 0;
				this.VirtualExtLinAddress = 0;
				break;

			case DATA_RECORD:
				// Record address is offset by the current extended segment/linear address
				long actUploadAddress = VirtualExtSegAddress + VirtualExtLinAddress +
					((Record[1]<<8) & 0xFF00L | Record[2] & 0xFF & 0xFFFFL);

				// The whole record must end within the array to be stored.
				if (actUploadAddress + buffLength <= this.VirtualMemory.length)
				{
					// The record overlaps the region when its last byte is at or after the region
					// start and its first byte is before the exclusive region end. Only the
					// overlapping part is copied.
					if (this.ProgramRegion[0] <= actUploadAddress + buffLength - 1 &&
						actUploadAddress < this.ProgramRegion[1])
					{
						int startAddress = (int)actUploadAddress;

						// Drop data that lies before the program region
						while (this.ProgramRegion[0] > startAddress)
						{
							++startAddress;
							++field_index;
							--remaining;
						}

						// Drop data that lies past the end of the program region
						while (this.ProgramRegion[1] < startAddress + remaining)
						{
							--remaining;
						}

						// VirtualMaxAddress holds one past the last byte written and
						// VirtualMinAddress the first byte written, which calculateFlashInfo uses
						// to tell whether anything was stored.
						if (this.VirtualMaxAddress < startAddress + remaining)
							this.VirtualMaxAddress = startAddress + remaining;

						if (this.VirtualMinAddress > startAddress)
							this.VirtualMinAddress = startAddress;

						System.arraycopy(Record, field_index, this.VirtualMemory, startAddress, remaining);
					}
					else if (actUploadAddress < DEFAULT_PAGE_SIZE)
					{
						// Firmware sections abut page 0 although page zero isn't erased.
						this.setStatus (VirtualFlash.VFLASH_WARN_STANDARD,
							String.format ("Skipping page 0 write @ %08x (%d) + %d: rec= %s",
								actUploadAddress, actUploadAddress, buffLength, this.toHexStr(Record)));
					}
					else
					{
						valid = false;
						this.setStatus (VirtualFlash.VFLASH_ERR_ADDRESS,
							String.format ("Address+Data outside virtual program region @ %08x (%d) + %d: rec= %s",
								actUploadAddress, actUploadAddress, buffLength, this.toHexStr(Record)));
					}
				}
				else if (((actUploadAddress / 2) & 0xffff0000L) == 0xf80000)
				{
					this.setStatus (VirtualFlash.VFLASH_WARN_STANDARD,
						String.format ("Skipping potential config write @ %08x (%d) + %d: rec= %s",
							actUploadAddress, actUploadAddress, buffLength, this.toHexStr(Record)));
				}
				else
				{
					this.setStatus (VirtualFlash.VFLASH_WARN_IMPORTANT,
						String.format ("Address+Data exceeds virtual flash @ %08x (%d) + %d: rec= %s",
							actUploadAddress, actUploadAddress, buffLength, this.toHexStr(Record)));
				}
				break;
			}
		}
		else
		{
			this.setStatus (VirtualFlash.VFLASH_ERR_NO_REC, String.format ("%s record", null == Record ? "Missing" : "Illegal"));

		}

		// Warnings leave the result true. Only malformed, short, bad-checksum and out-of-region
		// records return false, so callers wanting warnings must read getStatusLevel.
		return valid;
	}

	// Returns the currently programmed value at address
	public byte getByteAt (long address)
	{
		byte value;

		// Out-of-range addresses return 0xff and set a warning.
		if (0 <= address && address < this.VirtualMemory.length)
		{
			value = this.VirtualMemory [(int)(address & 0xffffffff)];
			this.setStatus (0, null);
		}
		else
		{
			value = (byte)0xff;
			this.setStatus (VirtualFlash.VFLASH_WARN_IMPORTANT,
				String.format ("Address exceeds virtual flash @ %08x", address));
		}

		return value;
	}

	// Returns the CRC of the given range of the virtual flash
	public int calculateFlashCRC (long address, long length)
	{
		int crc = 0;

		// The range must lie wholly inside the array. Otherwise 0 is returned with a warning
		// status.
		if (0 < length && 0 <= address && address + length <= this.VirtualMemory.length)
		{
			this.setStatus (0, null);
			crc = Func.CalculateCrc (this.VirtualMemory, (int)address, (int)length);
		}
		else
		{
			this.setStatus (VirtualFlash.VFLASH_WARN_IMPORTANT,
				String.format ("Address+Length exceeds virtual flash @ %08x + %d", address, length));
		}

		return crc;
	}

	// Returns an array of 3 longs for the programmed flash data: [starting address,
	// length (or end address if allFlash is set), and CRC].
	public long[] calculateFlashInfo (boolean allFlash)
	{
		long[] flash_crc_info = null;
		long start;
		long end;
		long len;
		int crc;

		// Returns null with an error status when no data record has been stored since the last
		// reset.
		if (this.VirtualMinAddress < this.VirtualMaxAddress)
		{
			// Calculate start and end of range to CRC
			start = this.VirtualMinAddress - (this.VirtualMinAddress % 4);
			end = this.VirtualMaxAddress + ((4 - this.VirtualMaxAddress % 4) % 4);
			len = end - start;

			// Perform CRC
			crc = Func.CalculateCrc (this.VirtualMemory, (int)start, (int)len);

			// Record data, reporting the end address instead of the length if 'allFlash' requested.
			this.setStatus (0, null);
			flash_crc_info = new long[3];
			flash_crc_info[0] = start;
			flash_crc_info[1] = allFlash ? end : len;
			flash_crc_info[2] = crc;

		}
		else
		{
			this.setStatus (VirtualFlash.VFLASH_ERR, String.format ("Flash not programmed"));
		}

		return flash_crc_info;
	}


	// Upper level status of the last operation.
	public int getStatusLevel()
	{
		return StatusLevel;
	}

	// More informational status message of last operation.
	public String getStatusMessage()
	{
		String msg;

		msg = this.StatusString;

		if (null == msg)
		{
			msg = String.format ("(Generic status: %d)", this.StatusLevel);
		}

		return msg;
	}

	// Private methods
	private void setStatus (int level, String msg)
	{
		this.StatusLevel = level;

		if (level == 0)
		{
			this.StatusString = null;
		}
		else
		{
			// Negative levels are errors and positive ones warnings. Level 0 clears the message.
			this.StatusString = (level < 0 ? "Error: " : "Warning: ");

			if (null == msg || msg.length() == 0)
			{
				msg = String.format ("level %d", level);
			}

			this.StatusString += msg;
		}
	}

	private String toHexStr (byte[] data)
	{
		String hexStr = "";
		int i;

		for (i = 0; i < data.length; ++i)
		{
			hexStr += String.format ("%02x", data[i]);
		}

		return hexStr;
	}
}
