package com.calvenex.camera;

import java.util.Arrays;

/**
 * Shared implementation helpers for record-style value classes.
 */
public final class RecordSupport {
    /**
     * Hashes the declaring class together with all instance field values.
     */
    public static int hash(Class<?> owner, Object[] values) {
        // The owner class is mixed in, so equal field arrays of different classes hash
        // differently.
        return Arrays.hashCode(values) * 31 + owner.hashCode();
    }

    /**
     * Produces {@code Owner[field=value, ...]} from semicolon-separated component names.
     */
    public static String describe(Object[] values, Class<?> owner, String fields) {
        // An empty names string gives "Owner[]". values needs at least as many entries as names.
        String[] names = fields.isEmpty() ? new String[0] : fields.split(";");
        StringBuilder text = new StringBuilder();
        text.append(owner.getSimpleName()).append("[");
        for (int index = 0; index < names.length; index++) {
            text.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1)
                text.append(", ");
        }
        return text.append("]").toString();
    }
}
