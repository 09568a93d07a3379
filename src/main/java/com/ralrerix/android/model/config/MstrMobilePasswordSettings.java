/*
 * Passcode rules kept as a minimum length plus one int of bit flags. Both constructors only fill
 * these two final fields, and each requirement getter tests its own bit.
 */
package com.ralrerix.android.model.config;

import java.nio.ByteBuffer;

/**
 * Rules a device passcode must meet. toByteArray and the byte[] constructor round-trip: the
 * minimum size as an int, then an int of flags (1 test mode, 2 numeric, 4 special, 8 capital).
 */
public class MstrMobilePasswordSettings {
    private static final int TEST_MODE = 1;
    private static final int NUMERIC = 2;
    private static final int SPECIAL = 4;
    private static final int CAPITAL = 8;

    private final int minSize;
    private final int flags;

    public MstrMobilePasswordSettings(boolean testMode, int minSize, boolean requiresNumeric,
                                      boolean requiresSpecial, boolean requiresCapital) {
        this.minSize = minSize;
        // Each true argument ORs in its bit, so numeric plus capital gives 2 | 8 = 10 and all four
        // give 15.
        this.flags = (testMode ? TEST_MODE : 0) | (requiresNumeric ? NUMERIC : 0)
                | (requiresSpecial ? SPECIAL : 0) | (requiresCapital ? CAPITAL : 0);
    }

    public MstrMobilePasswordSettings(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Reads the two ints in ByteBuffer's default big-endian order, matching toByteArray; fewer
        // than eight bytes throw BufferUnderflowException, and any bytes past the eighth are
        // ignored.
        this.minSize = buffer.getInt();
        this.flags = buffer.getInt();
    }

    public byte[] toByteArray() {
        // Eight bytes: minSize in bytes 0 to 3, then the flags in bytes 4 to 7.
        return ByteBuffer.allocate(8).putInt(minSize).putInt(flags).array();
    }

    public boolean isTestMode() {
        return (flags & TEST_MODE) != 0;
    }

    public int getMinSize() {
        return minSize;
    }

    public boolean requiresNumeric() {
        return (flags & NUMERIC) != 0;
    }

    public boolean requiresSpecial() {
        return (flags & SPECIAL) != 0;
    }

    public boolean requiresCapital() {
        return (flags & CAPITAL) != 0;
    }
}
