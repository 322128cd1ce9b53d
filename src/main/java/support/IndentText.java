package support;

import kotlin.text.StringsKt;

public final class IndentText {
    private IndentText() {
    }

    /** Drops the first and last blank lines and the indent common to the others. */
    public static String trimIndent(String text) {
        return StringsKt.trimIndent(text);
    }
}
