/*
 * Pins the exact text each ValueFormatter method produces for sample values.
 */
package dk.norvofen.shippingmanager3.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueFormatterTest {
    @Test
    public void formatsEachValueAsItsCallersPrintIt() {
        assertEquals("$ 1,234,567", ValueFormatter.formatAccountValue(1234567));
        assertEquals("1,234,567 t", ValueFormatter.formatBunkerFuelValue(1234567, "t"));
        assertEquals("1,234,567", ValueFormatter.formatBonusPointsValue(1234567));
        // Fleet values are rounded to two decimals without grouping: 1234.567 becomes 1234.57.
        assertEquals("1234.57", ValueFormatter.formatFleetValue(1234.567));
        assertEquals("$ 1234.5", ValueFormatter.formatAccountShare(1234.5));
        // Reputation is a fraction shown as percent: 0.1234 becomes "12.34 %".
        assertEquals("12.34 %", ValueFormatter.formatReputation(0.1234));
    }
}
