package support;

public final class StringConcat {
    private StringConcat() {
    }

    /** The text, then the number: ("prefix_", 3) gives "prefix_3". */
    public static String withNumber(int number, String text) {
        return text + number;
    }
}
