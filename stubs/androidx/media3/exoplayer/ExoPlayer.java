/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player without a renderer. prepare() loads the item (and its subtitles) for real through the
 * media source factory, after getting DRM keys when the item has a session manager; duration and
 * tracks come from {@link RegisteredMedia}. Listeners hear what a player would tell them, on the
 * looper the player was built on.
 */
public final class ExoPlayer implements Player {
    /**
     * The track selector, load control, renderers factory, audio attributes and audio-focus flag
     * are only stored and never consulted, where media3 acts on each of them.
     */
    public final DefaultMediaSourceFactory mediaSourceFactory;
    public final DefaultTrackSelector trackSelector;
    public final DefaultLoadControl loadControl;
    public final DefaultRenderersFactory renderersFactory;
    public final AudioAttributes audioAttributes;
    public final boolean handleAudioFocus;

    private final Handler handler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1f;
    private float speed = 1f;
    private Surface videoSurface;
    private boolean handleAudioBecomingNoisy;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private Tracks tracks = Tracks.EMPTY;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long positionAtMs;
    private int loadGeneration;
    private boolean released;

    private ExoPlayer(Builder builder) {
        mediaSourceFactory = builder.mediaSourceFactory != null ? builder.mediaSourceFactory
                : new DefaultMediaSourceFactory(new DefaultHttpDataSource.Factory());
        trackSelector = builder.trackSelector;
        loadControl = builder.loadControl;
        renderersFactory = builder.renderersFactory;
        audioAttributes = builder.audioAttributes;
        handleAudioFocus = builder.handleAudioFocus;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setMediaItem(MediaItem item) {
        setMediaItem(item, 0);
    }

    /** Replaces the item; a prepared player loads the new one at once. */
    public void setMediaItem(MediaItem item, long startPositionMs) {
        mediaItem = item;
        tracks = Tracks.EMPTY;
        durationMs = C.TIME_UNSET;
        positionMs = Math.max(0, startPositionMs);
        positionAtMs = SystemClock.uptimeMillis();
        if (playbackState != STATE_IDLE) {
            load();
        }
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    public void prepare() {
        if (playbackState == STATE_IDLE && mediaItem != null && !released) {
            load();
        }
    }

    private void load() {
        int generation = ++loadGeneration;
        boolean wasPlaying = isPlaying();
        playbackState = STATE_BUFFERING;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_BUFFERING);
        notifyIsPlaying(wasPlaying);
        MediaItem item = mediaItem;
        Thread loader = new Thread(() -> {
            try {
                DrmSessionManager drm = mediaSourceFactory.drmSessionManagerFor(item);
                if (drm != null) {
                    try {
                        drm.acquireKeys();
                    } catch (Exception e) {
                        throw new PlaybackException("DRM key request failed", e,
                                PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED);
                    }
                }
                Uri uri = item.localConfiguration.uri;
                fetch(uri);
                RegisteredMedia media = RegisteredMedia.forUri(uri.toString());
                List<TrackGroup> groups = new ArrayList<>(media.groups);
                for (MediaItem.SubtitleConfiguration subtitle : item.localConfiguration.subtitleConfigurations) {
                    fetch(subtitle.uri);
                    groups.add(new TrackGroup(C.TRACK_TYPE_TEXT, List.of(new Format(Map.of(
                            "id", subtitle.uri.toString(), "mimeType", String.valueOf(subtitle.mimeType))))));
                }
                handler.post(() -> onLoaded(generation, groups, media.durationMs));
            } catch (PlaybackException e) {
                handler.post(() -> onFailed(generation, e));
            }
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    /** Reads the whole resource: http(s) through the factory's data source, files from disk. */
    private void fetch(Uri uri) throws PlaybackException {
        String scheme = uri.getScheme();
        try {
            if ("http".equals(scheme) || "https".equals(scheme)) {
                DefaultHttpDataSource dataSource = mediaSourceFactory.dataSourceFactory.createDataSource();
                try (InputStream in = dataSource.open(uri, null, Map.of())) {
                    in.transferTo(java.io.OutputStream.nullOutputStream());
                } finally {
                    dataSource.close();
                }
            } else if (scheme == null || "file".equals(scheme)) {
                if (!new File(uri.getPath()).isFile()) {
                    throw new FileNotFoundException(uri.getPath());
                }
            }
        } catch (DefaultHttpDataSource.InvalidResponseCodeException e) {
            throw new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        } catch (FileNotFoundException e) {
            throw new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (SocketTimeoutException e) {
            throw new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (java.io.IOException e) {
            throw new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
    }

    private void onLoaded(int generation, List<TrackGroup> groups, long duration) {
        if (generation != loadGeneration || released) return;
        List<Tracks.Group> trackGroups = new ArrayList<>();
        Set<Integer> typesSeen = new HashSet<>();
        for (TrackGroup group : groups) {
            trackGroups.add(new Tracks.Group(group, typesSeen.add(group.type), () -> trackSelectionParameters));
        }
        tracks = new Tracks(trackGroups);
        durationMs = duration;
        positionAtMs = SystemClock.uptimeMillis();
        for (Listener listener : listeners) listener.onTracksChanged(tracks);
        // Every successful load ends in STATE_READY, and nothing later moves to STATE_ENDED: at a
        // known duration the position stops advancing while isPlaying stays true, where media3
        // would end playback.
        playbackState = STATE_READY;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_READY);
        notifyIsPlaying(false);
        // onRenderedFirstFrame fires whenever a surface is set, whether or not any video track was
        // found, and nothing is ever drawn to that surface.
        if (videoSurface != null) {
            for (Listener listener : listeners) listener.onRenderedFirstFrame();
        }
    }

    private void onFailed(int generation, PlaybackException error) {
        if (generation != loadGeneration || released) return;
        playbackState = STATE_IDLE;
        for (Listener listener : listeners) listener.onPlayerError(error);
        for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_IDLE);
    }

    private void notifyIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            for (Listener listener : listeners) listener.onIsPlayingChanged(playing);
        }
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        positionAtMs = SystemClock.uptimeMillis();
        // No onPlayWhenReadyChanged is sent; only onIsPlayingChanged, and only when isPlaying
        // actually flips.
        this.playWhenReady = playWhenReady;
        notifyIsPlaying(wasPlaying);
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** The position last set, advancing with the clock at the playback speed while playing, up to a known duration. */
    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        long position = positionMs + (long) ((SystemClock.uptimeMillis() - positionAtMs) * speed);
        return durationMs != C.TIME_UNSET ? Math.max(positionMs, Math.min(position, durationMs)) : position;
    }

    public long getDuration() {
        return durationMs;
    }

    @Override
    public void seekTo(long positionMs) {
        // The position is taken as given, with no buffering state and no onPositionDiscontinuity
        // callback, both of which media3 gives on a seek.
        this.positionMs = positionMs;
        positionAtMs = SystemClock.uptimeMillis();
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public float getPlaybackSpeed() {
        return speed;
    }

    public void setPlaybackSpeed(float speed) {
        positionMs = getCurrentPosition();
        positionAtMs = SystemClock.uptimeMillis();
        // Any speed is kept, zero or negative included, where media3 rejects a speed that is not
        // above zero.
        this.speed = speed;
    }

    public void setVideoSurface(Surface surface) {
        videoSurface = surface;
    }

    public void setHandleAudioBecomingNoisy(boolean handle) {
        // Only records the flag; media3 pauses playback when audio becomes noisy.
        handleAudioBecomingNoisy = handle;
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        // No onTracksChanged or parameter callback follows, though isTrackSelected on existing
        // groups sees the new parameters at once through their supplier.
        trackSelectionParameters = parameters;
    }

    public Tracks getCurrentTracks() {
        return tracks;
    }

    public Format getVideoFormat() {
        return selectedFormat(C.TRACK_TYPE_VIDEO);
    }

    public Format getAudioFormat() {
        return selectedFormat(C.TRACK_TYPE_AUDIO);
    }

    public VideoSize getVideoSize() {
        Format format = getVideoFormat();
        return format == null || format.width <= 0 ? VideoSize.UNKNOWN : new VideoSize(format.width, format.height);
    }

    private Format selectedFormat(int type) {
        for (Tracks.Group group : tracks.getGroups()) {
            for (int i = 0; group.getType() == type && i < group.length; i++) {
                if (group.isTrackSelected(i)) return group.getTrackFormat(i);
            }
        }
        return null;
    }

    /** Ends loading and playback; the item stays for a later prepare(). */
    public void stop() {
        loadGeneration++;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        if (playbackState != STATE_IDLE) {
            playbackState = STATE_IDLE;
            for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_IDLE);
            notifyIsPlaying(wasPlaying);
        }
    }

    public void release() {
        loadGeneration++;
        released = true;
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    public boolean isReleased() {
        return released;
    }

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;
        private DefaultTrackSelector trackSelector;
        private DefaultLoadControl loadControl;
        private DefaultRenderersFactory renderersFactory;
        private AudioAttributes audioAttributes;
        private boolean handleAudioFocus;

        public Builder(Context context) {
            trackSelector = new DefaultTrackSelector(context);
            renderersFactory = new DefaultRenderersFactory(context);
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) {
            mediaSourceFactory = factory;
            return this;
        }

        public Builder setTrackSelector(DefaultTrackSelector selector) {
            trackSelector = selector;
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl control) {
            loadControl = control;
            return this;
        }

        public Builder setRenderersFactory(DefaultRenderersFactory factory) {
            renderersFactory = factory;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
            audioAttributes = attributes;
            this.handleAudioFocus = handleAudioFocus;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
