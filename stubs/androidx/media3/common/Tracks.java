/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = Collections.unmodifiableList(groups);
    }

    public List<Group> getGroups() {
        return groups;
    }

    /** One group of tracks; its selection follows the player's current parameters. */
    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean firstOfType;
        private final Supplier<TrackSelectionParameters> parameters;

        /**
         * firstOfType: with no override, the first track of the first group of a video or audio
         * type is the one selected; text tracks are off unless chosen.
         */
        public Group(TrackGroup mediaTrackGroup, boolean firstOfType, Supplier<TrackSelectionParameters> parameters) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.firstOfType = firstOfType;
            this.parameters = parameters;
        }

        public int getType() {
            return mediaTrackGroup.type;
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public Format getTrackFormat(int trackIndex) {
            return mediaTrackGroup.getFormat(trackIndex);
        }

        public boolean isSupported() {
            return true;
        }

        public boolean isSelected() {
            for (int i = 0; i < length; i++) {
                if (isTrackSelected(i)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isTrackSelected(int trackIndex) {
            TrackSelectionParameters current = parameters.get();
            int type = getType();
            if (current.disabledTrackTypes.contains(type)) {
                return false;
            }
            TrackSelectionOverride override = current.overrides.get(type);
            if (override != null) {
                return override.mediaTrackGroup == mediaTrackGroup && override.trackIndices.contains(trackIndex);
            }
            return firstOfType && trackIndex == 0 && type != C.TRACK_TYPE_TEXT;
        }
    }
}
