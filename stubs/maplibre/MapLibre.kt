// STAND-IN for the MapLibre Android SDK, whose native renderer cannot load on this JVM: only the
// members that MapComponent.kt calls. It draws no map; it keeps what it is given (camera, style,
// sources, layers, images, listeners) so that it can be read back, and a click can be driven.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @Synchronized
        fun getInstance(context: Context): MapLibre = instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
