/*
 * Test harness shared by the Robolectric tests. Dart starts MainActivity with its Flutter engine,
 * records each call the app sends toward Dart, and lets a test call the app's channel handlers and
 * collect their replies. Its idle method moves the main looper forward so posted and delayed work
 * runs. MediaServer serves a fixed HLS master playlist and one media playlist from a local
 * HttpServer on a free port, and records each request's path and headers.
 */
package ru.talvivik.amitabha_app

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

/** MainActivity as the start runs it, with Dart's side of its channels. */
class Dart {
    /**
     * setup drives the activity through create, start and resume, so the engine and its channels
     * exist before the fields below read them.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val engine = activity.flutterEngine!!

    /** The calls that the app made to Dart: channel, method and arguments. */
    val received = mutableListOf<Triple<String, String, Any?>>()

    init {
        // Each outgoing app-to-Dart call is appended here in the order it was made.
        engine.dartExecutor.binaryMessenger.toDart = { channel, method, arguments -> received += Triple(channel, method, arguments) }
    }

    /** The replies so far: the value, or the error code, or "notImplemented". */
    fun call(channel: String, method: String, arguments: Any? = null) = mutableListOf<Any?>().also { replies ->
        engine.dartExecutor.binaryMessenger.call(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            // Replies go into the list rather than being returned, because a handler may answer
            // later. A list still empty right after the call means no answer yet, as the preroll
            // test checks.
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
            override fun notImplemented() { replies += "notImplemented" }
        })
    }

    /**
     * Only fits channels whose arguments are maps; any other argument fails the cast when read.
     */
    @Suppress("UNCHECKED_CAST")
    fun events(channel: String) = received.filter { it.first == channel }.map { it.third as Map<String, Any?> }

    /**
     * Advances the paused main looper by ms of virtual time and runs what falls due; with 0 it
     * runs only what is due now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** An HLS server on this machine: a master playlist with two video heights and two audio renditions. */
class MediaServer {
    val requests = mutableListOf<Pair<String, Map<String, List<String>>>>()
    /**
     * The media playlist's segments last 1.5 s and 0.5 s, 2000 ms in all, which the playback test
     * expects as duration. Both variants share it, and s1.ts and s2.ts are not in the map.
     */
    private val files = mapOf(
        "/master.m3u8" to """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="mvo | Name - 3",LANGUAGE="ru",URI="a1.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="eng",LANGUAGE="en",URI="a2.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO="a"
            media.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO="a"
            media.m3u8
        """.trimIndent(),
        "/media.m3u8" to "#EXTM3U\n#EXTINF:1.5,\ns1.ts\n#EXTINF:0.5,\ns2.ts\n#EXT-X-ENDLIST",
    )
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders.toMap()
            val body = files[exchange.requestURI.path]?.toByteArray()
            // Unknown paths get 404 with length -1, which tells HttpServer there is no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun stop() = server.stop(0)
}
