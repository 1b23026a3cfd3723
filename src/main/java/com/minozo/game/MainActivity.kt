package com.minozo.game

import android.app.Activity
import android.os.Bundle

/** Launcher activity: starts the update check, and resumes a parked install on return from settings. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UpdateChecker.checkOnStartup(this)
    }

    override fun onResume() {
        super.onResume()
        UpdateChecker.resumePendingInstallIfPermitted(this)
    }
}
