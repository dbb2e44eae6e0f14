package local.nexremote.viewer.net

/** Metadata of an available viewer update. */
data class SiteUpdate(
    val versionCode: Long,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val url: String,
)
