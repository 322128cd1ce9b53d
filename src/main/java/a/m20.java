package a;

import kotlin.ranges.RangesKt;

public final class m20 {
    private m20() {
    }

    /** The download progress ratio kept within 0.0..1.0. */
    public static double r(double ratio) {
        return RangesKt.coerceIn(ratio, 0.0, 1.0);
    }
}
