// STAND-IN for the MapLibre Android SDK, whose native renderer cannot load on this JVM: only the
// members that MapComponent.kt calls. It draws no map; it keeps what it is given (camera, style,
// sources, layers, images, listeners) so that it can be read back, and a click can be driven.
package org.maplibre.android.style.expressions

/** An expression kept as its JSON form, e.g. ["==", ["get", "icon"], "x"]. */
class Expression private constructor(private val text: String) {
    override fun toString() = text
    override fun equals(other: Any?) = other is Expression && other.text == text
    override fun hashCode() = text.hashCode()

    companion object {
        fun get(key: String) = Expression("[\"get\", \"$key\"]")
        fun literal(value: String) = Expression("\"$value\"")
        fun eq(left: Expression, right: Expression) = Expression("[\"==\", $left, $right]")
        fun neq(left: Expression, right: Expression) = Expression("[\"!=\", $left, $right]")
    }
}
