/*
 * Turns one JSON action into accessibility gestures and reports the outcome as an ExecuteResult.
 * execute parses the plan and returns at once for a finish plan. Every other action needs the
 * accessibility service instance; execute scales the relative coordinates to pixels and dispatches
 * on the action name. describe supplies the Chinese wording for both the success and the failure
 * messages.
 */
package com.fenmerel.screenpal_android.core.action

import android.content.Context
import android.util.Log
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * 执行一个 JSON 动作计划：
 * `{"action_type":"do","action":"tap|long_press|swipe|type|back|home|launch|wait", ...}` 或
 * `{"action_type":"finish","message":"..."}`。
 * 坐标（element、start、end）是 0..1000 的相对坐标，按屏幕宽高换算成像素。
 */
class ActionExecutor(private val context: Context) {

    suspend fun execute(planJson: String, widthPixels: Int, heightPixels: Int): ExecuteResult {
        val plan = JSONObject(planJson)
        // A finish plan is answered before the service check, so finishing a task works even with
        // accessibility off.
        if (plan.optString("action_type") == "finish") {
            return ExecuteResult(success = true, message = plan.optString("message"), finished = true)
        }
        val service = ScreenPalAccessibilityService.instance
            ?: return ExecuteResult(success = false, message = "无障碍服务未开启")
        // The 0..1000 values scale linearly: element [500, 250] on a 1080x2400 screen gives x 540
        // and y 600. A null array gives 0.
        fun x(point: JSONArray?) = (point?.optDouble(0) ?: 0.0).toFloat() / 1000f * widthPixels
        fun y(point: JSONArray?) = (point?.optDouble(1) ?: 0.0).toFloat() / 1000f * heightPixels
        val action = plan.optString("action")
        Log.d(TAG, "execute: $planJson")
        // Each branch yields whether the service call succeeded, and "click" is accepted as an
        // alias of tap. long_press is a click held for 800 ms. An unknown action returns a failure
        // at once, without describe.
        val done = when (action) {
            "tap", "click" -> plan.optJSONArray("element").let { service.click(x(it), y(it)) }
            "long_press" -> plan.optJSONArray("element").let { service.click(x(it), y(it), 800L) }
            "swipe" -> {
                val start = plan.optJSONArray("start")
                val end = plan.optJSONArray("end")
                service.swipe(x(start), y(start), x(end), y(end), plan.optLong("duration", 300L))
            }
            "type" -> service.inputText(plan.optString("text"))
            "back" -> service.back()
            "home" -> service.home()
            "launch" -> {
                // An explicit package wins. Otherwise the app label is resolved to a package, and
                // a label that does not resolve gives a failed launch without calling the service.
                val packageName = plan.optString("package").ifBlank {
                    DeviceUtils.getPackageNameByLabel(context, plan.optString("app")).orEmpty()
                }
                packageName.isNotBlank() && service.launchApp(packageName)
            }
            "wait" -> {
                // wait always reports success and pauses 1000 ms when no duration is given.
                delay(plan.optLong("duration", 1000L))
                true
            }
            else -> return ExecuteResult(success = false, message = "不支持的动作：$action")
        }
        return if (done) {
            ExecuteResult(success = true, message = describe(plan))
        } else {
            ExecuteResult(success = false, message = "${describe(plan)}失败")
        }
    }

    /** 动作的中文说明，用作步骤描述与结果提示。 */
    private fun describe(plan: JSONObject): String = when (plan.optString("action")) {
        "tap", "click" -> "点击"
        "long_press" -> "长按"
        "swipe" -> "滑动"
        "type" -> "输入「${plan.optString("text")}」"
        "back" -> "返回"
        "home" -> "回到桌面"
        "launch" -> "打开${plan.optString("app").ifBlank { plan.optString("package") }}"
        "wait" -> "等待"
        else -> plan.optString("action")
    }

    private companion object {
        const val TAG = "ActionExecutor"
    }
}
