/*
 * Stores and reads a single boolean, whether the user agreed to the privacy policy, in the
 * "privacy" preferences DataStore; an unset key reads as false.
 */
package com.dorvomex.assets.ld.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 隐私政策同意状态，保存在 DataStore 文件 "privacy" 中。
 */
class PrivacyManager(private val context: Context) {

    /**
     * Emits the current value and again on every change to the store, for UI that must react to
     * it.
     */
    val isPrivacyAgreed: Flow<Boolean> = context.privacyDataStore.data
        .map { preferences -> preferences[PRIVACY_AGREED_KEY] ?: false }

    /**
     * Reads only the first snapshot, suspending until the store has loaded once.
     */
    suspend fun isPrivacyAgreedSync(): Boolean {
        return context.privacyDataStore.data.first()[PRIVACY_AGREED_KEY] ?: false
    }

    suspend fun setPrivacyAgreed(agreed: Boolean) {
        context.privacyDataStore.edit { preferences ->
            preferences[PRIVACY_AGREED_KEY] = agreed
        }
    }

    companion object {
        private val PRIVACY_AGREED_KEY = booleanPreferencesKey("privacy_agreed")

        /**
         * 与 AppSettingsManager 一样，每个实例读写同一个 DataStore。
         */
        fun getInstance(context: Context): PrivacyManager {
            // Hands over applicationContext so the manager holds no activity.
            return PrivacyManager(context.applicationContext)
        }
    }
}

private val Context.privacyDataStore: DataStore<Preferences> by preferencesDataStore(name = "privacy")
