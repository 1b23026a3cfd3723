/*
 * Exercises parseVersionJson's field fallbacks, escapes and rejections, and isUpdateAvailable's
 * comparison, without an activity.
 */
package com.minozo.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionJsonTest {
    @Test
    fun readsFieldsWithFallbacksAndEscapes() {
        // C:\\new must decode to a backslash and "new", not a newline.
        assertEquals(
            RemoteVersionInfo(7, "1.7", "https://x/a.apk", "a\nb \"q\" c\\d C:\\new"),
            UpdateChecker.parseVersionJson(
                """ {"versionCode": 7, "versionName":"1.7", "apkUrl":"https://x/a.apk", "notes":"a\nb \"q\" c\\d C:\\new"} """
            )
        )
        // version and url are accepted when versionName and apkUrl are absent.
        assertEquals(
            RemoteVersionInfo(7, "v7", "https://x/b.apk", ""),
            UpdateChecker.parseVersionJson("""{"versionCode":7,"version":"v7","url":"https://x/b.apk"}""")
        )
        // versionName falls back to the code as text, apkUrl to DEFAULT_APK_URL, null notes to
        // empty.
        assertEquals(
            RemoteVersionInfo(7, "7", UpdateChecker.DEFAULT_APK_URL, ""),
            UpdateChecker.parseVersionJson("""{"versionCode":7,"notes":null}""")
        )
    }

    @Test
    fun rejectsMissingOrInvalidVersionCodeAndWrongShape() {
        // 9999999999 exceeds Int's 2147483647, so it is rejected like a string or negative code.
        for (text in listOf(
            """[{"versionCode":7}]""", """{"versionCode":7""", """{"versionName":"7"}""",
            """{"versionCode":"7"}""", """{"versionCode":-7}""", """{"versionCode":9999999999}"""
        )) assertNull(text, UpdateChecker.parseVersionJson(text))
    }

    @Test
    fun offersOnlyStrictlyHigherCodes() {
        // Only a strictly higher code counts, and null never does.
        val remote = RemoteVersionInfo(2, "2", UpdateChecker.DEFAULT_APK_URL, "")
        assertTrue(UpdateChecker.isUpdateAvailable(1, remote))
        assertFalse(UpdateChecker.isUpdateAvailable(2, remote))
        assertFalse(UpdateChecker.isUpdateAvailable(3, remote))
        assertFalse(UpdateChecker.isUpdateAvailable(1, null))
    }
}
