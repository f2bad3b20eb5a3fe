/*
 * Builds a lookup from Severity ordinal to a small case number used when switching on severity:
 * CONFIRMED maps to 1, HIGH to 2 and REVIEW to 3, and any other constant stays at 0.
 */
package caldalia.ui;

import com.security.citadel.Severity;

public abstract class SeveritySwitchMap {
    public static final int[] CASE_BY_ORDINAL;

    static {
        int[] map = new int[Severity.values().length];
        // Each assignment is guarded separately, so a Severity constant that is absent at run time
        // leaves only its own slot at 0.
        try {
            map[Severity.CONFIRMED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[Severity.HIGH.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[Severity.REVIEW.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        CASE_BY_ORDINAL = map;
    }
}
