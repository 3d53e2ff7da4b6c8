/*
 * Runs an ExoPlayer that reads the network through the shared OkHttp client and shows one series
 * episode, with an optional Yandex preroll. onCreate builds the player once and records this
 * instance as active. load then applies an intent's extras, and updateActive calls it again to
 * swap content in place. showChoices rebuilds the six picker buttons from the current intent and
 * tracks, and runs again on every tracks change. onDestroy reports the final position and releases
 * the ads loader and then the player.
 */
package ru.talvivik.amitabha_app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.yandex.mobile.ads.instream.exoplayer.YandexAdsLoader

/**
 * The full-screen player for a series episode. It shows the title and the episode label and offers
 * the episode, host, voiceover, timecode, quality and audio choices. Episode, host and voiceover
 * picks go to Dart, which answers with a new openPlayer that this screen takes through
 * updateActive.
 */
class YandexInstreamPlayerActivity : Activity() {
    /**
     * The automatic option has no override, so picking it hands video selection back to the player.
     */
    data class QualityOption(val label: String, val override: TrackSelectionOverride?)

    /**
     * Set in onCreate before load runs; load, showChoices and onDestroy all read it and need it to
     * exist.
     */
    private lateinit var player: ExoPlayer
    /**
     * Null whenever the current content has no preroll; each load releases it and may replace it.
     */
    private var adsLoader: YandexAdsLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yandex_instream_player)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(this, OkHttpDataSource.Factory(mobilePlaybackHttpClient)),
                )
            )
            .build()
        findViewById<PlayerView>(R.id.player_view)!!.player = player
        player.addListener(object : Player.Listener {
            // Tracks are only known after the player prepares, so the quality and audio buttons
            // are rebuilt here as they appear. Until then, quality holds only the automatic option
            // and its button stays hidden.
            override fun onTracksChanged(tracks: Tracks) = showChoices()
        })
        // Set before load so updateActive can reach this screen. onDestroy clears it only while it
        // still points here, so an older screen's destruction does not unregister a newer one.
        active = this
        load(intent)
    }

    /**
     * Starts the content from the intent's values. The preroll's ads loader is set up unless the
     * user is premium or there is no page id.
     */
    private fun load(intent: Intent) {
        // showChoices reads getIntent, so replacing it here lets the pickers see the new extras
        // when updateActive calls load again.
        setIntent(intent)
        findViewById<TextView>(R.id.player_title)!!.text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.player_episode)!!.text = intent.getStringExtra("episodeLabel")
        // The previous content's loader is released before a new one may be made, so at most one
        // loader is attached to the player.
        adsLoader?.release()
        adsLoader = null
        // The overrides belong to the previous content's track groups, so the video and audio
        // picks are reset before the new item is set.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()
        // A missing contentUrl becomes an empty URI, and a missing start position starts at 0.
        player.setMediaItem(
            MediaItem.Builder().setUri(intent.getStringExtra("contentUrl").orEmpty()).build(),
            intent.getLongExtra("startPositionMs", 0L),
        )
        val pageId = intent.getStringExtra("pageId").orEmpty()
        // Example: isPremium false with pageId "abc" attaches a loader. A blank pageId such as "
        // ", or isPremium true, leaves adsLoader null.
        if (!intent.getBooleanExtra("isPremium", false) && pageId.isNotBlank()) {
            adsLoader = YandexAdsLoader(this, pageId).apply { setPlayer(player) }
        }
        player.prepare()
        player.play()
        showChoices()
    }

    private fun showChoices() {
        val voiceovers = intent.getStringArrayListExtra("voiceoverLabels").orEmpty()
        // This is read once because both the voiceover button and the audio resolve below use it.
        val selectedVoiceover = intent.getIntExtra("selectedVoiceoverIndex", 0)
        // The checked index is read when the dialog opens, not now, so it always reflects the
        // intent current at tap time.
        choice(R.id.player_episodes, intent.getStringArrayListExtra("episodeLabels").orEmpty(), {
            intent.getIntExtra("currentEpisodeIndex", 0)
        }) { send("episode", it) }
        choice(R.id.player_hosts, intent.getStringArrayListExtra("hostLabels").orEmpty(), {
            intent.getIntExtra("selectedHostIndex", 0)
        }) { send("host", it) }
        choice(R.id.player_voiceovers, voiceovers, { selectedVoiceover }) { send("voiceover", it) }
        // The checked timecode is the last one already reached.
        val positions = intent.getLongArrayExtra("timecodePositionsMs") ?: LongArray(0)
        choice(R.id.player_timecodes, intent.getStringArrayListExtra("timecodeLabels").orEmpty(), {
            // Example: positions [0, 60000, 120000] at position 90000 check index 1. Before the
            // first position, indexOfLast gives -1 and the dialog checks nothing. A label without
            // a position makes getOrNull return null, so no seek happens.
            positions.indexOfLast { it <= player.currentPosition }
        }) { index -> positions.getOrNull(index)?.let(player::seekTo) }

        // One option per video height, plus the automatic one.
        val qualities = tracks(C.TRACK_TYPE_VIDEO)
            .filter { (group, track) -> group.getTrackFormat(track).height > 0 }
            .distinctBy { (group, track) -> group.getTrackFormat(track).height }
            .map { (group, track) ->
                QualityOption("${group.getTrackFormat(track).height}p", TrackSelectionOverride(group.mediaTrackGroup, listOf(track)))
            }
            .plus(QualityOption(getString(R.string.player_quality_auto), null))
            .sortedWith(QualityOptionDescendingComparator())
        // This is the active video override, if any. Null means automatic, which matches the
        // option whose override is null.
        val quality = player.trackSelectionParameters.overrides.values.firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
        // With only the automatic option there is nothing to choose, so the button is hidden.
        // Example: heights 720, 720 and 360 give 720p, 360p and auto.
        choice(R.id.player_quality, if (qualities.size > 1) qualities.map { it.label } else emptyList(), {
            qualities.indexOfFirst { it.override == quality }
        }) { index ->
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .apply { qualities[index].override?.let(::addOverride) }
                .build()
        }

        // The supported audio tracks as (group, track index) pairs; choice indices below point
        // back into this list.
        val audio = tracks(C.TRACK_TYPE_AUDIO)
        val formats = audio.map { (group, track) -> group.getTrackFormat(track) }
        // This is -1 when no audio track is selected yet.
        val selected = audio.indexOfFirst { (group, track) -> group.isTrackSelected(track) }
        // resolve gets the labels, the selected index, the chosen voiceover label as the single
        // source name, and the languages. Each Choice.index names its audio entry, which is how a
        // pick finds its track.
        val choices = PlayerAudioOptions.resolve(
            formats.map { it.label.orEmpty() },
            selected,
            voiceovers.getOrNull(selectedVoiceover),
            formats.map { it.language.orEmpty() },
        )
        // The checked entry is the choice mapped to the selected track, or -1 (none checked) when
        // no choice maps to it.
        choice(R.id.player_audio, choices.map { it.label }, { choices.indexOfFirst { it.index == selected } }) { index ->
            val (group, track) = audio[choices[index].index]
            // Audio has no automatic entry, so a pick always pins that exact track.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(track)))
                .build()
        }
    }

    /**
     * The pairs follow group order, then track order within each group. Unsupported tracks are
     * left out, so pair positions can differ from raw track indices.
     */
    private fun tracks(type: Int) = player.currentTracks.groups
        .filter { it.type == type }
        .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }

    /**
     * The button is shown only when there are labels. A tap opens a single-choice list with the
     * current entry checked, and a pick closes it.
     */
    private fun choice(id: Int, labels: List<String>, checked: () -> Int, pick: (Int) -> Unit) {
        val button = findViewById<Button>(id)!!
        button.visibility = if (labels.isEmpty()) View.GONE else View.VISIBLE
        // Each showChoices replaces the listener, so a tap always uses the latest labels and pick
        // lambda.
        button.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(button.text)
                .setSingleChoiceItems(labels.toTypedArray(), checked()) { dialog, which ->
                    dialog.dismiss()
                    // The dialog is dismissed first, so a pick that changes tracks or content does
                    // not leave it open.
                    pick(which)
                }
                .show()
        }
    }

    /**
     * Episode, host and voiceover picks carry only the chosen index; Dart decides what to open and
     * answers through updateActive.
     */
    private fun send(event: String, index: Int) = NativePlayerEvents.send(mapOf("event" to event, "index" to index))

    override fun onDestroy() {
        if (active === this) active = null
        // This is sent before release because it reads the player. Duration is negative
        // (C.TIME_UNSET) while unknown, so it goes out as 0.
        NativePlayerEvents.send(
            mapOf(
                "event" to "closed",
                "positionMs" to player.currentPosition,
                "durationMs" to player.duration.coerceAtLeast(0L),
            )
        )
        adsLoader?.release()
        player.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Holds the screen now shown, and keeps it reachable until its onDestroy clears the
         * reference.
         */
        private var active: YandexInstreamPlayerActivity? = null

        /**
         * Packs each value under the extra key that load and showChoices read. Lists become
         * ArrayLists and positions a LongArray, since Intent extras take those types.
         */
        fun intent(
            context: Context,
            contentUrl: String,
            pageId: String,
            isPremium: Boolean,
            startPositionMs: Long,
            title: String,
            episodeLabel: String,
            episodeLabels: List<String>,
            currentEpisodeIndex: Int,
            hostLabels: List<String>,
            selectedHostIndex: Int,
            voiceoverLabels: List<String>,
            selectedVoiceoverIndex: Int,
            timecodeLabels: List<String>,
            timecodePositionsMs: List<Long>,
        ): Intent = Intent(context, YandexInstreamPlayerActivity::class.java)
            .putExtra("contentUrl", contentUrl)
            .putExtra("pageId", pageId)
            .putExtra("isPremium", isPremium)
            .putExtra("startPositionMs", startPositionMs)
            .putExtra("title", title)
            .putExtra("episodeLabel", episodeLabel)
            .putStringArrayListExtra("episodeLabels", ArrayList(episodeLabels))
            .putExtra("currentEpisodeIndex", currentEpisodeIndex)
            .putStringArrayListExtra("hostLabels", ArrayList(hostLabels))
            .putExtra("selectedHostIndex", selectedHostIndex)
            .putStringArrayListExtra("voiceoverLabels", ArrayList(voiceoverLabels))
            .putExtra("selectedVoiceoverIndex", selectedVoiceoverIndex)
            .putStringArrayListExtra("timecodeLabels", ArrayList(timecodeLabels))
            .putExtra("timecodePositionsMs", timecodePositionsMs.toLongArray())

        /**
         * Hands the content to the player screen now on screen, through the same intent that
         * starts one. Returns false when there is none, or it is finishing.
         */
        fun updateActive(
            contentUrl: String,
            pageId: String,
            isPremium: Boolean,
            startPositionMs: Long,
            title: String,
            episodeLabel: String,
            episodeLabels: List<String>,
            currentEpisodeIndex: Int,
            hostLabels: List<String>,
            selectedHostIndex: Int,
            voiceoverLabels: List<String>,
            selectedVoiceoverIndex: Int,
            timecodeLabels: List<String>,
            timecodePositionsMs: List<Long>,
        ): Boolean {
            // A finishing screen is passed over; on false the caller starts a new screen with
            // intent instead.
            val activity = active?.takeUnless { it.isFinishing } ?: return false
            activity.load(
                intent(
                    activity, contentUrl, pageId, isPremium, startPositionMs, title, episodeLabel, episodeLabels,
                    currentEpisodeIndex, hostLabels, selectedHostIndex, voiceoverLabels, selectedVoiceoverIndex,
                    timecodeLabels, timecodePositionsMs,
                )
            )
            return true
        }
    }
}
