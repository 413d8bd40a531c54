/*
 * Collects timed trace messages for named operations, which may span several threads, and writes
 * one report per operation to a log4j logger when the operation ends. start registers the calling
 * thread under an operation and creates its Profiler on the first call; trace adds a timestamped
 * event to every operation the calling thread is registered in; stop unregisters the thread and,
 * once no threads remain, end removes the Profiler and logs its report. The shared static maps
 * profilers and threads are read and changed while holding the lock on profilers. A report is
 * written only after every thread that called start for the operation has also called stop.
 */
package com.galtarel.mak.core.profiling;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.LoggingUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;

public final class Profiler {

    /**
     * Its level works as the on/off switch: TRACE means profiling is enabled, and ERROR means it
     * is disabled.
     */
    private static final Logger PROFILING_LOGGER ;
	/**
	 * Maps an operation name to its running Profiler. There is at most one per name until end
	 * removes it.
	 */
	private static Map<String,Profiler> profilers = new Hashtable<String,Profiler>();
	/**
	 * Maps an operation name to the threads that have started it and not yet stopped.
	 */
	private static Map<String,Set<Thread>> threads = new Hashtable<String,Set<Thread>>();
	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Formats millisecond durations as seconds with exactly three decimals, a comma as decimal
	 * mark and a space for grouping. For example, 1500 ms is shown as "1,500".
	 */
	private static final NumberFormat FORMATTER = NumberFormat.getInstance();
	private List<SubProfilingEvent> m_subEvents = new ArrayList<SubProfilingEvent>();
	private String m_name;
	private long m_startTime;

	static {
		FORMATTER.setMaximumFractionDigits(3);
		FORMATTER.setMinimumFractionDigits(3);
		if(FORMATTER instanceof DecimalFormat){
			DecimalFormatSymbols ds = ((DecimalFormat)FORMATTER).getDecimalFormatSymbols();
			ds.setDecimalSeparator(',');
			ds.setGroupingSeparator(' ');
			((DecimalFormat)FORMATTER).setDecimalFormatSymbols(ds);
		}
		PROFILING_LOGGER = Logger.getLogger("mak_profiling_logger");
		LoggingUtil.setFilePathForAppenders(PROFILING_LOGGER);
		// The starting level comes from the stored preference, so the enabled state persists
		// between sessions.
		if(MAKPreferences.isProfilerEnabled()){
			PROFILING_LOGGER.setLevel(Level.TRACE);
		}else{
			PROFILING_LOGGER.setLevel(Level.ERROR);
		}
	}

	private Profiler(String name) {
		m_name = name;
		m_startTime = System.currentTimeMillis();
	}

	/**
	 * A thread can be registered in several operations at once. In that case the same text is
	 * recorded as an event in each of them.
	 */
	public static void trace(String text, Thread currentThread){
		synchronized(profilers){
			for(Map.Entry<String, Set<Thread>> entry :threads.entrySet()){
				for(Thread thread : entry.getValue()){
					if(thread.equals(currentThread)){
						log(entry.getKey(),text,Level.TRACE);
					}
				}
			}
		}

	}

	/**
	 * Text for an operation that has no Profiler is silently dropped.
	 */
	private static void log(String operation,String text,Level level){
		Profiler profiler = profilers.get(operation);
		if(profiler != null){
			profiler.log(text,level,System.currentTimeMillis());
		}
	}

	public static void trace(String text){
		trace(text,Thread.currentThread());
	}

	/**
	 * Events are stored regardless of level. Filtering by level happens only when the report is
	 * built.
	 */
	private void log(String text,Level level, long timeStamp){
		m_subEvents.add(new SubProfilingEvent(text,level,timeStamp));
	}

	/**
	 * The header shows the start and stop times and the operation and profiler names. Each event
	 * line shows the time since start and, in brackets, the time since the previous shown event.
	 * For example, with events at 1200 ms and 1500 ms the lines read "1,200 (1,200)" and "1,500
	 * (0,300)".
	 */
	private String getLogString(String operation) {
		long stopTime = System.currentTimeMillis();
		long duration = stopTime - m_startTime;
		long current = m_startTime;
		SimpleDateFormat df = new SimpleDateFormat(DATEFORMAT);
		StringBuffer logMsg = new StringBuffer(df.format(new Date(
				m_startTime))).append(" -> ").append(
				df.format(new Date(stopTime))).append("\nOPERATION: ")
				.append(operation).append(", ").append(m_name).append("\n");


		Iterator<SubProfilingEvent> iter = m_subEvents.iterator();
		while (iter.hasNext()) {
			SubProfilingEvent subEvent = iter.next();
			// Events below the logger's current level are skipped. Such a skipped event does not
			// move current, so the next delta spans across it.
			if(subEvent.level().isGreaterOrEqual(PROFILING_LOGGER.getLevel())){
				long timeStamp = subEvent.getTimeStamp();
				logMsg = logMsg.append("\t").append(
						format(timeStamp - m_startTime)).append("\t(");
				logMsg = logMsg.append(
						format(timeStamp - current)).append(")\t");
				logMsg = logMsg.append(subEvent.getText()).append("\n");
				current = timeStamp;
			}
		}
		logMsg = logMsg.append("TOTAL:\t").append(format(duration));

		return logMsg.toString();
	}

	/**
	 * Converts milliseconds to seconds before formatting.
	 */
	private static String format(long timeStamp){
		return FORMATTER.format(timeStamp/1000.0);
	}

	/**
	 * Building the report is skipped when tracing is off, so a disabled profiler discards its
	 * events.
	 */
	private void done(String operation){
		if(PROFILING_LOGGER.isTraceEnabled()){
			PROFILING_LOGGER.trace(getLogString(operation));
		}
	}

	public static boolean isEnabled(){
		return !PROFILING_LOGGER.getLevel().equals(Level.ERROR);
	}



	/**
	 * Also writes the choice to preferences, so the static initializer restores it on the next
	 * load.
	 */
	public static void setEnabled(boolean enable) {
		if(enable){
			PROFILING_LOGGER.setLevel(Level.TRACE);
		}else{
			PROFILING_LOGGER.setLevel(Level.ERROR);
		}
		MAKPreferences.setProfilerEnabled(enable);
	}

	public static void copiedFile(File file) {
		trace("File copied: " + file,Thread.currentThread());
	}

	public static void copiedFile(IPath file) {
		copiedFile(file.toFile());
	}

	public static void start(String operation, String text) {
		synchronized(profilers){
			Set<Thread> threadsForOperation = threads.get(operation);
			if(threadsForOperation == null){
				threadsForOperation = new HashSet<Thread>();
				threadsForOperation.add(Thread.currentThread());
				threads.put(operation,threadsForOperation);
			}else{
				// A thread that starts the same operation twice is stored only once. A single stop
				// then unregisters it.
				if(!threadsForOperation.contains(Thread.currentThread())){
					threadsForOperation.add(Thread.currentThread());
				}
			}
			init(operation,text);
		}
	}

	/**
	 * The caller must hold the lock on profilers, because notifyAll requires that monitor. The
	 * text of the first start names the Profiler. A later start for the same operation is recorded
	 * as a trace event instead.
	 */
	private static void init(String operation,String text){
		Profiler profiler = profilers.get(operation);

		if (profiler == null) {
			profilers.put(operation,new Profiler(text));
		}else {
			trace(text);
		}

		profilers.notifyAll();
	}

	public static synchronized void stop(String operation) {

		synchronized (profilers) {
			Set<Thread> threadsForOperation = threads.get(operation);
			// A stop from a thread that never started the operation changes nothing.
			if(threadsForOperation != null){
				threadsForOperation.remove(Thread.currentThread());
				// the operation ends once its last thread has stopped
				if(threadsForOperation.isEmpty()){
					threads.remove(operation);
					end(operation);
				}
			}
		}
	}

	/**
	 * The Profiler is removed before its report is written, so a new start with the same name
	 * begins a fresh Profiler.
	 */
	private static synchronized void end(String profilerID){
		Profiler profiler = profilers.remove(profilerID);
		profilers.notifyAll();
		if (profiler != null) {
			profiler.done(profilerID);
		}
	}
}
