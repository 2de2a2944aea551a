/*
 * Checks the Room database on ScreenPalApplication in two ways: through a UserSkillRepository
 * built without a backend client, and through the app's instructionRepository. Skill tests cover
 * lookups by id, remoteId and target package, and a Flow that emits again on insert. Instruction
 * tests cover sets whose steps are ordered by stepOrder, replaced on save, imported from a loosely
 * typed community detail, and removed with their set. The database is closed after each test.
 */
package com.fenmerel.screenpal_android.data.room

import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository
import com.fenmerel.screenpal_android.network.dto.InstructionDetailResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room database ScreenPalApplication holds, through UserSkillRepository and the instruction store. */
@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<ScreenPalApplication>()

    /**
     * Runs after every test, closing the database the test reached through app.database.
     */
    @After fun close() = app.database.close()

    /**
     * getSkillsForApp finds a package whether targetApps holds it as a JSON object key (s1) or as
     * an array element (s2). It does not match "com.tencent.mmx" for "com.tencent.mm" (s3), so a
     * package that merely starts with the queried name is not returned.
     */
    @Test fun skillQueriesByIdRemoteIdAndTargetApp() = runBlocking {
        val repo = UserSkillRepository(app.database.userSkillDao(), app)
        repo.insertSkill(UserSkillEntity(id = "s1", name = "发微信", targetApps = "{\"com.tencent.mm\":\"微信\"}", remoteId = "r1"))
        repo.insertSkill(UserSkillEntity(id = "s2", name = "看视频", targetApps = "[\"com.ss.android.ugc.aweme\"]"))
        repo.insertSkill(UserSkillEntity(id = "s3", name = "记账", targetApps = "{\"com.tencent.mmx\":\"另一个\"}"))

        assertEquals("发微信", repo.getSkillById("s1")!!.name)
        assertEquals("s1", repo.getSkillByRemoteId("r1")!!.id)
        assertNull(repo.getSkillByRemoteId("missing"))
        assertEquals(listOf("s1"), repo.getSkillsForApp("com.tencent.mm").map { it.id })
        assertEquals(listOf("s2"), repo.getSkillsForApp("com.ss.android.ugc.aweme").map { it.id })

        // The copied row keeps s2's id, so updateSkill overwrites it; deleting s3 then leaves two
        // rows.
        repo.updateSkill(repo.getSkillById("s2")!!.copy(version = 3, reviewStatus = "PENDING"))
        assertEquals(3, repo.getSkillById("s2")!!.version)
        repo.deleteSkill("s3")
        assertEquals(setOf("s1", "s2"), repo.getAllSkillsList().map { it.id }.toSet())
    }

    @Test fun skillFlowEmitsAgainOnInsert() = runBlocking {
        val repo = UserSkillRepository(app.database.userSkillDao(), app)
        val emissions = Channel<List<UserSkillEntity>>(Channel.UNLIMITED)
        // The collector runs on Dispatchers.IO while runBlocking's thread waits on the channel.
        // UNLIMITED capacity keeps send from suspending, and each receive has a 5 s timeout so a
        // missing emission fails instead of hanging.
        val collector = launch(Dispatchers.IO) { repo.getAllSkills().collect { emissions.send(it) } }
        // The first emission is the current, empty table, so the insert must cause a second one.
        assertTrue(withTimeout(5_000) { emissions.receive() }.isEmpty())
        repo.insertSkill(UserSkillEntity(id = "n1", name = "新技能"))
        assertEquals(listOf("n1"), withTimeout(5_000) { emissions.receive() }.map { it.id })
        // runBlocking waits for its child jobs, so the endless collect must be cancelled for the
        // test to end.
        collector.cancel()
    }

    @Test fun instructionSetsSaveReplaceImportAndDelete() = runBlocking {
        val repo = app.instructionRepository
        val set = InstructionSetEntity(id = "i1", title = "打卡", deviceInfo = "1080x2400")
        repo.saveInstructionSet(set, listOf(
            InstructionStepEntity(instructionSetId = "i1", stepOrder = 1, type = "swipe"),
            InstructionStepEntity(instructionSetId = "i1", stepOrder = 0, type = "tap", params = "{\"x\":10,\"y\":20}"),
        ))
        // Steps come back by stepOrder, not insertion order: the tap at 0 before the swipe at 1.
        assertEquals(listOf("tap", "swipe"), repo.getStepsForInstructionSet("i1").map { it.type })

        // Saving again replaces every step; a title change keeps the steps.
        repo.saveInstructionSet(set, listOf(InstructionStepEntity(instructionSetId = "i1", stepOrder = 0, type = "type")))
        repo.updateInstructionSet(set.copy(title = "每日打卡"))
        assertEquals(listOf("type"), repo.getStepsForInstructionSet("i1").map { it.type })
        assertEquals("每日打卡", repo.getInstructionSetById("i1")!!.title)

        // The detail's steps are loosely typed: a map with "type", a map with only "actionType",
        // and a plain string. Import keeps both maps, taking the type from either key, and drops
        // the string. It also turns params into JSON text and the 300.0 delay into 300L.
        val detail = InstructionDetailResult(
            remoteId = "c9", title = "社区指令", description = null, authorName = "作者", deviceInfo = "720x1600",
            tags = listOf("办公"), likeCount = 0, importCount = null, createTime = null,
            steps = listOf(
                mapOf("type" to "tap", "params" to mapOf("x" to 1.0), "description" to "点一下", "delayMs" to 300.0),
                mapOf("actionType" to "back"),
                "not a step",
            ),
        )
        val importedId = repo.importInstructionSet(detail)
        val imported = repo.getInstructionSetById(importedId)!!
        assertEquals("社区指令" to "c9", imported.title to imported.remoteId)
        assertEquals("720x1600", imported.deviceInfo)
        val steps = repo.getStepsForInstructionSet(importedId)
        assertEquals(listOf("tap", "back"), steps.map { it.type })
        assertEquals("{\"x\":1.0}", steps[0].params)
        assertEquals(300L, steps[0].delayMs)
        // Two sets exist at this point: i1 and the imported one under its new id.
        assertEquals(2, repo.getAllInstructionSets().first().size)

        // Deleting a set also removes its steps, as the empty step list below shows.
        repo.deleteInstructionSet("i1")
        assertNull(repo.getInstructionSetById("i1"))
        assertTrue(repo.getStepsForInstructionSet("i1").isEmpty())
    }
}
