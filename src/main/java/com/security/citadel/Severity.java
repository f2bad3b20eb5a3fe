/*
 * Three severity levels, declared as CONFIRMED, HIGH, REVIEW, so their ordinals are 0, 1 and 2.
 */
package com.security.citadel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Severity {
    CONFIRMED,
    HIGH,
    REVIEW;

    private static final EnumEntries<Severity> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Severity> getEntries() {
        return ENTRIES;
    }
}
