/*
 * Keeps the member API token in encrypted preferences and a device id in a separate, plain private
 * preferences file, so clearing the session never touches the device id. Writes use apply(), which
 * updates the in-memory values at once and saves to disk in the background.
 */
package net.zaldevan.myapplication

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import java.util.UUID

/**
 * Storage for the member API token (EncryptedSharedPreferences) and a stable device id (plain preferences).
 */
class MemberSessionStore(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Returns the alias of an AES-256-GCM key in the Android Keystore and creates the key on first
     * use. The encrypted file below needs this key.
     */
    private val masterKeyAlias: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val encryptedPrefs = EncryptedSharedPreferences.create(
        "member_session_encrypted",
        masterKeyAlias,
        appContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    private val devicePrefs = appContext.getSharedPreferences("zaldevan_device", Context.MODE_PRIVATE)

    /** Member API token (`Authorization: Bearer`), or null if signed out. */
    fun getMemberApiToken(): String? =
        encryptedPrefs.getString(KEY_MEMBER_API_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun setMemberApiToken(token: String) {
        encryptedPrefs.edit().putString(KEY_MEMBER_API_TOKEN, token).apply()
    }

    fun clearMemberSession() {
        encryptedPrefs.edit().remove(KEY_MEMBER_API_TOKEN).apply()
    }

    /** Stable device id for push registration; generated once and persisted. */
    fun getOrCreateDeviceId(): String {
        val existing = devicePrefs.getString(KEY_DEVICE_ID, null)
        // A stored blank id counts as missing and is replaced, so callers never get an empty id.
        if (!existing.isNullOrBlank()) {
            return existing
        }
        val created = UUID.randomUUID().toString()
        devicePrefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    companion object {
        private const val KEY_MEMBER_API_TOKEN = "member_api_token"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
