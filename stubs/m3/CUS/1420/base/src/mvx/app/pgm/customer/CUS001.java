package mvx.app.pgm.customer;

import mvx.app.pgm.MMS001;

/**
 *<PRE>
 *<BR><B><FONT SIZE=+2>Work with customer item notes</FONT></B><BR><BR>
 * Stand-in data (stubs/m3): a program of the customer component CUS of the small M3 tree MAK is built and tested against; not M3 code.
 *
 *Modification area - M3
 *Nbr            Date   User id     Description
 *Modification area - Business partner
 *Nbr            Date   User id     Description
 *Modification area - Customer
 *Nbr            Date   User id     Description
 *      CUS-0001 140102 ANNA        Notes for items
 */
public class CUS001 {

	public String note(int cono, String itno) {
		return "Note: " + new MMS001().show(cono, itno);
	}
}
