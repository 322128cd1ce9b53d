package shared;

/** A test of one object. */
public interface ObjectFilter {
    boolean apply(Object obj);
}
