/*
 * Runs the project's Ant build file as a UI instruction, writes progress to the shared console
 * writer, then refreshes the project so the build output is seen. The progress monitor is split
 * into two equal parts of 1000 units, one for the Ant run and one for the refresh. A missing build
 * file or a CoreException is logged to the console and rethrown wrapped in a MAKException.
 */
package com.galtarel.mak.ui.views.navigator.jobs;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractUserUIInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class BuildProjectJob extends AbstractUserUIInstruction {

	private final Project m_project;

	public BuildProjectJob(final Project project) {
		super("Building project " + project.getName());
		m_project = project;
	}

	public IStatus run(Context context, IProgressMonitor pm)
			throws MAKException {
		final ConsoleWriter console = UIConsoleWriter2.getInstance();
		try {
			// 2000 units in total, so each of the two SubProgressMonitor calls below takes exactly
			// half.
			pm.beginTask("Build", 1000 * 2);
			IFile buildFile = m_project.getDebugProject()
					.getFile("build.xml");
			// The path is resolved before the existence check so the console and the error message
			// can name the file that was looked for.
			String location = buildFile.getRawLocation().toOSString();

			console.info("Building project " + m_project.getName());
			console.info(" - using " + location);

			if (!buildFile.exists()) {
				throw new MAKException("Build file " + location
						+ " does not exist.");
			}
			AntRunner runner = new AntRunner();
			runner.setBuildFileLocation(location);
			runner.run(new SubProgressMonitor(pm, 1000));

			// Reached only when the Ant run returns normally; if Ant throws a CoreException, the
			// refresh is skipped.
			m_project.refresh(new SubProgressMonitor(pm, 1000));

			console.info("Build OK");
		} catch (MAKException e) {
			console.error(e.getMessage());
			// This also catches the missing-file exception thrown above, so that message is logged
			// once and then wrapped again.
			throw new MAKException("Build job failed", e);
		} catch (CoreException e) {
			console.error(e.getMessage());
			throw new MAKException("Build job failed", e);
		} finally {
			// Runs on success and failure alike, so the monitor is always finished.
			pm.done();
		}
		return OK;
	}
}
