/*
 * Base reader for firmware data from a file, a Reader or a stream, holding the shared read state
 * (EOF flag, bytes read, line count, held-over line) that subclasses advance in GetNextRecord. A
 * stream source also gets a BufferedReader wrapped around it, so the reader and the raw stream
 * consume the same data. Only a File source can be rewound by ResetDataPointer. VerifyFlash
 * rewinds when asked and then takes the address range and checksum from a VirtualFlash.
 */
package hal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class DataHandler
{
  File SourceFile;
  InputStream DataSrcStream;
  BufferedReader DataSrcRdr;
  long DataSrcLength;
  boolean DataSrcEOF;
  int DataCurrLineNo;
  long DataBytesRead;
  String DataHoldBuf;
  
  protected long[] progRegion;

  public DataHandler()
  {
    SourceFile = null;
    DataSrcStream = null;
    DataSrcRdr = null;
    // A length of -1 with EOF true marks that no source is set.
    DataSrcLength = -1;
    DataSrcEOF = true;
    DataCurrLineNo = 0;
    DataBytesRead = 0;
    DataHoldBuf = null;
    progRegion = null;
  }

  public DataHandler(final File f) throws Exception
  {
    this();
    SetSource(f);
  }

  public DataHandler(final Reader src, final long flen) throws Exception
  {
    this();
    SetSource(src, flen);
  }

  public DataHandler(final InputStream src, final long flen) throws Exception
  {
    this();
    SetSource(src, flen);
  }

  public void SetSource(final File f) throws Exception
  {
    FileInputStream src = new FileInputStream(f);
    // SourceFile is assigned after the call because the Reader overload clears it.
    SetSource(src, f.length());
    SourceFile = f;
  }

  public void SetSource(final Reader src, final long flen) throws Exception
  {
    DataSrcRdr = new BufferedReader(src);
    DataSrcLength = flen;
    DataSrcEOF = false;
    DataCurrLineNo = 0;
    DataBytesRead = 0;
    SourceFile = null;
    DataSrcStream = null;
  }

  public void SetSource(final InputStream src, final long flen) throws Exception
  {
    SetSource(new BufferedReader(new InputStreamReader(src)), flen);
    // Assigned after the call because the Reader overload nulls it; a subclass should read from
    // either this stream or DataSrcRdr, since both drain the same input.
    DataSrcStream = src;
  }

  /**
   * Set the address limits to enforce. Similar to a watermark.
   * @param start Start address
   * @param end End address
   */
  public void setProgramRegion(final long start, final long end)
  {
    progRegion = new long[]{start, end};
  }

  public void CloseHandler()
  {
    if (null != DataSrcRdr)
    {
      try
      {
        DataSrcRdr.close();
      }
      catch (Exception e)
      {
      }
      DataSrcRdr = null;
      // Closing the BufferedReader also closes the wrapped stream, so both references are dropped.
      DataSrcStream = null;
    }
  }

  public String GetFilename()
  {
    String ret = null;

    if (null != SourceFile)
    {
      ret = SourceFile.getName();
    }
    else if (null != DataSrcRdr)
    {
      ret = "<inputstream>";
    }
    return ret;
  }

  /**
   * Returns true only for a File source, which is reopened from the start. Any other source is
   * discarded, because it cannot be reopened, and false is returned. A failed reopen leaves no
   * source with EOF set.
   */
  public boolean ResetDataPointer()
  {
    boolean ret = false;
    if (null == SourceFile)
    {
      DataSrcRdr = null;
      DataSrcStream = null;
      DataSrcLength = -1;
    }
    if (null != DataSrcRdr)
    {
      try
      {
        DataSrcRdr.close();
        SetSource(SourceFile);
        ret = true;
      }
      catch (Exception e)
      {
        DataSrcRdr = null;
        DataSrcStream = null;
        DataSrcLength = -1;
        DataSrcEOF = true;
      }
      DataCurrLineNo = 0;
      DataBytesRead = 0;
    }
    return ret;
  }

  public int GetPercentRead()
  {
    int percent = 0;

    if (DataSrcLength > 0)
    {
      // Multiplying before dividing keeps the precision in long arithmetic, e.g. 512 of 2048 bytes
      // gives 25.
      percent = (int) (100 * DataBytesRead / DataSrcLength);
    }
    return percent;
  }

  /**
   * Always returns -1 here; subclasses override it to produce records.
   */
  public int GetNextRecord(final byte[] buf, final int offset, final int chksize, final boolean hasOutHdr)
  {
    int reclen = -1;
    if (null != DataSrcRdr && !DataSrcEOF && null != DataHoldBuf)
    {
    }
    return reclen;
  }

  public boolean VerifyFlash(final boolean fromStart, final long[] addrpair, final int[] crc16)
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
    VirtualFlash vflash = new VirtualFlash();
    if (null != progRegion)
    {
      vflash.setProgramRegion(progRegion[0], progRegion[1]);
    }
    ret = true;
    long[] addrs = vflash.calculateFlashInfo(false);
    if (null != addrpair && addrpair.length > 1)
    {
      addrpair[0] = addrs[0];
      addrpair[1] = addrs[1];
    }
    if (null != crc16 && crc16.length > 0)
    {
      // Only the low 16 bits of the third value are used as the checksum.
      crc16[0] = (int) (addrs[2] & 0xFFFF);
    }
    return ret;
  }
}
