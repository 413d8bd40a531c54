package com.galtarel.mak.util;

import java.io.PrintStream;

/**
 * Progress monitor for tools that run outside Eclipse: it writes the progress of the task
 * as a percentage to the standard output, one line each time the percentage changes.
 * There is no user interface to cancel from, so the task is never canceled.
 */
public class MAKStandaloneProgressMonitor implements ProgressMonitor {

	private final String m_name;

	private final PrintStream m_out;

	private String m_task = "";

	private String m_subTask = "";

	private int m_totalWork;

	/** Work of the sub tasks that are done */
	private double m_worked;

	/** Part of the total work used by the current sub task */
	private int m_fraction;

	private int m_steps;

	private int m_stepsDone;

	private int m_lastPercent = -1;

	private boolean m_done;

	/**
	 * Constructor
	 * 
	 * @param name the name of the tool, written in front of every line
	 */
	public MAKStandaloneProgressMonitor(String name) {
		m_name = name;
		m_out = System.out;
	}

	public void beginTask(String name, int totalWork) {
		m_task = name;
		m_totalWork = totalWork;
		m_worked = 0;
		m_fraction = 0;
		m_subTask = "";
		m_lastPercent = -1;
		m_done = false;
		report();
	}

	public void subTask(String name) {
		m_subTask = name;
	}

	public void subTask(String name, int fractionOfTotalUsed) {
		// Starting a sub task finishes the current one, so its whole fraction counts even if not
		// all of its steps were reported.
		subTaskDone();
		m_subTask = name;
		m_fraction = fractionOfTotalUsed;
		m_steps = 0;
		m_stepsDone = 0;
		report();
	}

	public void setSubTaskTotalSteps(int totalSteps) {
		m_steps = totalSteps;
		m_stepsDone = 0;
	}

	public void subTaskWorked() {
		// Steps beyond the set total are ignored, so a sub task never counts more than its
		// fraction.
		if (m_stepsDone < m_steps) {
			m_stepsDone++;
			report();
		}
	}

	public void subTaskDone() {
		m_worked += m_fraction;
		m_fraction = 0;
		m_steps = 0;
		m_stepsDone = 0;
		report();
	}

	public boolean isCanceled() {
		return false;
	}

	public void done() {
		if (!m_done) {
			m_done = true;
			m_out.println(m_name + ": " + m_task + " done");
		}
	}

	/**
	 * Progress is the finished sub tasks plus the done share of the current one. With a total of
	 * 100 and a sub task of 40 with 2 of 4 steps done, that is 20%.
	 */
	private void report() {
		double worked = m_worked;
		if (m_steps > 0) {
			worked += (double) m_fraction * m_stepsDone / m_steps;
		}
		// A total of 0 or less always gives 0%, and work beyond the total shows as 100%. A line is
		// written only when the whole percent changes.
		int percent = m_totalWork > 0 ? (int) Math.min(100, worked * 100 / m_totalWork) : 0;
		if (percent != m_lastPercent) {
			m_lastPercent = percent;
			String line = m_name + ": " + percent + "% " + m_task;
			if (m_subTask.length() > 0) {
				line += " - " + m_subTask;
			}
			m_out.println(line);
		}
	}

}
