/*
 * Keeps the token, the user as JSON text and the last sync time as three string keys in the "auth"
 * preferences DataStore. Each getter reads one snapshot of the store, and each setter or clear
 * edits only its own key, so clearing the token leaves the saved user and sync time in place.
 */
package com.dorvomex.assets.ld.data.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dorvomex.assets.ld.data.api.model.User
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 登录令牌、当前用户和上次同步时间，保存在 DataStore 文件 "auth" 中。
 */
class TokenManager(private val context: Context) {

    /**
     * Returns null when no token has been saved or after clearToken.
     */
    suspend fun getTokenSync(): String? = context.authDataStore.data.first()[TOKEN_KEY]

    suspend fun saveToken(token: String) {
        context.authDataStore.edit { it[TOKEN_KEY] = token }
    }

    suspend fun clearToken() {
        context.authDataStore.edit { it.remove(TOKEN_KEY) }
    }

    /**
     * 用户以 JSON 保存；无法解析的旧数据按未保存处理。
     */
    suspend fun getUserSync(): User? {
        val text = context.authDataStore.data.first()[USER_KEY] ?: return null
        return try {
            // This is the default Json configuration, so stored text with an unknown key also
            // fails here and reads as null.
            Json.decodeFromString<User>(text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 传入 null 时删除保存的用户。
     */
    suspend fun saveUser(user: User?) {
        context.authDataStore.edit {
            if (user == null) it.remove(USER_KEY) else it[USER_KEY] = Json.encodeToString(user)
        }
    }

    /**
     * The time is stored and returned as given, with no parsing or format check.
     */
    suspend fun getLastSyncAt(): String? = context.authDataStore.data.first()[LAST_SYNC_AT_KEY]

    suspend fun saveLastSyncAt(lastSyncAt: String) {
        context.authDataStore.edit { it[LAST_SYNC_AT_KEY] = lastSyncAt }
    }

    suspend fun clearLastSyncAt() {
        context.authDataStore.edit { it.remove(LAST_SYNC_AT_KEY) }
    }

    companion object {
        private val TOKEN_KEY = stringPreferencesKey("token")
        private val USER_KEY = stringPreferencesKey("user")
        private val LAST_SYNC_AT_KEY = stringPreferencesKey("last_sync_at")
    }
}

private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
