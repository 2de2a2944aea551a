/*
 * Tests two helpers against Robolectric fakes. One looks up a package by label among launcher
 * activities that install registers in the shadow package manager. The other pulls the first
 * balanced JSON value out of mixed text. The lookup sees only apps added through install, so
 * install must run before each lookup.
 */
package com.fenmerel.screenpal_android.util

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.ScreenPalApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App lookup by name (fast-track resolve_app_name) and JSON extraction from model output. */
@RunWith(RobolectricTestRunner::class)
class DeviceAndJsonUtilsTest {
    private val app = ApplicationProvider.getApplicationContext<ScreenPalApplication>()

    /**
     * Registers one launchable app: a ResolveInfo that answers the MAIN/LAUNCHER intent, plus its
     * activity component. The label is set on both the ResolveInfo and the ActivityInfo.
     */
    private fun install(pkg: String, label: String) {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                name = "$pkg.Main"
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
                nonLocalizedLabel = label
            }
            nonLocalizedLabel = label
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(pkg, "$pkg.Main"))
    }

    @Test fun packageNameByLabelPrefersExactThenContainingNames() {
        install("com.example.wechatlite", "微信极速版")
        install("com.tencent.mm", "微信")
        install("com.taobao.taobao", "淘宝")
        // The exact label wins over a longer label that contains it, even though the app with the
        // longer label was installed first. On the next line, a query that merely contains a label
        // also matches.
        assertEquals("com.tencent.mm", DeviceUtils.getPackageNameByLabel(app, "微信"))
        assertEquals("com.taobao.taobao", DeviceUtils.getPackageNameByLabel(app, "打开淘宝"))
        assertNull(DeviceUtils.getPackageNameByLabel(app, "抖音"))
        // The device id must come out the same on repeated calls.
        assertEquals(DeviceUtils.getDeviceId(app), DeviceUtils.getDeviceId(app))
    }

    @Test fun extractJsonFromTextFindsTheBalancedJson() {
        assertEquals("{\"a\":1}", ActionJsonUtils.extractJsonFromText("思考…\n```json\n{\"a\":1}\n```\n完成"))
        // Braces inside a string value do not close the object. Only the first balanced value is
        // returned; the later object is ignored.
        assertEquals("{\"t\":\"}{\",\"n\":{\"b\":[1,2]}}",
            ActionJsonUtils.extractJsonFromText("结果 {\"t\":\"}{\",\"n\":{\"b\":[1,2]}} 后面 {\"x\":0}"))
        assertEquals("[1,[2]]", ActionJsonUtils.extractJsonFromText("列表: [1,[2]] 完"))
        // When the text holds no JSON, the input comes back trimmed.
        assertEquals("没有 JSON", ActionJsonUtils.extractJsonFromText("  没有 JSON "))
    }
}
