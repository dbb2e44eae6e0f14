package local.nexremote.viewer.net

import java.io.IOException

/** A problem while fetching or verifying an update. */
class UpdateError(message: String) : IOException(message)
