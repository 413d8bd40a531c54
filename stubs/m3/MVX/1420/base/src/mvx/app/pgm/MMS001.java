package mvx.app.pgm;

import mvx.db.dta.MITMAS;

/**
 *<PRE>
 *<BR><B><FONT SIZE=+2>Work with items</FONT></B><BR><BR>
 * Stand-in data (stubs/m3): a program of the small M3 tree MAK is built and tested against; not M3 code.
 *
 *Modification area - M3
 *Nbr            Date   User id     Description
 *      MAK-1001 120301 MAKSTUB     Items: open, list and show
 *Modification area - Business partner
 *Nbr            Date   User id     Description
 *Modification area - Customer
 *Nbr            Date   User id     Description
 */
public class MMS001 {

	private final MITMAS m_item = new MITMAS();

	/**
	 * Shows the item of the given company and number.
	 */
	public String show(int cono, String itno) {
		if (!m_item.read(cono, itno)) {
			return "Item " + itno + " does not exist";
		}
		return m_item.ITNO.toString().trim() + " " + m_item.ITDS.toString().trim();
	}

	public static void main(String[] args) {
		System.out.println(new MMS001().show(Integer.parseInt(args[0]), args[1]));
	}
}
