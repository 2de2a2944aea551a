package com.fenmerel.screenpal_android.ui_v2

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.testing.BackendRule
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillReviewViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J13-J15: create and edit a skill, submit it, a reviewer decides, my skills syncs the outcome. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class SkillLifecycleTest {
    @get:Rule(order = 0) val backend = BackendRule(thisDeviceReviews = true)
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private val dao by lazy { app.database.userSkillDao() }

    /** Creates a skill in the editor from my skills, then submits it for review from the editor. */
    private fun createAndSubmit(host: SkillsHost, name: String) {
        host.click("新建技能")
        host.waitFor("技能名称")
        host.typeInto("技能名称", name)
        host.type(2, "每天早上打开天气应用查看天气")
        host.click("全部应用")
        host.click("Save")
        host.waitFor(name)
        host.click(name)
        host.waitFor("技能名称")
        host.scrollTo("发布与分享")
        host.click("提交审核")
        host.waitFor("审核中")
        assertEquals("PENDING", runBlocking { dao.getAllSkillsList().single { it.name == name }.reviewStatus })
    }

    /** A reviewer reaches the review list from the skill cloud's review button and opens [name]. */
    private fun openReview(host: SkillsHost, name: String) {
        host.navigate("skill_cloud")
        host.click("审核")
        host.click(name)
        host.waitFor("每天早上打开天气应用查看天气")
    }

    @Test fun createEditSubmitApproveAndSeeItPublished() {
        val host = SkillsHost(compose, "my_skills")
        host.waitFor("还没有技能")
        createAndSubmit(host, "早安天气")

        // Editing a saved skill keeps its id and its review state.
        host.scrollTo("技能描述")
        host.typeInto("技能描述", "查看今天的天气")
        host.click("Save")
        host.waitFor("查看今天的天气")
        val edited = runBlocking { dao.getAllSkillsList().single() }
        assertEquals("查看今天的天气", edited.description)
        assertEquals("每天早上打开天气应用查看天气", edited.instruction)
        assertEquals("PENDING", edited.reviewStatus)

        openReview(host, "早安天气")
        host.click("通过")
        host.waitFor("审核已通过")
        host.click("确认")

        // My skills syncs review states when opened: the approved skill is published.
        host.navigate("my_skills")
        host.waitFor("已发布")
        val published = runBlocking { dao.getAllSkillsList().single() }
        assertTrue(published.isPublished)
        assertNotNull(published.remoteId)
        assertEquals(null, published.reviewStatus)
    }

    @Test fun rejectWithAReasonReachesTheAuthor() {
        val host = SkillsHost(compose, "my_skills")
        host.waitFor("还没有技能")
        createAndSubmit(host, "晚安闹钟")

        openReview(host, "晚安闹钟")
        // The reason dialog (a text field in a dialog over a screen reading window insets) never
        // idles under Robolectric, so the reason goes to the review view model the screen uses.
        val reviewId = runBlocking { dao.getAllSkillsList().single().reviewId!! }
        host.activity.runOnUiThread {
            ViewModelProvider(host.nav.getBackStackEntry("skill_review"))[V2SkillReviewViewModel::class.java]
                .reject(reviewId, "缺少步骤说明")
        }
        host.waitFor("审核已驳回")
        host.click("确认")

        host.navigate("my_skills")
        host.waitFor("审核未通过")
        host.click("晚安闹钟")
        host.waitFor("技能名称")
        host.scrollTo("审核未通过：缺少步骤说明")
        assertEquals("REJECTED", runBlocking { dao.getAllSkillsList().single().reviewStatus })
    }
}
