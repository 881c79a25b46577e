package com.telronix.player

/**
 * How a stereo (3D) video is packed and shown. [layout] says where the two eyes sit in the frame;
 * [view] shows either one eye as a flat picture or both side by side for a VR viewer.
 */
data class Stereo3d(val layout: Layout, val view: View = View.Flat) {
    enum class Layout { None, SideBySide, TopBottom }

    enum class View { Flat, Vr }

    val on: Boolean get() = layout != Layout.None

    companion object {
        val OFF = Stereo3d(Layout.None)

        /**
         * The shown aspect of a [width] x [height] frame: one eye of a 3840x1080 side-by-side
         * frame is 1920x1080 (16:9); the VR view puts the two eyes side by side again. Null when
         * stereo is off or the size is unknown.
         */
        fun aspect(width: Int, height: Int, stereo: Stereo3d): Double? {
            if (!stereo.on || width <= 0 || height <= 0) return null
            val eye = when (stereo.layout) {
                Layout.TopBottom -> width * 2.0 / height
                else -> width / 2.0 / height
            }
            return if (stereo.view == View.Vr) eye * 2 else eye
        }
    }
}

/** The picture's zoom and pan; pans run from -1 to 1 of the room the zoom leaves. */
data class PictureZoom(val zoom: Double = 1.0, val panX: Double = 0.0, val panY: Double = 0.0) {
    val zoomed: Boolean get() = zoom > 1.0
}
