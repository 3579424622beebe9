/*
 * Declares the Retrofit suspend calls for account access. Password login, WeChat login and
 * registration all return an AuthResponse, api/me reads and updates the signed-in user, and the
 * send-code and reset calls serve registration and password recovery.
 */
package com.dorvomex.assets.ld.data.api

import com.dorvomex.assets.ld.data.api.model.AuthResponse
import com.dorvomex.assets.ld.data.api.model.LoginRequest
import com.dorvomex.assets.ld.data.api.model.RegisterRequest
import com.dorvomex.assets.ld.data.api.model.ResetPasswordRequest
import com.dorvomex.assets.ld.data.api.model.ResetPasswordResponse
import com.dorvomex.assets.ld.data.api.model.SendCodeRequest
import com.dorvomex.assets.ld.data.api.model.SendCodeResponse
import com.dorvomex.assets.ld.data.api.model.UpdateUserRequest
import com.dorvomex.assets.ld.data.api.model.UserResponse
import com.dorvomex.assets.ld.data.api.model.WeChatLoginRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface AuthApi {
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    @POST("api/auth/wechat")
    suspend fun wechatLogin(@Body request: WeChatLoginRequest): AuthResponse

    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    @GET("api/me")
    suspend fun getCurrentUser(): UserResponse

    @PUT("api/me")
    suspend fun updateUser(@Body request: UpdateUserRequest): UserResponse

    @POST("api/register/send-code")
    suspend fun sendCode(@Body request: SendCodeRequest): SendCodeResponse

    /**
     * This path and the reset path below have no api/ prefix, so they resolve directly under the
     * base URL.
     */
    @POST("forgot/send-code")
    suspend fun sendForgotPasswordCode(@Body request: SendCodeRequest): SendCodeResponse

    @POST("forgot/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ResetPasswordResponse
}
