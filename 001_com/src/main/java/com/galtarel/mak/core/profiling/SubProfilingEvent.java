/*
 * Records one trace message with its log4j level and its millisecond timestamp. Profiler uses
 * these records to filter and time the lines of its report. The two-argument constructor stamps
 * the record with the current time.
 */
package com.galtarel.mak.core.profiling;

import org.apache.log4j.Level;

public final class SubProfilingEvent {
	private String m_text;
	private long m_timeStamp;
	private Level m_level;
	public SubProfilingEvent(String text,Level level) {
		this(text,level,System.currentTimeMillis());
	}

	public SubProfilingEvent(String text,Level level, long timestamp){
		m_text = text;
		m_level = level;
		m_timeStamp = timestamp;
	}

	public String getText() {
		return m_text;
	}

	public long getTimeStamp() {
		return m_timeStamp;
	}

	public Level level() {
		return m_level;
	}

}
