/*
 * Runs the skill cloud and my-skills screens against the backend that BackendRule starts. The test
 * uploads a version-2 skill under this device's id through BackendClient and stores a local row
 * linked to it by remoteId. It then goes through the grid, the cloud detail's like and import, and
 * the author's delete, checking the Room row after each step. The client reads the saved backend
 * URL inside the test method, after the rule's before() has written it.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.UploadSkillRequest
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.testing.appComposeRule
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13: the skill cloud grid, and my published skill's cloud detail: like, update by import, the author's delete. */
@RunWith(RobolectricTestRunner::class)
class SkillCloudTest {
    /**
     * Order 0 saves the backend URL setting before appComposeRule (order 1) starts any screen.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private val dao by lazy { app.database.userSkillDao() }

    @Test fun gridThenLikeUpdateAndDeleteMyPublishedSkill() {
        // This device published version 2; its local copy was imported at version 1.
        val client = BackendClient(app, runBlocking { PreferencesRepository(app).getBackendBaseUrlSync() })
        // This device's id makes it the skill's author, which is what the delete step at the end
        // needs. localId "mine" matches the id of the local row inserted below.
        val request = UploadSkillRequest(
            DeviceUtils.getDeviceId(app), "云端天气", "看看天气", 2, "TASK", mapOf("*" to "全部应用"),
            "打开天气", listOf("Tap"), null, null, null, localId = "mine"
        )
        val remoteId = runBlocking { client.uploadSkill(request).body()!!.data!!.remoteId }
        runBlocking { dao.insertSkill(UserSkillEntity(id = "mine", name = "云端天气", remoteId = remoteId, isPublished = true, isImported = true)) }

        val host = SkillsHost(compose, "skill_cloud")
        // Each test gets a new server from BackendRule, so the like and import counts start at
        // zero.
        host.waitFor("赞 0 · 导入 0")
        assertTrue(host.has("云端天气"))

        host.navigate("my_skills")
        host.waitFor("有更新")
        compose.onNodeWithContentDescription("云端详情").performClick()
        host.waitFor("版本 2 · 点赞 0")
        compose.onNodeWithText("点赞").performClick()
        host.waitFor("版本 2 · 点赞 1")
        compose.onNodeWithText("导入").performClick()
        // Importing over the linked local row updates it in place, so the same id "mine" now reads
        // version 2.
        host.waitFor("更新成功")
        host.click("确定")
        assertEquals(2, runBlocking { dao.getSkillById("mine")!!.version })

        // The author's delete shows only an icon: the one clickable without text besides 返回.
        compose.onNodeWithContentDescription("云端详情").performClick()
        host.waitFor("技能详情")
        // Waits for the icon to be composed, since onNode below fails unless exactly one node
        // matches.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("返回"))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("返回")).performClick()
        compose.onNodeWithText("删除").performClick()
        host.waitFor("我的技能")
        // Deleting from the cloud keeps the local row but clears its remoteId; the !! fails the
        // test if the row itself was removed.
        assertEquals(null, runBlocking { dao.getSkillById("mine")!!.remoteId })
    }
}
