package local.nexremote.viewer.data

/** A remote computer: its 9-digit ID, the name shown for it, and its saved password. */
data class Computer(val id: String, val name: String, val password: String)
