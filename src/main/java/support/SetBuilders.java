package support;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class SetBuilders {
    private SetBuilders() {
    }

    /** A read-only set of the elements, in their order. */
    public static <T> Set<T> setOf(T[] elements) {
        return SetsKt.setOf(elements);
    }
}
