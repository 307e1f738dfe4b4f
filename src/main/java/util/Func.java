/*
 * Computes a 16-bit CRC over a byte range by way of a 16-entry lookup table, and converts between
 * byte arrays and little-endian unsigned 32-bit and 16-bit values held in long and int.
 */
package util;

public class Func {
	private static final int [] crc_table= {
		0x0000,0x1021,0x2042,0x3063,
		0x4084,0x50a5,0x60c6,0x70e7,
		0x8108,0x9129,0xa14a,0xb16b,
		0xc18c,0xd1ad,0xe1ce,0xf1ef	
	};
	
	/**
	 * Each byte is processed in two 4-bit steps, high half first. Passing an earlier result as crc
	 * continues the checksum across buffers, because bits above 15 never feed back into the low 16
	 * bits.
	 */
	public static int CalculateCrc(byte [] buf,int pos,int len,int crc)
	{
		int i, c, k;
	   
		k = pos + len;
		for (i = pos; i < k; i++)
		{
			c  = crc_table[((crc >>12)^(buf[i]>>4)) & 0x0f] ^ (crc << 4);
			c  = crc_table[((c    >>12)^(buf[i]>>0)) & 0x0f] ^ (c   << 4);
			crc = c;
		}
		return  crc & 0xFFFF;  
	}
	public static int CalculateCrc(byte [] buf,int pos,int len)
	{
		return CalculateCrc(buf,pos,len,0);
	}
	public static int CalculateCrc(byte [] buf,int len)
	{
		return CalculateCrc(buf,0,len,0);
	}
	
	/*
	* uint32_t / uint16_t conversions, little-endian.
	*/
	public static long bytes2uint(byte[] buf){
		return bytes2uint(buf,0);
	}
	public static long bytes2uint(byte[] buf, int offset) {
		// Masking with 0xffl stops sign extension of negative bytes, so {01,02,03,04} gives
		// 0x04030201.
		long ui=( (buf[offset++]&0xffl)|((buf[offset++]&0xffl)<<8)|((buf[offset++]&0xffl)<<16)|((buf[offset]&0xffl)<<24) );
		ui&=0xffffffffl;
		return ui;
	}
	public static int bytes2ushort(byte[] buf) {
		return bytes2ushort(buf,0);
	}
	public static int bytes2ushort(byte[] buf,int offset) {
		int us=((buf[offset++]&0xff) | ((buf[offset++]&0xff)<<8));
		us&=0xffff;
		return us;
	}
	public static byte[] uint2bytes(long ui) {
		byte[] buf=new byte[4];
		uint2bytes(ui,buf,0);
		return buf;
	}
	public static void uint2bytes(long ui,byte[] buf) {
		uint2bytes(ui,buf,0);
	}
	/**
	 * Only the low 32 bits of ui are written, with the lowest byte at offset.
	 */
	public static void uint2bytes(long ui,byte[] buf,int offset) {
		buf[offset++]=(byte) (ui&0xffl);
		buf[offset++]=(byte)((ui>>8)&0xffl);
		buf[offset++]=(byte)((ui>>16)&0xffl);
		buf[offset]=(byte)((ui>>24)&0xffl);				
	}
	public static byte[] ushort2bytes(int us){
		byte[] buf=new byte[2];
		ushort2bytes(us,buf,0);
		return buf;
	}
	public static void ushort2bytes(int us,byte[] buf) {
		ushort2bytes(us,buf,0) ;
	}
	public static void ushort2bytes(int us,byte[] buf,int offset) {
		buf[offset++]=(byte) (us&0xff);
		buf[offset]=(byte) ((us >> 8)&0xff);
	}
	
}
