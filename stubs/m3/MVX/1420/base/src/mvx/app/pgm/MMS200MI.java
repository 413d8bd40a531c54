package mvx.app.pgm;

import mvx.app.ds.sMMS200MIRGetItmBasic;
import mvx.app.ds.sMMS200MISGetItmBasic;
import mvx.db.dta.MITMAS;

/**
 *<PRE>
 *<BR><B><FONT SIZE=+2>Item. Interface</FONT></B><BR><BR>
 * Stand-in data (stubs/m3): an MI program of the small M3 tree MAK is built and tested against; not M3 code.
 *
 *Modification area - M3
 *Nbr            Date   User id     Description
 *      MAK-1002 120301 MAKSTUB     MI transaction GetItmBasic
 *Modification area - Business partner
 *Nbr            Date   User id     Description
 *Modification area - Customer
 *Nbr            Date   User id     Description
 */
public class MMS200MI {

	private final MITMAS m_item = new MITMAS();

	/**
	 * Transaction GetItmBasic: the basic data of one item.
	 */
	public boolean GetItmBasic(sMMS200MIRGetItmBasic in, sMMS200MISGetItmBasic out) {
		if (!m_item.read(in.CONO, in.ITNO.toString().trim())) {
			return false;
		}
		out.ITNO.move(m_item.ITNO.toString());
		out.ITDS.move(m_item.ITDS.toString());
		out.STAT.move(m_item.STAT.toString());
		return true;
	}
}
