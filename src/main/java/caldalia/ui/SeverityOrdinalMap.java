/*
 * Builds, once at class load, a lookup from Severity ordinal to a small case number for switch
 * statements. CONFIRMED maps to 1, HIGH to 2 and REVIEW to 3, and any other constant stays 0.
 */
package caldalia.ui;

import com.security.citadel.Severity;

public abstract class SeverityOrdinalMap {
    public static final int[] CASE_BY_ORDINAL;

    static {
        int[] ordinals = new int[Severity.values().length];
        // Each NoSuchFieldError catch lets the table still build when a listed constant is absent
        // from the Severity class loaded at run time.
        try {
            ordinals[Severity.CONFIRMED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[Severity.HIGH.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[Severity.REVIEW.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        CASE_BY_ORDINAL = ordinals;
    }
}
