/*
 * Translates Android key input into host key codes for the remote side. fromAndroid looks up a
 * KeyEvent code in a table built once when the object is initialised. fromChar maps a typed
 * character to the code of the key that produces it, ignoring case and shift. Cyrillic letters are
 * first replaced by the Latin character at the same position of a parallel string, so both layouts
 * give the same key. Input that is not mapped returns null.
 */
package local.nexremote.viewer.ui

import android.view.KeyEvent

// Key mapping: Android KeyEvent.KEYCODE_* -> host key codes (Windows VK).
// Letters/digits are identical; named keys differ.
object Vk {
    // host codes
    const val BACK = 8
    const val TAB = 9
    const val ENTER = 13
    const val SHIFT = 160
    const val CTRL = 162
    const val ALT = 164
    const val ESC = 27
    const val SPACE = 32
    const val PGUP = 33
    const val PGDN = 34
    const val END = 35
    const val HOME = 36
    const val LEFT = 37
    const val UP = 38
    const val RIGHT = 39
    const val DOWN = 40
    const val INSERT = 45
    const val DELETE = 46
    const val PRINT = 44
    const val WIN = 91
    const val APPS = 93

    // F1..F12 = 112..123 (VK_F1..VK_F12)
    fun f(n: Int): Int = 111 + n

    // Cyrillic letters map to the Latin key at the same position on the keyboard.
    private const val EN = "qwertyuiop[]asdfghjkl;'zxcvbnm,."
    /**
     * EN and RU must keep the same length (32) and matching positions, because fromChar indexes EN
     * with the position found in RU.
     */
    private const val RU = "йцукенгшщзхъфывапролджэячсмитьбю"

    private val android: HashMap<Int, Int> = hashMapOf<Int, Int>().apply {
        // Android KEYCODE_A..Z are 29..54 and map to 65..90, so i = 2 gives 31 -> 67.
        for (i in 0..25) put(29 + i, 65 + i)                       // A-Z
        // Top-row digits (KEYCODE 7..16) map to 48..57, and numpad digits (144..153) map to
        // 96..105.
        for (i in 0..9) { put(7 + i, 48 + i); put(144 + i, 96 + i) } // 0-9 + numpad
        // Relies on the Android F-key codes being consecutive. f(i) returns 111 + i, so F1 maps to
        // 112.
        for (i in 1..12) put(KeyEvent.KEYCODE_F1 + i - 1, f(i))
        put(KeyEvent.KEYCODE_DEL, BACK)           // actually BACKSPACE
        put(KeyEvent.KEYCODE_FORWARD_DEL, DELETE) // actually the Del key
        put(KeyEvent.KEYCODE_TAB, TAB)
        put(KeyEvent.KEYCODE_ENTER, ENTER)
        put(KeyEvent.KEYCODE_NUMPAD_ENTER, ENTER)
        put(KeyEvent.KEYCODE_ESCAPE, ESC)
        put(KeyEvent.KEYCODE_SPACE, SPACE)
        put(KeyEvent.KEYCODE_SHIFT_LEFT, SHIFT)
        // Each right-hand modifier uses the host code one above its left-hand partner, for example
        // SHIFT + 1 = 161.
        put(KeyEvent.KEYCODE_SHIFT_RIGHT, SHIFT + 1)
        put(KeyEvent.KEYCODE_CTRL_LEFT, CTRL)
        put(KeyEvent.KEYCODE_CTRL_RIGHT, CTRL + 1)
        put(KeyEvent.KEYCODE_ALT_LEFT, ALT)
        put(KeyEvent.KEYCODE_ALT_RIGHT, ALT + 1)
        put(KeyEvent.KEYCODE_META_LEFT, WIN)
        put(KeyEvent.KEYCODE_META_RIGHT, WIN + 1)
        put(KeyEvent.KEYCODE_DPAD_LEFT, LEFT)
        put(KeyEvent.KEYCODE_DPAD_UP, UP)
        put(KeyEvent.KEYCODE_DPAD_RIGHT, RIGHT)
        put(KeyEvent.KEYCODE_DPAD_DOWN, DOWN)
        put(KeyEvent.KEYCODE_PAGE_UP, PGUP)
        put(KeyEvent.KEYCODE_PAGE_DOWN, PGDN)
        put(KeyEvent.KEYCODE_MOVE_HOME, HOME)
        put(KeyEvent.KEYCODE_MOVE_END, END)
        put(KeyEvent.KEYCODE_INSERT, INSERT)
        put(KeyEvent.KEYCODE_SYSRQ, PRINT)
        put(KeyEvent.KEYCODE_CAPS_LOCK, 0x14)
        put(KeyEvent.KEYCODE_NUM_LOCK, 0x90)
        put(KeyEvent.KEYCODE_SCROLL_LOCK, 0x91)
        put(KeyEvent.KEYCODE_BREAK, 0x13)
        put(KeyEvent.KEYCODE_MENU, APPS)
        put(KeyEvent.KEYCODE_MINUS, 189); put(KeyEvent.KEYCODE_EQUALS, 187)
        put(KeyEvent.KEYCODE_LEFT_BRACKET, 219); put(KeyEvent.KEYCODE_RIGHT_BRACKET, 221)
        put(KeyEvent.KEYCODE_BACKSLASH, 220); put(KeyEvent.KEYCODE_SEMICOLON, 186)
        put(KeyEvent.KEYCODE_APOSTROPHE, 222); put(KeyEvent.KEYCODE_GRAVE, 192)
        put(KeyEvent.KEYCODE_COMMA, 188); put(KeyEvent.KEYCODE_PERIOD, 190)
        put(KeyEvent.KEYCODE_SLASH, 191)
        put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 106); put(KeyEvent.KEYCODE_NUMPAD_ADD, 107)
        put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 109); put(KeyEvent.KEYCODE_NUMPAD_DOT, 110)
        put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 111)
    }

    fun fromChar(c: Char): Int? {
        // Lowercasing first lets 'Й' match 'й' in RU and makes 'A' map the same as 'a'.
        val lc = c.lowercaseChar()
        val i = RU.indexOf(lc)
        // For example, 'ф' sits at index 12 in RU, so it becomes EN[12] = 'a' and then 65.
        val c2 = if (i >= 0) EN[i] else lc       // Cyrillic char→Vk: always the Latin one
        // Punctuation gets the same host codes as the Android table gives the physical keys, so
        // typed and pressed symbols agree. Shifted symbols such as '!' fall through to else and
        // return null.
        return when (c2) {
            in 'a'..'z' -> 65 + (c2 - 'a')
            in '0'..'9' -> 48 + (c2 - '0')
            ' ' -> SPACE
            '-' -> 189; '=' -> 187; '[' -> 219; ']' -> 221; '\\' -> 220
            ';' -> 186; '\'' -> 222; '`' -> 192; ',' -> 188; '.' -> 190; '/' -> 191
            else -> null
        }
    }

    /**
     * Returns null for any keycode that the table above does not contain.
     */
    fun fromAndroid(keyCode: Int): Int? = android[keyCode]
}
