package com.galtarel.mak.ui.common;

/**
 * UI constants.
 * 
 */
public final class CstUI {

    /**
     * Defines a generic row height in a window.
     */
    public static final int ROW_HEIGHT = 24;
    
    /**
     * Defines the width of buttons.
     */
    public static final int BUTTON_WIDTH = 80;

    /**
     * Defines the height of buttons.
     */
    public static final int BUTTON_HEIGHT = 24;

    /**
     * Defines the width of browse buttons.
     */
    public static final int BUTTON_BROWSE_WIDTH = 20;

    /**
     * Defines the height of browse buttons.
     */
    public static final int BUTTON_BROWSE_HEIGHT = 20;

    /**
     * Minimum height of a text field.
     */
    public static final int TEXT_HEIGHT = 20;

    /**
     * Height of a label.
     */
    public static final int LABEL_HEIGHT = 20;
    
    /**
     * Path to the MAK icon.
     */
    public static final String MAK_ICON = "icons/logo.gif";

    /**
     * Disable constructor.
     */
    private CstUI() {
    }
}
