/*
 * Three record formats, each a void method writing to stream ITM01PF: ITM0101 starts an event with
 * the warehouse name and code, ITM0102 adds an ITEMS list line of item number, quantity and
 * status, and ITM0103 starts an event holding the total quantity.
 */
package mvx.out.obj;

/** Test printout of items: a header per warehouse, a line per item, a total. */
public class OUTITM01 extends OUTObject
{
    public static final String VERSION = "15.1";

    MvxString WHNM = new MvxString(36);
    double ONHAND;
    char STATUS;

    /**
     * Binds the handles that reference() names below: MITMAS to MITMAS and BALANCE to MITBAL.
     */
    public OUTITM01()
    {
        MITMAS = getDatabase("MITMAS");
        BALANCE = getDatabase("MITBAL");
    }

    public void ITM0101()
    {
        stream("ITM01PF");
        newEvent();
        indicator("50");
        field("WHNM").value(WHNM);
        field("WHLO").reference(BALANCE, "MBWHLO").length(3).indicators("50N51");
    }

    public void ITM0102()
    {
        stream("ITM01PF");
        list("ITEMS", "ITEM", "Detail");
        field("ITNO").reference(MITMAS, "MMITNO").length(15);
        field("STQT").value(ONHAND).editCode("L");
        field("STAT").value(STATUS);
        newLine();
    }

    public void ITM0103()
    {
        stream("ITM01PF");
        newEvent();
        field("TOTQ").length(17, 6).editCode("J");
    }
}
