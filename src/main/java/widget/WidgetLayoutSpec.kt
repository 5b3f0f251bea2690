package widget

// The layout of one widget size and the view ids of its tiles.
class WidgetLayoutSpec(
    val layoutId: Int,
    val tileIds: IntArray,
    val labelIds: IntArray,
    val iconIds: IntArray,
    val backgroundIds: IntArray,
)
