package caldalia.ui

import com.security.citadel.Finding

/** Orders findings by severity, CONFIRMED first, then by label. */
object FindingComparator : Comparator<Finding> {
    override fun compare(a: Finding, b: Finding): Int =
        compareValuesBy(a, b, { it.severity }, { it.appLabel })
}
