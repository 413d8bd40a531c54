package tools.dev.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the M3 OUT generator tools.dev.generator.Main of the M3 jar generatorV12.jar (built as
 * lib/generatorV12.jar of the core bundle), as MAK's OutBuilder runs it:
 * <code>java -cp generatorV12.jar:...:&lt;M3 class path&gt; tools.dev.generator.Main -metadataprovider &lt;class&gt;
 * -template &lt;tpl&gt; -model &lt;mdl&gt; -outdirectory &lt;dir&gt; -xmllib &lt;folder&gt; -outname &lt;name&gt;</code>.
 * It reads the Out interface XML &lt;folder&gt;/&lt;name&gt;.xml (Base/OutDatas/OutData with RecordFormats/RecordFormat
 * and their Fields/Field) and writes the OUT object &lt;dir&gt;/&lt;name&gt;.java of package mvx.out.obj: a subclass of
 * mvx.runtime.OUTObject with VERSION (the release), a public variable per field (Char: MvxString of its length;
 * Decimal: int, long above 9 digits, double with decimals), a Database per referenced table and a method per record
 * format writing its stream, newEvent() for a Header, each field with its reference and value, and newLine().
 * The metadata provider, template and model name the maker's generator parts and are not read. Exit code 1 on an
 * unreadable model.
 */
public final class Main {

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		String name = options.get("-outname");
		if (name == null || options.get("-xmllib") == null || options.get("-outdirectory") == null) {
			System.err.println("Usage: Main ... -outdirectory <dir> -xmllib <folder> -outname <name>");
			System.exit(2);
		}
		String java;
		try {
			java = generate(name, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(options.get("-xmllib"), name + ".xml")).getDocumentElement());
		} catch (Exception e) {
			System.err.println("Failed to generate " + name + ": " + e);
			System.exit(1);
			return;
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(options.get("-outdirectory"), name + ".java")),
			StandardCharsets.UTF_8)) {
			out.write(java);
		}
	}

	private static String generate(String name, Element base) {
		Element outData = child(child(base, "OutDatas"), "OutData");
		Map<String, String> variables = new LinkedHashMap<String, String>();
		List<String> databases = new ArrayList<String>();
		StringBuilder methods = new StringBuilder();
		for (Element format : children(child(outData, "RecordFormats"), "RecordFormat")) {
			methods.append("\n\tpublic void ").append(format.getAttribute("Name")).append("() {\n");
			methods.append("\t\tstream(\"").append(format.getAttribute("StreamName")).append("\");\n");
			if ("Header".equals(format.getAttribute("RecordFormattype"))) {
				methods.append("\t\tnewEvent();\n");
			}
			for (Element field : children(child(format, "Fields"), "Field")) {
				String variable = field.getAttribute("Name");
				if (!variables.containsKey(variable)) {
					variables.put(variable, declaration(field));
				}
				methods.append("\t\tfield(\"").append(variable).append("\")");
				String file = field.getAttribute("ReferenceFile");
				if (file.length() > 0) {
					if (!databases.contains(file)) {
						databases.add(file);
					}
					methods.append(".reference(").append(file).append(", \"").append(field.getAttribute("ReferenceField")).append("\")");
				}
				methods.append(".value(").append(variable).append(");\n");
			}
			methods.append("\t\tnewLine();\n\t}\n");
		}

		StringBuilder java = new StringBuilder("package mvx.out.obj;\n\nimport mvx.runtime.MvxString;\nimport mvx.runtime.OUTObject;\n\n");
		java.append("/**\n * OUT object ").append(name).append(", generated from ").append(name).append(".xml\n */\n");
		java.append("public class ").append(name).append(" extends OUTObject {\n\n");
		java.append("\tpublic static final String VERSION = \"").append(outData.getAttribute("Release")).append("\";\n\n");
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			java.append("\tpublic ").append(variable.getValue().replace("%", variable.getKey())).append(";\n");
		}
		for (String database : databases) {
			java.append("\n\tprivate Database ").append(database).append(";");
		}
		java.append("\n\n\tpublic ").append(name).append("() {\n");
		for (String database : databases) {
			java.append("\t\t").append(database).append(" = getDatabase(\"").append(database).append("\");\n");
		}
		return java.append("\t}\n").append(methods).append("}\n").toString();
	}

	/*
	 * The declaration of the variable of a field, % standing for its name.
	 */
	private static String declaration(Element field) {
		int length = Integer.parseInt(field.getAttribute("Length"));
		if (!"Decimal".equals(field.getAttribute("Datatype"))) {
			return "MvxString % = new MvxString(" + length + ")";
		}
		String decimals = field.getAttribute("Decimals");
		if (decimals.length() > 0 && Integer.parseInt(decimals) > 0) {
			return "double %";
		}
		return length > 9 ? "long %" : "int %";
	}

	private static Element child(Element parent, String name) {
		List<Element> children = children(parent, name);
		if (children.isEmpty()) {
			throw new IllegalArgumentException(parent.getTagName() + " has no " + name);
		}
		return children.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
