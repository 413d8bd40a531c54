package com.galtarel.mak.core.m3;

import java.util.Locale;

/**
 * Enum component types
 * 
 */
public enum M3ComponentType {

    /**
     * Industry shares the "market" package name with Market. Standard and Foundation both use an
     * empty package name.
     */
    Standard(""), Market("market"), Industry("market"), Customer("customer"), Foundation("");

    private String m_packageName;

    private M3ComponentType(String packageName) {
	m_packageName = packageName;
    }

    public String getPackageName() {
	return m_packageName;
    }

    /**
     * Parse a component name and check if it belongs to standard,market,industry
     * or customer
     * 
     * @param componentName
     * @return the type, always returns something
     */
    public static M3ComponentType parse(String componentName) {
	final M3ComponentType m_type;
	if (componentName.matches("FND")) {
	    m_type = Foundation;
	} else if (componentName.matches("MVX")) {
	    m_type = M3ComponentType.Standard;
	} else if (componentName.matches("MI[0-9]")) {
	    m_type = M3ComponentType.Industry;
	} else if (componentName.matches("M..") && isCountryCode(componentName.substring(1))) {
	    m_type = M3ComponentType.Market;
	} else {
	    m_type = M3ComponentType.Customer;
	}
	return m_type;
    }

    /**
     * Check if the input is a iso country code
     * 
     * @param suffix country code
     * @return true if a valid country code, else false
     */
    private static boolean isCountryCode(String suffix) {
	boolean result = false;
	for (String country : Locale.getISOCountries()) {
	    if (country.equalsIgnoreCase(suffix)) {
		result = true;
		break;
	    }
	}

	if (!result) {
	    // Check iso languages
	    for (String language : Locale.getISOLanguages()) {
		if (language.equals(suffix)) {
		    result = true;
		    break;
		}
	    }
	}
	return result;
    }
}
