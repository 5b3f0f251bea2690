/*
 * Immutable value for one picker texture request, with wheel options, an optional session token
 * and two anchor lists.
 */
package app.palette

data class PickerTextureRequest(
    val size: Int,
    val wheelRadius: Int,
    val flipY: Boolean,
    val specialWheel: Boolean,
    val temperatureWheel: Boolean,
    val specialSessionToken: String?,
    val anchors: List<ColorAnchor>,
    val rimAnchors: List<ColorAnchor>,
)
