package mvx.out.obj;

import mvx.runtime.MvxString;
import mvx.runtime.OUTObject;

/**
 * Stand-in data (stubs/m3): the OUT interface (printout) of MMS001 of the small M3 tree MAK is built and tested against; not M3 code.
 */
public class MMS001out extends OUTObject {

	public static final String VERSION = "MAK-3001_130910";

	public MvxString ITNO = new MvxString(15);
	public MvxString ITDS = new MvxString(30);
	public MvxString STAT = new MvxString(2);
	public int CONO;

	private Database MITMAS;

	public MMS001out() {
		MITMAS = getDatabase("MITMAS");
	}

	/** Header: the company of the items that follow */
	public void MMS00101() {
		stream("MMS001PF");
		newEvent();
		field("CONO").value(CONO);
		newLine();
	}

	/** One line per item, with its status */
	public void MMS00102() {
		stream("MMS001PF");
		field("ITNO").reference(MITMAS, "MMITNO").value(ITNO);
		field("ITDS").reference(MITMAS, "MMITDS").value(ITDS);
		field("STAT").reference(MITMAS, "MMSTAT").value(STAT);
		newLine();
	}
}
