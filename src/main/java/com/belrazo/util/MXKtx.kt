package com.belrazo.util

/**
 * Small text and collection helpers shared by the screens (titles in title case, sentence case,
 * removal by predicate).
 */

/** Each space-separated word starts with an upper-case letter; the rest of it is kept. */
fun String.capitalizeWords(): String =
    split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

/** Only the first letter of the text is made upper case. */
fun String.capitalizeSentence(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

/** Removes every element the predicate accepts; true when one was removed. */
fun <T> MutableCollection<T>.removeIfCompatible(predicate: (T) -> Boolean): Boolean {
    var removed = false
    val iterator = iterator()
    while (iterator.hasNext()) {
        if (predicate(iterator.next())) {
            iterator.remove()
            removed = true
        }
    }
    return removed
}
