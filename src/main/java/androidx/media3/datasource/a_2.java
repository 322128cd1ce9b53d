package androidx.media3.datasource;

import shared.ObjectFilter;

import java.util.Map;

public final class a_2 implements ObjectFilter {
    public final /* synthetic */ int d;

    public /* synthetic */ a_2(int i) {
        this.d = i;
    }

    @Override // shared.ObjectFilter
    public final boolean apply(Object obj) {
        // d picks the check: 0 treats obj as a Map.Entry, any other value as a String.
        switch (this.d) {
            case 0:
                return DefaultHttpDataSource.NullFilteringHeadersMap.b((Map.Entry) obj);
            default:
                return DefaultHttpDataSource.NullFilteringHeadersMap.c((String) obj);
        }
    }
}
