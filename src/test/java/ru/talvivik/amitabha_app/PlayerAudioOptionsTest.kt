/*
 * Unit tests for PlayerAudioOptions' label cleanup and choice building, and for the quality option
 * order. default is whatever clean gives for "und", so the tests compare against it rather than a
 * fixed word.
 */
package ru.talvivik.amitabha_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.talvivik.amitabha_app.PlayerAudioOptions.Choice
import ru.talvivik.amitabha_app.PlayerAudioOptions.clean
import ru.talvivik.amitabha_app.PlayerAudioOptions.resolve

class PlayerAudioOptionsTest {
    private val default = clean("und")

    @Test
    fun cleanDropsSubtitlesAndStripsMarkersPrefixesAndIndices() {
        // Blank labels and subtitle labels clean to an empty string.
        assertEquals(listOf("", "", ""), listOf(" ", "English Subtitles", "subtitles [1]").map(::clean))
        assertEquals("Name", clean("mvo | Name - 3"))
        assertEquals("Studio Band", clean("[2] (Studio)  {Band}"))
        assertEquals("Studio", clean("3. Studio"))
        assertEquals("MyStudio", clean("voice: MyStudio!"))
    }

    @Test
    fun cleanGivesTheDefaultOrALanguageNameForGenericLabels() {
        // A bare number, "track 2" and "AUDIO" all fall back to default.
        assertEquals(listOf(default, default, default), listOf("7", "track 2", "AUDIO").map(::clean))
        assertEquals(clean("eng"), clean("EN"))
        assertEquals(clean("jpn"), clean("ja"))
        assertTrue(listOf("en", "ja", "ko", "zh", "original").map(::clean).none { it == default || it.isEmpty() })
    }

    @Test
    fun anonymousLabelsAreGenericTrackWordsOrEmpty() {
        assertTrue(listOf("", " audio 2 ", "Track", "und").all(PlayerAudioOptions::anonymous))
        assertFalse(PlayerAudioOptions.anonymous("Name"))
    }

    @Test
    fun resolveSkipsSubtitlesAndMergesNamedDuplicatesOntoTheActiveTrack() {
        // Subtitles are skipped; "Name" and "[1] Name" clean alike and merge into active index 2.
        assertEquals(
            listOf(Choice("Name", 2), Choice("Other", 3)),
            resolve(listOf("Subtitles", "Name", "[1] Name", "Other"), activeIndex = 2),
        )
    }

    @Test
    fun resolveNamesAnonymousTracksByLanguageThenSourceAndNeverMergesThem() {
        assertEquals(listOf(Choice(default, 0), Choice(default, 1)), resolve(listOf("audio", "track 2")))
        // The empty label with language en takes en's name, the und label at active index 1 takes
        // Studio, and a lone rus track takes Studio.
        assertEquals(listOf(Choice(clean("en"), 0), Choice("Studio", 1)), resolve(listOf("", "und"), 1, "Studio", listOf("en", "ru")))
        assertEquals(listOf(Choice("Studio", 0)), resolve(listOf("rus"), singleSourceName = "Studio"))
    }

    @Test
    fun resolveAppendsTheLanguageToLabelsThatStayShared() {
        // Two tracks still sharing a label get " · " and their language appended.
        assertEquals(
            listOf("Name \u00b7 ${clean("en")}", "Name \u00b7 ${clean("ja")}"),
            resolve(listOf("Name", "Name"), languages = listOf("en", "ja")).map { it.label },
        )
    }

    @Test
    fun qualityOptionsSortByHeightDescendingWithUnparsedLast() {
        val options = listOf("auto", "360p", "1080p", "720p").map { YandexInstreamPlayerActivity.QualityOption(it, null) }
        // Heights sort descending, and the unparsed "auto" goes last.
        assertEquals(listOf("1080p", "720p", "360p", "auto"), options.sortedWith(QualityOptionDescendingComparator()).map { it.label })
    }
}
