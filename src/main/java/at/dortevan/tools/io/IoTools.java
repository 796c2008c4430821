package at.dortevan.tools.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file text reading and writing in UTF-8.
 */
public final class IoTools {
	public static String readTextFile(File file) throws IOException {
		return Files.readString(file.toPath(), Charsets.UTF8);
	}

	/**
	 * Leaves the file untouched when it already holds exactly this text, so its date stays too.
	 */
	public static void writeIfNecessary(File file, String content) throws IOException {
		if (file.isFile() && readTextFile(file).equals(content))
			return;
		Files.writeString(file.toPath(), content, Charsets.UTF8);
	}

	private IoTools() {
	}
}
