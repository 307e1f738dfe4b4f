/*
 * Chooses and builds a DataHandler for a firmware file, either picked in a Swing file dialog or
 * named by a path. verifyFWSource maps the file's extension, and for hex files its first 100
 * bytes, to a type code, and initFile builds the handler that matches it. Any failure gives a null
 * result and sets fileError, which GetLoadError returns and GetErrorMessage turns into text. Every
 * load sets fileError anew, so it describes only the latest attempt.
 */
package hal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import util.AppPrefs;
import util.Log;

public class DataHandlerFactory
{
  /**
   * File type codes from verifyFWSource; ZIP and CUA both map to the same handler.
   */
  public static final int DH_NO_FILE = 0;
  public static final int DH_HEX_FILE = 1;
  public static final int DH_CRY_FILE = 2;
  public static final int DH_ZIP_FILE = 3;
  public static final int DH_CUA_FILE = 4;

  /**
   * Error codes kept in fileError; GetErrorMessage maps each negative code to text and any other
   * value to an unknown-error message.
   */
  public static final int NO_ERR = 0;
  public static final int ERR_NO_FILE = -1;
  public static final int ERR_BAD_FORMAT = -2;
  public static final int ERR_READ_FAIL = -3;
  public static final int ERR_BAD_DEVID = -4;
  public static final int ERR_BAD_PATH = -5;

  /**
   * Result of the most recent load; it is NO_ERR after a success.
   */
  int fileError;

  public DataHandlerFactory()
  {
    this.fileError = NO_ERR;
  }

  /**
   * This contains the list of the extensions which will be handled by this GUI.
   */
  private class FWFileFilter extends FileFilter
  {
    //Accept all directories and all firmware files.

    private String[] ext =
    {
      "hex", "cry", "zip", "cua"
    };

    /**
     * Directories are accepted so the user can move between folders. The extension comes from
     * getFileExtension, which lowercases it, so "FW.HEX" also matches.
     */
    @Override
    public boolean accept(File f)
    {
      if (f != null)
      {
        if (f.isDirectory())
        {
          return true;
        }
        String extension = getFileExtension(f);
        if (extension != null)
        {
          for (int ii = 0; ii < ext.length; ++ii)
          {
            if (extension.equals(ext[ii]))
            {
              return true;
            }
          }
        }
      }
      return false;
    }

    //The description of this filter
    @Override
    public String getDescription()
    {
      return "Microchip firmware";
    }
  }

  /**
   * Returns the text after the last dot, in lowercase, or null when there is no dot, when the dot
   * is first (e.g. ".hex") or when it is last (e.g. "fw.").
   */
  public static String getFileExtension(File f)
  {
    String ext = null;
    if (f != null)
    {
      String s = f.getName();
      int ndx = s.lastIndexOf('.');

      if (ndx > 0 && ndx < s.length() - 1)
      {
        ext = s.substring(ndx + 1).toLowerCase();
      }
    }
    return ext;
  }

  public DataHandler LoadFile(JPanel parent, AppPrefs prefs)
  {
    DataHandler result = null;
    File file;
    String wrkdir = ".";

    if (null != prefs)
    {
      // The load path holds the last firmware directory; it is updated after a file is chosen.
      wrkdir = (String) prefs.getPref(AppPrefs.LOAD_PATH_key);
    }

    // If the preference is unset and returns null, the chooser opens in its default directory.
    JFileChooser fchooser = new JFileChooser(wrkdir);
    fchooser.setFileFilter(new FWFileFilter());
    fileError = NO_ERR;
    if (fchooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
    {
      file = fchooser.getSelectedFile();
      if (null != prefs)
      {
        // The directory is saved before the file is checked, so even a file that fails to load
        // updates the remembered location.
        prefs.setPref(AppPrefs.LOAD_PATH_key, file.getParent());
      }
      result = initFile(file);
    }
    else
    {
      // Cancelling the dialog counts as a missing file.
      fileError = ERR_NO_FILE;
    }
    return result;
  }
  
  public DataHandler LoadFile(String fname)
  {
    DataHandler result = null;
    if (null != fname)
    {
      File file = new File(fname);
      // A path that does not exist or names a directory gives ERR_BAD_PATH; ERR_NO_FILE is kept
      // for a null name.
      if (file.exists() && !file.isDirectory())
      {
        result = initFile(file);
      }
      else
      {
        this.fileError = ERR_BAD_PATH;
      }
    }
    else
    {
      fileError = ERR_NO_FILE;
    }
    return result;
  }

  public int GetLoadError()
  {
    return fileError;
  }

  public String GetErrorMessage(final int errcode)
  {
    String msg = null;

    switch (errcode)
    {
      case ERR_NO_FILE:
        msg = "Missing file";
        break;
      case ERR_BAD_FORMAT:
        msg = "Unsupported firmware format";
        break;
      case ERR_READ_FAIL:
        msg = "Failure reading file";
        break;
      case ERR_BAD_DEVID:
        msg = "Update archive does not match target device";
        break;
      case ERR_BAD_PATH:
        msg = "No such file";
        break;
      default:
        msg = "<Unknown error>";
        break;
    }
    return msg;
  }

  private DataHandler initFile(File file)
  {
    DataHandler result = null;

    // Reset here because LoadFile(String) does not clear the error before calling this method.
    fileError = NO_ERR;

    int ftype = verifyFWSource(file);
    switch (ftype)
    {
      case DH_HEX_FILE:
        // IOException is caught before Exception so that read failures are kept apart from format
        // errors; only format errors are logged.
        try
        {
          result = new Type2HDHandler(file);
        }
        catch (IOException e)
        {
          fileError = ERR_READ_FAIL;
        }
        catch (Exception e)
        {
          fileError = ERR_BAD_FORMAT;
          Log.Log(Log.ERR_LEVEL, "LoadFile err: " + e.getMessage());
        }
        break;

      case DH_CRY_FILE:
        try
        {
          result = new CryDataHandler(file);
        }
        catch (IOException e)
        {
          fileError = ERR_READ_FAIL;
        }
        catch (Exception e)
        {
          fileError = ERR_BAD_FORMAT;
          Log.Log(Log.ERR_LEVEL, "LoadFile err: " + e.getMessage());
        }
        break;

      case DH_ZIP_FILE:
      case DH_CUA_FILE:
        try
        {
          result = new ZipDataHandler(file);
        }
        catch (IOException e)
        {
          fileError = ERR_READ_FAIL;
        }
        catch (Exception e)
        {
          fileError = ERR_BAD_FORMAT;
          Log.Log(Log.ERR_LEVEL, "LoadFile err: " + e.getMessage());
        }
        break;

      // DH_NO_FILE lands here as a bad format; this covers an unknown extension, a file with no
      // extension and a .hex file that fails the content check.
      default:
        fileError = ERR_BAD_FORMAT;
        break;
    }    
    
    return result;
  }

  /**
   * The extension decides the type. For .hex the first 100 bytes must also pass the hex check:
   * hex digits and line breaks, with ':' only at the start of a line. A file with no extension
   * yields DH_NO_FILE.
   */
  private int verifyFWSource(File file)
  {
    int result = DH_NO_FILE;
    boolean zipsig = false;
    boolean asc = true;
    boolean hex = true;
    int numread = 0;
    String ext = getFileExtension(file);

    // Zip signature found in first record
    if (null != ext)
    {
      byte[] head = new byte[100];
      try
      {
        FileInputStream fis = new FileInputStream(file);
        // A single read may return fewer than 100 bytes. Any count short of 100, whether from a
        // small file or a failed read, skips the content checks and leaves hex true.
        numread = fis.read(head);
        fis.close();
      }
      catch (Exception e)
      {
        Log.Log(Log.ERR_LEVEL, "File access error: " + e.getMessage());
      }

      if (numread == 100)
      {
        zipsig = (0x50 == head[0] && 0x4b == head[1]);
        for (int ii = 0; ii < numread; ii++)
        {
          // Among printable bytes, anything other than a hex digit clears hex, except ':' at index
          // 0 or directly after LF; e.g. ":10" at the start of a line passes.
          if (head[ii] != 0x0d && head[ii] != 0x0a
                  && (' ' > head[ii] || head[ii] >= 127))
          {
            asc = false;
          }
          else if (head[ii] != 0x0d && head[ii] != 0x0a
                  && ('0' > head[ii] || head[ii] > '9')
                  && ('A' > head[ii] || head[ii] > 'F')
                  && ('a' > head[ii] || head[ii] > 'f')
                  && ((0 < ii && head[ii - 1] != 0x0a) || head[ii] != ':'))
          {
            hex = false;
          }
        }
      }
      ext = ext.toLowerCase();
      if (ext.equals("hex"))
      {
        // A .hex file whose content fails the check stays DH_NO_FILE.
        if (hex)
        {
          result = DH_HEX_FILE;
        }
      }
      else if (ext.equals("cry"))
      {
        result = DH_CRY_FILE;
      }
      else if (ext.equals("zip"))
      {
        result = DH_ZIP_FILE;
      }
      else if (ext.equals("cua"))
      {
        result = DH_CUA_FILE;
      }
    }
    return result;
  }
}
