// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.orm.util;

import java.util.Collection;

/** Collection helpers. */
public final class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
