/*
 * Formats numbers for display with DecimalFormat patterns, using comma grouping and a dot decimal
 * point whatever the locale. Each method resets the separators on one shared static symbol set,
 * then builds a fresh formatter from its own pattern.
 */
package dk.norvofen.shippingmanager3.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ValueFormatter {
    
    private static DecimalFormatSymbols customSymbols = new DecimalFormatSymbols();

	public ValueFormatter() {

	}

    public static String formatBonusPointsValue(long value)
    {
        // The pattern groups by three, so 1234567 becomes "1,234,567".
        customSymbols.setGroupingSeparator(',');
        customSymbols.setDecimalSeparator('.');	
        DecimalFormat df = new DecimalFormat("###,###",customSymbols);
        return df.format(value);
    }
    
    public static String formatBunkerFuelValue(long value, String iconText)
    {
        customSymbols.setGroupingSeparator(',');
        customSymbols.setDecimalSeparator('.');	
        // iconText becomes part of the pattern, so it must avoid pattern characters such as # , .
        // or %. With "t", 1500 gives "1,500 t".
        DecimalFormat df = new DecimalFormat("###,### "+iconText,customSymbols);
        return df.format(value);
    }
    
    public static String formatFleetValue(double value)
    {
        customSymbols.setGroupingSeparator(',');
        customSymbols.setDecimalSeparator('.');	
        // No grouping and at most two decimals, rounded half-even: 3.14159 gives "3.14" and 2.5
        // gives "2.5".
        DecimalFormat df = new DecimalFormat("###.##",customSymbols);
        return df.format(value);
    }
    
    public static String formatAccountShare(double value)
    {
        customSymbols.setGroupingSeparator(',');
        customSymbols.setDecimalSeparator('.');	
        DecimalFormat df = new DecimalFormat("$ ###.##",customSymbols);
        return df.format(value);
    }
    
    public static String formatReputation(double value)
    {
        customSymbols.setGroupingSeparator(',');
        customSymbols.setDecimalSeparator('.');	
        // The % in the pattern multiplies by 100, so 0.1234 gives "12.34 %".
        DecimalFormat df = new DecimalFormat("##.## %",customSymbols);
        return df.format(value);
    }
    
    public static String formatAccountValue(long value)
    {
        customSymbols.setGroupingSeparator(',');
        customSymbols.setDecimalSeparator('.');	
        DecimalFormat df = new DecimalFormat("$ ###,###",customSymbols);
        return df.format(value);
    }
}
