/*
 * Hosts an ExoPlayer inside a Flutter platform view, takes playback commands on a per-view method
 * channel and sends state back on the same channel as "event" calls. Every command except open and
 * stop must carry the current generation, and every event carries it too, so work from an earlier
 * open can be told apart. Load statistics and stall timing are kept in fields that open resets and
 * that the player callbacks update. Those values reach Flutter through emit, which runs after each
 * batch of player events and on a 250 ms timer that runs until dispose. Track ids reported by
 * onTracksChanged are the ids the "track" command expects.
 */
package ru.talvivik.amitabha_app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.IOException

/// Flutter platform view hosting an ExoPlayer and reporting playback state
/// over a method channel.
internal class MobilePlaybackView(
    context: Context,
    id: Int,
    messenger: BinaryMessenger,
) : PlatformView, Player.Listener {
    /**
     * One channel per view id, so several views can run side by side.
     */
    private val channel =
        MethodChannel(messenger, "ru.nova4k/mobile_player/$id")
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile so emit on the main thread sees writes made on other threads; it is reported as-is
     * in every state event.
     */
    @Volatile var protocol = "unknown"
    private val http = OkHttpDataSource.Factory(
        mobilePlaybackHttpClient.newBuilder()
            .eventListenerFactory { HttpEventListener(this) }
            // The player adds its own Range after the default one when it reads from a
            // position (a seek), so only the last Range header is sent.
            .addInterceptor { chain ->
                val request = chain.request()
                // headers() returns every Range value, and header() replaces them all with one;
                // for example a default "bytes=0-" followed by the player's "bytes=1000-" goes out
                // as just "bytes=1000-". Requests without a Range header pass through unchanged.
                val range = request.headers("Range").lastOrNull()
                chain.proceed(range?.let { request.newBuilder().header("Range", it).build() } ?: request)
            }
            .build()
    )
    /**
     * Starts the bitrate estimate at 4 Mbit/s until real loads have been measured; the live
     * estimate is reported as bandwidthBps.
     */
    private val bandwidth = DefaultBandwidthMeter.Builder(context)
        .setInitialBitrateEstimate(4_000_000L).build()
    /**
     * Keeps the default decoder list and its order, and only rewrites matching entries.
     */
    private val renderers = DefaultRenderersFactory(context).setMediaCodecSelector {
        mime, requiresSecure, requiresTunneling ->
        MediaCodecSelector.DEFAULT
            .getDecoderInfos(mime, requiresSecure, requiresTunneling)
            .map { info ->
                // Emulator (goldfish) video decoders are kept, but with
                // adaptive playback disabled.
                if (info.name.startsWith("c2.goldfish.") && MimeTypes.isVideo(mime)) {
                    // Copies every field of the original entry and changes only the adaptive flag.
                    MediaCodecInfo.newInstance(
                        info.name, info.mimeType, info.codecMimeType, info.capabilities,
                        info.hardwareAccelerated, info.softwareOnly, info.vendor,
                        /* forceDisableAdaptive= */ true, info.secure,
                    )
                } else {
                    info
                }
            }
    }
    /**
     * The adaptive factory waits 5 s of buffer before raising quality and 10 s before lowering it,
     * and uses 80% of the measured bandwidth. The load control buffers 15–45 s and starts playback
     * at 1 s, or 2 s after a rebuffer; emit reports those two values as bufferTargetMs. A 256 MiB
     * heap gives a byte target of about 42.7 MiB, and a 512 MiB heap is clamped to 48 MiB.
     */
    private val player = ExoPlayer.Builder(context, renderers)
        .setBandwidthMeter(bandwidth)
        .setTrackSelector(
            DefaultTrackSelector(
                context,
                AdaptiveTrackSelection.Factory(5_000, 10_000, 5_000, 1920, 1080, 0.8f),
            )
        )
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
        .setLoadControl(
            DefaultLoadControl.Builder()
                // The byte target is a sixth of the heap, clamped to 16-48 MiB.
                .setBufferDurationsMs(15_000, 45_000, 1_000, 2_000)
                .setTargetBufferBytes(
                    (Runtime.getRuntime().maxMemory() / 6)
                        .coerceIn(16L * 1024 * 1024, 48L * 1024 * 1024)
                        .toInt(),
                )
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()
        )
        .build()
    /**
     * Inflated without a parent and with the built-in controller off, because playback is driven
     * only through the channel.
     */
    private val surface =
        (LayoutInflater.from(context).inflate(R.layout.mobile_player_view, null) as PlayerView)
            .apply { useController = false; player = this@MobilePlaybackView.player }
    /**
     * Set by open and optionally by stop; commands whose generation differs are dropped.
     */
    private var generation = 0
    /**
     * False from open until the first rendered frame. It decides whether buffering is always
     * reported, whether stalls are timed, and which bufferTargetMs is sent.
     */
    private var firstFrame = false
    /**
     * This counter and the two below are reset on open and grow only through the analytics
     * listener.
     */
    private var downloadedBytes = 0L
    private var downloadMs = 0L
    private var loadErrors = 0L
    private val network = object : AnalyticsListener {
        override fun onLoadCompleted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
        ) {
            // Accumulate loaded bytes and load time for the reported statistics.
            downloadedBytes += loadEventInfo.bytesLoaded
            downloadMs += loadEventInfo.loadDurationMs
        }

        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean,
        ) {
            // Canceled loads are not counted as errors.
            if (!wasCanceled) loadErrors++
        }
    }
    /**
     * Starting at 0 means the first tick logs once uptime passes 30 s.
     */
    private var diagnosticAt = 0L
    /**
     * 0 means no stall is being timed; otherwise it holds the elapsedRealtime at which a stall
     * after the first frame began.
     */
    private var stalledAt = 0L
    /**
     * True from a seek command until the player reaches READY, IDLE or ENDED.
     */
    private var seeking = false
    /**
     * Self-reposting on the main looper every 250 ms; the loop ends only when dispose removes all
     * handler callbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            val format = player.videoFormat
            val output = player.videoSize
            val now = SystemClock.elapsedRealtime()
            // Throttles the diagnostic log to once every 30 s, while state is emitted on every
            // tick.
            if (now - diagnosticAt >= 30_000) {
                diagnosticAt = now
                Log.i(
                    "NovaPlayback",
                    "state=${player.playbackState} playing=${player.isPlaying} " +
                        "position=${player.currentPosition} buffer=${player.totalBufferedDuration} " +
                        "bytes=$downloadedBytes errors=$loadErrors " +
                        "format=${format?.width}x${format?.height} output=${output.width}x${output.height} " +
                        "rendered=${player.videoDecoderCounters?.renderedOutputBufferCount} " +
                        "dropped=${player.videoDecoderCounters?.droppedBufferCount} " +
                        "view=${surface.width}x${surface.height}"
                )
            }
            // Periodic emits let position and buffer figures move forward even when no player
            // event fires.
            emit()
            handler.postDelayed(this, 250)
        }
    }

    init {
        // An unbounded viewport stops selection from being limited by the view size, leaving
        // 3840x2160 as the only size cap.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setViewportSize(Int.MAX_VALUE, Int.MAX_VALUE, false)
            .setMaxVideoSize(3840, 2160)
            .build()
        player.addListener(this)
        player.addAnalyticsListener(network)
        channel.setMethodCallHandler { call, result ->
            try {
                // Arguments that are not a map become empty. A non-open command then has no
                // generation and is dropped; for example, with generation 3 a pause carrying 2 is
                // acknowledged but does nothing.
                val map = call.arguments as? Map<String, Any?> ?: emptyMap()
                // Calls other than open/stop are ignored unless they carry
                // the current generation.
                if (
                    call.method != "open" &&
                    call.method != "stop" &&
                    (map["generation"] as? Number)?.toInt() != generation
                ) {
                    result.success(null)
                    return@setMethodCallHandler
                }
                when (call.method) {
                    "open" -> {
                        // open needs a numeric generation, url and start; a missing one throws,
                        // and the catch below turns that into an error.
                        generation = (map["generation"] as Number).toInt()
                        firstFrame = false
                        downloadedBytes = 0L
                        downloadMs = 0L
                        loadErrors = 0L
                        stalledAt = 0L
                        seeking = false
                        // Clears any disabling of the video track type left in the selection
                        // parameters.
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                            .build()
                        val url = map["url"] as String
                        val uri = Uri.parse(url)
                        require(
                            uri.scheme in listOf("https", "http") &&
                                !uri.host.isNullOrBlank()
                        )
                        val headers = (map["headers"] as? Map<*, *>)
                            ?.entries?.associate { it.key.toString() to it.value.toString() }
                            .orEmpty()
                            .toMutableMap()
                        // sourceKind takes precedence over the path suffix; for example
                        // "/live/index.m3u8" becomes HLS. A null type lets the media source
                        // factory infer the format.
                        val mime = when {
                            map["sourceKind"] == "hls" || uri.path?.endsWith(".m3u8") == true -> "application/x-mpegURL"
                            map["sourceKind"] == "dash" || uri.path?.endsWith(".mpd") == true -> "application/dash+xml"
                            else -> null
                        }
                        // The proxy endpoint without a known manifest type is
                        // requested with an open-ended Range header, which the player's own
                        // range replaces after a seek.
                        if (
                            mime == null &&
                            uri.path == "/content/api/vk-proxy/"
                        ) headers["Range"] = "bytes=0-"
                        // Default properties go on every request, including any Range set above;
                        // the interceptor then keeps only the last Range.
                        http.setDefaultRequestProperties(headers)
                        http.setUserAgent(
                            headers["User-Agent"] ?: "Nova4K/Android",
                        )
                        // start is the position in milliseconds to open at.
                        player.setMediaItem(
                            MediaItem.Builder().setUri(url).apply {
                                mime?.let { setMimeType(it) }
                            }.build(),
                            (map["start"] as Number).toLong(),
                        )
                        player.prepare()
                        player.play()
                        result.success(null)
                    }
                    "play" -> {
                        // After the end, play restarts from the beginning rather than doing
                        // nothing.
                        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                        player.play()
                        result.success(null)
                    }
                    "pause" -> {
                        player.pause()
                        result.success(null)
                    }
                    "seek" -> {
                        // Marking the seek makes emit report buffering at once and keeps the
                        // buffering it causes from being timed as a stall. Negative positions
                        // become 0.
                        seeking = true
                        stalledAt = 0L
                        player.seekTo((map["position"] as Number).toLong().coerceAtLeast(0))
                        result.success(null)
                    }
                    "volume" -> {
                        // Maps 0–100 onto 0–1; for example 150 becomes 1 and -5 becomes 0.
                        player.volume = ((map["value"] as Number).toFloat() / 100f).coerceIn(0f, 1f)
                        result.success(null)
                    }
                    "track" -> {
                        // Any type other than "audio" is treated as video.
                        val audio = map["type"] == "audio"
                        val trackType = if (audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_VIDEO
                        val builder = player.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(trackType)
                        val id = map["id"] as String
                        if (id != "auto") {
                            // "2:1" means group 2, track 1 in the current tracks. A malformed or
                            // out-of-range id throws, and a group of the wrong type or an
                            // unsupported track fails the require.
                            val parts = id.split(":").map { it.toInt() }
                            val group = player.currentTracks.groups[parts[0]]
                            require(group.type == trackType && group.isTrackSupported(parts[1]))
                            builder.addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(parts[1])))
                        }
                        player.trackSelectionParameters = builder.build()
                        result.success(null)
                    }
                    "stop" -> {
                        // Taking a new generation here causes later commands that still carry the
                        // old one to be dropped.
                        generation = (map["generation"] as? Number)?.toInt() ?: generation
                        player.stop()
                        player.clearMediaItems()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Every failure reaches Flutter with the same code and message, without the
                // exception's details.
                result.error("playback", "Playback operation failed", null)
            }
        }
        handler.post(tick)
    }

    override fun getView(): View = surface

    /**
     * Each event carries the generation, so the receiver can compare it with the generation it
     * opened.
     */
    private fun event(values: Map<String, Any?>) {
        channel.invokeMethod("event", values + ("generation" to generation))
    }

    private fun emit() {
        // duration is negative while unknown, so it is sent as 0. Example of buffering after the
        // first frame: a stall starting at t=1000 reads false at 1100 and true from 1250 on.
        event(mapOf(
            // Not playing once ended or idle, even while playWhenReady is set.
            "playing" to (
                player.playWhenReady &&
                    player.playbackState != Player.STATE_ENDED &&
                    player.playbackState != Player.STATE_IDLE
                ),
            // Buffering counts before the first frame, while seeking, or after
            // a stall of at least 250 ms.
            "buffering" to (
                player.playbackState == Player.STATE_BUFFERING &&
                    (
                        !firstFrame ||
                            seeking ||
                            (
                                stalledAt != 0L &&
                                    SystemClock.elapsedRealtime() - stalledAt >= 250
                                )
                        )
                ),
            "position" to player.currentPosition.coerceAtLeast(0),
            "duration" to player.duration.coerceAtLeast(0),
            "width" to player.videoSize.width,
            "height" to player.videoSize.height,
            "buffer" to player.bufferedPosition,
            "isPlaying" to player.isPlaying,
            "bufferMs" to player.totalBufferedDuration,
            "bufferTargetMs" to if (firstFrame) 2_000 else 1_000,
            "segmentBytes" to downloadedBytes,
            "segmentMs" to downloadMs,
            "bandwidthBps" to bandwidth.bitrateEstimate,
            "loadErrors" to loadErrors,
            "protocol" to protocol,
        ))
    }

    /**
     * Sends a fresh snapshot once per batch of player events.
     */
    override fun onEvents(player: Player, events: Player.Events) = emit()

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Posted so the pass runs on the view's thread after the current frame; a view with no
        // size yet is skipped.
        surface.post {
            // Force a measure and layout pass at the view's current size.
            if (surface.width > 0 && surface.height > 0) {
                surface.measure(
                    View.MeasureSpec.makeMeasureSpec(surface.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(surface.height, View.MeasureSpec.EXACTLY),
                )
                surface.layout(
                    surface.left,
                    surface.top,
                    surface.right,
                    surface.bottom,
                )
            }
        }
    }

    /**
     * The flag is set before emit so that snapshot already uses the post-first-frame rules.
     */
    override fun onRenderedFirstFrame() { firstFrame = true; event(mapOf("firstFrame" to true)); emit() }

    /**
     * Only the error code name is sent, and playback state continues to arrive through emit.
     */
    override fun onPlayerError(error: PlaybackException) = event(mapOf("error" to error.errorCodeName))

    /**
     * Stall timing starts only for buffering after the first frame, while playback is wanted and
     * not seeking, and only if no stall is already being timed. On READY, a stall from 5000 to
     * 5600 reports stallMs 600, while one lasting only 100 ms reports nothing.
     */
    override fun onPlaybackStateChanged(state: Int) {
        val now = SystemClock.elapsedRealtime()
        if (
            state == Player.STATE_BUFFERING &&
            firstFrame &&
            player.playWhenReady &&
            !seeking &&
            stalledAt == 0L
        ) {
            stalledAt = now
        }
        if (state == Player.STATE_READY) {
            if (stalledAt != 0L && now - stalledAt >= 250) event(mapOf("stallMs" to now - stalledAt))
            stalledAt = 0L
            seeking = false
        }
        // Idle or ended clears both markers, so no stall or seek carries over into the next open.
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            stalledAt = 0L
            seeking = false
        }
        if (state == Player.STATE_ENDED) event(mapOf("completed" to true))
    }

    override fun onTracksChanged(tracks: Tracks) {
        val list = mutableListOf<Map<String, Any?>>()
        // Group indexes are the positions in tracks.groups, the same list the "track" command
        // indexes through currentTracks.
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_VIDEO) return@forEachIndexed
            for (track in 0 until group.length) {
                // Unsupported tracks are left out, which matches the support check in the "track"
                // command.
                if (!group.isTrackSupported(track)) continue
                val f = group.getTrackFormat(track)
                list += mapOf(
                    "id" to "$groupIndex:$track",
                    "type" to if (group.type == C.TRACK_TYPE_AUDIO) "audio" else "video",
                    "title" to f.label,
                    "language" to f.language,
                    "width" to f.width,
                    "height" to f.height,
                    "selected" to group.isTrackSelected(track),
                )
            }
        }
        event(mapOf("tracks" to list))
    }

    override fun dispose() {
        // Stopping the tick first keeps emit from running against a released player.
        handler.removeCallbacksAndMessages(null)
        channel.setMethodCallHandler(null)
        surface.player = null
        player.removeListener(this)
        player.release()
    }
}
