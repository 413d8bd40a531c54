package com.galtarel.mak.ui.common;

import java.util.regex.Pattern;

/**
 * Matching of the filter texts that the user types in list filters.
 */
public final class FilterUtil {

    private FilterUtil() {
    }

    /**
     * Tells whether a value matches a filter text. The value matches when it contains
     * the filter text, where <code>*</code> in the filter stands for any number of
     * characters and <code>?</code> for one character. The comparison is exact, so
     * callers bring filter and value to the same case first.
     * 
     * @param criteria the filter text
     * @param value the value to test
     * @return true if the value matches
     */
    public static boolean checkMatch(String criteria, String value) {
        // A null value never matches. The criteria must not be null; an empty criteria matches
        // every non-null value.
        if (value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        int start = 0;
        for (int i = 0; i < criteria.length(); i++) {
            char c = criteria.charAt(i);
            if (c == '*' || c == '?') {
                // Literal runs are quoted so characters such as . or ( match themselves; e.g.
                // "A*B." becomes \QA\E.*\QB.\E.
                regex.append(Pattern.quote(criteria.substring(start, i))).append(c == '*' ? ".*" : ".");
                start = i + 1;
            }
        }
        regex.append(Pattern.quote(criteria.substring(start)));
        // find, not matches, so the filter may occur anywhere in the value; DOTALL lets * and ?
        // also match line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).find();
    }
}
