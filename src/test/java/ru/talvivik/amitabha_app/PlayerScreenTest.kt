/*
 * Robolectric tests of the player screen: openPlayer is sent on the ru.talvivik/yandex_instream
 * channel with a content map whose contentUrl points at the test's MediaServer. The activity that
 * the call starts is then built from that same intent. The tests read its views, open and pick
 * from its choice lists, and check the channel replies, the YandexAdsLoader log lines and the
 * playerEvent calls that come back to Dart. choices() must open a list before pick(), since both
 * read the latest AlertDialog, and the server is stopped after each test.
 */
package ru.talvivik.amitabha_app

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val dart = Dart()
    private val server = MediaServer()
    /**
     * startPositionMs 500 and the single timecode at 1800 ms matter below: picking that timecode
     * puts the position at 1800, which the range check on the closing event relies on.
     */
    private val content = mapOf(
        "contentUrl" to server.url("/master.m3u8"), "pageId" to "demo-1", "title" to "Series",
        "episodeLabel" to "Episode 1", "episodeLabels" to listOf("Episode 1", "Episode 2"),
        "hostLabels" to listOf("A", "B"), "selectedHostIndex" to 1, "voiceoverLabels" to listOf("Studio"),
        "timecodeLabels" to listOf("Opening"), "timecodePositionsMs" to listOf(1800), "startPositionMs" to 500,
    )

    @After
    fun tearDown() = server.stop()

    /**
     * The tests compare the result with a one-element list: listOf(true) on success, or an error
     * code such as INVALID_URL.
     */
    private fun openPlayer(arguments: Map<String, Any?>) = dart.call("ru.talvivik/yandex_instream", "openPlayer", arguments)

    private fun start(): ActivityController<YandexInstreamPlayerActivity> {
        // The screen is built from the intent that openPlayer fired, taken from the host
        // activity's queue of started activities, so it sees what openPlayer put into that intent.
        assertEquals(listOf(true), openPlayer(content))
        val intent = shadowOf(dart.activity).nextStartedActivity
        return Robolectric.buildActivity(YandexInstreamPlayerActivity::class.java, intent).setup().also { dart.idle() }
    }

    /**
     * Messages logged under this tag, in order; the tests expect one page and player line when the
     * screen is built and one released line later.
     */
    private fun adsLoaders() = ShadowLog.getLogsForTag("YandexAdsLoader").map { it.msg }

    /** Taps the button and returns its list, with the checked entry's position. */
    private fun choices(screen: YandexInstreamPlayerActivity, button: Int): Pair<List<String>, Int> {
        screen.findViewById<Button>(button)!!.performClick()
        dart.idle()
        val list = (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView
        // checkedItemPosition is -1 while no row is checked, as the timecode list shows before its
        // first pick.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() } to list.checkedItemPosition
    }

    private fun pick(position: Int) {
        val list = (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView
        // The row view and its position are passed as a user tap would pass them; dart.idle() then
        // lets the screen's reaction, and any call to Dart, run before the next check.
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        dart.idle()
    }

    @Test
    fun openPlayerStartsTheScreenOrHandsNewContentToIt() {
        // A blank contentUrl, here a single space, is answered with INVALID_URL.
        assertEquals(listOf("INVALID_URL"), openPlayer(content + ("contentUrl" to " ")))
        val controller = start()
        val screen = controller.get()
        assertEquals("Series", screen.findViewById<TextView>(R.id.player_title)!!.text)
        assertEquals("Episode 1", screen.findViewById<TextView>(R.id.player_episode)!!.text)
        assertEquals(listOf("page=demo-1 player=set"), adsLoaders())
        // A second openPlayer while the screen is open starts no new activity, since
        // nextStartedActivity is null. The open screen shows the new episode label instead, and
        // the ad loader logs the release of its page.
        assertEquals(listOf(true), openPlayer(content + mapOf("episodeLabel" to "Episode 2", "isPremium" to true)))
        assertNull(shadowOf(dart.activity).nextStartedActivity)
        assertEquals("Episode 2", screen.findViewById<TextView>(R.id.player_episode)!!.text)
        assertEquals(listOf("page=demo-1 player=set", "page=demo-1 released"), adsLoaders())
        controller.pause().stop().destroy()
    }

    @Test
    fun choicesGoToDartOrSeekOrPickTracksAndLeavingReportsThePosition() {
        val controller = start()
        val screen = controller.get()
        assertEquals(listOf("Episode 1", "Episode 2") to 0, choices(screen, R.id.player_episodes))
        pick(1)
        // Host B, at index 1, is checked, matching selectedHostIndex 1 in the content map.
        assertEquals(listOf("A", "B") to 1, choices(screen, R.id.player_hosts))
        pick(0)
        assertEquals(listOf("Studio") to 0, choices(screen, R.id.player_voiceovers))
        pick(0)
        // events is a lambda, so each call reads dart.received again. Each pick of episode, host
        // or voiceover sends one playerEvent with its index, in pick order.
        val events = { dart.received.filter { it.second == "playerEvent" }.map { it.third } }
        assertEquals(
            listOf(mapOf("event" to "episode", "index" to 1), mapOf("event" to "host", "index" to 0), mapOf("event" to "voiceover", "index" to 0)),
            events(),
        )

        // No timecode is checked (-1) before a pick; after Opening, at 1800 ms, is picked, it
        // shows as checked.
        assertEquals(listOf("Opening") to -1, choices(screen, R.id.player_timecodes))
        pick(0)
        assertEquals(listOf("Opening") to 0, choices(screen, R.id.player_timecodes))

        val auto = screen.getString(R.string.player_quality_auto)
        // 720p and 360p come from the stream's video tracks, and the automatic entry, placed last,
        // stays checked until a fixed quality is picked.
        assertEquals(listOf("720p", "360p", auto) to 2, choices(screen, R.id.player_quality))
        pick(1)
        assertEquals(listOf("720p", "360p", auto) to 1, choices(screen, R.id.player_quality))

        // The audio entries come from the stream's audio tracks: one labelled Name, and one shown
        // as PlayerAudioOptions.clean of the language eng.
        assertEquals(listOf("Name", PlayerAudioOptions.clean("eng")) to 0, choices(screen, R.id.player_audio))
        pick(1)
        assertEquals(1, choices(screen, R.id.player_audio).second)

        controller.pause().stop().destroy()
        // Destroying the screen sends a closed event. durationMs 2000 is the stream's length.
        // positionMs lies between 1800, where the timecode pick left it, and the 2000 ms end,
        // since some clock time may have passed.
        val closed = events().last() as Map<*, *>
        assertEquals(listOf("closed", 2000L), listOf(closed["event"], closed["durationMs"]))
        assertTrue(closed["positionMs"] as Long in 1800L..2000L)
    }
}
