/*
 * Keeps an ordered list of NTP time-server host names and asks them, in that order, for the
 * current UTC time. The static initializer fills the shared list once, from three sources: the
 * host parsed from the "net time" output (inserted at the front), a country-specific pool.ntp.org
 * host, and the entries of a bundled server file. getUTCTimestamp returns the timestamp of the
 * first server that answers and remembers that host for getLastUsedServer. The test methods walk
 * the same list to print per-server results, either sequentially or one thread per server.
 */
package com.galtarel.mak.core.util.ntp;

import com.galtarel.mak.util.ExternalProgram;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public final class NTPUtil {
	private static final Logger           LOGGER                   = Logger.getLogger(NTPUtil.class);
	private final static String           NTP_SERVER_FILE          = "ntp_servers.txt";
	private final static String           COUNTRY_DOMAIN_LOOKUP_FILE = "countries.properties";
	/**
	 * Null until getUTCTimestamp succeeds for the first time; only that method writes it.
	 */
	private static String                 lastServer;
	/**
	 * The order of this list is the order in which servers are tried; it is filled only by the
	 * static initializer below.
	 */
	private static final List<String>     TIMESERVERS              = new ArrayList<String>();
	
	static {
		// The local server lands at index 0 whatever the call order, because parseLocalTimeServer
		// inserts at the front; the pool host then precedes the file entries.
		addLocalTimeServer();
		addNTPPoolServer();
		addOtherInternetNTPServers();
	}

	private NTPUtil() {}

	private static void addNTPPoolServer() {
		TIMESERVERS.add(new StringBuilder(getCountryDomain()).append(".pool.ntp.org").toString());
	}

	/**
	 * The mapping file wins; otherwise a two-letter country code is lower-cased, and anything else
	 * falls back to "uk". For example, country "DE" with no mapping gives "de", so the pool host
	 * becomes "de.pool.ntp.org"; an empty country gives "uk.pool.ntp.org".
	 */
	private static String getCountryDomain() {
		Locale locale = Locale.getDefault();
		String countryDomain = lookupDomainForCountry(locale.getCountry());
		if (countryDomain != null)
			return countryDomain;
		else if (locale.getCountry().length() == 2)
			return locale.getCountry().toLowerCase();
		else
			return "uk";
	}
	
	/**
	 * Returning null on a read failure lets getCountryDomain fall back to the locale's own code.
	 */
	private static String lookupDomainForCountry(String country) {
		try {
			Properties domainTranslations = new Properties();
			load(domainTranslations, COUNTRY_DOMAIN_LOOKUP_FILE);
			return domainTranslations.getProperty(country);
		} catch (IOException e) {
			LOGGER.error("Failed to lookup country-code-to-domain translations", e);
			return null;
		}
	}
	
	/**
	 * The resource name is resolved relative to this class's package, and the stream is closed
	 * even when loading throws.
	 */
	private static void load(Properties properties, String fileName) throws IOException {
		InputStream is = null;
		try {
			is = NTPUtil.class.getResourceAsStream(fileName);
			properties.load(new BufferedInputStream(is));
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	private static void addLocalTimeServer() {
		String cmd = "net time";
		ExternalProgram external = new ExternalProgram(cmd);
		external.setWaitForSubProcessToFinish(true);
		// Only exit code 0 is trusted; any other exit logs both output streams and adds no local
		// server.
		if (external.execute() == 0) {
			String result = external.getOutContent();
			parseLocalTimeServer(result);
		}
		else {
			LOGGER.error("Failed to add local NTP server:\n" + external.getOutContent() + "\n" + external.getErrContent());
		}
	}

	// Takes the host name following "\\" up to the next space and puts it first in the server list
	private static void parseLocalTimeServer(String result) {
		if (result == null)
			return;
		// "\\\\" in source is two backslashes; when none are found indexOf gives -1, so start
		// becomes 1 and the next check stops. Example: for "at \\srv1 is", the backslashes are at
		// 3, start is 5, the space is at 9, and "srv1" is inserted.
		int start = result.indexOf("\\\\");
		start += 2;
		if (start < 2)
			return;
		int end = result.indexOf(' ', start);
		// A name with no space after it gives -1 here, so nothing is added.
		if (end < start)
			return;
		TIMESERVERS.add(0, result.substring(start, end));
	}
	
	/**
	 * Each server is queried over the network in turn until one answers; an empty list, or every
	 * server failing, ends in MAKException.
	 */
	public static String getUTCTimestamp() throws MAKException {
		for (String server : TIMESERVERS) {
			NTPMessage msg = getNTPMessageFromServer(server);
			if (msg != null) {
				lastServer = server;
				return msg.getTimeStamp("UTC");
			}
		}
		throw new MAKException("Failed to lookup UTC timestamp");
	}
	
	/**
	 * Formats to millisecond precision; an unrecognised zone id makes TimeZone.getTimeZone fall
	 * back to GMT.
	 */
	private static String formatTimestamp(Date date, String timeZone) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		df.setTimeZone(TimeZone.getTimeZone(timeZone));
		return df.format(date);
	}

	/**
	 * Unknown hosts and NTPException are logged and turned into null, which callers treat as "try
	 * the next server"; other exceptions propagate.
	 */
	static NTPMessage getNTPMessageFromServer(String timeServer) {
		try {
			final NTPServer ntpServer = new NTPServer(timeServer);
			NTPMessage msg = ntpServer.getNTPMessage();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuilder("NTP time retrieved from ").append(timeServer).append(": ").append(msg.getTimeStamp("UTC")).toString());
			}
			return msg;
		} catch (UnknownHostException e) {
			LOGGER.error(new StringBuilder("Failed to get date from server: ").append(timeServer).toString(), e);
		} catch (NTPException e) {
			LOGGER.error(new StringBuilder("Failed to get date from server: ").append(timeServer).toString(), e);
		}
		return null;
	}

	private static void addOtherInternetNTPServers() {
		BufferedReader reader = null;
		try {
			// Lines are trimmed; blank lines and lines whose first non-blank character is '#' are
			// skipped, and the reader uses the platform default charset.
			reader = new BufferedReader(new InputStreamReader(NTPUtil.class.getResourceAsStream(NTP_SERVER_FILE)));
			String entry;
			while ((entry = reader.readLine()) != null) {
				entry = entry.trim();
				if (entry.length() > 0 && entry.charAt(0) != '#')
					TIMESERVERS.add(entry);
			}
			if (TIMESERVERS.size() == 0)
				throw new NTPException("No time servers specified in " + NTP_SERVER_FILE);
		} catch (FileNotFoundException e) {
			LOGGER.error("Failed to add Internet NTP servers", e);
		} catch (IOException e) {
			LOGGER.error("Failed to add Internet NTP servers", e);
		} catch (NTPException e) {
			LOGGER.error("Failed to add Internet NTP servers", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public static String getLastUsedServer() {
		// "N/A" stands in until a server has been used successfully.
		return lastServer == null ? "N/A" : lastServer;
	}
	
	/**
	 * Prints "N/A" for each failing server and stops after the first one that answers.
	 */
	public static void test(PrintStream out) {
		for (String timeServer : TIMESERVERS) {
			NTPMessage ntpMsg = NTPUtil.getNTPMessageFromServer(timeServer);
			if (ntpMsg != null) {
				out.println(ntpMsg.getTimeStamp("UTC") + " (" + timeServer + ")");
				return;
			}
			out.println("N/A" + " (" + timeServer + ")");
		}
	}

	/**
	 * Starts one thread per server and returns without waiting, so output lines appear in
	 * completion order, not list order.
	 */
	public static void testAll(PrintStream out) {
		for (String timeServer : TIMESERVERS) {
			final PrintStream pout = out;
			final String timeSer = timeServer;
			Thread t = new Thread(new Runnable() {
				public void run() {
					NTPMessage ntpMsg = NTPUtil.getNTPMessageFromServer(timeSer);
					if (ntpMsg != null)
						pout.println(ntpMsg.getTimeStamp("UTC") + " (" + timeSer + ")");
					else
						pout.println("N/A" + " (" + timeSer + ")");
				}
			});
			t.start();
		}
	}

	/**
	 * Like testAll, but prints the whole NTP message for each server instead of just its
	 * timestamp.
	 */
	public static void testAllWithDetails(PrintStream out) {
		for (String timeServer : TIMESERVERS) {
			final PrintStream pout = out;
			final String timeSer = timeServer;
			Thread t = new Thread(new Runnable() {
				public void run() {
					NTPMessage ntpMsg = NTPUtil.getNTPMessageFromServer(timeSer);
					if (ntpMsg != null)
						pout.println("\n" + timeSer + "\n" + ntpMsg);
					else
						pout.println("\n" + timeSer + " - N/A");
				}
			});
			t.start();
		}
	}

	public static void testAllInSequence(PrintStream out) {
		int i = 0;
		for (String timeServer : TIMESERVERS) {
			NTPMessage ntpMsg = NTPUtil.getNTPMessageFromServer(timeServer);
			out.print(++i + ": ");
			if (ntpMsg != null)
				out.println(ntpMsg.getTimeStamp("UTC") + " (" + timeServer + ")");
			else
				out.println("N/A" + " (" + timeServer + ")");
		}
		// The final numbered line is the local clock in UTC, to compare with the servers' answers.
		out.println((++i) + ": " + formatTimestamp(new Date(), "UTC") + " (local machine)");
	}
	
}
