package support;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ListBuilders {
    private ListBuilders() {
    }

    /** A read-only list of one element. */
    public static <T> List<T> listOf(T element) {
        return CollectionsKt.listOf(element);
    }
}
