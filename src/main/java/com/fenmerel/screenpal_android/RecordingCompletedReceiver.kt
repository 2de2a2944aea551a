/*
 * Handles recording-completed broadcasts by passing the shared edit, tab and library-index states
 * to consumeRecordingResult, tagged "broadcast", but only for recordings whose source is normal.
 * Recordings from other sources are logged and left for another receiver.
 */
package com.fenmerel.screenpal_android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.recording.RecordingResult

/** 只处理普通录制的完成广播；其他来源的录制交给别的接收器处理 */
class RecordingCompletedReceiver(
    private val recordingResultToEdit: MutableState<RecordingResult?>,
    private val currentTab: MutableIntState,
    private val libraryTabIndex: MutableIntState
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("MainActivity", "Broadcast received: action=${intent.action}")
        // Any other action falls through after the log line, with no effect.
        if (intent.action == "com.fenmerel.screenpal_android.RECORDING_COMPLETED") {
            // A broadcast without a source extra counts as normal, so it is consumed here.
            val source = intent.getStringExtra("recording_source") ?: "normal"
            Log.d("MainActivity", "Recording completed broadcast received! source=$source")
            if (source == "normal") {
                consumeRecordingResult(
                    recordingResultToEdit,
                    currentTab,
                    libraryTabIndex,
                    "broadcast"
                )
            } else {
                Log.d("MainActivity", "Ignoring recording from $source, will be handled by other receiver")
            }
        }
    }
}
