/*
 * Each generator's main takes the output folder and writes thirteen type manager sources for one
 * target: Java, C++ headers and code, C# or Swift. Every test counts the files per extension,
 * checks that no @name; placeholder is left and looks for expected snippets in one named file. The
 * Java test also compiles all generated sources against the running class path.
 */
package at.dortevan.mutabor.serialization.typeManagers.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each generator as its command line does, from the project root, into a temporary folder.
 */
public class GeneratorsTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Checks that every file with this extension was written, that none keeps a placeholder and
	 * that the given file holds each of the given texts.
	 */
	private void assertWritten(String extension, int count, String fileName, String... texts) throws IOException {
		// Counting is per extension, so .h and .cpp files are checked separately.
		File[] files = folder.getRoot().listFiles((dir, name) -> name.endsWith(extension));
		assertEquals(count, files.length);
		for (File file : files)
			assertFalse(file.getName(), Files.readString(file.toPath()).matches("(?s).*@\\w+;.*"));
		String content = Files.readString(new File(folder.getRoot(), fileName).toPath());
		for (String text : texts)
			assertTrue(fileName + " lacks " + text, content.contains(text));
	}

	@Test
	public void javaManagersCompileAgainstTheLibrary() throws IOException {
		JavaTypeManagerGenerator.main(new String[] { folder.getRoot().getPath() });
		assertWritten(".java", 13, "Uint16TypeManager.java", "class Uint16TypeManager extends TypeManager<Integer>",
				"Serializer.writeUint16(value, out)", "super(TypeId.Uint16)");
		// The second call counts the same thirteen files again and checks a different file, which
		// must import BigDecimal.
		assertWritten(".java", 13, "ExtendedTypeManager.java", "import java.math.BigDecimal;");

		File classes = folder.newFolder("classes");
		// The test's own class path holds the library, so the generated sources can resolve
		// TypeManager, Serializer and TypeId.
		String[] arguments = { "-cp", System.getProperty("java.class.path"), "-d", classes.getPath() };
		File[] sources = folder.getRoot().listFiles((dir, name) -> name.endsWith(".java"));
		// The compiler options come first and each generated source path is appended after them.
		String[] all = Arrays.copyOf(arguments, arguments.length + sources.length);
		for (int i = 0; i < sources.length; i++)
			all[arguments.length + i] = sources[i].getPath();
		// Null streams make the compiler use System.in, System.out and System.err; a result of 0
		// means every file compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, all));
	}

	@Test
	public void cppHeadersAndCode() throws IOException {
		CppTypeManagerGenerator.main(new String[] { folder.getRoot().getPath() });
		assertWritten(".h", 13, "StringTypeManager.h", "class StringTypeManager", "std::string createFromStream");
		// Each header has a matching .cpp, also thirteen in all.
		assertWritten(".cpp", 13, "Uint8TypeManager.cpp", "Serializer::writeUint8(value, out)", "const uint8& value");
	}

	@Test
	public void dotnetManagers() throws IOException {
		DotnetTypeManagerGenerator.main(new String[] { folder.getRoot().getPath() });
		assertWritten(".cs", 13, "Uint64TypeManager.cs", "class Uint64TypeManager", "ulong CreateFromStream",
				"Serializer.WriteUint64(value, output)");
	}

	@Test
	public void swiftManagers() throws IOException {
		SwiftTypeManagerGenerator.main(new String[] { folder.getRoot().getPath() });
		assertWritten(".swift", 13, "BooleanTypeManager.swift", "class BooleanTypeManager", "-> Bool",
				"Serializer.writeBoolean(value, out)");
		// Extended maps to Float80 in Swift, and the file holds the Foundation import followed by
		// a blank line and a /// doc comment.
		assertWritten(".swift", 13, "ExtendedTypeManager.swift", "import Foundation\n\n/// ", "-> Float80");
	}
}
