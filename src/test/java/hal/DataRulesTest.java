/*
 * Checks how DataHandlerFactory chooses a handler and reports a load error, and the rules
 * VirtualFlash applies to binary HEX records. The helper record builds a record with a correct
 * checksum, and individual tests then corrupt single bytes. After a call to programFlash,
 * getStatusLevel gives the error code, or a positive level when a record is accepted with a
 * warning.
 */
package hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

/** The rules that loading a file and programming a record rest on. */
public class DataRulesTest
{
	DataHandlerFactory factory = new DataHandlerFactory();

	DataHandler load(String name)
	{
		return factory.LoadFile("src/test/resources/" + name);
	}

	@Test
	public void factoryPicksHandlerByExtension()
	{
		assertTrue(load("fw.hex") instanceof Type2HDHandler);
		assertTrue(load("fw.cry") instanceof CryDataHandler);
		ZipDataHandler zip = (ZipDataHandler) load("fw.zip");
		assertTrue(zip.IsValidDevTypeID(0));
		assertTrue(zip.SetFileIndex(1));
		assertEquals("fw.zip:b.hex", zip.GetFilename());
		// SetFileIndex(1) selects the second archive entry; index 2 is refused for this archive.
		assertTrue(zip.VerifyFlash(false, new long[2], new int[1]));
		assertFalse(zip.CheckFileIndex(2));
	}

	@Test
	public void factoryRefusesBadFiles()
	{
		assertNull(load("nosuch.hex"));
		assertEquals(DataHandlerFactory.ERR_BAD_PATH, factory.GetLoadError());
		// A file that exists but is not in a loadable format fails with ERR_BAD_FORMAT rather than
		// ERR_BAD_PATH.
		assertNull(factory.LoadFile("pom.xml"));
		assertEquals(DataHandlerFactory.ERR_BAD_FORMAT, factory.GetLoadError());
		assertNull(load("noinfo.zip"));
		assertEquals(DataHandlerFactory.ERR_BAD_FORMAT, factory.GetLoadError());
		assertNull(load("twoinfo.zip"));
		assertEquals(DataHandlerFactory.ERR_BAD_FORMAT, factory.GetLoadError());
		assertNull(load("badid.zip"));
		assertEquals(DataHandlerFactory.ERR_BAD_FORMAT, factory.GetLoadError());
		assertFalse(((ZipDataHandler) load("other.zip")).IsValidDevTypeID(0));
	}

	@Test
	public void hexLineWithBadDigitsFailsVerify() throws Exception
	{
		// The byte count 0x10 needs 42 hex digits (4 header bytes, 16 data bytes and 1 checksum
		// byte), but this line has 41.
		String odd = ":10100000070A0D101316191C1F2225282B2E31340\n";
		assertFalse(new Type2HDHandler(new StringReader(odd), odd.length()).VerifyFlash(false, null, null));
		String bad = ":01100000EFGG\n";
		assertFalse(new Type2HDHandler(new StringReader(bad), bad.length()).VerifyFlash(false, null, null));
	}

	// A binary HEX record with its checksum
	static byte[] record(int addr, int type, int... data)
	{
		// The layout is: length, address high byte, address low byte, type, data, then the
		// checksum.
		byte[] rec = new byte[data.length + 5];
		rec[0] = (byte) data.length;
		rec[1] = (byte) (addr >> 8);
		rec[2] = (byte) addr;
		rec[3] = (byte) type;
		int sum = rec[0] + rec[1] + rec[2] + rec[3];
		for (int i = 0; i < data.length; i++) {
			rec[4 + i] = (byte) data[i];
			sum += data[i];
		}
		// The checksum makes all bytes sum to 0 mod 256. For record(0x1000, 0, 1, 2, 3, 4) the sum
		// is 4+0x10+10 = 30, giving a checksum of 0xE2.
		rec[rec.length - 1] = (byte) -sum;
		return rec;
	}

	@Test
	public void flashRejectsBadRecords()
	{
		VirtualFlash flash = new VirtualFlash(0, 0x20000);
		byte[] rec = record(0x1000, 0, 1, 2, 3, 4);
		// Changing a data byte without updating the checksum gives a CRC error.
		rec[4]++;
		assertFalse(flash.programFlash(rec));
		assertEquals(VirtualFlash.VFLASH_ERR_CRC, flash.getStatusLevel());
		rec = record(0x1000, 0, 1, 2, 3, 4);
		// The record claims 16 data bytes but carries only 4.
		rec[0] = 16;
		assertFalse(flash.programFlash(rec));
		assertEquals(VirtualFlash.VFLASH_ERR_REC_LEN, flash.getStatusLevel());
		// Three bytes are fewer than the 5 bytes of a record with no data.
		assertFalse(flash.programFlash(new byte[] { 0, 0, 1 }));
		assertEquals(VirtualFlash.VFLASH_ERR_NO_REC, flash.getStatusLevel());
	}

	@Test
	public void extendedAddressOffsetsData()
	{
		VirtualFlash flash = new VirtualFlash(0, 0x20000);
		// A type 4 record sets the upper address to 0x0001, so the next data record at 0x0010
		// lands at 0x10010.
		assertTrue(flash.programFlash(record(0, 4, 0, 1)));
		assertTrue(flash.programFlash(record(0x0010, 0, 0xAB)));
		assertEquals((byte) 0xAB, flash.getByteAt(0x10010));
		// After the type 1 record, the offset no longer applies, so 0x0020 stays at 0x0020.
		assertTrue(flash.programFlash(record(0, 1)));
		assertTrue(flash.programFlash(record(0x0020, 0, 0xCD)));
		assertEquals((byte) 0xCD, flash.getByteAt(0x0020));
	}

	@Test
	public void programRegionClipsAndRefuses()
	{
		VirtualFlash flash = new VirtualFlash(0, 0x20000);
		flash.setProgramRegion(0x400, 0x800);
		// The record writes 0x3FE to 0x401. Only bytes inside the region are written, so 0x3FF
		// stays 0 and 0x400 gets 3.
		assertTrue(flash.programFlash(record(0x3FE, 0, 1, 2, 3, 4)));
		assertEquals(0, flash.getByteAt(0x3FF));
		assertEquals(3, flash.getByteAt(0x400));
		// A record entirely below the region is accepted with a warning level; one above it, at
		// 0x1000, is refused.
		assertTrue(flash.programFlash(record(0x100, 0, 9)));
		assertTrue(flash.getStatusLevel() > 0);
		assertFalse(flash.programFlash(record(0x1000, 0, 9)));
		assertEquals(VirtualFlash.VFLASH_ERR_ADDRESS, flash.getStatusLevel());
		// 0x7FE and 0x7FF are the last two bytes below the region end, 0x800, so both are written.
		assertTrue(flash.programFlash(record(0x7FE, 0, 5, 6)));
		assertEquals(6, flash.getByteAt(0x7FF));
	}

	@Test
	public void flashFillsToItsLastByte()
	{
		VirtualFlash flash = new VirtualFlash(0, 0x10000);
		assertTrue(flash.programFlash(record(0xFFF8, 0, 1, 2, 3)));
		assertEquals(0xFFFC, flash.calculateFlashInfo(true)[1]);
		assertTrue(flash.programFlash(record(0xFFFF, 0, 4)));
		assertEquals(4, flash.getByteAt(0xFFFF));
		// After the last address, 0xFFFF, is written, element 1 reads 0x10000, the flash size.
		assertEquals(0x10000, flash.calculateFlashInfo(true)[1]);
	}
}
