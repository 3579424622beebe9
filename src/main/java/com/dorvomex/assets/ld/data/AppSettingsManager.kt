/*
 * Persists four user display settings, two booleans and two integer thresholds, in a Preferences
 * DataStore named "settings". Each setting follows one pattern: a Flow for observing it, a suspend
 * one-shot read, and a suspend setter. Reads supply a default when the key was never written.
 * Every manager instance reaches the same store through the Context extension at the bottom, so
 * instances share stored values.
 */
package com.dorvomex.assets.ld.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class AppSettingsManager(private val context: Context) {

    /**
     * Maps the whole Preferences snapshot, so this re-emits (possibly the same value) whenever any
     * other key in the store changes, not only this one.
     */
    val useAdaptiveGrid: Flow<Boolean> = context.appSettingsDataStore.data
        .map { preferences ->
            preferences[USE_ADAPTIVE_GRID_KEY] ?: false
        }

    /**
     * first() takes one snapshot and stops collecting, so this suspends only until the store is
     * read once; a missing key yields false.
     */
    suspend fun useAdaptiveGridSync(): Boolean {
        val preferences = context.appSettingsDataStore.data.first()
        return preferences[USE_ADAPTIVE_GRID_KEY] ?: false
    }

    /**
     * edit is an atomic read-modify-write that suspends until the change is persisted; other keys
     * in the store are kept.
     */
    suspend fun setUseAdaptiveGrid(use: Boolean) {
        context.appSettingsDataStore.edit { preferences ->
            preferences[USE_ADAPTIVE_GRID_KEY] = use
        }
    }

    val useSimpleWhiteStyle: Flow<Boolean> = context.appSettingsDataStore.data
        .map { preferences ->
            preferences[USE_SIMPLE_WHITE_STYLE_KEY] ?: false
        }

    suspend fun useSimpleWhiteStyleSync(): Boolean {
        val preferences = context.appSettingsDataStore.data.first()
        return preferences[USE_SIMPLE_WHITE_STYLE_KEY] ?: false
    }

    suspend fun setUseSimpleWhiteStyle(use: Boolean) {
        context.appSettingsDataStore.edit { preferences ->
            preferences[USE_SIMPLE_WHITE_STYLE_KEY] = use
        }
    }

    // 首页总额度精度阈值 (默认1)
    val homeTotalAmountThreshold: Flow<Int> = context.appSettingsDataStore.data
        .map { preferences ->
            preferences[HOME_TOTAL_AMOUNT_THRESHOLD_KEY] ?: 1
        }

    suspend fun getHomeTotalAmountThresholdSync(): Int {
        val preferences = context.appSettingsDataStore.data.first()
        return preferences[HOME_TOTAL_AMOUNT_THRESHOLD_KEY] ?: 1
    }

    /**
     * Any Int is stored as given; no range check is applied here.
     */
    suspend fun setHomeTotalAmountThreshold(threshold: Int) {
        context.appSettingsDataStore.edit { preferences ->
            preferences[HOME_TOTAL_AMOUNT_THRESHOLD_KEY] = threshold
        }
    }

    // 资产列表精度阈值 (默认0)
    val assetListAmountThreshold: Flow<Int> = context.appSettingsDataStore.data
        .map { preferences ->
            preferences[ASSET_LIST_AMOUNT_THRESHOLD_KEY] ?: 0
        }

    suspend fun getAssetListAmountThresholdSync(): Int {
        val preferences = context.appSettingsDataStore.data.first()
        return preferences[ASSET_LIST_AMOUNT_THRESHOLD_KEY] ?: 0
    }

    suspend fun setAssetListAmountThreshold(threshold: Int) {
        context.appSettingsDataStore.edit { preferences ->
            preferences[ASSET_LIST_AMOUNT_THRESHOLD_KEY] = threshold
        }
    }

    /**
     * The key strings are the names on disk, so renaming one makes previously saved values
     * unreadable and reads fall back to defaults.
     */
    companion object {
        private val USE_ADAPTIVE_GRID_KEY = booleanPreferencesKey("use_adaptive_grid")
        private val USE_SIMPLE_WHITE_STYLE_KEY = booleanPreferencesKey("use_simple_white_style")
        private val HOME_TOTAL_AMOUNT_THRESHOLD_KEY = intPreferencesKey("home_total_amount_threshold")
        private val ASSET_LIST_AMOUNT_THRESHOLD_KEY = intPreferencesKey("asset_list_amount_threshold")

        /**
         * Returns a fresh manager on each call; state is not cached here but lives in the shared
         * DataStore.
         */
        fun getInstance(context: Context): AppSettingsManager {
            return AppSettingsManager(context)
        }
    }
}

// Extension to get the appSettingsDataStore instance
// 使用顶级属性创建 DataStore
val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
