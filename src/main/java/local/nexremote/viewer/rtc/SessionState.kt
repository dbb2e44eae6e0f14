package local.nexremote.viewer.rtc

/** Состояние сессии для UI. */
data class SessionState(
    val connected: Boolean = false,
    val title: String = "Подключение…",
    val sub: String = "",
    val fatal: String? = null,
    val pcName: String = "",
    val rttMs: Int? = null,
    val fps: Int = 0,
    val kbps: Int = 0,
    val relay: Boolean = false,
    val screens: List<ScreenInfo> = emptyList(),
    val display: Int = 0,
    val quality: String = "detail",
    val sound: Boolean = true,
    val clipboard: Boolean = true,
)
