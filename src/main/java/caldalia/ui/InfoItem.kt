/*
 * Holds display data for one info card, made of two colour strings, a title, a subtitle and an
 * icon id, compared by value.
 */
package caldalia.ui

class InfoItem(val accentColor: String, val backgroundColor: String, val title: String, val subtitle: String, val icon: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is InfoItem) {
            return false
        }
        return accentColor == other.accentColor && backgroundColor == other.backgroundColor && title == other.title && subtitle == other.subtitle && icon == other.icon
    }

    /**
     * Combines the five fields with the multiply-by-31 scheme in the order equals checks them, so
     * equal items hash alike.
     */
    override fun hashCode(): Int {
        var result = accentColor.hashCode()
        result = (result * 31) + backgroundColor.hashCode()
        result = (result * 31) + title.hashCode()
        result = (result * 31) + subtitle.hashCode()
        return (result * 31) + Integer.hashCode(icon)
    }

    override fun toString(): String {
        return "Q(c1=$accentColor, c2=$backgroundColor, title=$title, sub=$subtitle, icon=$icon)"
    }
}
