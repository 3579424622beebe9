/*
 * Declares the Retrofit suspend calls for categories, assets, asset images, wishlist items and
 * per-asset extra costs, using paths relative to the client's base URL. Reads use GET, and the
 * list reads take an optional updatedAfter filter. Creation uses POST, changes by id use PUT and
 * removal uses DELETE. Each call returns its parsed response body, and Retrofit throws
 * HttpException on a non-2xx status.
 */
package com.dorvomex.assets.ld.data.api

import com.dorvomex.assets.ld.data.api.model.AssetImagesResponse
import com.dorvomex.assets.ld.data.api.model.AssetImagesUploadResponse
import com.dorvomex.assets.ld.data.api.model.AssetResponse
import com.dorvomex.assets.ld.data.api.model.AssetUpsertRequest
import com.dorvomex.assets.ld.data.api.model.AssetUpsertResponse
import com.dorvomex.assets.ld.data.api.model.AssetsResponse
import com.dorvomex.assets.ld.data.api.model.CategoriesResponse
import com.dorvomex.assets.ld.data.api.model.CategoryUpdateRequest
import com.dorvomex.assets.ld.data.api.model.CategoryUpsertRequest
import com.dorvomex.assets.ld.data.api.model.CategoryUpsertResponse
import com.dorvomex.assets.ld.data.api.model.DeleteResponse
import com.dorvomex.assets.ld.data.api.model.ExtraCostUpsertRequest
import com.dorvomex.assets.ld.data.api.model.ExtraCostUpsertResponse
import com.dorvomex.assets.ld.data.api.model.ExtraCostsResponse
import com.dorvomex.assets.ld.data.api.model.UpdateResponse
import com.dorvomex.assets.ld.data.api.model.WishlistItemUpdateRequest
import com.dorvomex.assets.ld.data.api.model.WishlistItemUpsertRequest
import com.dorvomex.assets.ld.data.api.model.WishlistItemUpsertResponse
import com.dorvomex.assets.ld.data.api.model.WishlistResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface AssetsApi {
    /**
     * When updatedAfter is null, Retrofit omits the query parameter entirely, so the default call
     * sends no filter.
     */
    @GET("api/categories")
    suspend fun getCategories(
        @Query("updatedAfter") updatedAfter: String? = null
    ): CategoriesResponse

    @GET("api/assets")
    suspend fun getAssets(
        @Query("updatedAfter") updatedAfter: String? = null
    ): AssetsResponse

    @GET("api/assets/{id}")
    suspend fun getAssetById(@Path("id") id: Int): AssetResponse

    @POST("api/assets/{id}/images")
    @Multipart
    suspend fun uploadAssetImages(
        @Path("id") id: Int,
        @Part images: List<MultipartBody.Part>
    ): AssetImagesUploadResponse

    @GET("api/assets/{id}/images")
    suspend fun getAssetImages(@Path("id") id: Int): AssetImagesResponse

    @GET("api/wishlist")
    suspend fun getWishlist(
        @Query("updatedAfter") updatedAfter: String? = null
    ): WishlistResponse

    /**
     * Extra costs are fetched per asset, so refreshing them all needs one call per asset id.
     */
    @GET("api/assets/{id}/extra-costs")
    suspend fun getExtraCosts(
        @Path("id") id: Int,
        @Query("updatedAfter") updatedAfter: String? = null
    ): ExtraCostsResponse

    /**
     * PUT changes an existing category by id and returns a generic UpdateResponse, while
     * upsertCategory posts with no id in the path.
     */
    @PUT("api/categories/{id}")
    suspend fun updateCategory(
        @Path("id") id: Int,
        @Body category: CategoryUpdateRequest
    ): UpdateResponse

    @POST("api/categories")
    suspend fun upsertCategory(@Body category: CategoryUpsertRequest): CategoryUpsertResponse

    @DELETE("api/categories/{id}")
    suspend fun deleteCategory(@Path("id") id: Int): DeleteResponse

    @POST("api/assets")
    suspend fun upsertAsset(@Body asset: AssetUpsertRequest): AssetUpsertResponse

    @DELETE("api/assets/{id}")
    suspend fun deleteAsset(@Path("id") id: Int): DeleteResponse

    @POST("api/wishlist")
    suspend fun upsertWishlistItem(@Body item: WishlistItemUpsertRequest): WishlistItemUpsertResponse

    @PUT("api/wishlist/{id}")
    suspend fun updateWishlistItem(
        @Path("id") id: Int,
        @Body item: WishlistItemUpdateRequest
    ): UpdateResponse

    @DELETE("api/wishlist/{id}")
    suspend fun deleteWishlistItem(@Path("id") id: Int): DeleteResponse

    @POST("api/assets/{id}/extra-costs")
    suspend fun upsertExtraCost(
        @Path("id") id: Int,
        @Body extraCost: ExtraCostUpsertRequest
    ): ExtraCostUpsertResponse

    /**
     * Both ids are needed because each cost is addressed under its asset, and swapping them
     * targets a different resource.
     */
    @DELETE("api/assets/{assetId}/extra-costs/{costId}")
    suspend fun deleteExtraCost(
        @Path("assetId") assetId: Int,
        @Path("costId") costId: Int
    ): DeleteResponse
}
