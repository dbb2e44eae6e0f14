/*
 * Holds the app's fixed palette as a singleton. It has ARGB colours for backgrounds, text, borders
 * and accents, three status colours, and two gradients for filled and highlighted elements, so
 * every screen draws from one shared set of values.
 */
package local.nexremote.viewer.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Design tokens: the colours and brushes the rest of the UI uses.
object Rc {
    // neutrals
    val bg = Color(0xFF0E0F12)       // main screen background
    val panel = Color(0xFF191B21)     // cards / panels
    val raised = Color(0xFF1E2128)    // raised widgets
    val ink = Color(0xFFF2F2ED)       // primary text
    val ink2 = Color(0xFFC9CAC6)      // toolbar captions
    val muted = Color(0xFF9C9DA0)     // secondary text
    val dim = Color(0xFF6A6C72)       // hints / placeholders
    val line = Color(0xFF25272E)      // hairline borders
    val line2 = Color(0xFF3B3E47)     // stronger borders
    val blue = Color(0xFF3559EA)      // blue accent
    val accent = Color(0xFF7F9AFF)    // accent

    // semantic
    val ok = Color(0xFF4FD6A3)
    /**
     * Ok, Warn and Bad are the status colours, kept apart from the neutrals so they are always
     * used for state rather than decoration.
     */
    val warn = Color(0xFFFFB84A)
    val bad = Color(0xFFFF6B57)

    // gradients
    val field = Brush.linearGradient(listOf(Color(0xFF2C4FE6), Color(0xFF3F8DF0)))
    /**
     * With no start or end given, Brush.linearGradient runs diagonally from the top-left to the
     * bottom-right of whatever area it fills.
     */
    val highlight = Brush.linearGradient(listOf(Color(0xFF8AA2FF), Color(0xFF5FE0B0)))
}
