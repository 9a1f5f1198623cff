/*
 * Parses trimmed decimal text to an int; null, blank, non-numeric or out-of-range input yields 0.
 */
package tw.com.peltanor.app.util;

public class IntParser {
public static int parseIntOrZero(String value) {
    int returnValue = 0;
    try {
        if (value != null && value.length() > 0) {
            returnValue = Integer.parseInt(value.trim());
        }
    } catch (Exception e) {
    }
    return returnValue;
}
}
