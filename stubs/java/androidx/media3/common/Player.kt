// Stand-in for media3's common player types (a player and renderer, not served here): the members
// that the app calls, for the stand-in ExoPlayer.
package androidx.media3.common

object C {
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TIME_UNSET = Long.MIN_VALUE + 1
}

object MimeTypes {
    fun isVideo(mimeType: String?) = mimeType?.startsWith("video/") == true
}

class MediaItem private constructor(val uri: String, val mimeType: String?) {
    class Builder {
        private var uri = ""
        private var mimeType: String? = null

        fun setUri(uri: String) = apply { this.uri = uri }

        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }

        fun build() = MediaItem(uri, mimeType)
    }
}

interface Player {
    interface Listener {
        fun onEvents(player: Player, events: Events) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onRenderedFirstFrame() {}
    }

    class Events

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

class PlaybackException(val errorCodeName: String, cause: Throwable?) : Exception(errorCodeName, cause)

data class Format(val width: Int = -1, val height: Int = -1, val label: String? = null, val language: String? = null)

data class VideoSize(val width: Int, val height: Int)

class TrackGroup(val type: Int, val formats: List<Format>)

data class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndices: List<Int>)

data class TrackSelectionParameters(
    val overrides: Map<TrackGroup, TrackSelectionOverride> = emptyMap(),
    val disabledTrackTypes: Set<Int> = emptySet(),
    val maxVideoWidth: Int = Int.MAX_VALUE,
    val maxVideoHeight: Int = Int.MAX_VALUE,
) {
    fun buildUpon() = Builder(this)

    class Builder(private var p: TrackSelectionParameters) {
        // The viewport arguments are ignored here, while media3's builder stores them as a limit
        // on video track selection.
        fun setViewportSize(width: Int, height: Int, orientationMayChange: Boolean) = this

        fun setMaxVideoSize(width: Int, height: Int) = apply { p = p.copy(maxVideoWidth = width, maxVideoHeight = height) }

        fun setTrackTypeDisabled(type: Int, disabled: Boolean) = apply {
            p = p.copy(disabledTrackTypes = if (disabled) p.disabledTrackTypes + type else p.disabledTrackTypes - type)
        }

        fun clearOverridesOfType(type: Int) = apply { p = p.copy(overrides = p.overrides.filterKeys { it.type != type }) }

        fun addOverride(override: TrackSelectionOverride) = apply { p = p.copy(overrides = p.overrides + (override.mediaTrackGroup to override)) }

        fun build() = p
    }
}

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val selected: BooleanArray) {
        val type get() = mediaTrackGroup.type
        val length get() = mediaTrackGroup.formats.size

        /**
         * Any index in range counts as supported here, while media3 reports support only for
         * formats that a renderer can handle.
         */
        fun isTrackSupported(trackIndex: Int) = trackIndex in mediaTrackGroup.formats.indices

        fun isTrackSelected(trackIndex: Int) = selected[trackIndex]

        fun getTrackFormat(trackIndex: Int) = mediaTrackGroup.formats[trackIndex]
    }
}
