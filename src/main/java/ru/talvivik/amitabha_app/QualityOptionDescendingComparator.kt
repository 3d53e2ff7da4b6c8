/*
 * Sorts the player activity's quality options for display, using only each option's label.
 */
package ru.talvivik.amitabha_app

import kotlin.comparisons.compareValues

// Orders quality options by their numeric height ("1080p" -> 1080), highest first
class QualityOptionDescendingComparator : Comparator<YandexInstreamPlayerActivity.QualityOption> {
    override fun compare(
        a: YandexInstreamPlayerActivity.QualityOption,
        b: YandexInstreamPlayerActivity.QualityOption,
    ): Int {
        // The arguments are swapped to reverse the order. Labels without a number, such as "Auto",
        // count as 0 and sort after positive heights.
        return compareValues(
            b.label.removeSuffix("p").toIntOrNull() ?: 0,
            a.label.removeSuffix("p").toIntOrNull() ?: 0,
        )
    }
}
