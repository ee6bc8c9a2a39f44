package com.valrifen.jim.lunes

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder

/** Provides the app-wide image loader with SVG decoding and a short crossfade. */
class LunesApplication : Application(), ImageLoaderFactory {
    /**
     * Coil calls this factory to build the app-wide loader; crossfade is 180 ms.
     */
    override fun newImageLoader() = ImageLoader.Builder(this)
        .components { add(SvgDecoder.Factory()) }
        .crossfade(180)
        .build()
}
