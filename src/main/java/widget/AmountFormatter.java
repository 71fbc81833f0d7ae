/*
 * Formats the MVP's amount as a whole count grouped by thousands, as in "1,234,567".
 */
package widget;

import java.util.Locale;

public class AmountFormatter {
    public static String format(double amount){return String.format(Locale.US,"%,d",Math.round(amount));}
}
