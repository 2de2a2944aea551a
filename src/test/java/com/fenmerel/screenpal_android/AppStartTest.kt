/*
 * Checks the first-run flow over two launches in one test. The first launch opens the main
 * activity and shows the permission guide; dismissing it leads to the chat input. The second
 * launch goes straight to chat with no guide, so whatever records the guide as seen must outlast
 * the first launch.
 */
package com.fenmerel.screenpal_android

import com.fenmerel.screenpal_android.testing.appComposeRule
import com.fenmerel.screenpal_android.testing.AppDriver
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.ui_v2.V2MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the launcher start, the first-run permission guide, and later starts opening chat. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test fun firstRunShowsGuideThenChatAndLaterRunsOpenChat() {
        AppDriver(compose).launch().use { app ->
            assertEquals(V2MainActivity::class.java.name, app.onTop { it.javaClass.name })
            app.waitFor("我知道了")
            app.click("我知道了")
            app.waitFor("输入你想让我做的事")
        }
        // A second launch in the same test keeps the app data the first launch stored, which is
        // what makes it count as a later start.
        AppDriver(compose).launch().use { app ->
            app.waitFor("输入你想让我做的事")
            assertTrue(app.texts().none { it.contains("我知道了") })
        }
    }
}
