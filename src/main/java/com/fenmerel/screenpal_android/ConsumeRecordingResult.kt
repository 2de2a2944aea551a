/*
 * Hands the last normal recording to the editor only once: it reads the result kept on
 * RecordingService, clears it so a second call finds nothing, and points the main screen at the
 * library's recording page.
 */
package com.fenmerel.screenpal_android

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.recording.RecordingResult
import com.fenmerel.screenpal_android.recording.RecordingService

/** 指令库里录制页的下标 */
private const val RECORDING_LIBRARY_TAB = 2

/**
 * 取走最近一次普通录制的结果交给编辑页，并切到指令库的录制页；[from] 只用于日志。
 * 没有结果、没有录到操作或结果来自技能编辑器、插入录制时不做任何事。
 */
internal fun consumeRecordingResult(
    recordingResultToEdit: MutableState<RecordingResult?>,
    currentTab: MutableIntState,
    libraryTabIndex: MutableIntState,
    from: String
) {
    val result = RecordingService.lastRecordingResult
    Log.d("MainActivity", "consumeRecordingResult from $from: actions=${result?.actions?.size}")
    if (result == null || result.actions.isEmpty() || RecordingService.lastRecordingSource != RecordingService.SOURCE_NORMAL) return
    // Taken once, so a later resume does not open the same recording again.
    RecordingService.lastRecordingResult = null
    recordingResultToEdit.value = result
    // Tab 1 is the library branch of MainScreen's tab switch, where libraryTabIndex then picks the
    // recording page.
    currentTab.intValue = 1
    libraryTabIndex.intValue = RECORDING_LIBRARY_TAB
}
