/*
 * Hosts the Flutter UI and connects it to native Android features through method channels
 * registered in configureFlutterEngine: analytics, TV detection and sharing, installing an update
 * APK, a native player screen, and interstitial and instream preroll ads. Each handler checks its
 * arguments and answers its MethodChannel.Result. The ad paths are different: they keep the Result
 * in a pending field until an SDK listener callback settles it through finishPendingShow or
 * finishPendingInstreamShow. That pending field doubles as a guard, so a second show request made
 * while one is outstanding is answered false at once. onDestroy clears the player event listener,
 * releases both ad objects and drops any unanswered Results.
 */
package ru.talvivik.amitabha_app

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import com.my.target.ads.InterstitialAd
import com.my.target.common.MyTargetManager
import com.my.target.common.models.IAdLoadingError
import com.my.target.instreamads.InstreamAd
import com.my.tracker.MyTracker
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * The Dart side must use these channel strings exactly, or its calls never reach these
     * handlers.
     */
    private val PLATFORM_CHANNEL = "ru.talvivik/platform"
    private val VK_ADS_CHANNEL = "ru.talvivik/vk_ads"
    private val INSTALLER_CHANNEL = "ru.talvivik/installer"
    private val YANDEX_INSTREAM_CHANNEL = "ru.talvivik/yandex_instream"
    /**
     * Becomes true after the first valid initialize call. Until then, events are dropped, and once
     * it is true later initialize calls skip setup.
     */
    private var analyticsReady = false
    private var vkAd: InterstitialAd? = null
    private var vkSlotId: Int? = null
    /**
     * True only between onLoad and the next load, display or failure. Both isInterstitialReady and
     * showVkInterstitial read it.
     */
    private var vkReady = false
    /**
     * Holds the Result of the interstitial show in progress. While it is non-null, further shows
     * are refused, and finishPendingShow clears it.
     */
    private var pendingShowResult: MethodChannel.Result? = null

    private var vkInstreamAd: InstreamAd? = null
    /**
     * Set by initInstreamPreroll. A new InstreamAd is built from it on every preroll show.
     */
    private var vkInstreamSlotId: Int? = null
    private var pendingInstreamShowResult: MethodChannel.Result? = null
    /**
     * The full-screen overlay added for the current preroll, or null when none is on screen.
     */
    private var vkInstreamContainer: FrameLayout? = null
    /**
     * Reset to false at each preroll show and set true once any banner starts. It decides whether
     * an error or close counts as success.
     */
    private var instreamBannerStarted = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Each view type string here must match the one the Dart side uses to create the platform
        // view.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "ru.nova4k/native_ad",
            MobileNativeAdViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "ru.nova4k/mobile_player",
            MobilePlaybackViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "ru.nova4k/analytics")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "initialize" -> {
                        // A missing key becomes an empty string, which fails the pattern, just as
                        // "abc" (3 characters) does. Either way the answer is false and the
                        // tracker is not touched.
                        val key = call.argument<String>("sdk_key").orEmpty()
                        if (!key.matches(Regex("^[a-zA-Z0-9_-]{8,128}$"))) {
                            result.success(false)
                        } else {
                            // After the first success, a repeated initialize with any valid key
                            // still answers true but keeps the tracker set up with the first key.
                            if (!analyticsReady) {
                                MyTracker.setDebugMode(false)
                                MyTracker.getTrackerConfig().setTrackingLocationEnabled(false)
                                MyTracker.getTrackerConfig().setAutotrackingPurchaseEnabled(false)
                                MyTracker.getTrackerConfig().setTrackingLaunchEnabled(true)
                                MyTracker.initTracker(key, application)
                                analyticsReady = true
                            }
                            result.success(true)
                        }
                    }
                    "event" -> {
                        val name = call.argument<String>("name").orEmpty()
                        // Names outside these four, and any event sent before initialize
                        // succeeded, are dropped without an error.
                        if (analyticsReady && name in setOf("app_launch", "screen_view", "playback_start", "search_completed")) {
                            // Only these parameter keys are kept, and values are turned into text
                            // (a number as its digits, a null as "null") and cut to 80
                            // characters, so a 100-character title keeps its first 80.
                            val values = call.argument<Map<String, Any?>>("params").orEmpty().filterKeys {
                                it in setOf("screen", "theme", "provider", "kind", "results")
                            }.mapValues { it.value.toString().take(80) }
                            MyTracker.trackEvent(name, values)
                        }
                        // The answer is null whether or not the event was tracked, so the Dart
                        // side cannot tell the difference.
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLATFORM_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isTV" -> {
                        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                        // True only for the television UI mode type. Other modes, such as car or
                        // watch, answer false.
                        result.success(uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                    }
                    "shareContent" -> {
                        val url = call.argument<String>("url").orEmpty()
                        val title = call.argument<String>("title").orEmpty()
                        val uri = Uri.parse(url)
                        if (uri.scheme !in setOf("https", "http") || uri.host.isNullOrBlank()) {
                            result.error("INVALID_URL", "A valid share URL is required", null)
                        } else {
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                // The shared text is the title, a newline, then the url. With an
                                // empty title the text begins with a newline.
                                putExtra(Intent.EXTRA_TEXT, "$title\n$url")
                                putExtra(Intent.EXTRA_SUBJECT, title)
                            }
                            startActivity(Intent.createChooser(intent, "Поделиться сериалом"))
                            // True only means the chooser was started, not that anything was
                            // actually shared.
                            result.success(true)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // APK installer channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INSTALLER_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "installApk" -> {
                        val path = call.argument<String>("filePath")
                        if (path == null) {
                            result.error("INVALID_ARG", "filePath is required", null)
                            // The labelled return leaves the handler lambda so that no second
                            // reply is sent.
                            return@setMethodCallHandler
                        }
                        try {
                            installApk(path)
                            result.success(true)
                        } catch (e: Exception) {
                            // The IllegalArgumentExceptions thrown by installApk's own checks also
                            // arrive here, so Dart sees them as INSTALL_ERROR with their message.
                            result.error("INSTALL_ERROR", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        val yandexChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, YANDEX_INSTREAM_CHANNEL)
        // Player events are posted to the UI thread because Flutter requires channel calls on the
        // main thread. This listener is cleared in onDestroy.
        NativePlayerEvents.setListener { call ->
            runOnUiThread { yandexChannel.invokeMethod("playerEvent", call) }
        }
        yandexChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "openPlayer" -> {
                    // Missing strings become empty and missing indexes become 0. Indexes are not
                    // checked against the lengths of their label lists.
                    val contentUrl = call.argument<String>("contentUrl")?.trim().orEmpty()
                    val pageId = call.argument<String>("pageId")?.trim().orEmpty()
                    val isPremium = call.argument<Boolean>("isPremium") == true
                    val serialTitle = call.argument<String>("title")?.trim().orEmpty()
                    val episodeLabel = call.argument<String>("episodeLabel")?.trim().orEmpty()
                    val episodeLabels = call.argument<List<String>>("episodeLabels").orEmpty()
                    // Read as Number because Dart integers may arrive as Int or Long.
                    val currentEpisodeIndex = call.argument<Number>("currentEpisodeIndex")?.toInt() ?: 0
                    val hostLabels = call.argument<List<String>>("hostLabels").orEmpty()
                    val selectedHostIndex = call.argument<Number>("selectedHostIndex")?.toInt() ?: 0
                    val voiceoverLabels = call.argument<List<String>>("voiceoverLabels").orEmpty()
                    val selectedVoiceoverIndex = call.argument<Number>("selectedVoiceoverIndex")?.toInt() ?: 0
                    val timecodeLabels = call.argument<List<String>>("timecodeLabels").orEmpty()
                    val timecodePositionsMs = call.argument<List<Number>>("timecodePositionsMs").orEmpty()
                        .map { it.toLong().coerceAtLeast(0L) }
                    val startPositionMs = call.argument<Number>("startPositionMs")?.toLong()?.coerceAtLeast(0L) ?: 0L
                    // runCatching turns a parse exception into null, which then fails the check
                    // below.
                    val uri = runCatching { Uri.parse(contentUrl) }.getOrNull()
                    if (uri == null || uri.scheme !in setOf("https", "http") || uri.host.isNullOrBlank()) {
                        result.error("INVALID_URL", "A valid contentUrl is required", null)
                    } else {
                        // updateActive is tried first. When it returns true, no new player
                        // activity is started; otherwise one is launched with the same arguments.
                        // Both paths answer true.
                        if (
                            YandexInstreamPlayerActivity.updateActive(
                                contentUrl,
                                pageId,
                                isPremium,
                                startPositionMs,
                                serialTitle,
                                episodeLabel,
                                episodeLabels,
                                currentEpisodeIndex,
                                hostLabels,
                                selectedHostIndex,
                                voiceoverLabels,
                                selectedVoiceoverIndex,
                                timecodeLabels,
                                timecodePositionsMs,
                            )
                        ) {
                            result.success(true)
                        } else {
                            startActivity(
                                YandexInstreamPlayerActivity.intent(
                                    this,
                                    contentUrl,
                                    pageId,
                                    isPremium,
                                    startPositionMs,
                                    serialTitle,
                                    episodeLabel,
                                    episodeLabels,
                                    currentEpisodeIndex,
                                    hostLabels,
                                    selectedHostIndex,
                                    voiceoverLabels,
                                    selectedVoiceoverIndex,
                                    timecodeLabels,
                                    timecodePositionsMs,
                                ),
                            )
                            result.success(true)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, VK_ADS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "init" -> {
                        // A missing, zero or negative slotId is rejected with INVALID_SLOT, and no
                        // ad state is changed.
                        val slotId = call.argument<Int>("slotId")
                        val debug = call.argument<Boolean>("debug") ?: false
                        if (slotId == null || slotId <= 0) {
                            result.error("INVALID_SLOT", "slotId is required", null)
                        } else {
                            // Calling init again recreates the ad for the new slot and starts a
                            // load.
                            initVkInterstitial(slotId, debug)
                            result.success(true)
                        }
                    }
                    "isInterstitialReady" -> result.success(vkReady)
                    "preloadInterstitial" -> {
                        preloadVkInterstitial()
                        result.success(true)
                    }
                    "showInterstitial" -> showVkInterstitial(result)
                    "initInstreamPreroll" -> {
                        val slotId = call.argument<Int>("slotId")
                        val debug = call.argument<Boolean>("debug") ?: false
                        if (slotId == null || slotId <= 0) {
                            result.error("INVALID_SLOT", "slotId is required", null)
                        } else {
                            initVkInstream(slotId, debug)
                            result.success(true)
                        }
                    }
                    "showInstreamPrerollAd" -> showVkInstreamPreroll(result)
                    else -> result.notImplemented()
                }
            }
    }

    override fun onDestroy() {
        // The listener is cleared first so that no player events are sent to the channel during
        // teardown.
        NativePlayerEvents.setListener(null)
        vkAd?.destroy()
        vkAd = null
        vkReady = false
        // An unanswered show Result is dropped here without a reply.
        pendingShowResult = null
        // The overlay is removed before the instream ad is stopped.
        cleanupInstreamAdViews()
        vkInstreamAd?.stop()
        vkInstreamAd = null
        pendingInstreamShowResult = null
        super.onDestroy()
    }

    private fun installApk(filePath: String) {
        // canonicalFile resolves ".." and symbolic links. For example,
        // cacheDir/sub/../nova-update.apk becomes cacheDir/nova-update.apk, and anything that
        // resolves outside cacheDir fails the parent check.
        val apkFile = File(filePath).canonicalFile
        val updatesDirectory = cacheDir.canonicalFile
        // Accepts only an existing regular file named nova-update.apk that sits directly in
        // cacheDir, not in a subfolder.
        if (
            apkFile.parentFile != updatesDirectory ||
            apkFile.name != "nova-update.apk" ||
            !apkFile.isFile
        ) {
            throw IllegalArgumentException("Invalid update APK path")
        }
        val archiveInfo = packageManager.getPackageArchiveInfo(apkFile.path, 0)
        // An archive that cannot be parsed gives null, which never equals packageName, so it is
        // rejected just like a different package.
        if (archiveInfo?.packageName != packageName) {
            throw IllegalArgumentException("Update APK package does not match installed app")
        }
        // getUriForFile throws if no FileProvider with this authority covers the cache directory,
        // and that reaches Dart as INSTALL_ERROR.
        val uri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the package installer read the content URI of a file it could not otherwise
            // open.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    private fun initVkInterstitial(slotId: Int, debug: Boolean) {
        vkSlotId = slotId
        MyTargetManager.setDebugMode(debug)
        // force destroys any existing ad, so a changed slot or repeated init takes effect.
        createVkAdIfNeeded(force = true)
        preloadVkInterstitial()
    }

    private fun createVkAdIfNeeded(force: Boolean = false) {
        // Does nothing before init has stored a slot. Without force, an existing ad object is
        // reused.
        val slotId = vkSlotId ?: return
        if (vkAd != null && !force) return

        vkAd?.destroy()
        // A fresh ad object has nothing loaded, so readiness starts false until its onLoad.
        vkReady = false
        vkAd = InterstitialAd(slotId, this).apply {
            setListener(object : InterstitialAd.InterstitialAdListener {
                override fun onLoad(ad: InterstitialAd) {
                    vkReady = true
                }

                override fun onNoAd(error: IAdLoadingError, ad: InterstitialAd) {
                    vkReady = false
                    // A failed load also settles a waiting show with false. With no show pending,
                    // this call does nothing.
                    finishPendingShow(false)
                }

                override fun onDisplay(ad: InterstitialAd) {
                    vkReady = false
                }

                override fun onDismiss(ad: InterstitialAd) {
                    // Closing a shown ad counts as success, and the next load begins right away.
                    finishPendingShow(true)
                    preloadVkInterstitial()
                }

                override fun onFailedToShow(ad: InterstitialAd) {
                    vkReady = false
                    // A show failure answers false and reloads, so a later show can succeed.
                    finishPendingShow(false)
                    preloadVkInterstitial()
                }

                override fun onClick(ad: InterstitialAd) {}

                override fun onVideoCompleted(ad: InterstitialAd) {}
            })
        }
    }

    private fun preloadVkInterstitial() {
        // Creates the ad if needed. Before init there is no ad, and the method returns.
        createVkAdIfNeeded()
        val ad = vkAd ?: return
        // Readiness is cleared before loading so that isInterstitialReady answers false until
        // onLoad.
        vkReady = false
        ad.load()
    }

    private fun showVkInterstitial(result: MethodChannel.Result) {
        // Only one show can be in flight, so a second caller gets false immediately instead of
        // waiting.
        if (pendingShowResult != null) {
            result.success(false)
            return
        }
        val ad = vkAd
        // When no ad is loaded, a load is started and the caller gets false rather than waiting
        // for it.
        if (ad == null || !vkReady) {
            preloadVkInterstitial()
            result.success(false)
            return
        }
        // The Result is stored before show() so that listener callbacks can settle it.
        pendingShowResult = result
        ad.show()
    }

    private fun finishPendingShow(success: Boolean) {
        pendingShowResult?.let {
            // The field is cleared before the reply is posted, so repeated callbacks send only one
            // answer, and the reply goes out on the UI thread.
            pendingShowResult = null
            runOnUiThread { it.success(success) }
        }
    }

    private fun initVkInstream(slotId: Int, debug: Boolean) {
        vkInstreamSlotId = slotId
        // Only the slot and debug mode are stored; the InstreamAd object itself is built in
        // showVkInstreamPreroll.
        MyTargetManager.setDebugMode(debug)
    }

    private fun showVkInstreamPreroll(result: MethodChannel.Result) {
        if (pendingInstreamShowResult != null) {
            result.success(false)
            return
        }
        // Without a stored positive slot, the caller gets false and nothing is stored as pending.
        val slotId = vkInstreamSlotId?.takeIf { it > 0 } ?: run {
            result.success(false)
            return
        }
        pendingInstreamShowResult = result
        instreamBannerStarted = false

        // Выполняем SDK-вызовы на UI-потоке
        runOnUiThread {
            try {
                // Removes any overlay left from an earlier preroll before adding a new one.
                cleanupInstreamAdViews()

                // Контейнер с чёрным фоном поверх Flutter для отображения рекламного видео
                val container = FrameLayout(this).apply {
                    setBackgroundColor(Color.BLACK)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A clickable overlay consumes touches, so they do not reach the Flutter UI
                    // underneath.
                    isClickable = true
                    isFocusable = true
                }
                addContentView(container, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                vkInstreamContainer = container

                // A new ad object is made for every show and replaces the previous reference.
                val ad = InstreamAd(slotId, this)
                vkInstreamAd = ad
                ad.useDefaultPlayer()
                val playerView = ad.player?.view
                // If the player has no view, only the black container is shown.
                if (playerView != null) {
                    container.addView(playerView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                }
                ad.setListener(object : InstreamAd.InstreamAdListener {
                    override fun onLoad(instreamAd: InstreamAd) {
                        // The preroll starts as soon as the ad loads, without asking Dart first.
                        instreamAd.startPreroll()
                    }

                    override fun onNoAd(error: IAdLoadingError, instreamAd: InstreamAd) {
                        finishPendingInstreamShow(false)
                    }

                    override fun onError(reason: String, instreamAd: InstreamAd) {
                        // An error after a banner has started counts as success. One before any
                        // banner, with instreamBannerStarted still false, answers false.
                        finishPendingInstreamShow(instreamBannerStarted)
                    }

                    override fun onBannerStart(instreamAd: InstreamAd, banner: InstreamAd.InstreamAdBanner) {
                        instreamBannerStarted = true
                    }

                    override fun onVideoMotionBannerStart(instreamAd: InstreamAd, banner: InstreamAd.InstreamAdVideoMotionBanner) {
                        instreamBannerStarted = true
                    }

                    override fun onComplete(section: String, instreamAd: InstreamAd) {
                        finishPendingInstreamShow(instreamBannerStarted)
                    }

                    override fun onBannerShouldClose() {
                        // The ad is skipped before the reply, and finishPendingInstreamShow also
                        // stops it and removes the overlay.
                        vkInstreamAd?.skip()
                        finishPendingInstreamShow(instreamBannerStarted)
                    }

                    override fun onVideoMotionBannerShouldClose(instreamAd: InstreamAd, banner: InstreamAd.InstreamAdVideoMotionBanner) {
                        vkInstreamAd?.skipBanner()
                        finishPendingInstreamShow(instreamBannerStarted)
                    }

                    // Не используются
                    override fun onBannerComplete(instreamAd: InstreamAd, banner: InstreamAd.InstreamAdBanner) {}
                    override fun onBannerPause(instreamAd: InstreamAd, banner: InstreamAd.InstreamAdBanner) {}
                    override fun onBannerResume(instreamAd: InstreamAd, banner: InstreamAd.InstreamAdBanner) {}
                    override fun onBannerTimeLeftChange(timeLeft: Float, duration: Float, instreamAd: InstreamAd) {}
                    override fun onVideoMotionBannerComplete(instreamAd: InstreamAd, banner: InstreamAd.InstreamAdVideoMotionBanner) {}
                    override fun onPostViewComplete() {}
                    override fun onPostViewStart() {}
                })
                // Loading only starts here; the outcome arrives through the listener above.
                ad.load()
            } catch (_: Throwable) {
                // Any exception while setting up the ad answers false and removes whatever overlay
                // was already added.
                finishPendingInstreamShow(false)
            }
        }
    }

    private fun finishPendingInstreamShow(success: Boolean) {
        pendingInstreamShowResult?.let {
            // Clearing the field first means a later callback, such as onComplete after a close,
            // finds nothing to answer.
            pendingInstreamShowResult = null
            runOnUiThread {
                try {
                    // Errors from stop are ignored so that cleanup and the reply still happen.
                    vkInstreamAd?.stop()
                } catch (_: Throwable) {
                }
                cleanupInstreamAdViews()
                it.success(success)
            }
        }
    }

    /**
     * Takes the overlay off its parent. With no overlay, it only resets the field.
     */
    private fun cleanupInstreamAdViews() {
        vkInstreamContainer?.let {
            it.removeAllViews()
            (it.parent as? ViewGroup)?.removeView(it)
        }
        vkInstreamContainer = null
    }
}
