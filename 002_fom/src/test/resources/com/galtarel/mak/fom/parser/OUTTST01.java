/*
 * A sample OUT program that SrcLexerTest parses. It has a version, two media types, two field
 * declarations, one database, and two record formats: header TST0101 and line TST0102.
 */
package mvx.out.obj;

/** Test printout: one header and one line record format. */
public class OUTTST01 extends OUTObject
{
    public static final String VERSION = "12.4";
    public static final String[] MEDIA = new String[] { "PRINT", "XML" };

    /**
     * The constructor argument 30 is the length the lexer test expects for XXTEXT.
     */
    MvxString XXTEXT = new MvxString(30);
    double XXQTY;

    public OUTTST01()
    {
        MITMAS = getDatabase("MITMAS");
    }

    int lines(int from, char kind)
    {
        return from + 1;
    }

    public void TST0101()
    {
        stream("TST01PF");
        newEvent();
        indicator("60");
        field("ITNO").reference(MITMAS, "MMITNO").editCode("").indicators("N60");
        // The braces in the trailing comment are inside a comment. A lexer that counts braces has
        // to skip them to find where TST0101 ends.
        field("TEXT").value(XXTEXT); // {no brace counted in a comment}
    }

    public void TST0102()
    {
        stream("TST01PF");
        list("L1", "LINE", "Detail");
        if (XXQTY > 0) {
            // length(15, 6) gives the 6 that the test reads as this field's decimals.
            field("ORQT").value(XXQTY).length(15, 6).editCode("L");
        }
        newLine();
    }
}
