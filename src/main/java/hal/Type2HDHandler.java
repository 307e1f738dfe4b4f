/*
 * Hex handler that differs from its parent only in setting MemoryType to 2 after the parent
 * constructor runs, so VerifyFlash builds its VirtualFlash with type 2.
 */
package hal;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

public class Type2HDHandler extends HexDataHandler
{
  public Type2HDHandler()
  {
    super();
    t2hdh_init();
  }

  public Type2HDHandler(File f) throws Exception
  {
    super(f);
    t2hdh_init();
  }

  public Type2HDHandler(Reader src, long flen) throws Exception
  {
    super(src, flen);
    t2hdh_init();
  }

  public Type2HDHandler(InputStream src, long flen) throws Exception
  {
    super(src, flen);
    t2hdh_init();
  }

  private void t2hdh_init()
  {
    MemoryType = 2;
  }
}
