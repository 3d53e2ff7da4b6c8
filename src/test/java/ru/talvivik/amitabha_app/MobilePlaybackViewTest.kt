/*
 * Robolectric tests of the inline player created as platform view 1, driven through its per-view
 * channel against the local MediaServer. They cover opening HLS and DASH sources, the generation
 * that calls must carry, volume, track choice by id, and stall reports. Results are read from the
 * events the view sends and from the ExoPlayer behind its PlayerView. The server is stopped after
 * each test.
 */
package ru.talvivik.amitabha_app

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MobilePlaybackViewTest {
    private val dart = Dart()
    private val server = MediaServer()
    private val view = dart.engine.platformViewsController.createView(dart.activity, "ru.nova4k/mobile_player", 1, null) as MobilePlaybackView
    private val player = (view.getView() as PlayerView).player as ExoPlayer

    @After
    fun tearDown() = server.stop()

    private fun call(method: String, arguments: Map<String, Any?>) = dart.call("ru.nova4k/mobile_player/1", method, arguments)

    /**
     * Generation defaults to 1 and start to 0; extra pairs are added to the open arguments.
     */
    private fun open(url: String, generation: Int = 1, vararg more: Pair<String, Any?>) =
        call("open", mapOf("generation" to generation, "url" to url, "start" to 0) + more)

    private fun events() = dart.events("ru.nova4k/mobile_player/1")

    @Suppress("UNCHECKED_CAST")
    private fun tracks() = events().last { "tracks" in it }["tracks"] as List<Map<String, Any?>>

    @Test
    fun opensHlsReportsTracksFirstFrameAndPlaysToTheEnd() {
        assertEquals(listOf(null), open(server.url("/master.m3u8"), 1, "headers" to mapOf("X-Test" to "1")))
        dart.idle(500)
        // Track ids are group:track. The two video renditions come first with their heights, and
        // the two audio renditions report height -1.
        assertEquals(listOf("0:0" to 720, "0:1" to 360, "1:0" to -1, "1:1" to -1), tracks().map { it["id"] to it["height"] })
        assertEquals(listOf("mvo | Name - 3", "eng"), tracks().drop(2).map { it["title"] })
        assertTrue(events().any { it["firstFrame"] == true })
        val state = events().last()
        assertEquals(true, state["playing"])
        // 2000 ms is the media playlist's 1.5 s plus 0.5 s.
        assertEquals(2000L, state["duration"])
        assertTrue(state["segmentBytes"] as Long > 0)
        assertEquals("http/1.1", state["protocol"])
        assertEquals(1, state["generation"])
        // HttpServer stores header names with only the first letter uppercase, hence X-test and
        // User-agent.
        assertEquals(listOf("1"), server.requests.first().second["X-test"])
        assertEquals(listOf("Nova4K/Android"), server.requests.first().second["User-agent"])
        dart.idle(2000)
        assertTrue(events().any { it["completed"] == true })
    }

    @Test
    fun callsForAnotherGenerationAreAnsweredAndIgnored() {
        open(server.url("/master.m3u8"))
        dart.idle()
        // Generation 0 and a missing generation both get a null answer but change nothing: the
        // player still plays at 0.
        assertEquals(listOf(null), call("pause", mapOf("generation" to 0)))
        assertEquals(listOf(null), call("seek", mapOf("position" to 1000)))
        assertTrue(player.playWhenReady)
        assertEquals(0L, player.currentPosition)
        // stop acts even without a generation, and its event still carries generation 1.
        call("stop", emptyMap())
        assertEquals(false, events().last()["playing"])
        assertEquals(1, events().last()["generation"])
    }

    @Test
    fun openRejectsBadUrlsAndMissingGenerationButTakesTheGeneration() {
        // Bad URLs fail as playback but still record generations 5 and 6. The open without a
        // generation fails and leaves 6 as the latest.
        assertEquals(listOf("playback"), open("ftp://x", 5))
        assertEquals(listOf("playback"), open("https:///path", 6))
        assertEquals(listOf("playback"), call("open", mapOf("url" to server.url("/master.m3u8"), "start" to 0)))
        dart.idle(250)
        assertEquals(6, events().last()["generation"])
    }

    @Test
    fun openChoosesHlsOrDashByKindOrPathAndRangeOnlyForTheBareProxy() {
        fun opened(url: String, vararg more: Pair<String, Any?>): String {
            open(url, 1, *more)
            dart.idle()
            // Returns the type from the last prepare log line; "null" means no type was forced.
            return ShadowLog.getLogsForTag("ExoPlayer").last { it.msg.startsWith("prepare") }.msg.substringAfter("type=").substringBefore(' ')
        }
        // sourceKind wins over the path: a dash kind on .m3u8 still opens HLS, while .mpd alone
        // opens DASH.
        assertEquals("application/x-mpegURL", opened(server.url("/master.m3u8"), "sourceKind" to "dash"))
        assertEquals("application/dash+xml", opened(server.url("/a.mpd")))
        assertEquals("application/x-mpegURL", opened(server.url("/content/api/vk-proxy/"), "sourceKind" to "hls"))
        assertEquals("null", opened(server.url("/content/api/vk-proxy/")))
        // Of the master, .mpd, proxy-with-kind and bare proxy requests, only the bare proxy sends
        // Range bytes=0-.
        assertEquals(listOf(null, null, null, listOf("bytes=0-")), server.requests.filter { it.first != "/media.m3u8" }.map { it.second["Range"] })
    }

    @Test
    fun volumeIsAPercentClampedToOne() {
        open(server.url("/master.m3u8"))
        // 50 becomes 0.5 and 150 is clamped to 1.
        call("volume", mapOf("generation" to 1, "value" to 50))
        assertEquals(0.5f, player.volume)
        call("volume", mapOf("generation" to 1, "value" to 150))
        assertEquals(1f, player.volume)
    }

    @Test
    fun trackIdsSelectATrackOfTheirTypeAndBadIdsFail() {
        open(server.url("/master.m3u8"))
        dart.idle()
        // 0:1 is the 360 rendition, so afterwards only the second track is selected.
        assertEquals(listOf(null), call("track", mapOf("generation" to 1, "type" to "video", "id" to "0:1")))
        assertEquals(listOf(false, true), tracks().take(2).map { it["selected"] })
        // An audio id, an out-of-range track, a non-numeric id and an id without a colon each
        // fail.
        for (id in listOf("1:0", "0:9", "x", "0")) {
            assertEquals(id, listOf("playback"), call("track", mapOf("generation" to 1, "type" to "video", "id" to id)))
        }
        // auto drops the pick, and the player returns to the 720 track.
        call("track", mapOf("generation" to 1, "type" to "video", "id" to "auto"))
        assertEquals(listOf(true, false), tracks().take(2).map { it["selected"] })
    }

    @Test
    fun onlyStallsOfAtLeast250MsAfterTheFirstFrameAreReported() {
        open(server.url("/master.m3u8"))
        dart.idle()
        for (ms in listOf(100L, 600L)) {
            // The listener is called directly; the 100 ms stall is under 250 and unreported, while
            // the 600 ms one is reported.
            view.onPlaybackStateChanged(Player.STATE_BUFFERING)
            dart.idle(ms)
            view.onPlaybackStateChanged(Player.STATE_READY)
        }
        assertEquals(listOf(600L), events().mapNotNull { it["stallMs"] })
    }
}
