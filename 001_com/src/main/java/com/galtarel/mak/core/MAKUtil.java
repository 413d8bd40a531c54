package com.galtarel.mak.core;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;

import java.util.regex.Pattern;

/**
 * This class contains static utility methods
 */
public final class MAKUtil {

    /**
     * matches() needs the whole string to match, so only "MI" plus one digit 1 to 9 counts; "MI0"
     * and "MI12" are not industry components.
     */
    private static final Pattern INDUSTRY_PATTERN = Pattern.compile("MI[1-9]");

    private MAKUtil() {
    }

    /**
     * Returns true if specified component is an industry component, false otherwise
     * @param component String, component name
     */
    public static boolean isIndustryComponent(String component) {
        if (component != null) {
            return INDUSTRY_PATTERN.matcher(component).matches();
        }
        return false;
    }

    /**
     * Returns true if specified component is a market component, false otherwise
     * @param component String, component name
     */
    public static boolean isMarketComponent(String component) {
        // A market component is "M" plus two characters, and those two must be a valid language
        // code, e.g. "MSE" checks "SE".
        if (component != null && component.startsWith("M") && component.length() == 3) {
            return LangUtils.isValidLanguageCode(component.substring(1));
        }
        return false;
    }

    /**
     * Returns true if specified component is a customer component, false otherwise.
     * @param component String, component name
     */
    public static boolean isCustomerComponent(String component) {
        // Customer is whatever is not market, standard or industry, so null and empty strings are
        // treated as customer components.
        if (isMarketComponent(component) || isStandardComponent(component) || isIndustryComponent(component)) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns true if specified component is the standard component, false otherwise
     * @param component String, component name
     */
    public static boolean isStandardComponent(String component) {
        return "MVX".equals(component);
    }
    
    /**
     * Returns true if Movex version of specified system is v 1412 or higher, false otherwise.
     * @param system MovexSystem
     */
    public static boolean isVersion1412Higher(MovexSystem system) {
        // Versions are compared as strings, character by character: "1500" passes and "1411" does
        // not. getVersion() must not return null.
        if (system.getVersion().compareTo("1412") >= 0) {
            return true;
        }
        return false;
    }
    
}
