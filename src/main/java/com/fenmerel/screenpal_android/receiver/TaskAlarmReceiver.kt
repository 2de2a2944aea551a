/*
 * Handles a scheduled-task alarm broadcast by reading the task id and prompt from the intent and
 * starting that prompt on the application's agent runtime. It then reloads the task on the IO
 * dispatcher and either schedules the next alarm or disables a one-time task. goAsync keeps the
 * broadcast alive until the finally block calls finish.
 */
package com.fenmerel.screenpal_android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.manager.TaskScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If either extra is missing, the receiver returns without doing anything.
        val taskId = intent.getStringExtra("taskId") ?: return
        val prompt = intent.getStringExtra("prompt") ?: return
        
        Log.d("TaskAlarmReceiver", "Received alarm for task: $taskId, prompt: $prompt")
        
        val app = context.applicationContext as ScreenPalApplication
        // 비동기 작업을 위해 PendingResult를 사용하여 수신기 수명을 연장합니다.
        val pendingResult = goAsync()
        
        // Rescheduling runs only after startTask returns normally, because an exception skips
        // straight to the finally block.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 작업 실행
                app.agentRuntime.startTask(prompt)
                
                // 다음 알람 예약 (DB 작업은 IO 스레드에서)
                withContext(Dispatchers.IO) {
                    val repository = app.scheduledTaskRepository
                    // The task is re-read so that edits made after the alarm was set decide the
                    // outcome, and a deleted task (null) is ignored.
                    val task = repository.getTaskById(taskId)
                    
                    task?.let {
                        // A disabled repeating task is neither rescheduled nor updated.
                        if (it.isEnabled && it.repeatType != com.fenmerel.screenpal_android.data.preference.RepeatType.ONCE) {
                            val scheduler = TaskScheduler(context)
                            scheduler.scheduleNextAlarm(it)
                        } else if (it.repeatType == com.fenmerel.screenpal_android.data.preference.RepeatType.ONCE) {
                            // 1회성 작업이면 비활성화
                            it.isEnabled = false
                            repository.updateScheduledTask(it)
                        }
                    }
                }
            } finally {
                // 작업이 끝났음을 시스템에 알림
                pendingResult.finish()
            }
        }
    }
}
