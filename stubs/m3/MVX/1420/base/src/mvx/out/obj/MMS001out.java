package mvx.out.obj;

import mvx.runtime.MvxString;

/**
 * Stand-in data (stubs/m3): the OUT interface (printout) of MMS001 of the small M3 tree MAK is built and tested against; not M3 code.
 */
public class MMS001out {

	public static final String VERSION = "MAK-1003_120301";

	public MvxString ITNO = new MvxString(15);
	public MvxString ITDS = new MvxString(30);
	public int CONO;

	/** Format ITEM, one line per item */
	public String ITEM() {
		return CONO + " " + ITNO + " " + ITDS;
	}
}
