package at.dortevan.tools.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Explicit charsets for protocols and file formats that fix their encoding.
 */
public final class Charsets {
	public static final Charset UTF8 = StandardCharsets.UTF_8;

	private Charsets() {
	}
}
