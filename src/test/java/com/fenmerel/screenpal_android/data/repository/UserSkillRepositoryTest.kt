/*
 * Drives UserSkillRepository and SkillReviewRepository against the backend that BackendRule runs,
 * with this device also allowed to review. That lets one test submit a skill, approve or reject
 * it, and sync the result. Local skills live in the app's Room DAO. submit and publishApproved
 * chain insert, publish, a local PENDING mark and a review decision. uploadByOtherAuthor writes
 * straight through BackendClient under another device id, so the repository sees skills it does
 * not own. Calls return Result: getOrThrow is used where success is expected, and
 * exceptionOrNull()?.message where the server's refusal text is expected.
 */
package com.fenmerel.screenpal_android.data.repository

import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.LikeSkillRequest
import com.fenmerel.screenpal_android.network.dto.UploadSkillRequest
import com.fenmerel.screenpal_android.testing.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12-J15 through the app's skill repositories, against the backend stand-in; this device reviews. */
@RunWith(RobolectricTestRunner::class)
class UserSkillRepositoryTest {
    /**
     * thisDeviceReviews = true is what lets checkRoles and updateReviewStatus succeed for this
     * device.
     */
    @get:Rule val backend = BackendRule(thisDeviceReviews = true)

    private val app: ScreenPalApplication = ApplicationProvider.getApplicationContext()
    private val dao by lazy { app.database.userSkillDao() }
    /**
     * Being lazy, the client is built on first use inside a test body, after the rule's setup. It
     * reads the backend URL setting only at that point, and skills and reviews share this one
     * client.
     */
    private val client by lazy { BackendClient(app, runBlocking { PreferencesRepository(app).getBackendBaseUrlSync() }) }
    private val skills by lazy { UserSkillRepository(dao, app, client) }
    private val reviews by lazy { SkillReviewRepository(app, client) }

    /**
     * Builds a minimal local skill whose JSON fields hold empty object or array text. The
     * description and instruction both embed the name, which the keyword search can then match.
     */
    private fun localSkill(id: String, name: String) = UserSkillEntity(
        id = id, name = name, description = "$name 的说明", instruction = "帮我$name",
        targetApps = "{}", targetApps2 = "{}", allowedTools = "[]", instructionSets = "[]", tags = "[]",
    )

    /** Submits a local skill for review the way the my-skills screen does and marks it pending. */
    private suspend fun submit(skill: UserSkillEntity): String {
        dao.insertSkill(skill)
        // Publishing returns only a reviewId. The PENDING status and that id are written to the
        // local row here, and syncPendingSkillReviews later resolves them.
        val reviewId = skills.publishSkillToCommunity(skill).getOrThrow().reviewId
        dao.updateSkill(skill.copy(reviewStatus = "PENDING", reviewId = reviewId))
        return reviewId
    }

    /**
     * Approving returns the published skill's remoteId, which the feed and delete tests use as its
     * identity.
     */
    private suspend fun publishApproved(name: String): String =
        reviews.updateReviewStatus(submit(localSkill("local-$name", name)), "APPROVED").getOrThrow().remoteId!!

    /**
     * Uploads as device "author-device" with type TASK. Passing an existing skillId uploads a
     * revision of that skill; the import test sends version 2 this way and then reads version 3.
     */
    private suspend fun uploadByOtherAuthor(name: String, version: Int, skillId: String? = null): String =
        client.uploadSkill(
            UploadSkillRequest("author-device", name, "别人的技能", version, "TASK", null, "整理$name", null, null, null, null, localId = null, skillId = skillId)
        ).body()!!.data!!.remoteId

    /**
     * b gets two likes (device-x and device-y), c gets one and a none, so "popular" orders b, c,
     * a. With pageSize 2, page 1 holds b and c with total 3 and hasMore true, and page 2 holds
     * only a. "newest" reverses publishing order to c, b, a, and the keyword picks the one skill
     * containing it.
     */
    @Test fun feedPagesSortsAndSearches() = runBlocking {
        val a = publishApproved("查快递")
        val b = publishApproved("订外卖")
        val c = publishApproved("看天气")
        client.likeSkill(LikeSkillRequest("device-x", b, "like"))
        client.likeSkill(LikeSkillRequest("device-y", b, "like"))
        client.likeSkill(LikeSkillRequest("device-x", c, "like"))

        val first = skills.getCommunitySkillFeed(page = 1, pageSize = 2, sort = "popular").getOrThrow()
        assertEquals(listOf(b, c), first.list.map { it.remoteId })
        assertEquals(3, first.total)
        assertTrue(first.hasMore)
        val second = skills.getCommunitySkillFeed(page = 2, pageSize = 2, sort = "popular").getOrThrow()
        assertEquals(listOf(a), second.list.map { it.remoteId })
        assertFalse(second.hasMore)
        assertEquals(listOf(c, b, a), skills.getCommunitySkillFeed(sort = "newest").getOrThrow().list.map { it.remoteId })
        assertEquals(listOf(b), skills.getCommunitySkillFeed(keyword = "外卖").getOrThrow().list.map { it.remoteId })
    }

    /**
     * The like result carries the new state and count, 1 after like and 0 after unlike. The detail
     * read between them shows the like for this device.
     */
    @Test fun likeThenUnlike() = runBlocking {
        val remoteId = uploadByOtherAuthor("记账", 1)
        val liked = skills.likeSkill(remoteId, "like").getOrThrow()
        assertTrue(liked.isLiked)
        assertEquals(1, liked.likeCount)
        assertTrue(skills.getCommunitySkillDetail(remoteId).getOrThrow().isLiked)
        val unliked = skills.likeSkill(remoteId, "unlike").getOrThrow()
        assertFalse(unliked.isLiked)
        assertEquals(0, unliked.likeCount)
    }

    /**
     * The first import stores a local copy at the uploaded version 2, marked imported and not
     * published, and raises importCount to 1. A second import at the same version fails with a
     * message naming version 2. After a revision upload, the version check maps the local id to
     * true, and importing again brings the stored copy to version 3.
     */
    @Test fun importStoresSkillLocallyAndUpdatesOnlyToANewerVersion() = runBlocking {
        val remoteId = uploadByOtherAuthor("整理相册", 2)
        val imported = skills.importSkillFromCommunity(remoteId).getOrThrow()
        val stored = dao.getSkillByRemoteId(remoteId)!!
        assertEquals(imported.id, stored.id)
        assertEquals(2, stored.version)
        assertTrue(stored.isImported)
        assertFalse(stored.isPublished)
        assertEquals(1, skills.getCommunitySkillDetail(remoteId).getOrThrow().importCount)

        assertEquals("该技能已导入，且版本已是最新（版本 2）", skills.importSkillFromCommunity(remoteId).exceptionOrNull()?.message)
        uploadByOtherAuthor("整理相册", 2, skillId = remoteId)
        assertEquals(mapOf(stored.id to true), skills.batchCheckSkillVersions(listOf(stored)))
        assertEquals(3, skills.importSkillFromCommunity(remoteId).getOrThrow().version)
        assertEquals(3, dao.getSkillByRemoteId(remoteId)!!.version)
    }

    /**
     * checkRoles echoes the reviewer role. Two submits give a pending total of 2, and a request to
     * set PENDING is refused. After one approval and one rejection with a reason, a single sync
     * updates both rows. The approved row becomes published with the server's remoteId and a null
     * reviewStatus. The rejected row keeps REJECTED with the reviewer's message and stays
     * unpublished.
     */
    @Test fun reviewDecisionsReachTheLocalSkillsOnSync() = runBlocking {
        assertEquals(listOf("reviewer"), reviews.checkRoles(listOf("reviewer")).getOrThrow().roles.map { it.code })
        val approveId = submit(localSkill("local-1", "打车回家"))
        val rejectId = submit(localSkill("local-2", "乱点一通"))
        assertEquals(2, reviews.getReviewList(status = "PENDING").getOrThrow().total)
        assertEquals("不允许将状态更新为 PENDING", reviews.updateReviewStatus(approveId, "PENDING").exceptionOrNull()?.message)

        val approved = reviews.updateReviewStatus(approveId, "APPROVED").getOrThrow()
        reviews.updateReviewStatus(rejectId, "REJECTED", "描述不清楚").getOrThrow()
        skills.syncPendingSkillReviews().getOrThrow()

        val published = dao.getSkillById("local-1")!!
        assertTrue(published.isPublished)
        assertEquals(approved.remoteId, published.remoteId)
        assertNull(published.reviewStatus)
        val rejected = dao.getSkillById("local-2")!!
        assertEquals("REJECTED", rejected.reviewStatus)
        assertEquals("描述不清楚", rejected.reviewMessage)
        assertFalse(rejected.isPublished)
    }

    /** A non-200 reply becomes the failure message the screens show. */
    @Test fun serverRefusalsBecomeTheShownError() = runBlocking {
        // This device cannot delete a skill uploaded by another device, and an unknown id fails on
        // detail. Once this device's own approved skill is deleted, the feed lists only the other
        // author's skill.
        val others = uploadByOtherAuthor("抢红包", 1)
        assertEquals("只能删除自己发布的技能", skills.deleteCloudSkill(others).exceptionOrNull()?.message)
        assertEquals("技能不存在", skills.getCommunitySkillDetail("missing").exceptionOrNull()?.message)
        val mine = publishApproved("开热点")
        assertEquals(mine, skills.deleteCloudSkill(mine).getOrThrow().remoteId)
        assertEquals(listOf(others), skills.getCommunitySkillFeed().getOrThrow().list.map { it.remoteId })
    }
}
