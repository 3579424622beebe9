/*
 * Checks the Room DAOs of AssetsDatabase against an in-memory database: the order each list query
 * returns rows in, which assets the sync query selects and which tombstones a delete removes. Each
 * test builds entities with the asset helper or plain constructors, inserts them inside
 * runBlocking and reads back through Flow.first() or suspend getters. Every test method gets its
 * own database, which the @After method closes.
 */
package com.dorvomex.assets.ld.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dorvomex.assets.ld.data.database.AssetsDatabase
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.DeletedAsset
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.data.model.WishlistItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RoomDaoTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts from an empty database;
     * allowMainThreadQueries lets the runBlocking calls on the test thread reach Room directly.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AssetsDatabase::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    /**
     * Fills every required Asset field with fixed values, with name equal to id so assertions can
     * map on either; updatedAt defaults to createdAt, and cloud becomes cloudRecordId, which stays
     * null unless given.
     */
    private fun asset(id: String, createdAt: Long, updatedAt: Long = createdAt, cloud: String? = null) = Asset(
        id = id, name = id, price = 10.0, purchaseDate = LocalDate(2024, 1, 1),
        createdAt = Instant.fromEpochMilliseconds(createdAt), updatedAt = Instant.fromEpochMilliseconds(updatedAt),
        iconName = "icon_01", localId = "local-$id", cloudRecordId = cloud
    )

    @Test fun assetsComeBackNewestFirstAndSyncSelectionIsRight() = runBlocking {
        val dao = db.assetDao()
        dao.insertAsset(asset("old", 1_000, cloud = "1"))
        dao.insertAsset(asset("new", 3_000, cloud = "2"))
        dao.insertAsset(asset("unsent", 2_000))
        // The rows were inserted as old, new, unsent, but come back by createdAt descending: 3000
        // (new), 2000 (unsent), 1000 (old).
        assertEquals(listOf("new", "unsent", "old"), dao.getAllAssets().first().map { it.id })

        dao.updateAsset(dao.getAssetById("old")!!.copy(updatedAt = Instant.fromEpochMilliseconds(5_000)))
        // With a 4000 cutoff, "old" is picked because its updatedAt is now 5000, and "unsent" is
        // picked at 2000 because it has no cloudRecordId; "new" has both a cloud id and updatedAt
        // 3000, so it is left out.
        val needing = dao.getAssetsNeedingSync(Instant.fromEpochMilliseconds(4_000)).map { it.id }.toSet()
        assertEquals(setOf("old", "unsent"), needing)
    }

    @Test fun tombstonesAreDeletedByLocalId() = runBlocking {
        val dao = db.deletedAssetDao()
        dao.insertDeletedAsset(DeletedAsset("a", Instant.fromEpochMilliseconds(1)))
        dao.insertDeletedAsset(DeletedAsset("a", Instant.fromEpochMilliseconds(2)))
        dao.insertDeletedAsset(DeletedAsset("b", Instant.fromEpochMilliseconds(3)))
        // Whether the second "a" insert adds a row or replaces the first, deleting by local id "a"
        // must leave only "b".
        dao.deleteDeletedAssets(listOf("a"))
        assertEquals(listOf("b"), dao.getAllDeletedAssets().map { it.localId })
    }

    @Test fun extraCostsOldestFirstAndWishlistNewestFirst() = runBlocking {
        val dao = db.extraCostDao()
        // The second constructor argument is the asset id that getExtraCostsByAssetId filters on,
        // so c2 on "y" drops out and the two "x" costs come back by date ascending: February
        // "early" before May "late".
        dao.insertExtraCost(ExtraCost("c1", "x", "late", 1.0, LocalDate(2024, 5, 1)))
        dao.insertExtraCost(ExtraCost("c2", "y", "other", 1.0, LocalDate(2024, 1, 1)))
        dao.insertExtraCost(ExtraCost("c3", "x", "early", 1.0, LocalDate(2024, 2, 1)))
        assertEquals(listOf("early", "late"), dao.getExtraCostsByAssetId("x").first().map { it.name })

        val wishes = db.wishlistDao()
        // All three items share createdAt 0, so only their dates set the order: June, May, March,
        // newest first.
        for ((id, month) in listOf("march" to 3, "june" to 6, "may" to 5)) {
            wishes.insertWishlistItem(WishlistItem(id, id, 1.0, "", LocalDate(2024, month, 1), Instant.fromEpochMilliseconds(0), localId = id))
        }
        assertEquals(listOf("june", "may", "march"), wishes.getAllWishlistItems().first().map { it.id })
    }
}
