/*
 * Robolectric tests that drive MainActivity's channels the way Dart does. They cover analytics
 * start and event filtering as seen in the tracker log, key rules, the platform checks and
 * sharing, the installer's path checks, the interstitial and preroll flows, and the native ad
 * view. JUnit builds a new instance, and so a new Dart harness, for each test, so no state carries
 * over. Ad failures are forced by reaching an ad's listener through reflection and calling it
 * directly.
 */
package ru.talvivik.amitabha_app

import android.content.Intent
import android.view.ViewGroup
import com.my.target.common.models.IAdLoadingError
import com.my.target.instreamads.InstreamAd
import com.my.target.nativeads.NativeAd
import com.my.target.nativeads.views.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dart = Dart()
    private val analytics = "ru.nova4k/analytics"
    private val ads = "ru.talvivik/vk_ads"

    /**
     * The tracker's log messages minus the debugMode lines, so assertions see only init and event
     * lines.
     */
    private fun tracker() = ShadowLog.getLogsForTag("MyTracker").map { it.msg }.filter { !it.startsWith("debugMode") }

    private fun install(path: String?) = dart.call("ru.talvivik/installer", "installApk", mapOf("filePath" to path))

    @Test
    fun analyticsStartsOnceAndSendsOnlyListedEventsWithListedShortenedParams() {
        // An event before initialize is answered null and logs nothing.
        assertEquals(listOf(null), dart.call(analytics, "event", mapOf("name" to "screen_view")))
        assertEquals(listOf(true), dart.call(analytics, "initialize", mapOf("sdk_key" to "key_12345")))
        // A second initialize still answers true but does not start again: the log keeps only the
        // first key.
        assertEquals(listOf(true), dart.call(analytics, "initialize", mapOf("sdk_key" to "other_key_1")))
        // Example: of screen, other and theme, only screen and theme reach the log, with the
        // 100-character theme cut to 80. The purchase event is dropped entirely.
        dart.call(analytics, "event", mapOf("name" to "screen_view", "params" to mapOf("screen" to "home", "other" to "x", "theme" to "t".repeat(100))))
        dart.call(analytics, "event", mapOf("name" to "purchase", "params" to mapOf("screen" to "home")))
        // A null parameter value is kept and logged as null.
        assertEquals(listOf(null), dart.call(analytics, "event", mapOf("name" to "search_completed", "params" to mapOf("results" to 12, "kind" to null))))
        assertEquals(
            listOf(
                "initTracker key=key_12345 trackingLocation=false autotrackingPurchase=false trackingLaunch=true",
                "trackEvent screen_view {screen=home, theme=${"t".repeat(80)}}",
                "trackEvent search_completed {results=12, kind=null}",
            ),
            tracker(),
        )
    }

    @Test
    fun analyticsKeyMustBe8To128LettersDigitsUnderscoresOrHyphens() {
        // A null key, 7 characters, 129 characters and a key with a space each fail.
        for (key in listOf(null, "short_7", "a".repeat(129), "key with space")) {
            assertEquals(key, listOf(false), dart.call(analytics, "initialize", mapOf("sdk_key" to key)))
        }
        // Here 4 + 124 = 128 characters mixing letters, hyphen, underscore and digits are accepted
        // at the upper bound.
        assertEquals(listOf(true), dart.call(analytics, "initialize", mapOf("sdk_key" to "Ab-_" + "9".repeat(124))))
    }

    @Test
    fun platformReportsPhoneAndSharesTitleThenUrlOrRejectsTheUrl() {
        assertEquals(listOf(false), dart.call("ru.talvivik/platform", "isTV"))
        val url = "https://example.org/s/1"
        assertEquals(listOf(true), dart.call("ru.talvivik/platform", "shareContent", mapOf("url" to url, "title" to "Title")))
        // The share goes through a chooser wrapping an ACTION_SEND whose text is the title, a
        // newline, then the URL.
        val chooser = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Title\n$url", send.getStringExtra(Intent.EXTRA_TEXT))
        // A non-http scheme, an empty host and a missing scheme are each rejected as INVALID_URL.
        for (bad in listOf("ftp://x", "https://", "example.org")) {
            assertEquals(bad, listOf("INVALID_URL"), dart.call("ru.talvivik/platform", "shareContent", mapOf("url" to bad)))
        }
    }

    @Test
    fun installerOpensOwnUpdateApkFromCacheThroughTheFileProvider() {
        // Copied under the one name and directory the installer accepts: nova-update.apk directly
        // in cacheDir.
        val apk = File("target/resources.ap_").copyTo(File(dart.activity.cacheDir, "nova-update.apk"), true)
        assertEquals(listOf(true), install(apk.path))
        val intent = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file provider exposes cacheDir under the updates path, so the file appears as
        // updates/nova-update.apk.
        assertEquals("content://ru.talvivik.amitabha_app.fileprovider/updates/nova-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Exactly these two flags are set, with none other.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun installerRejectsOtherPackagesWrongPlacesAndMissingPath() {
        val cache = dart.activity.cacheDir
        // Each path breaks one rule: another package under the right name, the right file in a
        // subdirectory, the right file under another name, and a file outside the cache.
        File("/usr/share/android-framework-res/framework-res.apk").copyTo(File(cache, "nova-update.apk"), true)
        File("target/resources.ap_").copyTo(File(cache, "sub/nova-update.apk"), true)
        File("target/resources.ap_").copyTo(File(cache, "other.apk"), true)
        for (path in listOf("$cache/nova-update.apk", "$cache/sub/nova-update.apk", "$cache/other.apk", File("target/resources.ap_").absolutePath)) {
            assertEquals(path, listOf("INSTALL_ERROR"), install(path))
        }
        assertEquals(listOf("INVALID_ARG"), install(null))
        // No rejected or missing path starts any activity.
        assertNull(shadowOf(dart.activity).nextStartedActivity)
    }

    @Test
    fun interstitialShowsOnceAtATimeAndReloadsAfterDismissal() {
        // Showing before init answers false, and slot 0 is refused as INVALID_SLOT.
        assertEquals(listOf(false), dart.call(ads, "showInterstitial"))
        assertEquals(listOf("INVALID_SLOT"), dart.call(ads, "init", mapOf("slotId" to 0)))
        assertEquals(listOf(true), dart.call(ads, "init", mapOf("slotId" to 1, "debug" to true)))
        assertEquals(listOf(false), dart.call(ads, "isInterstitialReady"))
        // The load finishes only when the looper runs, so readiness flips after idle.
        dart.idle()
        assertEquals(listOf(true), dart.call(ads, "isInterstitialReady"))
        // shown stays empty while the ad is up, and a second show meanwhile answers false.
        val shown = dart.call(ads, "showInterstitial")
        assertEquals(listOf(false), dart.call(ads, "showInterstitial"))
        dart.idle()
        assertEquals(listOf(false), dart.call(ads, "isInterstitialReady"))
        // After a second of looper time the ad is dismissed, the first show answers true, and the
        // reload has made it ready again.
        dart.idle(1000)
        assertEquals(listOf(true), shown)
        assertEquals(listOf(true), dart.call(ads, "isInterstitialReady"))
    }

    @Test
    fun prerollPlaysOverFlutterAndAnswersWhenItEnds() {
        val content = dart.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Showing before initInstreamPreroll answers false.
        assertEquals(listOf(false), dart.call(ads, "showInstreamPrerollAd"))
        assertEquals(listOf(true), dart.call(ads, "initInstreamPreroll", mapOf("slotId" to 2)))
        val shown = dart.call(ads, "showInstreamPrerollAd")
        assertEquals(listOf(false), dart.call(ads, "showInstreamPrerollAd"))
        dart.idle()
        // The preroll sits over Flutter as the content view's second child, holding one view.
        val overlay = content.getChildAt(1) as ViewGroup
        assertEquals(1, overlay.childCount)
        // There is still no answer while the preroll plays.
        assertEquals(listOf<Any?>(), shown)
        dart.idle(1000)
        assertEquals(listOf(true), shown)
        // Once the preroll ends, the overlay is removed and only Flutter's view remains.
        assertEquals(1, content.childCount)
    }

    @Test
    fun prerollErrorBeforeAnyBannerAnswersFalse() {
        dart.call(ads, "initInstreamPreroll", mapOf("slotId" to 2))
        val shown = dart.call(ads, "showInstreamPrerollAd")
        // Reads the private vkInstreamAd field to fire its onError by hand.
        val ad = MainActivity::class.java.getDeclaredField("vkInstreamAd").apply { isAccessible = true }.get(dart.activity) as InstreamAd
        ad.getListener()!!.onError("no video", ad)
        dart.idle(1000)
        // An error before any banner answers false and leaves no overlay.
        assertEquals(listOf(false), shown)
        assertEquals(1, dart.activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }

    @Test
    fun nativeAdViewShowsTheLoadedAdOrReportsThatThereIsNone() {
        val views = dart.engine.platformViewsController
        val shown = views.createView(dart.activity, "ru.nova4k/native_ad", 7, mapOf("slotId" to 3))
        val empty = views.createView(dart.activity, "ru.nova4k/native_ad", 8, mapOf("slotId" to 4))
        // Reads the ad held by view 8 so its onNoAd can be fired by hand.
        val ad = empty.javaClass.getDeclaredField("\$ad").apply { isAccessible = true }.get(empty) as NativeAd
        ad.getListener()!!.onNoAd(object : IAdLoadingError { override val message = "no fill" }, ad)
        // single() shows that view 7 has not reported yet: its load only finishes once the looper
        // runs.
        assertEquals(Triple("ru.nova4k/native_ad/8", "failed", "no fill"), dart.received.single())
        dart.idle()
        assertEquals(Triple("ru.nova4k/native_ad/7", "loaded", null), dart.received[1])
        // The loaded ad's NativeAdView is the container's first child.
        assertTrue((shown.getView() as ViewGroup).getChildAt(0) is NativeAdView)
    }
}
