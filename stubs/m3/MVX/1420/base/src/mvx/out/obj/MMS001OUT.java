package mvx.out.obj;

import mvx.runtime.MvxString;
import mvx.runtime.OUTObject;

/**
 * Stand-in data (stubs/m3): the OUT interface (printout) of MMS001 of the small M3 tree MAK is built and tested against; not M3 code.
 */
public class MMS001OUT extends OUTObject {

	public static final String VERSION = "MAK-1003_120301";

	public MvxString MMITNO = new MvxString(15);
	public MvxString MMITDS = new MvxString(30);
	public int MMCONO;

	private Database MITMAS;

	public MMS001OUT() {
		MITMAS = getDatabase("MITMAS");
	}

	/** Header: the company of the items that follow */
	public void MMS00101() {
		stream("MMS001PF");
		newEvent();
		field("MMCONO").value(MMCONO);
		newLine();
	}

	/** One line per item */
	public void MMS00102() {
		stream("MMS001PF");
		field("MMITNO").reference(MITMAS, "MMITNO").value(MMITNO);
		field("MMITDS").reference(MITMAS, "MMITDS").value(MMITDS);
		newLine();
	}
}
