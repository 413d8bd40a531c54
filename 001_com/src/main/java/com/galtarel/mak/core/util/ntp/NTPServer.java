package com.galtarel.mak.core.util.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * An NTP server, asked for the time with SNTP (RFC 4330) over UDP.
 */
public final class NTPServer {

	private static final int DEFAULT_PORT = 123;
	private static final int TIMEOUT = 5000;

	private final InetAddress m_address;
	private final int m_port;

	/**
	 * @param server the host name or address of the server, optionally followed by ":port"
	 * @throws UnknownHostException when the host is unknown
	 */
	public NTPServer(String server) throws UnknownHostException {
		int colon = server.lastIndexOf(':');
		// Only a single colon marks a port. An IPv6 literal or a leading colon is taken whole,
		// with the default port.
		boolean hasPort = colon > 0 && server.indexOf(':') == colon;
		m_address = InetAddress.getByName(hasPort ? server.substring(0, colon) : server);
		// A port that is not a number throws NumberFormatException.
		m_port = hasPort ? Integer.parseInt(server.substring(colon + 1).trim()) : DEFAULT_PORT;
	}

	/**
	 * Asks the server for the time.
	 * 
	 * @return the answer
	 * @throws NTPException when the server does not answer in time or answers no valid time
	 */
	public NTPMessage getNTPMessage() throws NTPException {
		byte[] request = NTPMessage.createRequest(System.currentTimeMillis());
		// Exactly 48 bytes. A longer answer is cut to this length.
		byte[] answer = new byte[NTPMessage.LENGTH];
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Receive waits at most 5 seconds, then fails as an IOException.
			socket.setSoTimeout(TIMEOUT);
			socket.send(new DatagramPacket(request, request.length, m_address, m_port));
			DatagramPacket packet = new DatagramPacket(answer, answer.length);
			socket.receive(packet);
			// This NTPException is not an IOException, so it passes the catch below unchanged.
			if (packet.getLength() < NTPMessage.LENGTH) {
				throw new NTPException("Short NTP answer from " + this + ": " + packet.getLength() + " bytes");
			}
		} catch (IOException e) {
			throw new NTPException("No NTP answer from " + this + ": " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		NTPMessage message = new NTPMessage(answer);
		// Requires server mode, a stratum other than 0 and a set transmit time.
		if (message.getMode() != NTPMessage.MODE_SERVER || message.getStratum() == 0 || message.getTransmitTime() == 0) {
			throw new NTPException("Invalid NTP answer from " + this + " (mode " + message.getMode() + ", stratum " + message.getStratum() + ")");
		}
		// The raw originate timestamp must equal the raw transmit timestamp sent. Otherwise the
		// answer is to an older or another request.
		if (ByteBuffer.wrap(answer).getLong(24) != ByteBuffer.wrap(request).getLong(40)) {
			throw new NTPException("NTP answer from " + this + " to another request");
		}
		return message;
	}

	@Override
	public String toString() {
		return m_address.getHostName() + ":" + m_port;
	}
}
