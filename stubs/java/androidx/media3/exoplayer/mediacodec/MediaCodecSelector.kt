// Stand-in for media3's decoder choice (a renderer, not served here): no decoder is offered, as
// the stand-in player decodes nothing.
package androidx.media3.exoplayer.mediacodec

import android.media.MediaCodecInfo.CodecCapabilities

fun interface MediaCodecSelector {
    fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo>

    companion object {
        // This always gives an empty list, unlike media3's default, which lists the device's
        // decoders.
        val DEFAULT = MediaCodecSelector { _, _, _ -> emptyList() }
    }
}

class MediaCodecInfo private constructor(
    val name: String,
    val mimeType: String,
    val codecMimeType: String,
    val capabilities: CodecCapabilities?,
    val hardwareAccelerated: Boolean,
    val softwareOnly: Boolean,
    val vendor: Boolean,
    val secure: Boolean,
) {
    companion object {
        /**
         * forceDisableAdaptive is dropped here, while media3 uses it to turn adaptive playback
         * off.
         */
        fun newInstance(
            name: String, mimeType: String, codecMimeType: String, capabilities: CodecCapabilities?,
            hardwareAccelerated: Boolean, softwareOnly: Boolean, vendor: Boolean,
            forceDisableAdaptive: Boolean, secure: Boolean,
        ) = MediaCodecInfo(name, mimeType, codecMimeType, capabilities, hardwareAccelerated, softwareOnly, vendor, secure)
    }
}
