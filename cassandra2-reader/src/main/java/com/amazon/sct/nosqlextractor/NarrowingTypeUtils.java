/*
 * Provides type checks that tell tuple, user-defined and collection Cassandra types apart, so
 * callers can pick how to decode a value.
 */
package com.amazon.sct.nosqlextractor;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.TupleType;
import org.apache.cassandra.db.marshal.UserType;

public final class NarrowingTypeUtils {
    private NarrowingTypeUtils() {
    }

    public static boolean isTuple(AbstractType type) {
        return type instanceof TupleType;
    }

    public static boolean isUDT(AbstractType type) {
        return type instanceof UserType;
    }

    public static boolean isCollection(AbstractType type) {
        return type.isCollection();
    }

}
