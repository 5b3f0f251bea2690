package keys

object KeyUtils {
    // The per-widget preference key: prefix followed by the widget id.
    fun prefixedKey(widgetId: Int, prefix: String): String = prefix + widgetId
}
