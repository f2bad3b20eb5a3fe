/*
 * A value object grouping scan items under a title and an emoji with a color, compared and hashed
 * by all four fields. Its hashCode and toString also account for an expanded flag that is fixed at
 * false here, so every instance reports expanded=false.
 */
package caldalia.ui;

import java.util.ArrayList;

/**
 * A titled group of scan items with its color.
 */
public final class ScanCategory {
public final String title;
public final String emoji;
public final int color;
/**
 * This is a raw ArrayList compared with ArrayList.equals, so two categories are equal only when
 * their items match element by element in the same order.
 */
public final ArrayList items;

public ScanCategory(String title, String emoji, int color, ArrayList items) {
        this.title = title;
        this.emoji = emoji;
        this.color = color;
        this.items = items;
        }
@Override
public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ScanCategory other)) return false;
        if (!this.title.equals(other.title)) return false;
        if (!this.emoji.equals(other.emoji)) return false;
        if (this.color != other.color) return false;
        // The title and emoji are dereferenced, so a null title or emoji throws
        // NullPointerException here and in hashCode.
        return this.items.equals(other.items);
        }
@Override
public final int hashCode() {
        int result = title.hashCode();
        result = 31 * result + emoji.hashCode();
        result = 31 * result + Integer.hashCode(color);
        result = 31 * result + items.hashCode();
        // This constant term always adds Boolean.hashCode(false), which is 1237. It shifts every
        // hash equally and never changes whether two categories collide.
        result = 31 * result + Boolean.hashCode(false);
        return result;
        }
@Override
public final String toString() {
        return "ScanCategory(title=" + title + ", emoji=" + emoji + ", color=" + color + ", items=" + items + ", expanded=false)";
        }
}
