package shared;

/** Marks the synthetic constructors that stand beside a private one; never instantiated. */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
