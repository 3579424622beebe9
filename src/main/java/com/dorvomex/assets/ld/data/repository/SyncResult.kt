/*
 * Outcome of a sync: success or error, each with a message.
 */
package com.dorvomex.assets.ld.data.repository

/**
 * 同步结果
 */
sealed class SyncResult {
    data class Success(val message: String) : SyncResult()
    data class Error(val message: String) : SyncResult()
}
