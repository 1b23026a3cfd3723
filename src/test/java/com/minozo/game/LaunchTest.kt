package com.minozo.game

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherActivityStartsWithTheIdsOfRJava() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.Theme_MinoZo, activity.applicationInfo.theme)
        assertEquals(R.string.app_name, activity.applicationInfo.labelRes)
        assertEquals("Army Run", activity.getString(R.string.app_name))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(1, UpdateChecker.getInstalledVersionCode(activity))
    }
}
