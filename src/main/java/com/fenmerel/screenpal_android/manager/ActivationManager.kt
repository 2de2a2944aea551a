/*
 * Keeps the device's activation flag and expiry in preferences in step with the backend, and
 * checks that expiry locally. activateDevice stores a reformatted expiry after a successful
 * activation. fetchRemoteActivationStatus overwrites the flag and expiry with the server's values.
 * checkActivationStatus later clears the flag offline once the stored expiry has passed. isExpired
 * accepts both date patterns that formatExpiryDate reads, so stored values from either path can be
 * checked.
 */
package com.fenmerel.screenpal_android.manager

import android.content.Context
import android.util.Log
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.ActivateResponse
import com.fenmerel.screenpal_android.util.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn

class ActivationManager(private val context: Context) {

    private val preferencesRepository = PreferencesRepository(context)
    /**
     * Runs only the collection behind isActivatedState; SupervisorJob stops one failed child from
     * cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val isActivated: Flow<Boolean> = preferencesRepository.isActivated()
    /**
     * Eagerly starts collecting at construction, so readers see false until the repository emits
     * its first stored value.
     */
    val isActivatedState: StateFlow<Boolean> = preferencesRepository.isActivated()
        .stateIn(scope, SharingStarted.Eagerly, false)
    val activationExpiryDate: Flow<String?> = preferencesRepository.getActivationExpiryDate()
    
    companion object {
        private const val TAG = "ActivationDebug"
    }

    /**
     * 检查本地激活状态是否过期
     */
    suspend fun checkActivationStatus() {
        val isActive = preferencesRepository.getIsActivatedSync()
        // An inactive device needs no expiry check, since this method can only turn activation
        // off, never on.
        if (!isActive) return

        val expiryDateStr = preferencesRepository.getActivationExpiryDate().firstOrNull()
        // A null expiry leaves the flag untouched.
        if (expiryDateStr != null) {
            if (isExpired(expiryDateStr)) {
                Log.d(TAG, "checkActivationStatus: Activation expired! Setting to false.")
                preferencesRepository.saveIsActivated(false)
            }
        }
    }

    /**
     * 从后端获取远程激活状态并更新本地
     */
    suspend fun fetchRemoteActivationStatus(backendClient: BackendClient) {
        try {
            val deviceId = DeviceUtils.getDeviceId(context)
            Log.d(TAG, "fetchRemoteActivationStatus: Fetching status for device $deviceId")
            
            val statusResponse = backendClient.getStatus(deviceId)
            Log.d(TAG, "fetchRemoteActivationStatus: Response code=${statusResponse.code}, data=${statusResponse.data}")
            
            // Only a 200 code with non-null data overwrites stored state; any other code only
            // logs.
            if (statusResponse.code == 200 && statusResponse.data != null) {
                val data = statusResponse.data
                val expiryDate = data.expiryDate
                // 更新本地状态
                Log.d(TAG, "fetchRemoteActivationStatus: Updating local status. Active=${data.isActive}, Expiry=$expiryDate")
                preferencesRepository.saveIsActivated(data.isActive)
                // The server's expiry is stored as sent, without formatExpiryDate, so it may use
                // either pattern that isExpired accepts.
                preferencesRepository.saveActivationExpiryDate(expiryDate)
            } else {
                Log.w(TAG, "fetchRemoteActivationStatus: Failed or invalid response. Code=${statusResponse.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchRemoteActivationStatus: Error fetching status", e)
            // 网络错误不影响本地状态判断（离线模式）
        }
    }

    /**
     * 执行设备激活
     */
    suspend fun activateDevice(backendClient: BackendClient, code: String): ActivateResponse {
        val deviceId = DeviceUtils.getDeviceId(context)
        // Exceptions from activate are not caught here and reach the caller; otherwise the
        // response is returned on both success and failure so the caller can read its message.
        val response = backendClient.activate(deviceId, code)
        
        val data = response.data
        if (response.code == 200 && data != null) {
            // A T-separated value is rewritten with a space, and unknown or permanent markers
            // become resource strings. isExpired cannot parse those resource strings, so it
            // returns false and such activations never expire locally.
            val expiryDate = formatExpiryDate(data.expiryDate)
            Log.d(TAG, "activateDevice: Activation successful. Expiry=$expiryDate")
            preferencesRepository.saveActivationStatus(true, expiryDate, code)
        } else {
            Log.e(TAG, "activateDevice: Activation failed. ${response.message}")
        }
        return response
    }

    private fun isExpired(dateStr: String?): Boolean {
        // Blank values and the unknown and permanent markers count as not expired.
        if (dateStr.isNullOrBlank() || dateStr == "未知" || dateStr == "永久") return false
        
        val now = Date()
        // Try different formats
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        
        for (format in formats) {
            try {
                // Parsed in the device's default time zone; a string that doesn't match this
                // pattern throws, and the loop tries the next one.
                val sdf = SimpleDateFormat(format, Locale.getDefault())
                val date = sdf.parse(dateStr)
                if (date != null) {
                    return now.after(date)
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        // No pattern matched, so the activation is treated as still valid rather than cut off.
        return false
    }

    fun formatExpiryDate(dateStr: String?): String {
        if (dateStr.isNullOrBlank() || dateStr == "未知" || dateStr == "Unknown") return context.getString(R.string.unknown)
        if (dateStr == "永久" || dateStr == "Permanent") return context.getString(R.string.permanent)
        
        try {
            val backendFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            // The T pattern is tried first. A space-separated input throws here and is reparsed in
            // the catch, then reformatted to the same pattern. Any input neither pattern parses is
            // returned unchanged.
            val date = backendFormat.parse(dateStr)
            return if (date != null) {
                val localFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                localFormat.format(date)
            } else {
                dateStr
            }
        } catch (e: Exception) {
            try {
                val localFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = localFormat.parse(dateStr)
                return if (date != null) {
                    localFormat.format(date)
                } else {
                    dateStr
                }
            } catch (e2: Exception) {
                return dateStr
            }
        }
    }
}
