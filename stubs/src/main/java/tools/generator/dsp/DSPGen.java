package tools.generator.dsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the M3 view definition (DSP) generator tools.generator.dsp.DSPGen of the M3 jar generatorV12_M9.jar
 * (built as lib/generatorV12_M9.jar of the core bundle), as MAK's DSPBuilder runs it:
 * <code>java -cp ...:generatorV12_M9.jar:...:&lt;M3 class path&gt; tools.generator.dsp.DSPGen -o &lt;dir&gt; -l &lt;view
 * definition folder&gt; &lt;name&gt;</code>. It finds &lt;name&gt;.xml in the folder or one of its sub-folders (a
 * ViewDefinition root element with its Fields/Field) and writes &lt;dir&gt;/&lt;name&gt;DSP.java: the class
 * mvx.dsp.obj.&lt;name&gt;DSP with the view's NAME, PROGRAM, PANEL and VERSION and an MvxString of its length per
 * field. On a failure it writes "Error: &lt;reason&gt;" to &lt;dir&gt;/DSPGen_E.log and ends with exit code 1.
 */
public final class DSPGen {

	private DSPGen() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 5 || !"-o".equals(args[0]) || !"-l".equals(args[2])) {
			System.err.println("Usage: DSPGen -o <output folder> -l <view definition folder> <name>");
			System.exit(2);
		}
		File log = new File(args[1], "DSPGen_E.log");
		log.delete();
		String name = args[4];
		String java;
		try {
			File xml = find(new File(args[3]), name + ".xml");
			if (xml == null) {
				throw new IllegalArgumentException("No view definition " + name + ".xml in " + args[3]);
			}
			java = generate(name, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement());
		} catch (Exception e) {
			write(log, "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()) + "\n");
			System.exit(1);
			return;
		}
		write(new File(args[1], name + "DSP.java"), java);
	}

	private static String generate(String name, Element view) {
		if (!"ViewDefinition".equals(view.getTagName())) {
			throw new IllegalArgumentException(name + ".xml is not a view definition");
		}
		StringBuilder java = new StringBuilder("package mvx.dsp.obj;\n\nimport mvx.runtime.MvxString;\n\n");
		java.append("/**\n * Panel ").append(name).append(", generated from the view definition ").append(name).append(".xml\n */\n");
		java.append("public class ").append(name).append("DSP {\n\n");
		String[] constants = {"NAME", "name", "PROGRAM", "program", "PANEL", "panel", "VERSION", "version"};
		for (int i = 0; i < constants.length; i += 2) {
			java.append("\tpublic static final String ").append(constants[i]).append(" = \"").append(view.getAttribute(constants[i + 1]))
				.append("\";\n");
		}
		NodeList fields = view.getElementsByTagName("Field");
		if (fields.getLength() > 0) {
			java.append('\n');
		}
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			java.append("\tpublic MvxString ").append(field.getAttribute("name")).append(" = new MvxString(")
				.append(Integer.parseInt(field.getAttribute("length"))).append(");\n");
		}
		return java.append("}\n").toString();
	}

	private static File find(File folder, String fileName) {
		File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().equals(fileName)) {
				return file;
			}
		}
		for (File file : files) {
			File found = file.isDirectory() ? find(file, fileName) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void write(File file, String text) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(text);
		}
	}
}
