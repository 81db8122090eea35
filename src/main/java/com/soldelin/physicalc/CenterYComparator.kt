/*
 * Orders pad elements top to bottom by the vertical center of their bounds; non-PadElement
 * arguments throw on cast.
 */
package com.soldelin.physicalc

import java.util.Comparator

class CenterYComparator<T> : Comparator<T>
{
    override fun compare(o1: T, o2: T): Int {
        val p1 = o1 as PadElement
        val p2 = o2 as PadElement
        return compareValues(p1.bounds.centerY(), p2.bounds.centerY())
    }
}
