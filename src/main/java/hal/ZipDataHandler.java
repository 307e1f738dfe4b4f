package hal;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import util.Log;

/**
 * Wraps a zip archive holding one .info file and one or more .hex or .cry data files. After
 * SetFileIndex picks one, reads are delegated to a sub-handler built for that file.
 */
public class ZipDataHandler extends DataHandler
{
	File ArchiveFile = null;
 	ZipFile zipFile = null;
	DataHandler subHandler;
	ArrayList<String> DataFiles;
	int MaxFiles;
	int DevTypeID;
	int ZipIndex;

	// ================================================================================================
	public ZipDataHandler ()
	{
		super();

		subHandler = null;
		DataFiles = null;
		MaxFiles = 0;
		DevTypeID = 0;
		ZipIndex = -1;
	}

	// ================================================================================================
	// Reads the DevTypeID from the archive's single .info file, and creates list of data filenames
	public ZipDataHandler (File zipfile) throws Exception
	{
		super();

		ZipEntry next;
		String next_name;
		int info_count = 0;

		// Initialize members
		ArchiveFile = zipfile;
		DataFiles = new ArrayList<String>();
		MaxFiles = 0;
		DevTypeID = 0;
		ZipIndex = -1;

		// Initialiize file-object into the Zip-File wrapper
		zipFile = new ZipFile (zipfile);

		// If scanning fails part-way, for example on a malformed DevTypeID line, the archive is
		// closed and the exception is passed on.
		try
		{
			// Examine archive members - presuming wrapper accepted the file
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements())
			{
				next = entries.nextElement();
				next_name = next.getName();

				if(next_name.endsWith(".info"))
				{
					// Found the Dev-Info file.. use it to verify the target device
					++info_count;
					this.processInfoData (zipFile.getInputStream (next));
				}
				else if(next_name.endsWith(".hex") || next_name.endsWith(".cry"))
				{
					// Found firmware data file, record it's name
					DataFiles.add (next_name);
					++MaxFiles;
				}

			}	// End while(entries.hasMoreElements())
		}
		catch (Exception e)
		{
			if (null != zipFile)
				zipFile.close();
			throw e;
		}

		// Make a decision if we have enough data to process ourselves into; a refused archive is
		// closed first
		if(1 != info_count || 0 == MaxFiles)
			zipFile.close();

		if(0 == info_count)
			throw new Exception ("Missing .info file");

		if(info_count > 1)
			throw new Exception ("Extra .info files");

		if(0 == MaxFiles)
			throw new Exception ("No data files");

		Log.Log (Log.INF_LEVEL, "Zip archive MaxFiles = "+MaxFiles);
	}	// End ZipDataHandler( File zipfile ) method

	// ================================================================================================
	@Override
	public void CloseHandler()
	{
		// Does nothing for an instance built without an archive. The sub-handler is closed before
		// the archive it reads from.
		if (null != ArchiveFile)
		{
			if (null != subHandler)
			{
				subHandler.CloseHandler();
			}

			try {	// Close input stream when finished
				zipFile.close();
			} catch (Exception e)
			{}

			subHandler = null;
		}
	}

	// ================================================================================================
	// @return: archive filename, followed by ":" and the selected data file name if one is selected
	@Override
	public String GetFilename()
	{
		String name = null;

		if (null != ArchiveFile)
		{
			name = ArchiveFile.getName();

			// For example "fw.zip:app.hex".
			if (ZipIndex >= 0)
			{
				name += String.format (":%s", DataFiles.get(ZipIndex));
			}
		}

		return name;
	}

	// ================================================================================================
	// Purpose: Resets data read by reopening the archive and the selected data file
	@Override
	public boolean ResetDataPointer()
	{
		boolean success = false;

		if (null != ArchiveFile)
		{
			DataSrcRdr = null;
			DataSrcStream = null;
			DataSrcLength = -1;
		}

		if (null != subHandler)
		{
			// Closes the current sub-handler, reopens the archive and reselects the same entry, so
			// reading restarts from its first record.
			try
			{
				subHandler.CloseHandler();
				zipFile.close();
				zipFile = new ZipFile (this.ArchiveFile);
				this.SetFileIndex (this.ZipIndex);
				success = true;
			}
			catch (Exception ex)
			{
				DataSrcRdr = null;
				DataSrcStream = null;
				DataSrcLength = -1;
				DataSrcEOF = true;
			}
		}

		return success;
	}

	// ================================================================================================
	@Override
	public int GetPercentRead()
	{
		int percent = 0;

		if (null != subHandler)
			percent = subHandler.GetPercentRead();

		return percent;
	}


	// ================================================================================================
	@Override
	public int GetNextRecord (byte buffer[], int offset, int chksize, boolean hasOutHdr)
	{
		int byte_count = -1;

		if (null != subHandler)
			byte_count = subHandler.GetNextRecord (buffer, offset, chksize, hasOutHdr);

		return byte_count;
	}

	// ================================================================================================
	@Override
	public boolean VerifyFlash (boolean fromStart, long[] addrpair, int[] crc16)
	{
		// Without fromStart the selected file is verified from where reading stands.
		boolean valid = (null != subHandler);

		if (null != subHandler)
		{
			if (fromStart)
			{
				valid = this.ResetDataPointer();
			}

			// ResetDataPointer leaves no sub-handler if reselecting the entry failed.
			if (null == subHandler)
				valid = false;

			if (valid)
				valid = subHandler.VerifyFlash (false, addrpair, crc16);
		}

		return valid;
	}

	// ================================================================================================
	// Returns true if the given DevTypeID matches the one from the archive's .info file.
	public boolean IsValidDevTypeID (int ID_TO_CHK)
	{
		// DevTypeID stays 0 when the .info file has no DevTypeID line.
		if (ID_TO_CHK != this.DevTypeID)
		{
			Log.Log (Log.ERR_LEVEL, "Dev Type ID mismatch: "+ID_TO_CHK+" != "+this.DevTypeID);
			return false;
		}

		return true;
	}


	// ================================================================================================
	public boolean CheckFileIndex (int index)
	{
		// Valid indexes run from 0 to MaxFiles-1, in archive entry order.
		return (0 <= index && index < MaxFiles);
	}

	// ================================================================================================
	public boolean SetFileIndex (int index)
	{
		if (index < 0 || MaxFiles <= index)
		{
			Log.Log (Log.ERR_LEVEL, "Zip file error: Not in range 0 .. "+MaxFiles);
			ZipIndex = -1;
		}
		else
		{
			ZipIndex = index;

			try
			{
				String next_name = DataFiles.get (ZipIndex);
 				ZipEntry next = zipFile.getEntry(next_name);
				long file_size = next.getSize();

				// Cleared first, so a failed open leaves no handler from a previously selected
				// file. VerifyFlash relies on that null.
				subHandler = null;

				if (next_name.endsWith(".cry"))
				{
					// .cry entries get the raw byte stream, and every other data entry gets a
					// character reader. The size comes from the zip entry.
					subHandler = new CryDataHandler (zipFile.getInputStream (next), file_size);
				}
				else
				{
					subHandler = new Type2HDHandler (new InputStreamReader (zipFile.getInputStream (next)), file_size);
				}
			}
			catch (Exception ex)
			{
				Log.Log (Log.ERR_LEVEL, "Zip file error: "+ex.getMessage());
				ZipIndex = -1;
			}

			if (ZipIndex >= 0 && null == subHandler)
			{
				Log.Log (Log.ERR_LEVEL, "No sub-handler for zip index "+ZipIndex);
				ZipIndex = -1;
			}
		}

		return (ZipIndex >= 0);
	}


	// ================================================================================================
	private void processInfoData (InputStream input_data) throws Exception
	{
		String next_line;
		BufferedReader rdr = new BufferedReader (new InputStreamReader (input_data));

		// Read all lines, taking DevTypeID from uncommented lines starting with "DevTypeID=0x"
		while ((next_line = rdr.readLine()) != null)
		{
			if (next_line.startsWith("#") ||
				next_line.startsWith(";") ||
				next_line.startsWith("//"))
			{
				// Comment line, skipped
			}
			else if(next_line.startsWith("DevTypeID=0x"))
			{
				// The 4 hex digits after the prefix are used; if several lines
				// specify a DevTypeID, the last one is kept.
				DevTypeID =  Integer.parseInt(next_line.substring(12,16),16);
			}
		}
	}
}
