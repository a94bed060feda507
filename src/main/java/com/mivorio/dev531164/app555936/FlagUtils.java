package com.mivorio.dev531164.app555936;

public final class FlagUtils {
    /**
     * Checks whether the flag with value 8 is set.
     *
     * @param flags the flags.
     * @return true if the flag is set.
     */
    public static boolean hasFlagBit8(int flags) {
        // Tests bit 3 only: 12 gives true and 7 gives false.
        return (flags & 8) != 0;
    }

}
