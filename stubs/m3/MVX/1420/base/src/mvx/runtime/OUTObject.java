package mvx.runtime;

/**
 * Stand-in data (stubs/m3): the base of the OUT objects (printouts) of the small M3 tree MAK is built and tested against; not M3 code.
 * A record format method of a subclass writes one record to its stream: newEvent() starts a page, each field adds its value,
 * newLine() ends the line.
 */
public abstract class OUTObject {

	private final StringBuilder m_output = new StringBuilder();
	private String m_stream = "";

	/** A table the fields of a printout take their definition from */
	public static final class Database {
		private final String m_name;

		Database(String name) {
			m_name = name;
		}

		public String toString() {
			return m_name;
		}
	}

	/** A field of the record being written */
	public final class Field {

		public Field reference(Database file, String column) {
			return this;
		}

		public Field value(MvxString text) {
			m_output.append(text).append(' ');
			return this;
		}

		public Field value(int number) {
			m_output.append(number).append(' ');
			return this;
		}

		public Field value(long number) {
			m_output.append(number).append(' ');
			return this;
		}

		public Field value(double number) {
			m_output.append(number).append(' ');
			return this;
		}
	}

	protected final Database getDatabase(String name) {
		return new Database(name);
	}

	protected final void stream(String name) {
		m_stream = name;
	}

	protected final void newEvent() {
		m_output.append('\f').append(m_stream).append('\n');
	}

	protected final Field field(String name) {
		return new Field();
	}

	protected final void newLine() {
		m_output.append('\n');
	}

	/** @return what the record formats wrote so far */
	public final String getOutput() {
		return m_output.toString();
	}
}
