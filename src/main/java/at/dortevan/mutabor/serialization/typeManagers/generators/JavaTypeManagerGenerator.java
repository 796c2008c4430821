/*
 * Writes one Java type manager source per type by filling a template from this package's source
 * directory and saving it under the directory given as the single argument. run generates the
 * eight integer types and then five other primitives. Each type gets a Config holding its name,
 * the primitive type, the boxed class and any extra imports, which generateTypeManager splices
 * into the template. Unsigned widths below 64 are held in the next larger signed Java primitive.
 */
package at.dortevan.mutabor.serialization.typeManagers.generators;

import at.dortevan.tools.io.IoTools;
import at.dortevan.tools.io.StringTools;

import java.io.File;
import java.io.IOException;

public class JavaTypeManagerGenerator
{
	File inputDir, outputDir;
	String template;

	public JavaTypeManagerGenerator(String[] args) throws IOException
	{
		// A wrong argument count prints the usage and exits the JVM with status 1 directly,
		// instead of throwing to main.
		if (args.length != 1)
		{
			System.err.println("Syntax: ... <output dir>");
			System.exit(1);
		}

		// This path is resolved against the working directory, so java_template.txt is found only
		// when the tool runs from the project root.
		inputDir = new File("src/main/java/" + getClass().getPackage().getName().replace('.', '/'));
		outputDir = new File(args[0]);
		System.out.println("dir: " + inputDir);
		if (!inputDir.isDirectory())
			throw new IOException("Not a directory: " + inputDir);
		template = IoTools.readTextFile(new File(inputDir, "java_template.txt"));
	}

	private void run() throws IOException
	{
		generateIntegerTypeManagers();
		generatePrimitiveTypeManagers();
	}

	class Config
	{
		String typeName, javaType, javaClass;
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
				// Unsigned widths below 64 are doubled: uint8 gives 16, mapped to short/Short, and
				// uint32 gives 64, mapped to long/Long. uint64 keeps 64 and also maps to long.
				// Signed widths map one to one, so no case reaches the default branch.
				int javaSize = size;
				if (!signed && size < 64)
					javaSize *= 2;
				switch (javaSize)
				{
				case 8:
					config.javaType = "byte";
					config.javaClass = "Byte";
					break;
				case 16:
					config.javaType = "short";
					config.javaClass = "Short";
					break;
				case 32:
					config.javaType = "int";
					config.javaClass = "Integer";
					break;
				case 64:
					config.javaType = "long";
					config.javaClass = "Long";
					break;
				default:
					throw new RuntimeException("javaSize: " + javaSize);
				}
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
		config.javaType = "boolean";
		config.javaClass = "Boolean";
		generateTypeManager(config);
	}

	private void generateStringTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "string";
		config.javaType = "String";
		config.javaClass = "String";
		generateTypeManager(config);
	}

	private void generateFloatTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "float";
		config.javaType = "float";
		config.javaClass = "Float";
		generateTypeManager(config);
	}

	private void generateDoubleTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "double";
		config.javaType = "double";
		config.javaClass = "Double";
		generateTypeManager(config);
	}

	private void generateExtendedTypeManager() throws IOException
	{
		Config config = new Config();
		config.typeName = "extended";
		config.javaType = "BigDecimal";
		config.javaClass = "BigDecimal";
		// This is the only Config in this class with imports. generateTypeManager renders it as
		// "\nimport java.math.BigDecimal;\n" because BigDecimal is not in java.lang.
		config.imports = new String[] { "java.math.BigDecimal" };
		generateTypeManager(config);
	}

	private void generateTypeManager(Config config) throws IOException
	{
		String upperCaseName = StringTools.capitalize(config.typeName);
		String managerClassName = upperCaseName + "TypeManager";
		File file = new File(outputDir, managerClassName + ".java");
		String imports = "";
		if (config.imports != null)
		{
			boolean first = true;
			for (String importElement : config.imports)
			{
				// A leading newline is added only before the first import, and each import line
				// ends with its own newline.
				imports += (first ? "\n" : "") + "import " + importElement + ";\n";
				first = false;
			}
		}
		// String.replace changes every occurrence. The separate @javaType; and @javaClass;
		// placeholders let the template use the primitive form and the boxed form independently.
		String content = template
				.replace("@upperCaseName;", upperCaseName)
				.replace("@lowerCaseName;", config.typeName)
				.replace("@javaType;", config.javaType)
				.replace("@javaClass;", config.javaClass)
				.replace("@imports;", imports);
		IoTools.writeIfNecessary(file, content);
	}

	public static void main(String[] args)
	{
		try
		{
			new JavaTypeManagerGenerator(args).run();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			System.exit(1);
		}
	}
}
