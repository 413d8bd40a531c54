package mvx.app.ds;

import mvx.runtime.MvxString;

/**
 * Stand-in data (stubs/m3): the MI data structure of the response (output) of MMS200MI GetItmBasic of the small M3 tree MAK is built and tested against; not M3 code.
 */
public class sMMS200MISGetItmBasic {

	public MvxString ITNO = new MvxString(15);
	public MvxString ITDS = new MvxString(30);
	public MvxString STAT = new MvxString(2);
}
