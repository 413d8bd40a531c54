package mvx.db.dta;

import mvx.db.def.dMITMAS;
import mvx.runtime.MvxString;

/**
 * Stand-in data (stubs/m3): the database interface of the item master table MITMAS of the small M3 tree MAK is built and tested against; not M3 code.
 */
public class MITMAS {

	public int CONO;
	public MvxString ITNO = new MvxString(15);
	public MvxString ITDS = new MvxString(30);
	public MvxString STAT = new MvxString(2);

	/** One row as the table holds it */
	public static final class Inst {
		final int m_cono;
		final String m_itno;
		final String m_itds;

		Inst(int cono, String itno, String itds) {
			m_cono = cono;
			m_itno = itno;
			m_itds = itds;
		}
	}

	private static final Inst[] ROWS = {new Inst(1, "A100", "Pump housing"), new Inst(1, "A200", "Pump shaft")};

	public boolean read(int cono, String itno) {
		for (int i = 0; i < ROWS.length; i++) {
			if (ROWS[i].m_cono == cono && ROWS[i].m_itno.equals(itno)) {
				CONO = cono;
				ITNO.move(itno);
				ITDS.move(ROWS[i].m_itds);
				STAT.move("20");
				return true;
			}
		}
		return false;
	}

	public String getTable() {
		return dMITMAS.TABLE;
	}
}
