/*
 * Writes one table definition source and a properties file naming the output, class and source
 * paths, then runs the generator's main on it. It then checks that tables.dic maps the table name
 * to the definition's description.
 */
package com.galtarel.mak.util.generators;

import static org.junit.Assert.assertEquals;

import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryGeneratorTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void generatesTheTablesDictionaryFromTheTableDefinitions() throws Exception {
		File source = m_folder.newFolder("src");
		FileUtils.writeStringToFile(new File(source, "mvx/db/def/DMITMAS.java"),
				"package mvx.db.def;\nclass DMITMAS {\n  String fileDescription = \"Item master\";\n}\n", "UTF-8");
		File output = new File(m_folder.getRoot(), "dictionaries");
		File parameters = m_folder.newFile("dictionary.properties");
		// One key=value per line, each path absolute so it does not depend on the working
		// directory.
		FileUtils.writeStringToFile(parameters, "output_path=" + output.getAbsolutePath() + "\nclass_path="
				+ m_folder.getRoot().getAbsolutePath() + "\nsource_path=" + source.getAbsolutePath() + "\n", "UTF-8");

		DictionaryGenerator.main(new String[] { parameters.getAbsolutePath() });

		MvxLanguage tables = MvxLanguageManager.load(new File(output, "tables.dic"));
		// The class DMITMAS gives the key "MITMAS", without its leading D.
		assertEquals("Item master", tables.get("MITMAS"));
	}

}
