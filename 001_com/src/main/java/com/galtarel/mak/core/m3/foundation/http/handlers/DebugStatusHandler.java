/*
 * Reads the ServerView debug page and fills one DebugStatus with the active debug users and debug
 * subsystems it lists. handleResponse hands the stream and this handler to the inherited
 * parseResponse. parseHTML cuts out the users section and the subsystems table. findDebuggerUsers
 * and parseSubsystemsFromTable then turn those into DebugUser and DebugSubsystem entries, using
 * listOfNodes and getLinks.
 */
package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.DebugUser;
import com.galtarel.mak.core.m3.foundation.http.AbstractHTMLResultHandler;
import com.galtarel.mak.core.m3.foundation.http.DebugStatus;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ServerViewHandler that will populate a DebugStatus object using parsing
 * data from the HTML result from the ServerView.
 */
public final class DebugStatusHandler extends AbstractHTMLResultHandler
		implements ServerViewHandler {
	private static final Logger LOGGER = Logger
			.getLogger(DebugStatusHandler.class);
	/**
	 * Created once in the constructor, so getResult returns this same object and a second parse
	 * adds to it.
	 */
	private DebugStatus m_debugStatus;

	public DebugStatusHandler() {
		m_debugStatus = new DebugStatus();
	}

	public void parseHTML(String response) {
		int start, sublen;

		String contents = response;
		// A null page is treated as empty, so neither section is found and the status stays empty.
		if (contents == null) {
			contents = "";
		}

		// Parse users from page showing active users
		start = contents.indexOf("<b>Active Debugger Users</b>");
		if (start >= 0) {

			// The users section ends at the first table close after its heading.
			sublen = contents.substring(start).indexOf("</table>");
			findDebuggerUsers(contents.substring(start, start + sublen));
		}

		// Parse subsystems from page showing active subsystems
		start = contents.indexOf("<b>Active Debug Subsystems</b>");
		if (start >= 0) {
			String table = contents.substring(
					contents.indexOf("<table", start),
					contents.indexOf("</table>", start) + 1);
			parseSubsystemsFromTable(table);
		}
	}

	private void findDebuggerUsers(String contents) {
		String startStr, endStr, url;

		int start, end;

		startStr = "<a href=\"";
		endStr = "\">Deactivate</a>";
		// Each Deactivate link adds one user, whose URL is the href text up to the link end. The
		// rest of the string after that link is parsed by a recursive call until no link remains.
		start = contents.indexOf(startStr);
		if (start >= 0) {
			start += startStr.length();
			end = contents.indexOf(endStr);

			url = contents.substring(start, end);
			try {
				DebugUser dbgUsr = new DebugUser(url);
				m_debugStatus.add(dbgUsr);
			} catch (MAKException e) {
				// Links with an invalid URL are skipped
			}

			// Check if more to parse
			findDebuggerUsers(contents.substring(end + endStr.length()));
		}
	}

	private void parseSubsystemsFromTable(String table) {
		List<String> subsysNodes, subsysParts;
		String subsystemName;
		String shutdownLink;
		String remoteLink;
		String link;
		Map<String, String> links;

		subsysNodes = listOfNodes(table, "tr");
		// Starts at index 1, so the first row of the table is never read as a subsystem.
		for (int i = 1; i < subsysNodes.size(); i++) {
			subsysParts = listOfNodes(subsysNodes.get(i), "td");

			// Each subsystem row is expected to have exactly six cells
			if (subsysParts.size() != 6) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Couldn't parse subsystem from "
							+ subsysNodes.get(i));
				}
				continue;
			}

			// The first cell is the name, and the sixth holds links keyed by their text, such as
			// Remote and Shutdown.
			subsystemName = subsysParts.get(0);
			links = getLinks(subsysParts.get(5));
			remoteLink = links.get("Remote");
			shutdownLink = links.get("Shutdown");

			if (shutdownLink == null) {
				// Compose shutdown link from start link
				links = getLinks(subsysParts.get(1));

				if (links.size() == 1) {
					// With exactly one link in the second cell, e.g. "x/subs?a=1", the shutdown
					// link becomes "x/shutdown?a=1&p1=Subsystem:D"; every "subs" in it is
					// replaced.
					link = (String) (links.values().toArray()[0]);
					shutdownLink = link.replaceAll("subs", "shutdown")
							+ "&p1=Subsystem:D";
				}
			}

			// Rows lacking either link are dropped without a log entry.
			if (shutdownLink != null && remoteLink != null) {
				addSubsystem(subsystemName, shutdownLink, remoteLink);
			}
		}
	}

	private void addSubsystem(String subsystemName, String shutdownLink,
			String remoteLink) {
		try {
			DebugSubsystem mvxDbgSys = new DebugSubsystem(subsystemName,
					shutdownLink, remoteLink);
			m_debugStatus.add(mvxDbgSys);
		} catch (MalformedURLException e) {
			LOGGER.error("Error while parsing subsystems from serverview", e);
		}
	}

	/**
	 * Returns the inner text of each tag element in order, e.g. "<td a=1>X</td><td>Y</td>" with
	 * "td" gives X and Y. The search stops once no further start tag or end tag is found.
	 */
	private List<String> listOfNodes(String contents, String tag) {
		String startTag;
		String endTag;
		int start, end;
		List<String> result;

		startTag = "<" + tag;
		endTag = "</" + tag + ">";
		start = -1;
		end = 0;

		result = new ArrayList<String>();
		do {
			start = contents.indexOf(startTag, end);
			if (start >= 0) {
				start = contents.indexOf(">", start);
			}
			if (start >= 0) {
				end = contents.indexOf(endTag, start);

				if (end > start) {
					// Found node
					start += 1;
					result.add(contents.substring(start, end));

				}
			}
		} while (start != -1 && end != -1);

		return result;
	}

	/**
	 * Maps each anchor's text to its href, e.g. "<a href="u">Remote</a>" maps Remote to u. A null
	 * string gives an empty map, and a repeated link text keeps the last href.
	 */
	private Map<String, String> getLinks(String str) {
		String startStr, endStr, hrefEndStr;
		String key, href;

		int start, end;

		Map<String, String> links = new HashMap<String, String>();

		if (str == null) {
			return links;
		}

		startStr = "href=\"";
		hrefEndStr = "\">";
		endStr = "</a>";

		start = -1;
		end = 0;

		do {
			start = str.indexOf(startStr, end);
			if (start >= 0) {
				end = str.indexOf(hrefEndStr, start);
				start += startStr.length();
				href = str.substring(start, end);

				start = end + hrefEndStr.length();
				end = str.indexOf(endStr, start);
				key = str.substring(start, end);

				links.put(key, href);
			}
		} while (start != -1 && end != -1);

		return links;
	}

	/**
	 * Implements ServerViewHandler.getCommand
	 */
	public String getCommand(String baseURL) {
		// Server/dbg/show
		String result = baseURL + "/dbg/show";
		return result;
	}

	/**
	 * Implements ServerViewHandler.handleResponse
	 */
	public void handleResponse(InputStream response) throws MAKException {
		parseResponse(this, response);
	}

	public DebugStatus getResult() {
		return m_debugStatus;
	}
}
