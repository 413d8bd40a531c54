package mvx.app.ds;

import mvx.runtime.MvxString;

/**
 * Stand-in data (stubs/m3): the MI data structure of the request (input) of MMS200MI GetItmBasic of the small M3 tree MAK is built and tested against; not M3 code.
 */
public class sMMS200MIRGetItmBasic {

	public int CONO;
	public MvxString ITNO = new MvxString(15);
}
