/*
 * Produces one C# type manager file per type from a single template in this package's source
 * directory. Each file goes into the directory named by the sole command-line argument. The
 * constructor checks both directories and reads the template. run then generates the eight
 * fixed-width integers and five other primitives, each described by a Config whose names and C#
 * type generateTypeManager substitutes into the template. The template text is loaded once and
 * reused for every file.
 */
package at.dortevan.mutabor.serialization.typeManagers.generators;

import at.dortevan.tools.io.IoTools;
import at.dortevan.tools.io.StringTools;

import java.io.File;
import java.io.IOException;

public class DotnetTypeManagerGenerator {
	/**
	 * This path is resolved against the working directory, so the tool has to run from the project
	 * root to find cs_template.txt.
	 */
	File inputDirectory = new File("src/main/java/" + getClass().getPackage().getName().replace('.', '/'));
	File outputDirectory;
	String template;

	public DotnetTypeManagerGenerator(String args[]) throws IOException {
		System.out.println("input dir: " + inputDirectory);
		if (!inputDirectory.isDirectory())
			throw new IOException("Not a directory: " + inputDirectory);
		if (args.length != 1)
			throw new RuntimeException("syntax: ... <output dir>");
		outputDirectory = new File(args[0]);
		System.out.println("output dir: " + outputDirectory);
		if (!outputDirectory.isDirectory())
			throw new IOException("Not a directory: " + outputDirectory);
		template = IoTools.readTextFile(new File(inputDirectory, "cs_template.txt"));
	}

	private void run() throws IOException {
		generateIntegerTypeManagers();
		generatePrimitiveTypeManagers();
	}

	class Config {
		String typeName, csType;
		String[] imports;
	}

	private void generateIntegerTypeManagers() throws IOException {
		for (int size : new int[] { 8, 16, 32, 64 }) {
			for (boolean signed : new boolean[] { true, false }) {
				Config config = new Config();
				config.typeName = (signed ? "int" : "uint") + size;
				// Maps width and signedness onto a C# keyword: for example, size 8 unsigned gives
				// "byte" and signed 8 gives "sbyte". The default branch is reached only if another
				// width is added to the array above.
				switch (size) {
				case 8:
					config.csType = signed ? "sbyte" : "byte";
					break;
				case 16:
					config.csType = signed ? "short" : "ushort";
					break;
				case 32:
					config.csType = signed ? "int" : "uint";
					break;
				case 64:
					config.csType = signed ? "long" : "ulong";
					break;
				default:
					throw new RuntimeException("size: " + size);
				}
				generateTypeManager(config);
			}
		}
	}

	void generatePrimitiveTypeManagers() throws IOException {
		generateBooleanTypeManager();
		generateStringTypeManager();
		generateFloatTypeManager();
		generateDoubleTypeManager();
		generateExtendedTypeManager();
	}

	private void generateBooleanTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "boolean";
		config.csType = "bool";
		generateTypeManager(config);
	}

	private void generateStringTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "string";
		config.csType = "string";
		generateTypeManager(config);
	}

	private void generateFloatTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "float";
		config.csType = "float";
		generateTypeManager(config);
	}

	private void generateDoubleTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "double";
		config.csType = "double";
		generateTypeManager(config);
	}

	private void generateExtendedTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "extended";
		config.csType = "decimal";
		generateTypeManager(config);
	}

	private void generateTypeManager(Config config) throws IOException {
		String upperCaseName = StringTools.capitalize(config.typeName);
		String managerClassName = upperCaseName + "TypeManager";
		File file = new File(outputDirectory, managerClassName + ".cs");
		// This stays empty because no Config here sets imports. With imports {"A","B"} it would
		// become "\nusing A;\nusing B;\n", with the newline added once, before the first entry.
		String imports = "";
		if (config.imports != null) {
			boolean first = true;
			for (String importElement : config.imports) {
				imports += (first ? "\n" : "") + "using " + importElement + ";\n";
				first = false;
			}
		}
		// Every occurrence of each semicolon-terminated placeholder is replaced, so "@csType;" may
		// appear several times in the template.
		String content = template
			.replace("@upperCaseName;", upperCaseName)
			.replace("@lowerCaseName;", config.typeName)
			.replace("@csType;", config.csType)
			.replace("@imports;", imports);
		IoTools.writeIfNecessary(file, content);
	}

	/**
	 * Prints the stack trace and exits with status 1 on any exception from the argument checks,
	 * template reading or writing.
	 */
	public static void main(String[] args) {
		try {
			new DotnetTypeManagerGenerator(args).run();
		} catch (Exception exc) {
			exc.printStackTrace();
			System.exit(1);
		}
	}
}
