// Stand-in for media3's media source factory and load events (a player, not served here).
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DefaultDataSource

class DefaultMediaSourceFactory(val dataSourceFactory: DefaultDataSource.Factory)

class LoadEventInfo(val bytesLoaded: Long, val loadDurationMs: Long)

class MediaLoadData
