/*
 * Generates one Swift type manager file per type from a template in this package's source
 * directory, writing each file into the single directory passed on the command line. run first
 * emits the eight fixed-width integers, whose Swift types keep the same width and sign, and then
 * five other primitives. Each type is a Config that generateTypeManager substitutes into the
 * shared template. The template is read once in the constructor and reused for all thirteen files.
 */
package at.dortevan.mutabor.serialization.typeManagers.generators;

import at.dortevan.tools.io.IoTools;
import at.dortevan.tools.io.StringTools;

import java.io.File;
import java.io.IOException;

public class SwiftTypeManagerGenerator
{
	File inputDir, outputDir;
	String template;

	public SwiftTypeManagerGenerator(String[] args) throws IOException
	{
		if (args.length != 1)
		{
			System.err.println("Syntax: ... <output dir>");
			System.exit(1);
		}

		// This path is resolved relative to the working directory, so the tool must run from the
		// project root to find swift_template.txt.
		inputDir = new File("src/main/java/" + getClass().getPackage().getName().replace('.', '/'));
		outputDir = new File(args[0]);
		System.out.println("dir: " + inputDir);
		if (!inputDir.isDirectory())
			throw new IOException("Not a directory: " + inputDir);
		template = IoTools.readTextFile(new File(inputDir, "swift_template.txt"));
	}

	private void run() throws IOException
	{
		generateIntegerTypeManagers();
		generatePrimitiveTypeManagers();
	}

	class Config
	{
		String typeName, swiftType;
		String[] imports;
	}
	private void generateIntegerTypeManagers() throws IOException
	{
		for (int size : new int[] { 8, 16, 32, 64 })
		{
			for (boolean signed : new boolean[] { true, false })
			{
				Config config = new Config();
				config.typeName = (signed ? "int" : "uint") + size;
				// Only the case of the leading letter differs from typeName: for example, signed
				// 32 gives "int32" and "Int32".
				config.swiftType = (signed ? "Int" : "UInt") + size;
				generateTypeManager(config);
			}
		}
	}

	void generatePrimitiveTypeManagers() throws IOException
	{
		generateBooleanTypeManager();
		generateStringTypeManager();
		generateFloatTypeManager();
		generateDoubleTypeManager();
		generateExtendedTypeManager();
	}

	private void generateBooleanTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "boolean";
		config.swiftType = "Bool";
		generateTypeManager(config);
	}

	private void generateStringTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "string";
		config.swiftType = "String";
		generateTypeManager(config);
	}

	private void generateFloatTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "float";
		config.swiftType = "Float";
		generateTypeManager(config);
	}

	private void generateDoubleTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "double";
		config.swiftType = "Double";
		generateTypeManager(config);
	}

	private void generateExtendedTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "extended";
		config.swiftType = "Float80";
		generateTypeManager(config);
	}

	private void generateTypeManager(Config config) throws IOException
	{
		String upperCaseName = StringTools.capitalize(config.typeName);
		String managerClassName = upperCaseName + "TypeManager";
		File file = new File(outputDir, managerClassName + ".swift");
		// This stays empty because no Config here sets imports. A non-null list would add one
		// "import X;" line per entry, with the first line preceded by a newline.
		String imports = "";
		if (config.imports != null)
		{
			boolean first = true;
			for (String importElement : config.imports)
			{
				imports += (first ? "\n" : "") + "import " + importElement + ";\n";
				first = false;
			}
		}
		// Each semicolon-terminated placeholder is replaced at every place it occurs in the
		// template.
		String content = template
				.replace("@upperCaseName;", upperCaseName)
				.replace("@lowerCaseName;", config.typeName)
				.replace("@swiftType;", config.swiftType)
				.replace("@imports;", imports);
		IoTools.writeIfNecessary(file, content);
	}

	/**
	 * Any exception is printed with its stack trace and the process exits with status 1. An
	 * argument count error has already exited inside the constructor.
	 */
	public static void main(String[] args)
	{
		try
		{
			new SwiftTypeManagerGenerator(args).run();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			System.exit(1);
		}
	}
}
