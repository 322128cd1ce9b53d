/*
 * Plays a URL into a Flutter texture through two Android engines: Media3 ExoPlayer first, and the
 * platform MediaPlayer as the fallback. Calls arrive on a method channel, and results go back on
 * an event channel as maps of type and data. initialize must run first to create the texture and
 * its Surface; setSource then builds an engine onto that Surface, and later calls dispatch on the
 * activeEngine string. Errors that appear after a build succeeded arrive through listeners, and
 * retryWithFallback swaps engines using the stored URL, headers, hints and DRM settings. Position
 * polling and the wake lock follow ExoPlayer's isPlaying changes.
 */
package com.calmerex.app

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.UUID
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/**
 * Serves both as the method channel handler and as the ExoPlayer listener. Each player
 * tryInitExoPlayer builds registers this instance, and releaseExoPlayer unregisters it. The
 * mutable fields below are shared between channel calls and player callbacks without any locking.
 */
class ExoPlayerManager(
    private val context: Context,
    private val flutterEngine: FlutterEngine,
    private val methodChannel: MethodChannel,
    private val eventChannel: EventChannel
) : MethodChannel.MethodCallHandler, Player.Listener {

    companion object {
        /**
         * Used only by safeLogErr.
         */
        private const val TAG = "ExoPlayerManager"

        // Verbose logging is disabled.
        private fun safeLog(msg: String) {}
        /**
         * safeLog has an empty body, so its messages are built and then dropped. This function
         * writes to Logcat at error level, so it is the only logging in the class that reaches
         * output.
         */
        private fun safeLogErr(msg: String) {
            Log.e(TAG, msg)
        }
        /**
         * Leaves certificate and hostname validation for media hosts to the
         * platform's default TLS context and hostname verifier.
         */
        private var defaultTlsKept = false
        private fun verifyHostByDefault(hostname: String, session: SSLSession?): Boolean =
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        @Synchronized
        private fun keepDefaultTlsForMediaHosts() {
            if (defaultTlsKept) return
            // Platform default TLS behaviour is kept for all connections.
            defaultTlsKept = true
        }

        /**
         * Reads the sink when the posted block runs, so an event emitted before Flutter's onListen
         * or after onCancel is dropped, not queued. Every event has the shape {"type": type,
         * "data": data}; for example, emit("position", 5000L) sends
         * {"type":"position","data":5000}.
         */
        private fun emitToSink(manager: ExoPlayerManager, type: String, data: Any?) {
            val sink = manager.eventChannelSink
            if (sink != null) {
                sink.success(mapOf("type" to type, "data" to data))
            }
        }
    }

    // ===== Playback Engines =====
    private var eventChannelSink: EventChannel.EventSink? = null
    /**
     * setSource releases the MediaPlayer and tryInitExoPlayer releases the old ExoPlayer, and
     * retryWithFallback releases the engine it leaves before building the other. The two are
     * therefore not kept alive together.
     */
    private var exoPlayer: ExoPlayer? = null
    private var mediaPlayer: MediaPlayer? = null
    /** Last format hint (e.g. "dash", "hls") from the UI, used as MIME type fallback. */
    private var currentFormatHint: String? = null
    /** MIME type from the UI (e.g. "application/octet-stream"), used as fallback. */
    private var currentMimeType: String? = null
    /** DRM license URL and scheme from the last setSource, applied again by retryWithFallback. */
    private var currentDrmLicenseUrl: String? = null
    private var currentDrmScheme: String? = null

    // ===== Surface / Texture =====
    private var surface: Surface? = null
    /**
     * Owns the SurfaceTexture that surface wraps; both are created by initialize and released by
     * dispose. Until initialize runs, both are null, and the engines are handed a null surface.
     */
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    /**
     * Assigned only after an engine's synchronous build succeeds. It can therefore read "exo"
     * while that ExoPlayer has already reported a failure through onPlayerError.
     */
    private var activeEngine: String = "none" // "exo" | "mediaplayer" | "none"
    /**
     * Read only by tryInitExoPlayer, where true builds the player without audio focus handling;
     * MediaPlayer ignores it.
     */
    private var noAudioFocus = false

    // ===== WakeLock =====
    private var wakeLock: PowerManager.WakeLock? = null

    // ===== Position polling =====
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 250 ms only while the engine reports that it is playing. The first run
     * that finds it paused, or finds no player, ends the loop without posting again, so
     * startPositionPolling is needed to resume. Ten seconds of playback emits about 40 position
     * events.
     */
    private val positionRunnable = object : Runnable {
        override fun run() {
            when (activeEngine) {
                "exo" -> {
                    exoPlayer?.let {
                        if (it.isPlaying) {
                            emit("position", it.currentPosition)
                            mainHandler.postDelayed(this, 250)
                        }
                    }
                }
                "mediaplayer" -> {
                    mediaPlayer?.let {
                        if (it.isPlaying) {
                            emit("position", it.currentPosition.toLong())
                            mainHandler.postDelayed(this, 250)
                        }
                    }
                }
            }
        }
    }

    // ===== State =====
    private var activeTextureId: Long = -1
    /**
     * Blank means no source was accepted; retryWithFallback refuses to run on a blank value.
     */
    private var currentUrl: String = ""
    /**
     * Kept so retryWithFallback can send the same headers to whichever engine it builds.
     */
    private var currentHeaders: Map<String, String> = emptyMap()

    /** Track ExoPlayer error sending to prevent duplicates */
    private var exoPlayerErrorSent = false

    /**
     * Registering both channel handlers here routes calls and listen requests to this instance
     * from construction on; a later setMethodCallHandler or setStreamHandler on the same channels
     * would replace them.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        initSink()
        keepDefaultTlsForMediaHosts()
    }

    // ========================================================
    // METHOD CHANNEL HANDLER
    // ========================================================

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch hands the result to its handler, which answers it. An unknown method name
        // gets notImplemented, which the Dart side sees as a MissingPluginException.
        when (call.method) {
            "initialize" -> initialize(call, result)
            "setSource" -> setSource(call, result)
            "play" -> play(call, result)
            "pause" -> pause(call, result)
            "seekTo" -> seekTo(call, result)
            "setVolume" -> setVolume(call, result)
            "setRate" -> setRate(call, result)
            "getPosition" -> getPosition(call, result)
            "getDuration" -> getDuration(call, result)
            "isPlaying" -> isPlaying(call, result)
            "selectVideoTrack" -> selectVideoTrack(call, result)
            "selectAudioTrack" -> selectAudioTrack(call, result)
            "selectSubtitleTrack" -> selectSubtitleTrack(call, result)
            "videoTracks" -> getVideoTracks(call, result)
            "audioTracks" -> getAudioTracks(call, result)
            "subtitleTracks" -> getSubtitleTracks(call, result)
            "loadSubtitle" -> loadSubtitle(call, result)
            "retryWithFallback" -> retryWithFallback(call, result)
            "dispose" -> dispose(call, result)
            else -> result.notImplemented()
        }
    }

    // ========================================================
    // INITIALIZE — Create SurfaceTexture & Surface
    // ========================================================

    fun initialize(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Registers a new texture with the Flutter renderer; its id goes back to Dart so a
            // Texture widget can show the frames drawn into the Surface.
            val texEntry = flutterEngine.renderer.createSurfaceTexture()
            textureEntry = texEntry

            val surfaceTexture = texEntry.surfaceTexture()
            // setSource and retryWithFallback set the same 1920x1080 size again before building an
            // engine on this texture.
            surfaceTexture.setDefaultBufferSize(1920, 1080)
            surface = Surface(surfaceTexture)

            val texId = texEntry.id()
            activeTextureId = texId
            result.success(mapOf("textureId" to texId))
        } catch (e: Exception) {
            // On failure the texture fields may be partly set, and the Dart side gets INIT_ERROR
            // with the exception message.
            result.error("INIT_ERROR", e.message, null)
        }
    }

    // ========================================================
    // SET SOURCE — Try ExoPlayer first; if it errors, fall back to MediaPlayer
    // ========================================================

    fun setSource(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing url becomes "" and is rejected below. The fields here are written before
            // that check, so a rejected call still replaces the stored headers and hints;
            // currentUrl is then blank, and a later retryWithFallback answers NO_URL.
            currentUrl = call.argument<String>("url") ?: ""
            currentHeaders = call.argument<Map<String, String>>("headers") ?: emptyMap()
            // Resolve MIME type fallback from Dart
            currentMimeType = call.argument<String>("mimeType")
            currentFormatHint = call.argument<String>("formatHint")
            // When the flag is missing, it defaults to false, and ExoPlayer handles audio focus.
            noAudioFocus = call.argument<Boolean>("noAudioFocus") ?: false

            safeLog("setSource: url=$currentUrl")
            safeLog("setSource: formatHint=$currentFormatHint")
            safeLog("setSource: mimeType=$currentMimeType")
            safeLog("setSource: headers=${currentHeaders.entries.joinToString { "${it.key}=${it.value}" }}")

            // isBlank rejects both "" and whitespace-only values such as "   ".
            if (currentUrl.isBlank()) {
                result.error("INVALID_URL", "URL is empty", null)
                return
            }

            // Both DRM values are stored even when null, so a source without DRM clears the
            // previous source's DRM for retries.
            val drmLicenseUrl = call.argument<String>("drmLicenseUrl")
            val drmScheme = call.argument<String>("drmScheme")
            currentDrmLicenseUrl = drmLicenseUrl
            currentDrmScheme = drmScheme

            // Ensure surface buffer is large enough for the video
            val surfaceTexture = textureEntry?.surfaceTexture()
            // Does nothing when initialize has not run, because textureEntry is then null.
            surfaceTexture?.setDefaultBufferSize(1920, 1080)

            // Try ExoPlayer first — it handles adaptive streaming (DASH/HLS) properly
            exoPlayerErrorSent = false
            // A MediaPlayer left from a fallback would go on playing beside the new source
            releaseMediaPlayer()
            // True means only that the player was built and prepare() was queued. Loading and
            // decoding failures come later through onPlayerError, so true does not prove the
            // stream plays. Only a synchronous exception returns false and sends the source to
            // MediaPlayer.
            if (tryInitExoPlayer(surface, currentUrl, currentHeaders,
                    drmLicenseUrl, drmScheme, currentFormatHint)) {
                activeEngine = "exo"
                safeLog("setSource: ExoPlayer initialized, activeEngine=exo")
            } else {
                // Fallback to MediaPlayer for simple formats (MP4, TS, MKV, etc.)
                safeLog("setSource: ExoPlayer failed, falling back to MediaPlayer")
                val mpOk = tryInitMediaPlayer(surface, currentUrl, currentHeaders)
                // If both engines fail, activeEngine becomes "none". The call still succeeds with
                // {"engine":"none"}, and play or pause then answer NO_ENGINE.
                activeEngine = if (mpOk) "mediaplayer" else "none"
                safeLog("setSource: MediaPlayer result=$mpOk, activeEngine=$activeEngine")
            }

            // Answers with the chosen engine, e.g. {"engine":"exo"}.
            result.success(mapOf("engine" to activeEngine))
        } catch (e: Exception) {
            safeLogErr("setSource exception: ${e.message}")
            // Reached only by exceptions outside the engines' own try blocks, such as an argument
            // of an unexpected type; the engine state may then be partly changed.
            result.error("SOURCE_ERROR", e.message, null)
        }
    }

    // ========================================================
    // EXOPLAYER INIT
    // ========================================================

    private fun tryInitExoPlayer(
        surface: Surface?,
        url: String,
        headers: Map<String, String>,
        drmLicenseUrl: String?,
        drmScheme: String?,
        formatHint: String? = null
    ): Boolean {
        safeLog("tryInitExoPlayer **********")
        safeLog("tryInitExoPlayer: url=$url")
        safeLog("tryInitExoPlayer: formatHint=$formatHint")
        safeLog("tryInitExoPlayer: drmLicenseUrl=$drmLicenseUrl drmScheme=$drmScheme")
        safeLog("tryInitExoPlayer: headers=${headers.entries.joinToString { "${it.key}=${it.value}" }}")
        safeLog("tryInitExoPlayer: activeEngine=$activeEngine")
        return try {
            // Runs first so any previous ExoPlayer is unregistered, stopped and released, and its
            // wake lock freed, before the new one is built.
            releaseExoPlayer()

            // Extract User-Agent separately so we can set it via setUserAgent()
            val userAgent = headers["User-Agent"] ?: "Screenify+/3.0 (Android)"
            // Removed so the agent is not sent twice, once through setUserAgent and again as a
            // request property.
            val nonUserAgentHeaders = headers.filterKeys { it != "User-Agent" }

            // Connect and read timeouts are 15 s and 30 s. Cross-protocol redirects let an http
            // URL redirect to https and the reverse. This factory serves media requests and, when
            // DRM is used, license requests too, so both carry the same headers.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)
                .setUserAgent(userAgent)
                .setDefaultRequestProperties(nonUserAgentHeaders)

            // Chooses DASH, HLS or progressive loading from the URI or the MIME type set on the
            // media item below.
            val mediaSourceFactory = DefaultMediaSourceFactory(httpFactory)

            // DRM is set up only when both the license value and the scheme are non-blank;
            // otherwise no DRM session manager provider is installed.
            if (!drmLicenseUrl.isNullOrBlank() && !drmScheme.isNullOrBlank()) {
                val drmUuid = drmUuid(drmScheme)
                val drmCallback = drmCallback(drmUuid, drmLicenseUrl, httpFactory)
                // The lambda ignores the media item it is given and builds a new manager with the
                // same UUID and callback each time the factory asks.
                mediaSourceFactory.setDrmSessionManagerProvider {
                    DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(
                            drmUuid,
                            FrameworkMediaDrm.DEFAULT_PROVIDER
                        )
                        .build(drmCallback)
                }
                safeLog("tryInitExoPlayer: DRM configured uuid=$drmUuid licenseUrl=$drmLicenseUrl")
            }

            // Use DefaultTrackSelector so adaptation may switch across audio/video MIME types
            val trackSelector = DefaultTrackSelector(context).apply {
                setParameters(
                    buildUponParameters()
                        .setAllowAudioMixedMimeTypeAdaptiveness(true)
                        .setAllowVideoMixedMimeTypeAdaptiveness(true)
                )
            }

            // Loading aims to keep between 15 s and 120 s of media ahead, bounded by a byte target
            // of 64 * 1024 * 1024 = 67,108,864 bytes. Playback starts once 2.5 s is buffered, or
            // once 10 s is buffered after a stall.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    15_000,  // min buffer
                    120_000, // max buffer
                    2_500,   // buffer for playback
                    10_000   // buffer for playback after rebuffer
                )
                .setTargetBufferBytes(
                    64 * 1024 * 1024  // 64MB target buffer
                )
                .build()

            // Mode ON lets extension decoders present in the app be used after the platform ones.
            // Decoder fallback tries the next decoder when the first one fails to initialise.
            val renderersFactory = DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)

            // The second argument of setAudioAttributes is the focus flag, so noAudioFocus = true
            // builds a player that does not request audio focus.
            val player = ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    !noAudioFocus
                )
                .build()

            // Stored before the media item is set, so the catch block's releaseExoPlayer frees
            // this player if a later step throws.
            exoPlayer = player
            player.addListener(this)
            player.setVideoSurface(surface)
            // With playWhenReady true, playback starts on its own once the player is ready,
            // without a play() call from Dart.
            player.playWhenReady = true
            player.volume = 1.0f
            // Pauses playback when audio output becomes noisy, such as when headphones are
            // unplugged.
            player.setHandleAudioBecomingNoisy(true)

            val mediaItemBuilder = MediaItem.Builder()
                .setUri(Uri.parse(url))

            // Force MIME type so ExoPlayer picks proper decoder instead of generic
            when (formatHint?.lowercase()) {
                "mp4" -> mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP4)
                "mkv" -> mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MATROSKA)
                "avi" -> mediaItemBuilder.setMimeType(MimeTypes.VIDEO_AVI)
                "mov" -> mediaItemBuilder.setMimeType("video/quicktime")
                "flv" -> mediaItemBuilder.setMimeType(MimeTypes.VIDEO_FLV)
                "ts"  -> mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP2T)
                "webm"-> mediaItemBuilder.setMimeType(MimeTypes.VIDEO_WEBM)
                "hls" -> mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                "dash"-> mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD)
                else  -> {}
            }
            // Without a format hint, fall back to the MIME passed directly from Dart (e.g. "application/octet-stream")
            val mimeType = currentMimeType
            // Applies only when no hint was given. With hint "rtmp" and mimeType "video/mp4", no
            // MIME type is set at all, and ExoPlayer infers the format from the URI.
            if (mimeType != null && formatHint == null) mediaItemBuilder.setMimeType(mimeType)

            // Repeats the DRM setup on the media item with the same UUID, adding the license URI
            // and all source headers, User-Agent included, as license request headers.
            if (!drmLicenseUrl.isNullOrBlank() && !drmScheme.isNullOrBlank()) {
                val drmUuid = drmUuid(drmScheme)
                mediaItemBuilder.setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(drmUuid)
                        .setLicenseUri(Uri.parse(drmLicenseUrl))
                        .setLicenseRequestHeaders(headers)
                        .build()
                )
            }

            val mediaItem = mediaItemBuilder.build()
            safeLog("tryInitExoPlayer: mediaItem.uri=${mediaItem.localConfiguration?.uri}")
            safeLog("tryInitExoPlayer: mediaItem.mimeType=${mediaItem.localConfiguration?.mimeType}")
            safeLog("tryInitExoPlayer: mediaItem.mediaId=${mediaItem.mediaId}")
            safeLog("tryInitExoPlayer: mediaItem.mediaMetadata=${mediaItem.mediaMetadata}")
            safeLog("tryInitExoPlayer: calling exoPlayer.setMediaItem + prepare (async)")
            // The item must be set before prepare(), which is what starts loading it.
            player.setMediaItem(mediaItem)
            // NOTE: prepare() is fire-and-forget — errors surface via onPlayerError()
            player.prepare()
            safeLog("tryInitExoPlayer: prepare() returned (sync part done) -> returning true")
            // Returns true as soon as prepare() has returned, before anything is loaded.
            true
        } catch (e: Exception) {
            safeLogErr("tryInitExoPlayer EXCEPTION (synchronous): ${e.message}")
            e.printStackTrace()
            // Frees whatever part of the player was built, so a failed attempt leaves exoPlayer
            // null.
            releaseExoPlayer()
            false
        }
    }

    /**
     * The substring test is case-sensitive: "com.widevine.alpha" gives Widevine, while
     * "PlayReady", "clearkey" or any other value gives ClearKey.
     */
    private fun drmUuid(scheme: String): UUID {
        return when {
            scheme.contains("widevine") -> C.WIDEVINE_UUID
            scheme.contains("playready") -> C.PLAYREADY_UUID
            else -> C.CLEARKEY_UUID
        }
    }

    /**
     * Creates an appropriate DRM callback depending on whether the `drmLicenseUrl`
     * is a real HTTP(S) endpoint (uses [HttpMediaDrmCallback]) or an inline ClearKey
     * payload of the form "kid:key" (uses [LocalMediaDrmCallback]).
     */
    private fun drmCallback(
        drmUuid: UUID,
        drmLicenseUrl: String,
        httpFactory: DefaultHttpDataSource.Factory
    ): MediaDrmCallback {
        val trimmed = drmLicenseUrl.trim()
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            HttpMediaDrmCallback(trimmed, httpFactory)
        } else {
            // No request goes over the network; LocalMediaDrmCallback answers every key request
            // with these same bytes.
            LocalMediaDrmCallback(clearKeyPayload(trimmed))
        }
    }

    /**
     * Converts a ClearKey `<kid>:<key>` (with optional `clearkey:` prefix; `,` or `|`
     * also accepted as separator) into the EME JSON Web Key (JWK) response that
     * ExoPlayer's LocalMediaDrmCallback expects.
     *
     * kid and key may be given as hex or Base64; both are normalized to the
     * unpadded Base64URL form that JWKs use.
     */
    private fun clearKeyPayload(rawLicenseUrl: String): ByteArray {
        // Only these two spellings are removed. With "CLEARKEY:00ff:00ff", the ':' after CLEARKEY
        // is found first as the separator, so the kid becomes "CLEARKEY".
        val cleaned = rawLicenseUrl.removePrefix("clearkey:").removePrefix("ClearKey:").trim()
        // If the value already is a JWK JSON, use it verbatim.
        if (cleaned.startsWith("{")) {
            // The JSON text is passed on verbatim without being parsed or checked.
            return cleaned.toByteArray(Charsets.UTF_8)
        }
        // Separators are tried in the listed order, and the first with a positive index wins, not
        // the one earliest in the string. For "aa,bb:cc", ':' at index 5 is chosen, giving kid
        // "aa,bb" and key "cc". A separator at index 0 is ignored, and if none is found, the raw
        // text is returned.
        val sep = listOf(':', ',', '|').map { cleaned.indexOf(it) }.firstOrNull { it > 0 }
            ?: return cleaned.toByteArray(Charsets.UTF_8)

        // The split is at the first occurrence of the chosen separator, so any further separators
        // remain in the key part.
        val kidB64 = toBase64Url(cleaned.substring(0, sep))
        val keyB64 = toBase64Url(cleaned.substring(sep + 1))

        // Builds a JWK set holding one symmetric key, with type "temporary".
        return """
            {"keys":[{"kty":"oct","kid":"$kidB64","k":"$keyB64"}],"type":"temporary"}
        """.trimIndent().toByteArray(Charsets.UTF_8)
    }

    private fun toBase64Url(value: String): String {
        // Surrounding whitespace, then double or single quotes, are stripped, so "\"00ff\""
        // becomes 00ff.
        val unquoted = value.trim().trim('"', '\'')
        // Dashes and spaces are removed only for the hex test and conversion, so a kid written
        // with dashes in groups still counts as hex.
        val v = unquoted.replace("-", "").replace(" ", "")
        // Requires an even length and only hex digits. "abc" falls through to the Base64 branch,
        // while any even-length all-hex text is always read as hex.
        if (v.length % 2 == 0 && Pattern.compile("^[0-9a-fA-F]+$").matcher(v).matches()) {
            // Hex-encoded kid -> convert to raw bytes then to Base64URL unpadded.
            val bytes = ByteArray(v.length / 2)
            var i = 0
            while (i < bytes.size) {
                // Each pair of digits becomes one byte: "00ff" gives 0x00 and 0xff, which encode
                // to "AP8".
                bytes[i] = v.substring(i * 2, i * 2 + 2).toInt(16).toByte()
                i++
            }
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        // Already Base64 (standard or URL-safe) but possibly with padding -> normalize.
        return unquoted.replace('+', '-').replace('/', '_').trim('=')
    }

    // ========================================================
    // MEDIAPLAYER INIT — Fallback for classic formats (MP4, TS, etc.)
    // ========================================================

    @Suppress("DEPRECATION")
    private fun tryInitMediaPlayer(
        surface: Surface?,
        url: String,
        headers: Map<String, String>
    ): Boolean {
        // Returns true when setDataSource and prepareAsync did not throw. Preparation continues in
        // the background, and its failures reach onErrorListener, not this return value.
        return try {
            // Frees any earlier MediaPlayer before a new one is created.
            releaseMediaPlayer()

            val mp = MediaPlayer()
            // Stored before the listeners and data source are set up, so the catch block's
            // releaseMediaPlayer frees it if a later step throws.
            mediaPlayer = mp
            // With a null surface, MediaPlayer plays audio only.
            mp.setSurface(surface)

            mp.setOnPreparedListener { mp_ ->
                safeLog("MediaPlayer onPrepared: starting playback")
                // Starts playback as soon as preparation completes, matching ExoPlayer's
                // playWhenReady.
                mp_.start()
                // From here on stalls arrive as MEDIA_INFO_BUFFERING_START/END; the buffered
                // percent only tells how much is downloaded.
                mp_.setOnBufferingUpdateListener(null)
                emit("state", "ready")
                emit("playing", true)
            }
            mp.setOnCompletionListener {
                safeLog("MediaPlayer onCompletion")
                emit("state", "ended")
                emit("playing", false)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. Only a "state" event of "error" is sent, not the "error"
            // message event that ExoPlayer failures produce.
            mp.setOnErrorListener { _, what, extra ->
                safeLogErr("MediaPlayer onError **********")
                safeLogErr("MediaPlayer onError: what=$what extra=$extra")
                safeLogErr("MediaPlayer onError: MEDIA_ERROR_UNKNOWN=${MediaPlayer.MEDIA_ERROR_UNKNOWN}")
                safeLogErr("MediaPlayer onError: MEDIA_ERROR_SERVER_DIED=${MediaPlayer.MEDIA_ERROR_SERVER_DIED}")
                safeLogErr("MediaPlayer onError: MEDIA_ERROR_IO=${if (what == MediaPlayer.MEDIA_ERROR_IO) "matches MEDIA_ERROR_IO" else "not IO"}")
                safeLogErr("MediaPlayer onError: MEDIA_ERROR_MALFORMED=${if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) "matches MEDIA_ERROR_MALFORMED" else "not MALFORMED"}")
                safeLogErr("MediaPlayer onError: MEDIA_ERROR_TIMED_OUT=${if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) "matches MEDIA_ERROR_TIMED_OUT" else "not TIMED_OUT"}")
                safeLogErr("MediaPlayer onError: MEDIA_ERROR_UNSUPPORTED=${if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) "matches MEDIA_ERROR_UNSUPPORTED" else "not UNSUPPORTED"}")
                emit("state", "error")
                true
            }
            // Returning false for every code leaves other info codes unhandled; only buffering
            // start and end become state events.
            mp.setOnInfoListener { _, what, extra ->
                safeLog("MediaPlayer onInfo: what=$what extra=$extra")
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> emit("state", "buffering")
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> emit("state", "ready")
                }
                false
            }
            // An update of 100 percent emits nothing; onPrepared removes this listener.
            mp.setOnBufferingUpdateListener { _, percent ->
                safeLog("MediaPlayer onBufferingUpdate: percent=$percent")
                // Until preparation finishes, any update below 100 percent reports buffering.
                if (percent < 100) emit("state", "buffering")
            }
            // Video size events for MediaPlayer come from here; ExoPlayer's come from
            // onTracksChanged.
            mp.setOnVideoSizeChangedListener { _, width, height ->
                safeLog("MediaPlayer onVideoSizeChanged: ${width}x$height")
                emit("videoSize", mapOf("width" to width, "height" to height))
            }

            val uri = Uri.parse(url)
            // All three branches produce a map with the same entries; an empty map adds no request
            // headers.
            val headerMap: Map<String, String> = when {
                headers.isEmpty() -> emptyMap()
                headers.size == 1 -> headers.toMap()
                else -> LinkedHashMap(headers)
            }
            safeLog("tryInitMediaPlayer: url=$url headers=${headerMap.entries.joinToString { "${it.key}=${it.value}" }}")
            // Unlike the ExoPlayer path, User-Agent is not split out; it is sent as an ordinary
            // header if present.
            mp.setDataSource(context, uri, headerMap)
            mp.prepareAsync()
            safeLog("tryInitMediaPlayer: setDataSource+prepareAsync done -> returning true")
            true
        } catch (e: Exception) {
            safeLogErr("tryInitMediaPlayer EXCEPTION (synchronous): ${e.message}")
            e.printStackTrace()
            releaseMediaPlayer()
            false
        }
    }

    // ========================================================
    // TRANSPORT CONTROLS
    // ========================================================

    fun play(call: MethodCall, result: MethodChannel.Result) {
        safeLog("play() called, activeEngine=$activeEngine")
        when (activeEngine) {
            "exo" -> {
                exoPlayer?.play()
                startPositionPolling()
                result.success(null)
                safeLog("play(): exoPlayer.play() called")
            }
            "mediaplayer" -> {
                // MediaPlayer has no isPlaying listener in this class, so its position polling
                // starts only through play().
                mediaPlayer?.start()
                startPositionPolling()
                result.success(null)
                safeLog("play(): mediaPlayer.start() called")
            }
            else -> result.error("NO_ENGINE", "No active player", null)
        }
    }

    /**
     * Polling is stopped here for both engines; for ExoPlayer, onIsPlayingChanged would stop it
     * too.
     */
    fun pause(call: MethodCall, result: MethodChannel.Result) {
        when (activeEngine) {
            "exo" -> {
                exoPlayer?.pause()
                stopPositionPolling()
                result.success(null)
            }
            "mediaplayer" -> {
                mediaPlayer?.pause()
                stopPositionPolling()
                result.success(null)
            }
            else -> result.error("NO_ENGINE", "No active player", null)
        }
    }

    fun seekTo(call: MethodCall, result: MethodChannel.Result) {
        // A missing ms becomes 0, so a seekTo without an argument goes to the start. Reading it as
        // Number accepts a Dart int that arrives as either Integer or Long.
        val ms = call.argument<Number>("ms")?.toLong() ?: 0L
        when (activeEngine) {
            "exo" -> exoPlayer?.seekTo(ms)
            "mediaplayer" -> mediaPlayer?.seekTo(ms.toInt())
        }
        // The requested position is emitted at once, before the engine finishes seeking, and even
        // when no engine is active.
        emit("position", ms)
        result.success(null)
    }

    fun setVolume(call: MethodCall, result: MethodChannel.Result) {
        // A missing volume defaults to 1.0. MediaPlayer gets the same value for its left and right
        // channels.
        val vol = call.argument<Number>("volume")?.toFloat() ?: 1.0f
        when (activeEngine) {
            "exo" -> exoPlayer?.volume = vol
            "mediaplayer" -> mediaPlayer?.setVolume(vol, vol)
        }
        result.success(null)
    }

    fun setRate(call: MethodCall, result: MethodChannel.Result) {
        // A missing rate defaults to 1.0.
        val rate = call.argument<Number>("rate")?.toFloat() ?: 1.0f
        when (activeEngine) {
            "exo" -> exoPlayer?.setPlaybackSpeed(rate)
            "mediaplayer" -> {
                // playback rate is not applied on MediaPlayer
            }
        }
        result.success(null)
    }

    fun getPosition(call: MethodCall, result: MethodChannel.Result) {
        // Answers 0 when no engine is active.
        val pos = when (activeEngine) {
            "exo" -> exoPlayer?.currentPosition ?: 0L
            "mediaplayer" -> mediaPlayer?.currentPosition?.toLong() ?: 0L
            else -> 0L
        }
        result.success(pos)
    }

    fun getDuration(call: MethodCall, result: MethodChannel.Result) {
        // -1 stands for unknown: ExoPlayer's TIME_UNSET, reported before the duration is known,
        // becomes -1, while MediaPlayer's own value is passed through.
        val dur = when (activeEngine) {
            "exo" -> exoPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: -1L
            "mediaplayer" -> mediaPlayer?.duration?.toLong() ?: -1L
            else -> -1L
        }
        result.success(dur)
    }

    fun isPlaying(call: MethodCall, result: MethodChannel.Result) {
        val playing = when (activeEngine) {
            "exo" -> exoPlayer?.isPlaying ?: false
            "mediaplayer" -> mediaPlayer?.isPlaying ?: false
            else -> false
        }
        result.success(playing)
    }

    // ========================================================
    // TRACK SELECTION (ExoPlayer only)
    // ========================================================

    fun selectVideoTrack(call: MethodCall, result: MethodChannel.Result) {
        selectTrack(call, result, C.TRACK_TYPE_VIDEO)
    }

    fun selectAudioTrack(call: MethodCall, result: MethodChannel.Result) {
        selectTrack(call, result, C.TRACK_TYPE_AUDIO)
    }

    fun selectSubtitleTrack(call: MethodCall, result: MethodChannel.Result) {
        selectTrack(call, result, C.TRACK_TYPE_TEXT)
    }

    /**
     * Shared by the three select calls; the only difference between them is the track type.
     */
    private fun selectTrack(call: MethodCall, result: MethodChannel.Result, trackType: Int) {
        if (activeEngine != "exo") {
            result.error("NOT_EXOPLAYER", "Track selection not available on current engine", null)
            return
        }
        val player = exoPlayer ?: return
        val index = call.argument<Int>("index") ?: -1
        // A negative or missing index disables the whole track type instead of choosing a track.
        // Choosing a track below turns its type back on.
        if (index < 0) {
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(trackType, true)
                .build()
            result.success(null)
            return
        }
        // Reads the current track groups at call time, so an index taken from an older track list
        // may now point at a different track.
        val trackGroups = player.currentTracks
        // The index counts tracks across all groups, including those of other types, as the
        // track lists hand it out
        var currentIndex = 0
        // Example: groups [video of 2, audio of 3] and an audio index of 3. The video group adds
        // 2; audio track 0 has index 2, and audio track 1 matches 3, so track 1 of the audio group
        // is chosen.
        for (group in trackGroups.groups) {
            if (group.type != trackType) {
                currentIndex += group.length
                continue
            }
            for (i in 0 until group.length) {
                if (currentIndex == index) {
                    // setOverrideForType replaces any earlier override for this type, so only one
                    // chosen group is kept per track type.
                    val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(i))
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(override)
                        .setTrackTypeDisabled(trackType, false)
                        .build()
                    result.success(null)
                    return
                }
                currentIndex++
            }
        }
        // An index past this type's tracks, or one that points into a group of another type,
        // changes nothing and still answers success.
        result.success(null)
    }

    // ========================================================
    // TRACKS LISTING (ExoPlayer only)
    // ========================================================

    fun getVideoTracks(call: MethodCall, result: MethodChannel.Result) {
        // The index counter counts the same way as in selectTrack, so the "index" values here can
        // be passed back unchanged. For groups [audio of 2, video of 1], the video track is listed
        // with index 2.
        if (activeEngine != "exo") { result.success(emptyList<Any>()); return }
        val tracks = mutableListOf<Map<String, Any?>>()
        val player = exoPlayer ?: return
        val tracksInfo = player.currentTracks
        var index = 0
        for (group in tracksInfo.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) { index += group.length; continue }
            for (i in 0 until group.length) {
                val fmt = group.getTrackFormat(i)
                // Missing strings are sent as "". Width, height and bitrate come straight from the
                // Format and are -1 (Format.NO_VALUE) when unknown.
                tracks.add(mapOf(
                    "index" to index++,
                    "id" to (fmt.id ?: ""),
                    "label" to (fmt.label ?: ""),
                    "language" to (fmt.language ?: ""),
                    "mimeType" to (fmt.sampleMimeType ?: ""),
                    "width" to fmt.width,
                    "height" to fmt.height,
                    "bitrate" to fmt.bitrate,
                    "selected" to group.isTrackSelected(i)
                ))
            }
        }
        result.success(tracks)
    }

    fun getAudioTracks(call: MethodCall, result: MethodChannel.Result) {
        // Same walk as getVideoTracks, but over audio groups, with channelCount added.
        if (activeEngine != "exo") { result.success(emptyList<Any>()); return }
        val tracks = mutableListOf<Map<String, Any?>>()
        val player = exoPlayer ?: return
        val tracksInfo = player.currentTracks
        var index = 0
        for (group in tracksInfo.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) { index += group.length; continue }
            for (i in 0 until group.length) {
                val fmt = group.getTrackFormat(i)
                tracks.add(mapOf(
                    "index" to index++,
                    "id" to (fmt.id ?: ""),
                    "label" to (fmt.label ?: ""),
                    "language" to (fmt.language ?: ""),
                    "mimeType" to (fmt.sampleMimeType ?: ""),
                    "selected" to group.isTrackSelected(i),
                    "channelCount" to fmt.channelCount
                ))
            }
        }
        result.success(tracks)
    }

    fun getSubtitleTracks(call: MethodCall, result: MethodChannel.Result) {
        // Same walk as getVideoTracks, but over text groups, with no size or bitrate fields.
        if (activeEngine != "exo") { result.success(emptyList<Any>()); return }
        val tracks = mutableListOf<Map<String, Any?>>()
        val player = exoPlayer ?: return
        val tracksInfo = player.currentTracks
        var index = 0
        for (group in tracksInfo.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) { index += group.length; continue }
            for (i in 0 until group.length) {
                val fmt = group.getTrackFormat(i)
                tracks.add(mapOf(
                    "index" to index++,
                    "id" to (fmt.id ?: ""),
                    "label" to (fmt.label ?: ""),
                    "language" to (fmt.language ?: ""),
                    "mimeType" to (fmt.sampleMimeType ?: ""),
                    "selected" to group.isTrackSelected(i)
                ))
            }
        }
        result.success(tracks)
    }

    // ========================================================
    // EXTERNAL SUBTITLE LOADING
    // ========================================================

    fun loadSubtitle(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("url") ?: ""
        if (url.isBlank()) {
            result.error("INVALID_URL", "Subtitle URL is empty", null)
            return
        }
        // Depends on exoPlayer, not activeEngine. After a switch to MediaPlayer, exoPlayer is
        // null, so the call answers success without loading anything.
        val player = exoPlayer ?: run {
            // External subtitles are only supported on ExoPlayer
            result.success(null)
            return
        }
        try {
            // Only a URL ending exactly in ".vtt" is treated as WebVTT. "subs.vtt?x=1" or
            // "subs.VTT" is loaded as SubRip.
            val mimeType = if (url.endsWith(".vtt")) "text/vtt" else "application/x-subrip"
            val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                .setMimeType(mimeType)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            val currentItem = player.currentMediaItem ?: run {
                result.success(null)
                return
            }
            // Replaces the item's subtitle list with this one entry, so an earlier external
            // subtitle is dropped.
            val newItem = currentItem.buildUpon()
                .setSubtitleConfigurations(listOf(subtitle))
                .build()
            // The item is set again at the current position and prepared again, so the media
            // reloads and buffers before playing on.
            player.setMediaItem(newItem, player.currentPosition)
            player.prepare()
            result.success(null)
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", e.message, null)
        }
    }

    // ========================================================
    // RETRY / FALLBACK
    // ========================================================

    fun retryWithFallback(call: MethodCall, result: MethodChannel.Result) {
        // Reset so the first failure of the new attempt is reported again as an "error" event.
        exoPlayerErrorSent = false
        safeLog("retryWithFallback: current activeEngine=$activeEngine")
        try {
            // Blank after a setSource that was rejected for its URL, or when no source was ever
            // set.
            if (currentUrl.isBlank()) {
                result.error("NO_URL", "No previous URL to retry", null)
                return
            }

            // Ensure surface buffer size
            val surfaceTexture = textureEntry?.surfaceTexture()
            surfaceTexture?.setDefaultBufferSize(1920, 1080)

            // Try the OTHER engine
            safeLog("retryWithFallback: activeEngine=$activeEngine, switching to other engine")
            // Picks the engine that is not currently active, or tries both when none is active.
            when (activeEngine) {
                "exo" -> {
                    safeLog("retryWithFallback: releasing ExoPlayer, trying MediaPlayer")
                    releaseExoPlayer()
                    // The MediaPlayer path ignores the DRM values, format hint and MIME type.
                    val ok = tryInitMediaPlayer(surface, currentUrl, currentHeaders)
                    if (ok) {
                        activeEngine = "mediaplayer"
                        // The switch is reported twice: as an "engine" event here and in the call
                        // result.
                        emit("engine", "mediaplayer")
                    } else {
                        activeEngine = "none"
                    }
                    safeLog("retryWithFallback: MediaPlayer init result=$ok, activeEngine=$activeEngine")
                }
                "mediaplayer" -> {
                    safeLog("retryWithFallback: releasing MediaPlayer, trying ExoPlayer")
                    releaseMediaPlayer()
                    // The DRM configuration from setSource is applied again.
                    val ok = tryInitExoPlayer(surface, currentUrl, currentHeaders,
                        currentDrmLicenseUrl, currentDrmScheme, currentFormatHint)
                    if (ok) {
                        activeEngine = "exo"
                        emit("engine", "exo")
                    } else {
                        activeEngine = "none"
                    }
                    safeLog("retryWithFallback: ExoPlayer init result=$ok, activeEngine=$activeEngine")
                }
                else -> {
                    // No active engine — try ExoPlayer first (most capable), then MediaPlayer
                    safeLog("retryWithFallback: no active engine, trying ExoPlayer first")
                    // If both engines fail, activeEngine stays "none", because only the success
                    // branches assign it.
                    if (tryInitExoPlayer(surface, currentUrl, currentHeaders,
                            currentDrmLicenseUrl, currentDrmScheme, currentFormatHint)) {
                        activeEngine = "exo"
                        emit("engine", "exo")
                    } else {
                        safeLog("retryWithFallback: ExoPlayer failed, trying MediaPlayer")
                        if (tryInitMediaPlayer(surface, currentUrl, currentHeaders)) {
                            activeEngine = "mediaplayer"
                            emit("engine", "mediaplayer")
                        }
                    }
                }
            }
            // Answers with the engine now in use, e.g. {"engine":"mediaplayer"}.
            result.success(mapOf("engine" to activeEngine))
        } catch (e: Exception) {
            result.error("RETRY_ERROR", e.message, null)
        }
    }

    // ========================================================
    // EXOPLAYER LISTENER
    // ========================================================

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The name is used only in the log line below.
        val stateName = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($playbackState)"
        }
        safeLog("onPlaybackStateChanged: $stateName activeEngine=$activeEngine")

        // Log video info when playback is ready
        if (playbackState == Player.STATE_READY) {
            logTrackInfo()
        }

        // READY also emits the duration and the current playing flag.
        when (playbackState) {
            Player.STATE_IDLE -> emit("state", "idle")
            Player.STATE_BUFFERING -> emit("state", "buffering")
            Player.STATE_READY -> {
                emit("state", "ready")
                // TIME_UNSET, as reported for live streams or before the duration is known, is
                // sent as -1.
                val dur = exoPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: -1L
                emit("duration", dur)
                // Can be false at READY, when the player is paused or playWhenReady was turned
                // off.
                emit("playing", exoPlayer?.isPlaying ?: false)
            }
            Player.STATE_ENDED -> emit("state", "ended")
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Comprehensive error logging for debugging
        safeLogErr("onPlayerError **********")
        safeLogErr("onPlayerError: errorCode=${error.errorCode} errorCodeName=${error.errorCodeName}")
        safeLogErr("onPlayerError: message=${error.message}")
        safeLogErr("onPlayerError: cause=${error.cause}")
        safeLogErr("onPlayerError: activeEngine=$activeEngine")
        safeLogErr("onPlayerError: currentUrl=$currentUrl")
        safeLogErr("onPlayerError: currentFormatHint=$currentFormatHint")
        safeLogErr("onPlayerError: currentMimeType=$currentMimeType")
        
        // Log cause details (top-level)
        error.cause?.let { cause ->
            safeLogErr("onPlayerError: cause.message=${cause.message}")
            safeLogErr("onPlayerError: cause.class=${cause.javaClass.name}")
            cause.stackTrace.forEach { frame ->
                safeLogErr("onPlayerError: cause.stack: $frame")
            }
            // Walk one more level of nested cause
            cause.cause?.let { inner ->
                safeLogErr("onPlayerError: innerCause=${inner.message}")
                inner.stackTrace.forEach { frame ->
                    safeLogErr("onPlayerError: innerCause.stack: $frame")
                }
            }
        }
        
        // Log stack trace
        safeLogErr("onPlayerError: error.stackTrace:")
        error.stackTrace.forEach { frame ->
            safeLogErr("onPlayerError: stack: $frame")
        }
        
        // Log current ExoPlayer state
        val player = exoPlayer
        safeLogErr("onPlayerError: playbackState=${player?.playbackState}")
        safeLogErr("onPlayerError: playbackStateName=${when(player?.playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN"
        }}")
        safeLogErr("onPlayerError: playerVideoSize=${player?.videoSize}")
        safeLogErr("onPlayerError **********")

        // Only the first error after setSource or retryWithFallback is emitted; later ones are
        // logged only.
        if (!exoPlayerErrorSent) {
            exoPlayerErrorSent = true
            // The text runs "EXOPLAYER", then sections for errorCodeName and message, then for
            // cause and causeMessage when a cause exists. The sections are separated by blank
            // lines.
            val msg = buildString {
                append("EXOPLAYER\n\n")
                append("errorCodeName:\n")
                append(error.errorCodeName)
                append("\n\n")
                append("message:\n")
                append(error.message ?: "")
                append("\n\n")
                error.cause?.let {
                    append("cause:\n")
                    append(it::class.java.name)
                    append("\n\n")
                    append("causeMessage:\n")
                    append(it.message ?: "")
                    append("\n")
                }
            }.trimEnd()
            emit("error", msg)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        safeLog("onTracksChanged: trackGroups=${tracks.groups.size} activeEngine=$activeEngine")
        // The loop only builds log lines through safeLog.
        for ((groupIndex, group) in tracks.groups.withIndex()) {
            val trackType = when (group.type) {
                C.TRACK_TYPE_VIDEO -> "VIDEO"
                C.TRACK_TYPE_AUDIO -> "AUDIO"
                C.TRACK_TYPE_TEXT -> "TEXT"
                else -> "OTHER(${group.type})"
            }
            for (trackIndex in 0 until group.length) {
                val tf = group.getTrackFormat(trackIndex)
                val sampleMime = tf.sampleMimeType
                safeLog("onTracksChanged:   group[$groupIndex]/track[$trackIndex] type=$trackType mime=$sampleMime id=${tf.id} lang=${tf.language} width=${tf.width} height=${tf.height} codecs=${tf.codecs} bitrate=${tf.bitrate} sampleMimeType=${tf.sampleMimeType} containerMimeType=${tf.containerMimeType} decoderSupported=${group.isSupported}")
            }
            safeLog("onTracksChanged:   group[$groupIndex] trackType=$trackType isSupported=${group.isSupported} isSelected=${group.isSelected}")
        }

        // Extract video size
        val sizeMap = extractVideoSize(tracks)
        // No event is sent when no video track has a known size, for example with audio-only
        // media.
        if (sizeMap != null) {
            safeLog("onVideoSizeChanged: width=${sizeMap["width"]} height=${sizeMap["height"]} activeEngine=$activeEngine")
            emit("videoSize", sizeMap)
        } else {
            safeLog("onVideoSizeChanged: no video size found")
        }
    }

    /** Log player state for debugging video rendering issues */
    private fun logTrackInfo() {
        // Called only when the state becomes READY, and all of its output goes through safeLog.
        val player = exoPlayer ?: return
        safeLog("logTrackInfo **********")
        safeLog("logTrackInfo: activeEngine=$activeEngine")
        safeLog("logTrackInfo: currentUrl=$currentUrl")
        safeLog("logTrackInfo: currentFormatHint=$currentFormatHint")
        safeLog("logTrackInfo: currentMimeType=$currentMimeType")
        safeLog("logTrackInfo: playbackState=${player.playbackState}")
        safeLog("logTrackInfo: playerVideoSize=${player.videoSize}")
        safeLog("logTrackInfo: playerVideoFormat=${player.videoFormat}")
        safeLog("logTrackInfo: playerAudioFormat=${player.audioFormat}")

        // Log video track details
        val videoFormat = player.videoFormat
        if (videoFormat != null) {
            safeLog("logTrackInfo: videoDecoder=${videoFormat.sampleMimeType} codecs=${videoFormat.codecs} width=${videoFormat.width} height=${videoFormat.height} bitrate=${videoFormat.bitrate} id=${videoFormat.id} containerMimeType=${videoFormat.containerMimeType} label=${videoFormat.label}")
        }

        // Log audio track details
        val audioFormat = player.audioFormat
        if (audioFormat != null) {
            safeLog("logTrackInfo: audioDecoder=${audioFormat.sampleMimeType} codecs=${audioFormat.codecs} channels=${audioFormat.channelCount} sampleRate=${audioFormat.sampleRate} bitrate=${audioFormat.bitrate} id=${audioFormat.id} containerMimeType=${audioFormat.containerMimeType} label=${audioFormat.label}")
        }

        // Log position/duration
        safeLog("logTrackInfo: durationMs=${player.duration} isPlaying=${player.isPlaying}")
        safeLog("logTrackInfo **********")
    }
    override fun onRenderedFirstFrame() {
        safeLog("onRenderedFirstFrame: activeEngine=$activeEngine videoSize=${exoPlayer?.videoSize}")
        // Tells Dart that the first frame has reached the texture.
        emit("rendered", true)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        safeLog("onIsPlayingChanged: isPlaying=$isPlaying")
        // For ExoPlayer, this callback drives position polling and the wake lock; MediaPlayer
        // never calls it.
        emit("playing", isPlaying)
        if (isPlaying) {
            startPositionPolling()
            acquireWakeLock()
        } else {
            stopPositionPolling()
            releaseWakeLock()
        }
    }

    /**
     * Returns the first video track in group order with a width and height above 0, which need not
     * be the selected track; -1 (NO_VALUE) fails the test.
     */
    private fun extractVideoSize(tracks: Tracks): Map<String, Int>? {
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until group.length) {
                val fmt = group.getTrackFormat(i)
                if (fmt.width > 0 && fmt.height > 0) {
                    return mapOf("width" to fmt.width, "height" to fmt.height)
                }
            }
        }
        return null
    }

    // ========================================================
    // HELPERS
    // ========================================================

    private fun emit(type: String, data: Any?) {
        // Posting keeps events in call order and lets emit be called from any thread. The event
        // goes out on a later turn of the main loop, after any result sent in the same call.
        mainHandler.post { emitToSink(this, type, data) }
    }

    private fun releaseExoPlayer() {
        // The listener is removed before stop(), so the IDLE state and isPlaying=false changes
        // from stop() are not emitted; the wake lock that isPlaying=false would free is freed here.
        exoPlayer?.removeListener(this)
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
        releaseWakeLock()
    }

    @Suppress("DEPRECATION")
    private fun releaseMediaPlayer() {
        // stop() throws in the error state, so it has its own try and release() still runs.
        // The reference is cleared either way.
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {}
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {}
        mediaPlayer = null
    }

    private fun startPositionPolling() {
        // Removing first prevents two loops from running side by side when play() and
        // onIsPlayingChanged both start polling.
        stopPositionPolling()
        mainHandler.post(positionRunnable)
    }

    private fun stopPositionPolling() {
        // Drops any pending run; because the runnable runs on this same main thread, none is
        // partway through when this executes.
        mainHandler.removeCallbacks(positionRunnable)
    }

    private fun acquireWakeLock() {
        // A lock that is already held is kept, so repeated isPlaying = true callbacks do not stack
        // locks.
        if (wakeLock != null) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        @Suppress("DEPRECATION")
        val level = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ON_AFTER_RELEASE
        // If PowerManager is unavailable, wakeLock stays null, and the next call tries again.
        wakeLock = pm?.newWakeLock(level, "Screenify+:VideoPlayback")
        // The timeout is 4 * 60 * 60 * 1000 = 14,400,000 ms, after which the system releases the
        // lock itself.
        wakeLock?.acquire(4 * 60 * 60 * 1000L /* 4 hours max */)
    }

    private fun releaseWakeLock() {
        // The lock may already have timed out; releasing it then would throw
        wakeLock?.let { if (it.isHeld) it.release() }
        // Cleared so that the next acquireWakeLock creates a fresh lock.
        wakeLock = null
    }

    // ========================================================
    // EVENT CHANNEL
    // ========================================================

    fun initSink() {
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Events emitted before this assignment are dropped by emitToSink.
                eventChannelSink = events
                // Sent through the normal emit path, so it reaches Dart after onListen returns.
                emit("ready", true)
            }

            override fun onCancel(arguments: Any?) {
                // After cancellation, every emit is dropped until Dart listens again.
                eventChannelSink = null
            }
        })
    }

    // ========================================================
    // DISPOSE
    // ========================================================

    fun dispose(call: MethodCall? = null, result: MethodChannel.Result? = null) {
        // Polling stops first, so no position run touches a player while it is being released.
        mainHandler.removeCallbacks(positionRunnable)
        releaseWakeLock()
        releaseExoPlayer()
        releaseMediaPlayer()
        // The Surface is released only after both engines are gone, so neither one draws into a
        // released surface.
        surface?.release()
        surface = null
        textureEntry?.let {
            it.release()
            textureEntry = null
        }
        // The channels stay bound to this instance, so initialize and setSource can be called
        // again after dispose.
        activeTextureId = -1
        activeEngine = "none"
        // result is null when dispose is called from native code with its default arguments.
        result?.success(null)
    }
}
