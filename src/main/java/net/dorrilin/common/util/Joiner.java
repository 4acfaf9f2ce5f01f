package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Joins pieces of text with a separator, like Guava's Joiner. Unlike Guava's, the
 * {@link #join(Object, Object...)} form flattens the array it is given, so
 * {@code join(key, qualifiers)} joins the key with each qualifier.
 */
public class Joiner {
    private final String separator;
    private final boolean skipNulls;

    private Joiner(String separator, boolean skipNulls) {
        this.separator = separator;
        this.skipNulls = skipNulls;
    }

    public static Joiner on(String separator) {
        return new Joiner(separator, false);
    }

    /**
     * Returns a joiner like this one that leaves out null parts.
     */
    public Joiner skipNulls() {
        // This returns a new joiner, so the one it was called on still writes nulls.
        return new Joiner(separator, true);
    }

    public String join(Iterable<?> parts) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        Iterator<?> iterator = parts.iterator();
        while (iterator.hasNext()) {
            Object part = iterator.next();
            // Without skipNulls, a null part is written as "null".
            if (part == null && skipNulls) {
                continue;
            }
            // The separator goes only between kept parts, so skipped nulls leave no doubled
            // separators. For example, ["a", null, "b"] with "," and skipNulls gives "a,b".
            if (!first) {
                builder.append(separator);
            }
            builder.append(String.valueOf(part));
            first = false;
        }
        return builder.toString();
    }

    public String join(Object first, Object... rest) {
        List<Object> parts = new ArrayList<>();
        parts.add(first);
        // A null varargs array, as in join(x, (Object[]) null), adds nothing, so only first is
        // joined.
        if (rest != null) {
            parts.addAll(Arrays.asList(rest));
        }
        return join(parts);
    }
}
