/*
 * Forwards user input to a FastTrackEngine built from the given Context for a plan JSON or null,
 * and runs a plan JSON through a caller-supplied ActionExecutor at a given screen size.
 */
package com.fenmerel.screenpal_android.core.agent.component

import android.content.Context
import android.util.Log
import com.fenmerel.screenpal_android.core.action.ActionExecutor
import com.fenmerel.screenpal_android.core.action.ExecuteResult
import com.fenmerel.screenpal_android.core.fasttrack.FastTrackEngine

/**
 * FastTrackHandler - 高速通路处理
 * 
 * 包装 FastTrackEngine，提供统一的 Fast Track 调用接口。
 */
class FastTrackHandler(
    context: Context
) {
    /**
     * Built once per handler and reused by every matchAndGeneratePlan call.
     */
    private val fastTrackEngine = FastTrackEngine(context)
    
    /**
     * 尝试匹配并生成计划
     */
    suspend fun matchAndGeneratePlan(userInput: String): String? {
        return fastTrackEngine.matchAndGeneratePlan(userInput)
    }
    
    /**
     * 执行动作计划
     */
    suspend fun execute(
        planJson: String,
        executor: ActionExecutor,
        widthPixels: Int,
        heightPixels: Int
    ): ExecuteResult {
        return try {
            executor.execute(planJson, widthPixels, heightPixels)
        } catch (e: Exception) {
            Log.e("FastTrackHandler", "Execution failed", e)
            // Any exception becomes a failed ExecuteResult instead of a throw; a null exception
            // message is reported as "Unknown error".
            ExecuteResult(success = false, message = e.message ?: "Unknown error")
        }
    }
}
