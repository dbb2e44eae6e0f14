/*
 * Holds one screen's index, name, width and height.
 */
package local.nexremote.viewer.rtc

data class ScreenInfo(val index: Int, val name: String, val width: Int, val height: Int)
