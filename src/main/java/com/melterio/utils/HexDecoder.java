package com.melterio.utils;

/**
 * Converts between bytes and their hex text, two lower-case digits a byte.
 */
public final class HexDecoder {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private HexDecoder() {
	}

	/**
	 * @param theBytes
	 * @return the bytes as lower-case hex, two digits a byte
	 */
	public static String encode(final byte[] theBytes) {
		final StringBuilder hex = new StringBuilder(theBytes.length * 2);
		for (final byte b : theBytes) {
			// The shift sign-extends a negative byte, so the mask keeps only the low four bits:
			// 0xab >> 4 gives 0xfffffffa, and & 0x0f leaves 0xa.
			hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}

	/**
	 * @param theHex - hex text, two digits a byte, upper or lower case
	 * @return the bytes the text stands for
	 */
	public static byte[] decode(final String theHex) {
		// With an odd length the last digit is dropped, and a non-hex pair throws
		// NumberFormatException.
		final byte[] bytes = new byte[theHex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// "ff" parses to 255, and the cast wraps it to -1.
			bytes[i] = (byte) Integer.parseInt(theHex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
