package support;

/** One key and its value, as handed to {@link MapBuilders#mapOf(ValuePair[])}. */
public final class ValuePair {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
