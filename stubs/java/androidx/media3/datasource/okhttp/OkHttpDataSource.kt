// Stand-in for media3's OkHttp data source (a player, not served here): it reads a resource with a
// GET through the OkHttp client that it is given, with the default request properties and user agent.
package androidx.media3.datasource.okhttp

import okhttp3.Call
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import java.io.IOException

class OkHttpDataSource {
    class InvalidResponseCodeException(responseCode: Int) : IOException("Response code: $responseCode")

    class Factory(private val callFactory: Call.Factory) {
        private var requestProperties = emptyMap<String, String>()
        private var userAgent: String? = null

        fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>) =
            apply { requestProperties = defaultRequestProperties.toMap() }

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        fun read(url: String): ByteArray {
            val request = Request.Builder().url(url).headers(requestProperties.toHeaders())
            userAgent?.let { request.header("User-Agent", it) }
            callFactory.newCall(request.build()).execute().use {
                if (!it.isSuccessful) throw InvalidResponseCodeException(it.code)
                return it.body.bytes()
            }
        }
    }
}
