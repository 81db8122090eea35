/*
 * Holds one static integer shared by all callers, read and written only through its getter and
 * setter.
 */
package com.soldelin.physicalc;

public final class IdCounter {
    private static int counter;

    public static final int getCounter() {
        return counter;
    }

    public static final void setCounter(int counter) {
        IdCounter.counter = counter;
    }
}
