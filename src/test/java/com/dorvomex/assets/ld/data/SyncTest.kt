/*
 * Checks sync between Room and the TestBackend server from both directions. Tests sign in through
 * TestBackend and create assets on the server side, either with the repository
 * AppDatabaseModule.getAssetsRepository returns or with TestBackend.insertAssets. They then run
 * app.initApplication or SyncRepository.sync and compare Room rows, server rows and the last-sync
 * time kept by the token manager. Server rows are looked up by the email signIn returns, and
 * assets are matched across both sides by localId.
 */
package com.dorvomex.assets.ld.data

import androidx.test.core.app.ApplicationProvider
import com.dorvomex.assets.ld.AssetsApplication
import com.dorvomex.assets.ld.MainActivity
import com.dorvomex.assets.ld.TestBackend
import com.dorvomex.assets.ld.TestBackend.waitUntil
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.repository.AssetsRepository
import com.dorvomex.assets.ld.data.repository.SyncResult
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Room mirrors the backend through SyncRepository (POST api/sync/incremental). */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * The server, database and token manager below are custom getters, so each access asks the
     * module again instead of holding one instance.
     */
    private val app = ApplicationProvider.getApplicationContext<AssetsApplication>()
    private val server get() = TestBackend.server
    private val db get() = AppDatabaseModule.getDatabase(app)
    private val tokens get() = ApiModule.getTokenManager(app)

    /**
     * Random id and localId on every call keep assets from different tests apart; createdAt and
     * updatedAt share one timestamp.
     */
    private fun newAsset(name: String) = Clock.System.now().let { now ->
        Asset(
            id = UUID.randomUUID().toString(), name = name, price = 100.0, purchaseDate = LocalDate(2024, 1, 1),
            createdAt = now, updatedAt = now, iconName = "icon_01", localId = UUID.randomUUID().toString()
        )
    }

    /**
     * Server rows are JSON objects; this collects their local_id strings so they can be compared
     * with Room's localId.
     */
    private fun serverLocalIds(email: String) = server.assets(email).map { it["local_id"]!!.jsonPrimitive.content }.toSet()

    @Test fun startUpSyncMirrorsTheServerAndASecondSyncSendsOnlyChanges() = runBlocking {
        val email = TestBackend.signIn(app)
        val remote = AppDatabaseModule.getAssetsRepository(app)
        val a = newAsset("台灯")
        val b = newAsset("椅子")
        remote.insertAsset(a)
        remote.insertAsset(b)
        // Polls until both assets are on the server, so the sync that follows has something to
        // pull.
        waitUntil { server.assets(email).size == 2 }

        // initApplication runs a sync; after it, a has a cloudRecordId in Room and b exists there.
        app.initApplication()
        assertNotNull(db.assetDao().getAssetByLocalId(a.localId)?.cloudRecordId)
        assertNotNull(db.assetDao().getAssetByLocalId(b.localId))
        // The sync just run stored this timestamp; it is the cutoff for the next incremental sync.
        val lastSyncAt = tokens.getLastSyncAt()!!
        // b's server updated_at is kept so that the end of the test can show the next sync left b
        // untouched.
        val unchangedStamp = server.assets(email).first { it["local_id"]!!.jsonPrimitive.content == b.localId }["updated_at"]

        // Only the row changed after lastSyncAt goes up on the next sync.
        val local = db.assetDao().getAssetByLocalId(a.localId)!!
        // Only the newer updatedAt makes this row eligible: a already has a cloudRecordId, so a
        // price change alone would not pass getAssetsNeedingSync's cutoff.
        db.assetDao().updateAsset(local.copy(price = 150.0, updatedAt = Clock.System.now()))
        assertEquals(listOf(a.localId), db.assetDao().getAssetsNeedingSync(kotlinx.datetime.Instant.parse(lastSyncAt)).map { it.localId })
        assertTrue(AppDatabaseModule.getSyncRepositoryPublic(app).sync() is SyncResult.Success)
        val rows = server.assets(email).associateBy { it["local_id"]!!.jsonPrimitive.content }
        assertEquals(150.0, rows.getValue(a.localId)["price"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // b's server timestamp is the same as before, so b was not sent again.
        assertEquals(unchangedStamp, rows.getValue(b.localId)["updated_at"])
    }

    @Test fun deletionsTravelBothWays() = runBlocking {
        val email = TestBackend.signIn(app)
        val remote = AppDatabaseModule.getAssetsRepository(app)
        val sync = AppDatabaseModule.getSyncRepositoryPublic(app)
        val gone = newAsset("旧手机")
        val kept = newAsset("新手机")
        TestBackend.insertAssets(app, gone, kept)
        waitUntil { server.assets(email).size == 2 }
        // forceFullSync pulls both server assets into Room whatever the stored last-sync time is.
        assertTrue(sync.sync(forceFullSync = true) is SyncResult.Success)

        // Deleted on the server: gone from Room on the next sync.
        remote.deleteAsset(remote.getAssetByLocalId(gone.localId)!!)
        assertTrue(sync.sync() is SyncResult.Success)
        assertNull(db.assetDao().getAssetByLocalId(gone.localId))

        // Deleted through the Room repository: its tombstone reaches the server as a deletion.
        AssetsRepository(db.assetDao(), db.extraCostDao(), db.deletedAssetDao())
            .deleteAsset(db.assetDao().getAssetByLocalId(kept.localId)!!)
        // The Room-side deletion above left a tombstone through deletedAssetDao; this sync uploads
        // it, and the server set ends up empty.
        assertTrue(sync.sync() is SyncResult.Success)
        assertEquals(emptySet<String>(), serverLocalIds(email))
    }

    /**
     * Signing in and then out leaves no token; sync must return Error and leave both the Room rows
     * and the stored last-sync time as they were.
     */
    @Test fun withoutLoginSyncIsAnErrorAndChangesNothing() = runBlocking {
        TestBackend.signIn(app)
        TestBackend.signOut(app)
        val before = db.assetDao().getAllAssetsSync()
        val lastSyncAt = tokens.getLastSyncAt()
        assertTrue(AppDatabaseModule.getSyncRepositoryPublic(app).sync() is SyncResult.Error)
        assertEquals(before, db.assetDao().getAllAssetsSync())
        assertEquals(lastSyncAt, tokens.getLastSyncAt())
    }

    @Test fun resumingTheActivityAfterInitApplicationStartsASync() = runBlocking {
        val email = TestBackend.signIn(app)
        app.initApplication()
        val later = newAsset("书架")
        AppDatabaseModule.getAssetsRepository(app).insertAsset(later)
        waitUntil { later.localId in serverLocalIds(email) }
        assertNull(db.assetDao().getAssetByLocalId(later.localId))

        // Resumed but never shown, so nothing but onResume can start this sync.
        Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        // waitUntil takes a plain Boolean lambda, so runBlocking wraps the suspend DAO call on
        // each poll.
        waitUntil { runBlocking { db.assetDao().getAssetByLocalId(later.localId) } != null }
    }
}
