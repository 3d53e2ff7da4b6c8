// Stand-in for androidx.core's FileProvider (served only as an AAR, which this build can't use):
// getUriForFile maps a file under a cache-path of the provider's paths file to a content URI.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * query gives null here, while androidx's FileProvider returns a cursor with the file's name
     * and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val paths = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val path = file.canonicalPath
            while (paths.next() != XmlPullParser.END_DOCUMENT) {
                // This stub matches only cache-path roots; androidx's FileProvider also reads
                // files-path, external-path and its other root tags.
                if (paths.eventType != XmlPullParser.START_TAG || paths.name != "cache-path") continue
                val root = File(context.cacheDir, paths.getAttributeValue(null, "path").orEmpty()).canonicalPath
                if (path.startsWith("$root/")) {
                    val name = paths.getAttributeValue(null, "name")
                    return Uri.parse("content://$authority/${Uri.encode(name)}/${Uri.encode(path.removePrefix("$root/"), "/")}")
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}
