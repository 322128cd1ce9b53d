/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

/**
 * Keeps only two mixed-MIME adaptiveness flags, false until set; unlike media3's selector, it
 * ignores its context and selects no tracks.
 */
public final class DefaultTrackSelector {
    private Parameters parameters = new Parameters(new Parameters.Builder());

    public DefaultTrackSelector(Context context) {
    }

    public Parameters.Builder buildUponParameters() {
        return new Parameters.Builder()
                .setAllowAudioMixedMimeTypeAdaptiveness(parameters.allowAudioMixedMimeTypeAdaptiveness)
                .setAllowVideoMixedMimeTypeAdaptiveness(parameters.allowVideoMixedMimeTypeAdaptiveness);
    }

    public void setParameters(Parameters.Builder builder) {
        parameters = new Parameters(builder);
    }

    public static final class Parameters {
        public final boolean allowAudioMixedMimeTypeAdaptiveness;
        public final boolean allowVideoMixedMimeTypeAdaptiveness;

        private Parameters(Builder builder) {
            allowAudioMixedMimeTypeAdaptiveness = builder.allowAudio;
            allowVideoMixedMimeTypeAdaptiveness = builder.allowVideo;
        }

        public static final class Builder {
            private boolean allowAudio;
            private boolean allowVideo;

            public Builder setAllowAudioMixedMimeTypeAdaptiveness(boolean allow) {
                allowAudio = allow;
                return this;
            }

            public Builder setAllowVideoMixedMimeTypeAdaptiveness(boolean allow) {
                allowVideo = allow;
                return this;
            }
        }
    }
}
