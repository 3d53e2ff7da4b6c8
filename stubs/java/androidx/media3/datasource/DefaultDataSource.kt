// Stand-in for media3's default data source (a player, not served here): network URLs go to the
// upstream factory that the app hands in.
package androidx.media3.datasource

import android.content.Context
import androidx.media3.datasource.okhttp.OkHttpDataSource

class DefaultDataSource {
    class Factory(context: Context, val upstream: OkHttpDataSource.Factory)
}
