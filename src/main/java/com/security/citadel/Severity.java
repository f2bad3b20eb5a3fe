package com.security.citadel;

import citadel.support.CitadelUtilsKt;
import m.a_2;

/**
 * Declaration order fixes ordinal() and compareTo, so CONFIRMED < HIGH < REVIEW.
 */
public enum Severity {
    CONFIRMED,
    HIGH,
    REVIEW;

    private static final a_2 $ENTRIES = CitadelUtilsKt.enumEntries(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
