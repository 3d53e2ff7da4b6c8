// Stand-in for media3's player view (a renderer, not served here): a black surface that holds the
// player; no frames are drawn.
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var useController = true
    var player: Player? = null

    init {
        setBackgroundColor(Color.BLACK)
    }
}
