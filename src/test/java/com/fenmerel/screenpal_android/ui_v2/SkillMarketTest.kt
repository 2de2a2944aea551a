/*
 * Tests the skill market screen against the backend that BackendRule starts, seeding it through
 * BackendClient with skills uploaded under a fixed author id rather than this device's. One test
 * publishes 23 skills to check the first page, the sort change and the delayed search. The other
 * publishes a skill with one instruction set and goes through like, unlike and import. It then
 * checks the server's counts and the Room row.
 */
package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.SkillDetailRequest
import com.fenmerel.screenpal_android.network.dto.UploadSkillRequest
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12/J14: the skill market's search, sort and paging; like, unlike and import into my skills. */
@RunWith(RobolectricTestRunner::class)
class SkillMarketTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    /**
     * Lazy because property initializers run when the test class is built, before BackendRule's
     * before() has saved the URL; read eagerly, the client would not get this test's server.
     */
    private val client by lazy { BackendClient(app, runBlocking { PreferencesRepository(app).getBackendBaseUrlSync() }) }

    /** Publishes a skill as another device would. */
    private fun publish(name: String, instructionSets: String? = null): String = runBlocking {
        // localId is null because no device-side copy exists for these skills.
        client.uploadSkill(
            UploadSkillRequest(
                "market-author", name, "${name}的说明", 1, "TASK", mapOf("com.example.weather" to "天气"),
                "帮我$name", listOf("Tap"), null, null, instructionSets, localId = null
            )
        ).body()!!.data!!.remoteId
    }

    /**
     * 22 numbered skills plus one make 23. Newest first, the first 20 are 天气助手 and 市场技能22 down to
     * 04, so 03, 02 and 01 only arrive with the next page.
     */
    @Test fun searchSortAndPageTheMarket() {
        (1..22).forEach { publish("市场技能%02d".format(it)) }
        publish("天气助手")
        val host = SkillsHost(compose, "skill_market")

        // Default sort puts the newest first; the 20-item first page ends before the oldest.
        host.waitFor("天气助手")
        assertFalse(host.has("市场技能01"))
        // Scrolling to index 19, the last item of the first page, brings the end of the list into
        // view. The scroll to 01 is retried because it throws until that item is in the list.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        compose.waitUntil(20_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("市场技能01")) }.isSuccess
        }

        compose.onNodeWithContentDescription("排序").performClick()
        host.click("最早发布")
        // The list keeps its place by item, so go to the top of the re-sorted list.
        compose.waitUntil(10_000) {
            // The scroll to the top is repeated on each poll until the new order shows. Oldest
            // first puts 01 at the top and 天气助手, the 23rd item, out of view.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            host.has("市场技能01") && !host.has("天气助手")
        }

        // Typing searches after a pause, without pressing search.
        host.type(0, "天气")
        // All 22 numbered names contain 市场技能, so this waits until the query has filtered every one
        // of them out.
        host.waitGone("市场技能")
        assertTrue(host.has("天气助手"))
    }

    @Test fun likeThenUnlikeAndImportIntoMySkills() {
        // One set with one tap step; params is itself a JSON string, hence the escaped quotes.
        val sets = """[{"id":"set-1","name":"打开天气","description":"","steps":[{"stepOrder":0,"type":"tap","params":"{\"x\":10,\"y\":20}","description":"点天气图标","delayMs":0}]}]"""
        val remoteId = publish("每日天气", sets)
        val host = SkillsHost(compose, "my_skills")
        host.waitFor("还没有技能")
        // Starting in my skills puts that screen under the detail on the back stack, which is
        // where the test expects to land after the import dialog.
        host.navigate("skill_market/detail/$remoteId")

        host.waitFor("每日天气的说明")
        host.click("点赞 (0)")
        host.waitFor("已点赞 (1)")
        host.click("已点赞 (1)")
        host.waitFor("点赞 (0)")
        // Checks that the unlike reached the server, not just the button label.
        val detail = runBlocking { client.getSkillDetail(SkillDetailRequest(DeviceUtils.getDeviceId(app), remoteId)).body()!!.data!! }
        assertEquals(0, detail.likeCount)

        host.click("导入技能")
        host.waitFor("导入成功")
        host.waitFor("已导入")
        host.click("确定")
        // Back in my skills: the imported skill is listed and stored with its instruction sets.
        host.waitFor("每日天气")
        assertTrue(host.has("已导入"))
        val local = runBlocking { app.database.userSkillDao().getSkillByRemoteId(remoteId)!! }
        assertTrue(local.instructionSets.contains("打开天气"))
        // Read with another device id; importCount is the skill's total, 1 after this test's
        // single import.
        assertEquals(1, runBlocking { client.getSkillDetail(SkillDetailRequest("someone", remoteId)).body()!!.data!!.importCount })
    }
}
