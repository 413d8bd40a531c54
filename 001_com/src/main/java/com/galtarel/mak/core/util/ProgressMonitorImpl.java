package com.galtarel.mak.core.util;

import com.galtarel.mak.util.ProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A MAK progress monitor that reports to an Eclipse progress monitor. A sub task takes a share
 * of the total work, which its steps report in equal parts; starting the next sub task ends it.
 */
public final class ProgressMonitorImpl implements ProgressMonitor {

	private final IProgressMonitor m_monitor;
	private int m_subTaskWork;
	private int m_subTaskSteps = 1;
	private double m_subTaskWorked;

	/**
	 * @param monitor the Eclipse progress monitor to report to
	 */
	public ProgressMonitorImpl(IProgressMonitor monitor) {
		m_monitor = monitor;
	}

	public void beginTask(String name, int totalWork) {
		m_monitor.beginTask(name, totalWork);
	}

	public void done() {
		m_monitor.done();
	}

	public boolean isCanceled() {
		return m_monitor.isCanceled();
	}

	public void subTask(String name) {
		m_monitor.subTask(name);
	}

	public void subTask(String name, int work) {
		// Reports the rest of the previous sub task before the next one starts.
		subTaskDone();
		m_subTaskWork = work;
		m_subTaskSteps = 1;
		m_monitor.subTask(name);
	}

	public void setSubTaskTotalSteps(int totalSteps) {
		// At least 1, so subTaskWorked never divides by zero.
		m_subTaskSteps = Math.max(1, totalSteps);
	}

	public void subTaskWorked() {
		// Capped by the work left, so extra steps report nothing. For work 10 in 3 steps, each
		// step reports 3.33 and a fourth reports 0.
		double step = Math.min((double) m_subTaskWork / m_subTaskSteps, m_subTaskWork - m_subTaskWorked);
		m_monitor.internalWorked(step);
		m_subTaskWorked += step;
	}

	public void subTaskDone() {
		// This is 0 when no sub task is running or all of its steps were reported.
		m_monitor.internalWorked(m_subTaskWork - m_subTaskWorked);
		m_subTaskWork = 0;
		m_subTaskWorked = 0;
		m_monitor.subTask("");
	}
}
