package app.palette

// One colour anchor of the picker: a position and an RGB colour with its weight.
data class ColorAnchor(
    val x: Double,
    val y: Double,
    val red: Double,
    val green: Double,
    val blue: Double,
    val weight: Double,
)
