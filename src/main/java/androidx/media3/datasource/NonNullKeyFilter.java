package androidx.media3.datasource;

import com.google.common.base.Predicate;

import java.util.Map;

public final class NonNullKeyFilter implements Predicate {
    public final int check;

    public NonNullKeyFilter(int check) {
        this.check = check;
    }

    @Override // com.google.common.base.Predicate
    public final boolean apply(Object obj) {
        // check picks the test: 0 treats obj as a Map.Entry, any other value as a String.
        switch (this.check) {
            case 0:
                return DefaultHttpDataSource.NullFilteringHeadersMap.hasNonNullKey((Map.Entry) obj);
            default:
                return DefaultHttpDataSource.NullFilteringHeadersMap.isNonNullKey((String) obj);
        }
    }
}
