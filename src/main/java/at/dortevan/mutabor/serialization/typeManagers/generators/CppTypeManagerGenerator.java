/*
 * Generates C++ type manager sources by filling two text templates, read once from this package's
 * source directory, with per-type names. For each type it writes a header and a source file into
 * the directory given as the only command-line argument. The constructor checks both directories
 * and loads the templates. run then goes through the eight fixed-width integer types and five
 * other primitives, building a Config for each that generateTypeManager turns into files. The
 * templates are shared read-only state, so the constructor has to finish before any generation
 * call.
 */
package at.dortevan.mutabor.serialization.typeManagers.generators;

import at.dortevan.tools.io.IoTools;
import at.dortevan.tools.io.StringTools;

import java.io.File;
import java.io.IOException;

public class CppTypeManagerGenerator {
	/**
	 * This relative path is resolved against the working directory, so the generator has to be
	 * launched from the project root for the template files to be found.
	 */
	File inputDirectory = new File("src/main/java/" + getClass().getPackage().getName().replace('.', '/'));
	File outputDirectory;
	String headerTemplate, codeTemplate;

	public CppTypeManagerGenerator(String[] args) throws IOException {
		System.out.println("input dir: " + inputDirectory);
		if (!inputDirectory.isDirectory())
			throw new IOException("Not a directory: " + inputDirectory);
		if (args.length != 1)
			throw new RuntimeException("syntax: ... <output dir>");
		outputDirectory = new File(args[0]);
		System.out.println("output dir: " + outputDirectory);
		if (!outputDirectory.isDirectory())
			throw new IOException("Not a directory: " + outputDirectory);
		headerTemplate = IoTools.readTextFile(new File(inputDirectory, "cpp_header_template.txt"));
		codeTemplate = IoTools.readTextFile(new File(inputDirectory, "cpp_code_template.txt"));
	}

	private void run() throws IOException {
		generateIntegerTypeManagers();
		generatePrimitiveTypeManagers();
	}

	class Config
	{
		String typeName, cppType;
		String[] imports;
	}

	private void generateIntegerTypeManagers() throws IOException {
		for (int size : new int[] { 8, 16, 32, 64 }) {
			for (boolean signed : new boolean[] { true, false }) {
				Config config = new Config();
				// Both names are the same here: for example, size 16 unsigned gives "uint16" as
				// the type name and as the C++ type. The loops yield eight Configs in the order
				// int8, uint8, int16, uint16 and so on.
				config.typeName = config.cppType = (signed ? "int" : "uint") + size;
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
		config.cppType = "bool";
		generateTypeManager(config);
	}

	private void generateStringTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "string";
		config.cppType = "std::string";
		generateTypeManager(config);
	}

	private void generateFloatTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "float";
		config.cppType = "float";
		generateTypeManager(config);
	}

	private void generateDoubleTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "double";
		config.cppType = "double";
		generateTypeManager(config);
	}

	private void generateExtendedTypeManager() throws IOException {
		Config config = new Config();
		config.typeName = "extended";
		config.cppType = "long double";
		generateTypeManager(config);
	}

	private void generateTypeManager(Config config) throws IOException {
		String upperCaseName = StringTools.capitalize(config.typeName);
		String managerClassName = upperCaseName + "TypeManager";
		File headerFile = new File(outputDirectory, managerClassName + ".h");
		File codeFile = new File(outputDirectory, managerClassName + ".cpp");
		// No Config built in this class sets imports, so this stays empty and the @imports;
		// placeholder is removed from both files.
		String imports = "";
		if (config.imports != null) {
			boolean first = true;
			for (String importElement : config.imports) {
				imports += (first ? "\n" : "") + "using " + importElement + ";\n";
				first = false;
			}
		}
		// String.replace substitutes every occurrence, and the trailing semicolon is part of each
		// placeholder, so the templates must spell them exactly, as in "@cppType;".
		String header = headerTemplate
			.replace("@upperCaseName;", upperCaseName)
			.replace("@lowerCaseName;", config.typeName)
			.replace("@cppType;", config.cppType)
			.replace("@imports;", imports);
		String code = codeTemplate
			.replace("@upperCaseName;", upperCaseName)
			.replace("@lowerCaseName;", config.typeName)
			.replace("@cppType;", config.cppType)
			.replace("@imports;", imports);
		IoTools.writeIfNecessary(headerFile, header);
		IoTools.writeIfNecessary(codeFile, code);
	}

	/**
	 * Any failure, including a wrong argument count, prints its stack trace and ends the process
	 * with status 1.
	 */
	public static void main(String[] args) {
		try {
			new CppTypeManagerGenerator(args).run();
		} catch (Exception exc) {
			exc.printStackTrace();
			System.exit(1);
		}
	}
}
