// STAND-IN for the MapLibre Android SDK, whose native renderer cannot load on this JVM: only the
// members that MapComponent.kt calls. It draws no map; it keeps what it is given (camera, style,
// sources, layers, images, listeners) so that it can be read back, and a click can be driven.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String, val sourceId: String) {
    /** Property name to value, as last set. */
    val properties = linkedMapOf<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) = values.forEach { properties[it.name] = it.value }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    var filter: Expression? = null
        private set

    fun withFilter(expression: Expression) = apply { filter = expression }
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
    const val ICON_ROTATION_ALIGNMENT_MAP = "map"
    const val ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport"
    const val ICON_PITCH_ALIGNMENT_VIEWPORT = "viewport"
}

object PropertyFactory {
    fun lineColor(color: Int) = PropertyValue("line-color", color)
    fun lineWidth(width: Float) = PropertyValue("line-width", width)
    fun lineCap(cap: String) = PropertyValue("line-cap", cap)
    fun lineJoin(join: String) = PropertyValue("line-join", join)
    fun iconImage(image: Expression) = PropertyValue("icon-image", image)
    fun iconAnchor(anchor: Expression) = PropertyValue("icon-anchor", anchor)
    fun iconAnchor(anchor: String) = PropertyValue("icon-anchor", anchor)
    fun iconRotate(degrees: Float) = PropertyValue("icon-rotate", degrees)
    fun iconRotate(degrees: Expression) = PropertyValue("icon-rotate", degrees)
    fun iconRotationAlignment(alignment: String) = PropertyValue("icon-rotation-alignment", alignment)
    fun iconPitchAlignment(alignment: String) = PropertyValue("icon-pitch-alignment", alignment)
    fun iconAllowOverlap(allow: Boolean) = PropertyValue("icon-allow-overlap", allow)
    fun iconIgnorePlacement(ignore: Boolean) = PropertyValue("icon-ignore-placement", ignore)
}
