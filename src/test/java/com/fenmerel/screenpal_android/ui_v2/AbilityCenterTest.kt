package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J16: the ability center lists skills and MCP tools, filters them, and a detail prefills chat. */
@RunWith(RobolectricTestRunner::class)
class AbilityCenterTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()

    @Test fun filterSearchAndPrefillTheChatInput() {
        runBlocking {
            app.database.userSkillDao().insertSkill(UserSkillEntity(id = "bookkeeping", name = "快速记账", description = "记一笔账"))
        }
        val host = SkillsHost(compose, "chat")
        host.navigate("ability_center")
        host.waitFor("快速记账")
        assertTrue(host.has("点击"))

        // The MCP filter shows only tools and has no create action; the query narrows the list.
        host.click("MCP 工具")
        host.waitGone("快速记账")
        assertTrue(compose.onAllNodesWithContentDescription("新建技能").fetchSemanticsNodes().isEmpty())
        host.type(0, "截")
        host.waitGone("点击")
        assertTrue(host.has("截图"))

        host.navigate("ability_center/detail/skill_bookkeeping")
        host.waitFor("编辑技能")
        host.click("在对话中使用")
        host.waitFor("对话输入：使用技能「快速记账」")
    }
}
