/*
 * Adds and removes the MAK builders in a project's build spec, working on the project given to
 * setProject. configure acts only on Java projects: it first drops any MAK builders already
 * listed, then puts the DSP and Out generators just before the Java builder and the post processor
 * just after it. deconfigure drops the three and keeps the other builders in their order.
 */
package com.galtarel.mak.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;

/**
 * The nature of MAK configuration and component projects. On Java projects it adds the MAK
 * builders: the DSP and Out generators before the Java builder, the program post processor
 * after it.
 */
public final class MAKProjectNature implements IProjectNature {

	/** The id of the nature. */
	public static final String MAK_NATURE = "com.galtarel.mak.core.maknature";

	/** Generates the DSP classes of view definitions. */
	public static final String DSP_BUILDER = "com.galtarel.mak.ui.dspBuilder";

	/** Generates the Java classes of Out interfaces. */
	public static final String OUT_BUILDER = "com.galtarel.mak.ui.outBuilder";

	/** Checks the compiled programs. */
	public static final String PROGRAM_POSTPROCESSOR = "com.galtarel.mak.ui.programPostprocessor";

	private IProject m_project;

	public void configure() throws CoreException {
		if (!m_project.hasNature(JavaCore.NATURE_ID)) {
			return;
		}
		IProjectDescription description = m_project.getDescription();
		// Removing the MAK builders first keeps a repeated configure from listing them twice.
		List<ICommand> commands = getCommandsWithoutMAKBuilders(description);
		int javaBuilder = 0;
		// When no Java builder is listed, javaBuilder ends at commands.size(), so all MAK builders
		// are appended.
		while (javaBuilder < commands.size() && !JavaCore.BUILDER_ID.equals(commands.get(javaBuilder).getBuilderName())) {
			javaBuilder++;
		}
		// The post processor goes in first, while javaBuilder still points at the Java builder,
		// because the two inserts below shift it right. Example: [A, Java, B] gives index 1, so
		// Post goes in at 2, then Out and DSP at 1, ending as [A, DSP, Out, Java, Post, B].
		// Without a Java builder, [A] becomes [A, DSP, Out, Post].
		commands.add(Math.min(javaBuilder + 1, commands.size()), newCommand(description, PROGRAM_POSTPROCESSOR));
		commands.add(javaBuilder, newCommand(description, OUT_BUILDER));
		commands.add(javaBuilder, newCommand(description, DSP_BUILDER));
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		m_project.setDescription(description, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription description = m_project.getDescription();
		// Unlike configure, this runs on projects of any nature.
		List<ICommand> commands = getCommandsWithoutMAKBuilders(description);
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		m_project.setDescription(description, null);
	}

	private static List<ICommand> getCommandsWithoutMAKBuilders(IProjectDescription description) {
		List<String> makBuilders = Arrays.asList(DSP_BUILDER, OUT_BUILDER, PROGRAM_POSTPROCESSOR);
		List<ICommand> commands = new ArrayList<ICommand>();
		for (ICommand command : description.getBuildSpec()) {
			if (!makBuilders.contains(command.getBuilderName())) {
				commands.add(command);
			}
		}
		return commands;
	}

	private static ICommand newCommand(IProjectDescription description, String builder) {
		ICommand command = description.newCommand();
		command.setBuilderName(builder);
		return command;
	}

	public IProject getProject() {
		return m_project;
	}

	public void setProject(IProject project) {
		m_project = project;
	}
}
