package com.zendeno.agent.util;

import java.io.ObjectStreamClass;

/**
 * The default serialVersionUID of a class, as serialization computes it. 0 for a class that is
 * not serializable.
 */
public class SerialVersionUidComputer {

    public static long compute(Class clazz) {
        ObjectStreamClass streamClass = ObjectStreamClass.lookup(clazz);
        // lookup gives null for a class that is not Serializable. A class that declares
        // serialVersionUID gets the declared value.
        return streamClass == null ? 0L : streamClass.getSerialVersionUID();
    }

    private SerialVersionUidComputer() {
    }
}
