package com.galtarel.mak.util;

/**
 * Progress monitor of the MAK util library. A task is split into sub tasks, each using a
 * fraction of the total work and counting its own steps. Implemented on top of an
 * Eclipse progress monitor in the plug-in and by {@link MAKStandaloneProgressMonitor} in
 * the stand-alone tools.
 */
public interface ProgressMonitor {

	/**
	 * Starts the task.
	 * 
	 * @param name the name of the task
	 * @param totalWork the total amount of work of the task
	 */
	void beginTask(String name, int totalWork);

	/**
	 * Shows a new name for what is being done; the work and steps of the current sub task
	 * go on.
	 * 
	 * @param name the name to show
	 */
	void subTask(String name);

	/**
	 * Starts a sub task that uses a part of the total work.
	 * 
	 * @param name the name of the sub task
	 * @param fractionOfTotalUsed the amount of the total work that the sub task uses
	 */
	void subTask(String name, int fractionOfTotalUsed);

	/**
	 * Sets the number of steps of the current sub task.
	 * 
	 * @param totalSteps the number of steps
	 */
	void setSubTaskTotalSteps(int totalSteps);

	/**
	 * One step of the current sub task is done.
	 */
	void subTaskWorked();

	/**
	 * The current sub task is done: the rest of its work is counted as done.
	 */
	void subTaskDone();

	/**
	 * @return true if the user asked to cancel the task
	 */
	boolean isCanceled();

	/**
	 * The task is done.
	 */
	void done();

}
