package mvx.runtime;

/**
 * Stand-in data (stubs/m3): the fixed-length string of the runtime of the small M3 tree MAK is built and tested against; not M3 code.
 */
public final class MvxString {

	private final char[] m_value;

	public MvxString(int length) {
		m_value = new char[length];
		clear();
	}

	public void clear() {
		java.util.Arrays.fill(m_value, ' ');
	}

	public void move(String text) {
		clear();
		text.getChars(0, Math.min(text.length(), m_value.length), m_value, 0);
	}

	public int length() {
		return m_value.length;
	}

	public String toString() {
		return new String(m_value);
	}
}
