package com.galtarel.mak.stubs.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Windows action marking remover tools/CmdIDSActionMarkRemover.exe of the core bundle (run through
 * the script of that name in stubs/src/main/tools), as MAK's IDSTool.clearActionMarkings runs it:
 * <code>CmdIDSActionMarkRemover.exe -ID &lt;input folder&gt; -OD &lt;output folder&gt; -FM &lt;member&gt; -TM &lt;member&gt;</code>.
 * It reads the source &lt;input folder&gt;/&lt;FM&gt;.* (.java first) and writes it as &lt;output folder&gt;/&lt;TM&gt; with
 * the same extension, without the markings of the Java editor's Mark as Added / Mark as Deleted: a line ending in
 * " \t\t//A\t&lt;A/N&gt; &lt;date&gt;" keeps its code, a line ending in " \t\t//D\t..." (code already commented out) is
 * left out. Line endings stay as they are. Exit code 1 when the member is not found.
 */
public final class ActionMarkRemover {

	private static final Pattern MARKING = Pattern.compile("(.*?) \t\t//([AD])\t[^\t\r\n]*(\r?\n|)");

	private ActionMarkRemover() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 8 || !"-ID".equals(args[0]) || !"-OD".equals(args[2]) || !"-FM".equals(args[4]) || !"-TM".equals(args[6])) {
			System.err.println("Usage: CmdIDSActionMarkRemover -ID <input folder> -OD <output folder> -FM <member> -TM <member>");
			System.exit(2);
		}
		File input = new File(args[1], args[5] + ".java");
		File[] members = new File(args[1]).listFiles((dir, name) -> name.startsWith(args[5] + "."));
		if (!input.isFile() && members != null && members.length > 0) {
			input = members[0];
		}
		if (!input.isFile()) {
			System.err.println("No member " + args[5] + " in " + args[1]);
			System.exit(1);
		}
		StringBuilder cleared = new StringBuilder();
		for (String line : new String(Files.readAllBytes(input.toPath()), StandardCharsets.ISO_8859_1).split("(?<=\n)")) {
			Matcher marking = MARKING.matcher(line);
			if (!marking.matches()) {
				cleared.append(line);
			} else if ("A".equals(marking.group(2))) {
				// an added line keeps its code and its line end, a deleted line goes with its marking
				cleared.append(marking.group(1)).append(marking.group(3));
			}
		}
		String extension = input.getName().substring(args[5].length());
		Files.write(new File(args[3], args[7] + extension).toPath(), cleared.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
