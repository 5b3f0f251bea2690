/*
 * Names the three widget sizes: SMALL, MEDIUM and LARGE.
 */
package app.palette.tasks

enum class WidgetSize { SMALL, MEDIUM, LARGE }
