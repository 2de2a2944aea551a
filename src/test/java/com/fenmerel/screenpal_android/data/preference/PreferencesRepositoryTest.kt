/*
 * Checks PreferencesRepository on the Robolectric application context in four ways: the defaults
 * when nothing is stored, values saved by one instance and read back by a fresh one, the three
 * activation keys, and the JSON set parser. Each test builds its own repositories on the same app
 * context, so a reader sees a writer's values only if both share one backing store. Values are
 * read through a Flow's first() or through the suspend ...Sync getters. Each test wraps these
 * reads in runBlocking.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.config.AppConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings written through one repository are read back through the flows the jobs read. */
@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {
    /**
     * All repositories in a test are built on this one context, which is what lets the writer and
     * reader instances below share stored values.
     */
    private val app = ApplicationProvider.getApplicationContext<ScreenPalApplication>()

    /**
     * Reads every setting with nothing saved. A null apiKey or floatingBallX marks a value that is
     * not set, and the other keys fall back to fixed defaults, e.g. maxContextRounds 6 and
     * maxExecutionSteps Int.MAX_VALUE. A changed default in the repository must be changed here as
     * well.
     */
    @Test fun unsetSettingsGiveTheFragmentDefaults() = runBlocking {
        val prefs = PreferencesRepository(app)
        assertNull(prefs.apiKey.first())
        assertEquals("", prefs.getBackendBaseUrlSync())
        assertEquals(AppConfig.DEFAULT_MODEL_NAME, prefs.modelName.first())
        assertEquals(6, prefs.maxContextRounds.first())
        assertEquals(Int.MAX_VALUE, prefs.maxExecutionSteps.first())
        assertFalse(prefs.ttsEnabled.first())
        assertTrue(prefs.floatingAssistantEnabled.first())
        assertTrue(prefs.wakeupEnabled.first())
        assertEquals("阿宝同学", prefs.wakeWord.first())
        assertFalse(prefs.developerModeEnabled.first())
        assertTrue(prefs.uiTreeFirstEnabled.first())
        assertFalse(prefs.onDeviceIntentRouterEnabled.first())
        assertEquals("zh", prefs.language.first())
        assertFalse(prefs.permissionGuideShown.first())
        assertNull(prefs.floatingBallX.first())
        assertEquals(56, prefs.floatingBallSize.first())
        // With no delta, this Float assertEquals resolves to the Object overload, so the stored
        // value must equal exactly 0.6f.
        assertEquals(0.6f, prefs.voiceprintThreshold.first())
        assertEquals("longhuhu_v3", prefs.aliyunVoice.first())
        assertEquals("aliyun", prefs.ttsProvider.first())
        assertEquals(AppConfig.DEFAULT_ASR_MODEL, prefs.asrModel.first())
        // The activation flag has only a Sync read in this test. The expiry date stays null until
        // saveActivationStatus writes one.
        assertFalse(prefs.getIsActivatedSync())
        assertNull(prefs.getActivationExpiryDate().first())
        // The config version starts at 0; RemoteModelConfigTest waits for it to become 1 after app
        // start.
        assertEquals(0, prefs.getConfigVersionSync())
        assertEquals(emptySet<String>(), prefs.disabledSkillIds.first())
    }

    /**
     * Every save is a suspend call that finishes before the next line runs, so the reader built
     * afterwards must see all eighteen values. floatingBallX and floatingBallY both come from the
     * single saveFloatingBallPosition(12, 340) call.
     */
    @Test fun savedSettingsAreReadBackByEveryInstance() = runBlocking {
        val writer = PreferencesRepository(app)
        writer.saveApiKey("sk-1")
        writer.saveBackendBaseUrl("http://127.0.0.1:8080/api")
        writer.saveMaxContextRounds(3)
        writer.saveMaxExecutionSteps(40)
        writer.saveTtsEnabled(true)
        writer.saveFloatingAssistantEnabled(false)
        writer.saveWakeupEnabled(false)
        writer.saveWakeWord("小助手")
        writer.saveDeveloperModeEnabled(true)
        writer.saveUiTreeFirstEnabled(false)
        writer.saveOnDeviceIntentRouterEnabled(true)
        writer.saveLanguage("en")
        writer.savePermissionGuideShown(true)
        writer.saveFloatingBallPosition(12, 340)
        writer.saveFloatingBallSize(64)
        writer.saveVoiceprintThreshold(0.75f)
        // The executor model name is read back only through getExecutorModelNameSync, the same
        // getter RemoteModelConfigTest uses.
        writer.saveExecutorModelName("exec-model")
        writer.saveConfigVersion(7)

        // A second instance (each ViewModel makes its own) sees the same store.
        val reader = PreferencesRepository(app)
        assertEquals("sk-1", reader.apiKey.first())
        assertEquals("http://127.0.0.1:8080/api", reader.backendBaseUrl.first())
        assertEquals(3, reader.maxContextRounds.first())
        assertEquals(40, reader.maxExecutionSteps.first())
        assertTrue(reader.ttsEnabled.first())
        assertFalse(reader.floatingAssistantEnabled.first())
        assertFalse(reader.wakeupEnabled.first())
        assertEquals("小助手", reader.wakeWord.first())
        assertTrue(reader.developerModeEnabled.first())
        assertFalse(reader.uiTreeFirstEnabled.first())
        assertTrue(reader.onDeviceIntentRouterEnabled.first())
        assertEquals("en", reader.language.first())
        assertTrue(reader.permissionGuideShown.first())
        assertEquals(12, reader.floatingBallX.first())
        assertEquals(340, reader.floatingBallY.first())
        assertEquals(64, reader.floatingBallSize.first())
        assertEquals(0.75f, reader.voiceprintThreshold.first())
        assertEquals("exec-model", reader.getExecutorModelNameSync())
        assertEquals(7, reader.getConfigVersionSync())
    }

    /**
     * saveActivationStatus writes the flag, the expiry and the code together.
     * saveIsActivated(false) flips only the flag, so the expiry still reads "2030-01-01". Passing
     * nulls to saveActivationStatus afterwards makes both the expiry and the code read back as
     * null.
     */
    @Test fun activationStatusWritesAllThreeKeysAndNullsRemoveThem() = runBlocking {
        val prefs = PreferencesRepository(app)
        prefs.saveActivationStatus(true, "2030-01-01", "CODE-1")
        assertTrue(prefs.isActivated().first())
        assertEquals("2030-01-01", prefs.getActivationExpiryDate().first())
        assertEquals("CODE-1", prefs.getActivationCodeSync())

        prefs.saveIsActivated(false)
        assertEquals("2030-01-01", prefs.getActivationExpiryDate().first())
        prefs.saveActivationStatus(false, null, null)
        assertFalse(prefs.getIsActivatedSync())
        assertNull(prefs.getActivationExpiryDate().first())
        assertNull(prefs.getActivationCodeSync())
    }

    /**
     * parseStringSet is called directly, with no coroutine. A JSON array loses duplicates ("a"
     * twice gives one entry), and null, blank or malformed text each give an empty set instead of
     * throwing.
     */
    @Test fun parseStringSetReadsJsonListsAndToleratesBadInput() {
        val prefs = PreferencesRepository(app)
        assertEquals(setOf("a", "b"), prefs.parseStringSet("[\"a\",\"b\",\"a\"]"))
        assertEquals(emptySet<String>(), prefs.parseStringSet(null))
        assertEquals(emptySet<String>(), prefs.parseStringSet("  "))
        assertEquals(emptySet<String>(), prefs.parseStringSet("{not json"))
    }
}
