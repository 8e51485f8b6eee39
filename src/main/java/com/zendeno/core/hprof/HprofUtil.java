/*
 * Holds the accepted HPROF header strings and the header read limit, with static helpers for
 * basic-type sizes, zero-terminated strings and rounding up.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.dump.reader.AbstractDataReader;

public class HprofUtil {
    public static final String JAVA_PROFILE_101 = "JAVA PROFILE 1.0.1";
    public static final String JAVA_PROFILE_102 = "JAVA PROFILE 1.0.2";
    public static final String JAVA_PROFILE_103 = "JAVA PROFILE 1.0.3";
    public static final int HEADER_LENGTH = 30;

    /**
     * Codes 4 to 11 give 1, 2, 4 or 8 bytes in pairs, code 2 takes the reader's pointer size, and
     * any other code throws.
     */
    public static int typeSize(int type, AbstractDataReader dataReader) {
        switch (type) {
            case 4:
            case 8:
                return 1;
            case 5:
            case 9:
                return 2;
            case 6:
            case 10:
                return 4;
            case 7:
            case 11:
                return 8;
            case 2:
                return dataReader.getPointerSize();
        }
        throw new IllegalArgumentException("Invalid type " + type);
    }

    /**
     * Stops at the first byte that is zero or negative or at maxLength characters; position ends
     * just past the last byte read.
     */
    public static String readString(AbstractDataReader dataReader, long[] position, int maxLength) {
        StringBuilder builder = new StringBuilder(20);
        byte b = dataReader.getByte(position[0]++);
        while ((b > 0) && (builder.length() < maxLength)) {
            builder.append((char) b);
            b = dataReader.getByte(position[0]++);
        }

        return builder.toString();
    }

    /**
     * Rounds up to the next multiple: value 13 with alignment 8 gives (1 + 1) * 8 = 16, while 16
     * stays 16.
     */
    public static long alignUp(long value, long alignment) {
        return (value / alignment + (value % alignment > 0L ? 1 : 0)) * alignment;
    }
}
