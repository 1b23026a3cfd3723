package com.minozo.game

/** What the update server's version.json announces, as parseVersionJson reads it. */
data class RemoteVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String
)
