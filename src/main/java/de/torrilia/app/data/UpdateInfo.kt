package de.torrilia.app.data

/**
 * A newer version reported by the server, with the address its APK is downloaded from.
 */
data class UpdateInfo(val versionCode: Int, val downloadUrl: String)
