package com.galtarel.mak.core.util.ntp;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An NTP message (RFC 4330: SNTP version 4) as answered by a server.
 */
public final class NTPMessage {

	/** Length of a message without authenticator. */
	static final int LENGTH = 48;

	/** Mode of a client request. */
	static final int MODE_CLIENT = 3;

	/** Mode of a server reply. */
	static final int MODE_SERVER = 4;

	/** Milliseconds from the NTP era 0 (1900) to the Java epoch (1970), and from 1970 to era 1 (2036). */
	private static final long ERA0_OFFSET = 2208988800000L;
	/**
	 * Together the two offsets make 2^32 seconds, the length of one NTP era.
	 */
	private static final long ERA1_OFFSET = 2085978496000L;

	private final int m_leapIndicator;
	private final int m_version;
	private final int m_mode;
	private final int m_stratum;
	private final String m_referenceId;
	private final long m_originateTime;
	private final long m_receiveTime;
	private final long m_transmitTime;

	/**
	 * Reads a message.
	 * 
	 * @param data the message, at least {@link #LENGTH} bytes
	 */
	NTPMessage(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// The first byte packs leap indicator (2 bits), version (3 bits) and mode (3 bits).
		int first = buffer.get(0) & 0xff;
		m_leapIndicator = first >> 6;
		m_version = (first >> 3) & 0x7;
		m_mode = first & 0x7;
		m_stratum = buffer.get(1) & 0xff;
		int reference = buffer.getInt(12);
		// At stratum 0 or 1 the id is four ASCII characters. At higher strata it is read as an
		// unsigned 32-bit number.
		m_referenceId = m_stratum <= 1 ? new String(data, 12, 4).trim() : String.valueOf(reference & 0xffffffffL);
		m_originateTime = toMillis(buffer.getLong(24));
		m_receiveTime = toMillis(buffer.getLong(32));
		m_transmitTime = toMillis(buffer.getLong(40));
	}

	/**
	 * Creates a client request.
	 * 
	 * @param now the time of the client, milliseconds since 1970
	 * @return the request, with <code>now</code> as transmit timestamp
	 */
	static byte[] createRequest(long now) {
		ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
		// Version 4 in bits 3 to 5 and client mode give 0x23. All other fields stay zero.
		buffer.put(0, (byte) ((4 << 3) | MODE_CLIENT));
		// The server copies this value into its originate timestamp, which NTPServer checks.
		buffer.putLong(40, toNTPTime(now));
		return buffer.array();
	}

	/**
	 * Converts milliseconds since 1970 into an NTP timestamp (seconds and fraction of a second).
	 */
	private static long toNTPTime(long millis) {
		// Times before the start of era 1 count from 1900, later times from era 1.
		long ntpMillis = millis < ERA1_OFFSET ? millis + ERA0_OFFSET : millis - ERA1_OFFSET;
		// The high 32 bits hold seconds, the low 32 bits hold the fraction. For example, 500 ms
		// gives a fraction of 0x80000000.
		return ((ntpMillis / 1000) << 32) | (((ntpMillis % 1000) << 32) / 1000);
	}

	private static long toMillis(long ntpTime) {
		// Zero marks an unset timestamp. It stays 0 so callers can test for it.
		if (ntpTime == 0) {
			return 0;
		}
		long seconds = ntpTime >>> 32;
		// The fraction is truncated to whole milliseconds. For example, 0x80000000 gives 500.
		long millis = seconds * 1000 + (((ntpTime & 0xffffffffL) * 1000) >>> 32);
		// seconds with the high bit set are in era 0 (1968-2036), the others in era 1 (2036-2104)
		return (seconds & 0x80000000L) != 0 ? millis - ERA0_OFFSET : millis + ERA1_OFFSET;
	}

	int getMode() {
		return m_mode;
	}

	int getStratum() {
		return m_stratum;
	}

	long getTransmitTime() {
		return m_transmitTime;
	}

	/**
	 * Gets the time the server sent the message.
	 * 
	 * @param timeZone the time zone id, e.g. "UTC"
	 * @return the time as yyyy-MM-dd HH:mm:ss,SSS in that time zone
	 */
	public String getTimeStamp(String timeZone) {
		return format(m_transmitTime, timeZone);
	}

	private static String format(long millis, String timeZone) {
		// A new format on each call, since SimpleDateFormat is not thread-safe.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		// An unknown zone id falls back to GMT.
		df.setTimeZone(TimeZone.getTimeZone(timeZone));
		return df.format(new Date(millis));
	}

	@Override
	public String toString() {
		return new StringBuilder("Leap indicator: ").append(m_leapIndicator)
			.append("\nVersion: ").append(m_version)
			.append("\nMode: ").append(m_mode)
			.append("\nStratum: ").append(m_stratum)
			.append("\nReference id: ").append(m_referenceId)
			.append("\nOriginate time: ").append(format(m_originateTime, "UTC"))
			.append("\nReceive time: ").append(format(m_receiveTime, "UTC"))
			.append("\nTransmit time: ").append(format(m_transmitTime, "UTC")).toString();
	}
}
