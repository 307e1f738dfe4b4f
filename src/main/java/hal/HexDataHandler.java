/*
 * Reads a text source of ':'-prefixed hex lines one line at a time and decodes each line into raw
 * bytes in the caller's buffer. A line that does not fit is kept in DataHoldBuf and returned on
 * the next call, and its byte count is taken back off DataBytesRead. VerifyFlash rewinds when
 * asked, programs every record into a VirtualFlash built with this handler's MemoryType, and
 * reports the address range and 16-bit checksum that the flash computes.
 */
package hal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import util.Log;

public class HexDataHandler extends DataHandler
{
  protected int MemoryType;

  public HexDataHandler()
  {
    super();
    hdh_init();
  }

  public HexDataHandler(File f) throws Exception
  {
    super(f);
    hdh_init();
  }

  public HexDataHandler(Reader src, long flen) throws Exception
  {
    super(src, flen);
    hdh_init();
  }

  public HexDataHandler(InputStream src, long flen) throws Exception
  {
    super(src, flen);
    hdh_init();
  }

  private void hdh_init()
  {
    // Passed to VirtualFlash in VerifyFlash; a subclass constructor may overwrite it after this
    // runs.
    MemoryType = 1;
  }

  /**
   * Returns the decoded byte count. It returns 0 for an empty line or a line held back for lack of
   * room, -1 at end of input or with no source, -2 on a read error, and -3 for a line that does
   * not start with ':'. The last chksize bytes of buf are left free.
   */
  public int GetNextRecord(byte[] buf, int offset, int chksize, boolean hasOutHdr)
  {
    int reclen = -1;
    String line = null;

    if (null != DataSrcRdr && !DataSrcEOF)
    {
      if (null != DataHoldBuf)
      {
        line = DataHoldBuf;
        DataHoldBuf = null;
      }
      else
      {
        try
        {
          line = DataSrcRdr.readLine();
          // readLine returns null at end of input.
          DataSrcEOF = (null == line);
        }
        catch (IOException e)
        {
          DataSrcEOF = true;
          // EOF is set as well, so the block below is skipped and -2 is returned.
          reclen = -2;
        }
      }
      if (!DataSrcEOF)
      {
        int room = buf.length - offset - chksize;
        reclen = 0;
        DataCurrLineNo++;
        if (0 < line.length())
        {
          byte[] chars = line.getBytes();
          DataBytesRead += chars.length;
          if (!line.startsWith(":"))
          {
            Log.Log(Log.ERR_LEVEL, "GetNextRecord: Invalid hex record");
            // Fatal error
            return -3;
          }
          // A line of ':' followed by 2n digits needs n bytes, e.g. ":0A1B" needs 2 bytes of room.
          if ((chars.length - 1) / 2 <= room)
          {
            // A scratch array exactly room bytes long caps the decoding, so buf is never written
            // past room.
            chars = new byte[room];
            reclen = ConvertAsciiToHex(line.substring(1), chars);
            for (int ii = 0; ii < reclen; ii++)
            {
              buf[offset + ii] = chars[ii];
            }
          }
          else    // Not enough room for current rcd....save the line and
          {
            //  handle it next time around
            DataHoldBuf = line;
            // Undoes the count so the line is counted once, when it is taken back from
            // DataHoldBuf.
            DataBytesRead -= chars.length;
            reclen = 0;
          }
        }
      }
    }
    return reclen;
  }

  public boolean VerifyFlash(boolean fromStart, long[] addrpair, int[] crc16)
  {
    boolean ret = false;
    if (null == DataSrcRdr)
    {
      return ret;
    }
    if (fromStart)
    {
      if (!ResetDataPointer())
      {
        return ret;
      }
    }
    VirtualFlash vflash = new VirtualFlash(MemoryType, 0);
    if (null != progRegion)
    {
      vflash.setProgramRegion(progRegion[0], progRegion[1]);
    }
    // With offset and chksize of 0, room is 255, which fits a line of up to 511 digits after ':'.
    // A longer line, or an empty one, returns 0; like end of input or an error, that ends the loop
    // below.
    byte tbuf[] = new byte[255];
    ret = true;
    // The flash is cleared before any record is programmed.
    vflash.clearFlash(-1);
    int reclen;
    while ((reclen = GetNextRecord(tbuf, 0, 0, false)) > 0)
    {
      byte recd[] = new byte[reclen];
      System.arraycopy(tbuf, 0, recd, 0, reclen);
      // A rejected record stops the scan, and false is returned with the output arrays left
      // untouched.
      if (!vflash.programFlash(recd))
      {
        ret = false;
        break;
      }
      else if (0 < vflash.getStatusLevel())
      {
        Log.Log(Log.WRN_LEVEL, vflash.getStatusMessage());
      }
    }
    if (ret)
    {
      long[] addrs = vflash.calculateFlashInfo(false);
      if (null != addrpair && addrpair.length > 0)
      {
        addrpair[0] = addrs[0];
        if (addrpair.length > 1)
        {
          addrpair[1] = addrs[1];
        }
      }
      if (null != crc16 && crc16.length > 0)
      {
        // Only the low 16 bits of the third value are used as the checksum.
        crc16[0] = (int) (addrs[2] & 0xFFFF);
      }
    }
    return ret;
  }

  /**
   * Decodes two hex digits per byte until the text or cbuf runs out, e.g. "A0FF" gives 0xA0, 0xFF.
   * A pair that fails to parse, or a last unpaired digit, stops decoding and is not counted.
   */
  private int ConvertAsciiToHex(final String chars, final byte[] cbuf)
  {
    int maxl = chars.length(), ii, dlen = 0;

    for (ii = 0; ii + 1 < maxl && dlen < cbuf.length; ii += 2)
    {
      String pair = chars.substring(ii, ii + 2);
      try
      {
        cbuf[dlen] = (byte) (Integer.parseInt(pair, 16) & 0xff);
        dlen++;
      }
      catch (NumberFormatException ex)
      {
        break;
      }
    }
    return dlen;
  }
}
