/*
 * Lists every navigation destination as a sealed object holding its route pattern. Patterns with a
 * placeholder are registered as they are, while navigation calls use createRoute to put a real id
 * where the placeholder stands.
 */
package com.dorvomex.assets.ld.navigation

/**
 * 导航路由
 *
 * Routes with an argument carry it as a path segment ({assetId}, {wishlistId}); the destinations
 * read it back from the entry's arguments as a string.
 */
sealed class NavRoutes(val route: String) {
    // 底部导航的四个主页面
    object Home : NavRoutes("home")
    object Statistics : NavRoutes("statistics")
    object Wishlist : NavRoutes("wishlist")
    object Profile : NavRoutes("profile")

    // 资产
    object AddAsset : NavRoutes("add_asset")
    object AssetDetail : NavRoutes("asset_detail/{assetId}") {
        /**
         * The id goes into the path unescaped, so it must not contain a slash; createRoute("7")
         * gives "asset_detail/7".
         */
        fun createRoute(assetId: String) = "asset_detail/$assetId"
    }
    object EditAsset : NavRoutes("edit_asset/{assetId}") {
        fun createRoute(assetId: String) = "edit_asset/$assetId"
    }
    object CategoryManagement : NavRoutes("category_management")
    object Search : NavRoutes("search")

    // 心愿单
    object AddWishlist : NavRoutes("add_wishlist")
    object EditWishlist : NavRoutes("edit_wishlist/{wishlistId}") {
        /**
         * Same pattern as AssetDetail; EditWishlistRoute reads the id back under the key
         * wishlistId.
         */
        fun createRoute(wishlistId: String) = "edit_wishlist/$wishlistId"
    }
    object WishlistDetail : NavRoutes("wishlist_detail/{wishlistId}") {
        fun createRoute(wishlistId: String) = "wishlist_detail/$wishlistId"
    }

    // 账号
    object Login : NavRoutes("login")
    object ForgotPassword : NavRoutes("forgot_password")
    object AccountInfo : NavRoutes("account_info")
    object MembershipPayment : NavRoutes("membership_payment")

    // 设置与关于
    object AboutUs : NavRoutes("about_us")
    object ExperiencePlan : NavRoutes("experience_plan")
    object AdvancedSettings : NavRoutes("advanced_settings")
    object CustomSettings : NavRoutes("custom_settings")
}
