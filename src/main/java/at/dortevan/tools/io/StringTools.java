package at.dortevan.tools.io;

/**
 * Small string helpers for printing bytes and building names.
 */
public final class StringTools {
	private static final char[] HexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits, e.g. (byte) 0xAB gives "AB" and 1 gives "01".
	 */
	public static String hexByte(byte value) {
		return new String(new char[] { HexDigits[(value >> 4) & 0xF], HexDigits[value & 0xF] });
	}

	/**
	 * The first letter in upper case, the rest unchanged, e.g. "uint16" gives "Uint16".
	 */
	public static String capitalize(String value) {
		if (value.isEmpty())
			return value;
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	private StringTools() {
	}
}
