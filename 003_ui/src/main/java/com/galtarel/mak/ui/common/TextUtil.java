package com.galtarel.mak.ui.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * Utility class for text operations.
 * 
 */
public final class TextUtil {

    /**
     * Forces input into the Text field to
     * upper case.
     */
    public static final int UPPER = 0;

    /**
     * Forces input into the Text field to
     * lower case.
     */
    public static final int LOWER = 1;

    /**
     * Keeps the case of the user input unchanged.
     */
    public static final int ANY = 2;

    /**
     * Disable constructor.
     */
    private TextUtil() { }

    /**
     * Applies an input restriction to the <tt>text</tt> using the <tt>p</tt>
     * pattern. When the content of the <tt>Text</tt> is updated we apply the
     * pattern to the content. If the match is true the new content is kept.
     * If it returns false the old content is kept and the illegal characters
     * are ignored.
     * 
     * <pre>
     *   A a = new A();
     *   
     *   // Add the following expression to the class. 
     *   TextUtil.applyAllowedInputFormat(text1, "[A-Z0-9]", TextUtil.ANY);
     * </pre>
     * 
     * Above example illustrates that we allow input: A-Z and 0-9 only.
     * 
     * @param text Text which input should be validated using a pattern
     * @param allowedPattern Pattern used for validation 
     * @param allowedCase one of the following: TextUtil.UPPER, TextUtil.LOWER,
     * TextUtil.ANY
     */
    public static void applyAllowedInputFormat(Text text, final String allowedPattern, final int allowedCase) {
        // Each call adds another listener to the control; it does not replace an earlier one.
        text.addVerifyListener(getVerifyListener(allowedPattern, allowedCase));
    }

    /**
     * Applies an input restriction to the <tt>text</tt> using the <tt>p</tt>
     * pattern. When the content of the <tt>Text</tt> is updated we apply the
     * pattern to the content. If the match is true the new content is kept.
     * If it returns false the old content is kept and the illegal characters
     * are ignored.
     * 
     * <pre>
     *   A a = new A();
     *   
     *   // Add the following expression to the class. 
     *   TextUtil.applyAllowedInputFormat(text1, "[A-Z0-9]", TextUtil.ANY);
     * </pre>
     * 
     * Above example illustrates that we allow input: A-Z and 0-9 only.
     * 
     * @param text Text which input should be validated using a pattern
     * @param allowedPattern Pattern used for validation 
     * @param allowedCase One of the following: TextUtil.UPPER, TextUtil.LOWER,
     * TextUtil.ANY
     */
    public static void applyAllowedInputFormat(Combo text, final String allowedPattern, final int allowedCase) {
        // This uses the same listener as the Text overload, so case conversion and matching behave
        // the same in the combo's edit field.
        text.addVerifyListener(getVerifyListener(allowedPattern, allowedCase));
    }

    /**
     * Applies an input restriction to the <tt>combo</tt> using a given
     * pattern. Whenever a <tt>key</tt> is received we first validate the
     * content agains the pattern and then if it match we allow the input
     * to take effect. 
     * 
     * @param ccombo Combo biox to apply the pattern to.
     * @param allowedPattern Pattern used for validation.
     */
    public static void applyAllowedInputFormat(CCombo ccombo, final String allowedPattern) {
        // The CCombo variant works on key events and never converts case.
        ccombo.addKeyListener(getCComboKeyListener(allowedPattern));
    }

    /**
     * Returns a <tt>KeyListener</tt> that validates the input received for
     * the incoming <tt>combo</tt> type <tt>ccombo</t>. If the input matched
     * the calculated pattern we allow the input.
     * 
     * @param allowedPattern Pattern used to validate input with.
     * @return <tt>KeyListener</tt> implementation.
     */
    private static KeyListener getCComboKeyListener(final String allowedPattern) {
        return new KeyListener() {

            /**
             * Pattern holder.
             */
            private final Pattern m_p;

            /**
             * Original state.
             */
            private boolean m_origStatus;

            /**
             * True while a key press has saved the original state.
             */
            private boolean m_keyDown;

            {
                // The pattern is compiled once per listener. An invalid pattern throws
                // PatternSyntaxException here, while the listener is being created.
                m_p = Pattern.compile(allowedPattern);
                // A release before any press restores editable to true.
                m_origStatus = true;
            }

            /**
             * {@inheritDoc}
             */
            public void keyReleased(KeyEvent e) {
                ((CCombo) e.getSource()).setEditable(m_origStatus);
                // Restores the editable state saved at the first press.
                m_keyDown = false;
            }

            /**
             * {@inheritDoc}
             */
            public void keyPressed(KeyEvent e) {
                // Only the first press saves the state. Auto-repeat presses would otherwise read
                // back the value this listener set itself.
                if (!m_keyDown) {
                    m_origStatus = ((CCombo) e.getSource()).getEditable();
                    m_keyDown = true;
                }
                // Only the single typed character is matched, so the pattern must describe one
                // character, e.g. "[0-9]". Keys without a character report 0, which makes the
                // combo read-only until release unless the pattern matches it.
                Matcher m = m_p.matcher(String.valueOf(e.character));
                ((CCombo) e.getSource()).setEditable(m.matches());
            }
        };
    }

    /**
     * Returns a new instance of a <tt>VerifyListener</tt> implementation that
     * validates the text using <tt>allowedPattern</tt> and makes sure that the
     * correct character case are used when presenting the result. 
     * 
     * @param allowedPattern Pattern used for validating input
     * @param allowedCase Correct case used for the input
     * @return <tt>VerifyListener</tt> implementation
     */
    private static VerifyListener getVerifyListener(final String allowedPattern, final int allowedCase) {
        return new VerifyListener() {

            /**
             * Pattern holder.
             */
            private final Pattern m_p;

            {
                this.m_p = Pattern.compile(allowedPattern);
             }

            /**
             * {@inheritDoc}
             */
            public void verifyText(VerifyEvent e) {
                // Case is changed before matching, so with UPPER and "[A-Z0-9]", typing "a"
                // inserts "A".
                e.text = getRightCase(e.text);
                // The pattern must match the whole inserted text. Pasting "AB1" passes "[A-Z0-9]*"
                // but not "[A-Z0-9]", which allows single characters only.
                Matcher m = m_p.matcher(e.text);
                // Empty text is a deletion and is always allowed.
                e.doit = e.text.length() < 1 || m.matches();
            }

            /**
             * Returns the correct character case for <tt>str</tt>.
             * 
             * @param str String
             * @return Correct character case based on the attribute in the
             * enclosing class. 
             */
            private String getRightCase(String str) {
                switch (allowedCase) {
                    case UPPER: {
                        return str.toUpperCase();
                    }
                    case LOWER : {
                        return str.toLowerCase();
                    }
                    // Any value other than UPPER or LOWER, ANY included, leaves the text
                    // unchanged.
                    default: {
                        return str;
                    }
                }
            }
        };
    }
}
