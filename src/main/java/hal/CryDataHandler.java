package hal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import util.Func;
import util.Log;

/**
 * Reads CRY images as raw bytes in 24-byte units. The last 10 bytes of the file are a trailer, not
 * data.
 */
public class CryDataHandler extends DataHandler
{
  static final int XTEA_RCD_SIZE = 24;

  private long minAddress;
  private long maxAddress;
  private int crc = -1;

  public CryDataHandler()
  {
    super();
  }

  public CryDataHandler(File f) throws Exception
  {
    super(f);
  }

  public CryDataHandler(InputStream is, long f_len) throws Exception
  {
    super(is, f_len);
  }

  /**
   * Returns -2 on read error, -1 when no data is left, 0 when the buffer has no room for one unit,
   * and otherwise the byte count, which includes the 6-byte header when hasOutHdr is set.
   */
  public int GetNextRecord(byte[] buf, int offset, int chksize, boolean hasOutHdr)
  {
    int reclen = -1;
    // Output header: 4-byte tag followed by a 2-byte length
    int hdrlen = (hasOutHdr ? 6 : 0);

    if (null != DataSrcStream && !DataSrcEOF)
    {
      int ndx = offset + hdrlen;
      int room = buf.length - ndx - chksize;

      reclen = 0;
      // Rounds room down to whole 24-byte units, e.g. a 100-byte buffer with offset 0, header and
      // chksize 0 leaves 94, which becomes 72.
      room -= room % XTEA_RCD_SIZE;
      if (room >= XTEA_RCD_SIZE)
      {
        if (!hasOutHdr)
        {
          // Without an output header, exactly one unit is read per call.
          room = XTEA_RCD_SIZE;
        }
        // read() may return fewer bytes than asked, so reading repeats until the room is full, the
        // stream ends, or the trailer is reached.
        while (!DataSrcEOF && reclen < room && DataBytesRead < (DataSrcLength - 10))
        {
          int len;
          try
          {
            len = DataSrcStream.read(buf, ndx, room - reclen);
            if (0 <= len)
            {
              // Advance to the point the char buffer should be appended.
              ndx += len;
              reclen += len;
              DataBytesRead += len;
            }
            else
            {
              DataSrcEOF = true;
              if (reclen < 1)
              {
                reclen = -1;    // Return a no-data result
              }
            }
          }
          catch (IOException e)
          {
            // Dump the read count that caused the error with the current offset and exception message
            Log.Log(Log.ERR_LEVEL, String.format("Read error (%d @ %d): %s",room - reclen, ndx, e.getMessage()));
            DataSrcEOF = true;
            reclen = -2;
          }
        }
        
        if (0 < reclen && DataBytesRead >= (DataSrcLength - 10))
        {
          // Drops bytes that ran into the trailer, e.g. with a 1000-byte file, reaching 998 read
          // bytes removes 8 from this record.
          reclen -= (DataBytesRead - (DataSrcLength - 10));
          DataSrcEOF = true;
          if (reclen < 1)
          {
            reclen = -1;    // Return a no-data result
          }
        }
        if (hasOutHdr && reclen > 0)
        {
          // Set up tag and length fields
          for (int ii = 0; ii < 4; ii++)
          {
            buf[offset + ii] = (byte) 0xff;   // Simulated erased flash value
          }
          // The length field holds the data length only. The returned length adds the 6 header
          // bytes.
          Func.ushort2bytes(reclen, buf, offset + 4);
          reclen += 6;
        }
      }
      else
      {
        reclen = 0;
      }
    }
    return reclen;
  }

  /* A CRY file has 10 bytes of information on the end of the file.
   * 4 bytes for the minimum address
   * 4 bytes for the maximum address
   * 2 bytes for the checksum of the image.
   */
  public boolean VerifyFlash(boolean fromStart, long[] addrpair, int[] crc16)
  {
    // The trailer is parsed once and cached. Later calls ignore fromStart and the stream.
    if (this.crc < 0)
    {
      byte[][] crcrdbuff = new byte[3][2048];
      byte[] endbuff = new byte[10];
      int[] rdbytes = new int[3];
      int rlx = 0;	// The put index into the buffer
      int last_read = 0;
      if (null == DataSrcStream)
      {
        return false;
      }
      if (fromStart)	// Set read to begin at start of data
      {
        if (!ResetDataPointer())
        {
          return false;
        }
      }

      last_read = 0;
      // Reads to the end through three rotating buffers. The final -1 read occupies one slot, so
      // the two slots before it still hold the last data, and a 10-byte trailer may span them.
      while (0 <= last_read)
      {
        if (0 < last_read)
        {
          rlx += 1;
          rlx %= 3;
        }
        try
        {
          last_read = DataSrcStream.read(crcrdbuff[rlx], 0, 2048);
        }
        catch (Exception e)
        {
          return false;
        }
        rdbytes[rlx] = last_read;
      }
      // Steps back from the slot that got the -1 to the last buffer that held data.
      if (0 == rlx) {
        rlx = 2;
      } else rlx -= 1;

      if (rdbytes[rlx] >= endbuff.length)
      {
        System.arraycopy(crcrdbuff[rlx], rdbytes[rlx] - endbuff.length, endbuff, 0, endbuff.length);
      }
      else
      {
        // The last read held fewer than 10 bytes, e.g. 4: those fill endbuff[6..9] and the
        // previous buffer's final 6 bytes fill endbuff[0..5]. If the two reads together hold
        // fewer than 10 bytes, there is no trailer to take.
        System.arraycopy(crcrdbuff[rlx], 0, endbuff, endbuff.length - rdbytes[rlx], rdbytes[rlx]);
        int find_ndx = 0;
        if (0 == rlx) {
          find_ndx = 2;
        } else {
          find_ndx = rlx - 1;
        }
        if (rdbytes[find_ndx] + rdbytes[rlx] < endbuff.length)
        {
          return false;
        }
        System.arraycopy(crcrdbuff[find_ndx], rdbytes[find_ndx] - endbuff.length + rdbytes[rlx], endbuff, 0, endbuff.length - rdbytes[rlx]);
      }

      minAddress = Func.bytes2uint(endbuff, 0);
      maxAddress = Func.bytes2uint(endbuff, 4);
      crc = Func.bytes2ushort(endbuff, 8);
    }
    
    if (null != addrpair && addrpair.length > 0)
    {
      addrpair[0] = minAddress;
      Log.Log(Log.INF_LEVEL, String.format(" Min Address %08x", addrpair[0]));
      if (addrpair.length > 1)
      {
        addrpair[1] = maxAddress;
        // The second entry receives the program length (max minus min), not the maximum address.
        addrpair[1] -= minAddress;
        Log.Log(Log.INF_LEVEL, String.format(" Prg Length  %08x", addrpair[1]));
      }
    }
    if (null != crc16 && crc16.length > 0)
    {
      crc16[0] = crc;
      Log.Log(Log.INF_LEVEL, String.format(" CRC %04x", crc16[0]));
    }
    return true;
  }

  void ClearFlash()
  {
    // no code yet
  }
}
