package beans;

import java.util.zip.Checksum;

public class CRC16 implements Checksum {

	/** The CRC CCITT generator polynomial. */
	private static final int poly = 0x1021;
	private static final int[] table = new int[256];

	private int value = 0;

	/**
	 * Construct the lookup table for the CRC CCITT generator polynomial.
	 */
	static {
		int i, j, c;
		for (i = 0; i < 256; ++i) {
			// Puts the byte in the high 8 bits of a 16-bit register, then shifts out 8 bits
			// MSB-first, XORing in the polynomial whenever bit 15 is set.
			c = (i << 8);
			for (j = 0; j < 8; ++j) {
				if ((c & 0x8000) == 0x8000) {
					c = (c << 1) ^ poly;
				} else {
					c = (c << 1);
				}
			}
			// Bits above 16 build up from the left shifts and are masked off here, so every entry
			// lies in 0..0xFFFF.
			table[i] = c & 0xFFFF;
		}
	}

	public CRC16() {
	
	}

	/**
	 * Updates the CRC with <code>len</code> bytes from the buffer, starting
	 * at offset <code>off</code>.
	 */
	private int update(int current, byte[] buf, int off, int len) {
		int temp, res;
		int i;
		for (i = off; i < off + len; ++i) {
			temp = buf[i] & 0xFF;
			// Table-driven MSB-first step: the top byte of the CRC XOR the input byte picks the
			// entry, and the rest of the CRC shifts up by one byte.
			res = ((current << 8) ^ table[((current >> 8) ^ temp) & 0xFF]);
			current = (res & 0xFFFF);
		}
		return current;
	}

	/**
	 * 
	 * @return le tableau pour générer la CRC
	 */
	public static int[] getTable() {
		// Returns the live table array, so any write by a caller changes every later checksum.
		return table;
	}

	@Override
	public long getValue() {
		return value;
	}

	@Override
	public void reset() {
		this.value = 0;
	}

	@Override
	public void update(int b) {
		// Only the low 8 bits of b take part, as Checksum.update(int) requires.
		byte temp[] = { (byte) (b & 0xFF) };
		this.value = update(this.value, temp, 0, 1);		
	}

	@Override
	public void update(byte[] buf) {
		this.value = update(this.value, buf, 0, buf.length);
		
	}

	@Override
	public void update(byte[] buf, int offset, int len) {
		this.value = update(this.value, buf, offset, len);
		
	}

}
