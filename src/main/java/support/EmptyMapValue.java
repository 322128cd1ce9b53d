package support;

import java.util.Collections;
import java.util.Map;

/** The shared empty, read-only map handed out where a map argument is missing. */
public final class EmptyMapValue {
    public static final Map<Object, Object> INSTANCE = Collections.emptyMap();

    private EmptyMapValue() {
    }
}
