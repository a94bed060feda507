/*
 * The private constructor means only the nested holder creates the single instance, on first
 * access to INSTANCE.
 */
package com.mivorio.dev531164.app555936;

public final class SecondaryTracker {

    private SecondaryTracker() {
    }

    static final class SecondaryInstanceHolder {
        public static final SecondaryTracker INSTANCE = new SecondaryTracker();
    }
}
