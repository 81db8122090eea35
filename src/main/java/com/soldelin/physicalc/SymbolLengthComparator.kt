/*
 * Orders constants by the length of their HTML-rendered symbol text, shortest first; elements must
 * be Constant.
 */
package com.soldelin.physicalc

import androidx.core.text.HtmlCompat
import java.util.Comparator

class SymbolLengthComparator<T>(): Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues(HtmlCompat.fromHtml((first as Constant).symbol, 0).toString().length, HtmlCompat.fromHtml((second as Constant).symbol, 0).toString().length)
    }
}
