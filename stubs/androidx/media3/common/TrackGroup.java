/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.common;

import java.util.List;

public final class TrackGroup {
    public final int type;
    public final int length;
    private final List<Format> formats;

    public TrackGroup(int type, List<Format> formats) {
        this.type = type;
        this.formats = formats;
        this.length = formats.size();
    }

    public Format getFormat(int index) {
        return formats.get(index);
    }
}
