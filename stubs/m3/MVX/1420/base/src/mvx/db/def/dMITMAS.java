package mvx.db.def;

/**
 * Stand-in data (stubs/m3): the table definition of MITMAS of the small M3 tree MAK is built and tested against; not M3 code.
 */
public final class dMITMAS {

	public static final String TABLE = "MITMAS";

	/** Column name, type, length, decimals */
	public static final String[][] COLUMNS = {
		{"MMCONO", "N", "3", "0"},
		{"MMITNO", "A", "15", "0"},
		{"MMITDS", "A", "30", "0"},
		{"MMSTAT", "A", "2", "0"}};

	/** Primary key */
	public static final String[] KEY = {"MMCONO", "MMITNO"};
}
