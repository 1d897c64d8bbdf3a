/*
 * Declares the Retrofit calls of the server API. All of them go to the base URL itself, because
 * "." resolves to it: a base ending in /api/ gives /api/?action=…, and the action query parameter
 * picks the operation. GET calls send their arguments as query parameters, while POST calls put
 * action in the query and a request object in the body. Each suspend call returns Response, so a
 * non-2xx status comes back as a value to check, not an exception, while network failures still
 * throw.
 */
package com.valbedex.appstore.data.api

import com.valbedex.appstore.data.model.ApiResponse
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.data.model.BlogPost
import com.valbedex.appstore.data.model.DeleteUserRequest
import com.valbedex.appstore.data.model.LoginRequest
import com.valbedex.appstore.data.model.PasswordResetConfirmRequest
import com.valbedex.appstore.data.model.PasswordResetRequest
import com.valbedex.appstore.data.model.PublisherResponse
import com.valbedex.appstore.data.model.RegisterRequest
import com.valbedex.appstore.data.model.Review
import com.valbedex.appstore.data.model.TwoFactorDisableRequest
import com.valbedex.appstore.data.model.TwoFactorEnableRequest
import com.valbedex.appstore.data.model.TwoFactorSecretResponse
import com.valbedex.appstore.data.model.UpdateUserRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * Because action comes first and has a default, callers name later arguments, as in
     * getApps(category = "games"); a positional getApps("games") would send "games" as action. A
     * null category is left out of the query.
     */
    @GET(".")
    suspend fun getApps(
        @Query("action") action: String = "apps",
        @Query("category") category: String? = null
    ): Response<ApiResponse<App>>

    @GET(".")
    suspend fun getApp(
        @Query("action") action: String = "app",
        @Query("package") packageName: String
    ): Response<ApiResponse<App>>

    /**
     * Sends device_id with the package and gets back the same ApiResponse<App> wrapper as getApp.
     */
    @GET(".")
    suspend fun downloadApp(
        @Query("action") action: String = "download",
        @Query("package") packageName: String,
        @Query("device_id") deviceId: String
    ): Response<ApiResponse<App>>

    /**
     * The body object is serialized by the Gson converter set in ApiClient; the reply's data is
     * untyped Any.
     */
    @POST(".")
    suspend fun confirmInstall(
        @Query("action") action: String = "confirm_install",
        @Body request: ConfirmInstallRequest
    ): Response<ApiResponse<Any>>

    /**
     * Paging is by offset. The defaults send action=posts&limit=20&offset=0, and the next page
     * uses offset = 20. A null publisherId leaves publisher_id out.
     */
    @GET(".")
    suspend fun getPosts(
        @Query("action") action: String = "posts",
        @Query("publisher_id") publisherId: Int? = null,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Response<ApiResponse<BlogPost>>

    /**
     * This call and getMaintenanceMode take only action and return their own response types, not
     * the ApiResponse wrapper.
     */
    @GET(".")
    suspend fun getSplashScreen(
        @Query("action") action: String = "splash_screen"
    ): Response<SplashScreenResponse>

    @GET(".")
    suspend fun getPublisher(
        @Query("action") action: String = "publisher",
        @Query("publisher_id") publisherId: Int
    ): Response<PublisherResponse>

    @GET(".")
    suspend fun checkUpdates(
        @Query("action") action: String = "check_update",
        @Query("device_id") deviceId: String
    ): Response<ApiResponse<Any>>

    @GET(".")
    suspend fun getMaintenanceMode(
        @Query("action") action: String = "maintenance_mode"
    ): Response<MaintenanceResponse>

    /**
     * Reviews are looked up by numeric app_id, while getApp and downloadApp use the package name.
     */
    @GET(".")
    suspend fun getReviews(
        @Query("action") action: String = "reviews",
        @Query("app_id") appId: Int
    ): Response<ApiResponse<Review>>

    /**
     * Adding a review replies with ApiResponse<App>, not Any.
     */
    @POST(".")
    suspend fun addReview(
        @Query("action") action: String = "review",
        @Body review: ReviewRequest
    ): Response<ApiResponse<App>>

    @POST(".")
    suspend fun deleteReview(
        @Query("action") action: String = "delete_review",
        @Body request: DeleteReviewRequest
    ): Response<ApiResponse<Any>>

    /**
     * Register and login carry their data only in the JSON body, not the query string, and return
     * their own response types.
     */
    @POST(".")
    suspend fun register(
        @Query("action") action: String = "register",
        @Body request: RegisterRequest
    ): Response<RegisterResponse>

    @POST(".")
    suspend fun login(
        @Query("action") action: String = "login",
        @Body request: LoginRequest
    ): Response<LoginResponse>

    /**
     * Requesting a reset and resetPassword are separate actions with separate body types, and both
     * reply with ApiResponse<Any>.
     */
    @POST(".")
    suspend fun requestPasswordReset(
        @Query("action") action: String = "request_password_reset",
        @Body request: PasswordResetRequest
    ): Response<ApiResponse<Any>>

    @POST(".")
    suspend fun resetPassword(
        @Query("action") action: String = "reset_password",
        @Body request: PasswordResetConfirmRequest
    ): Response<ApiResponse<Any>>

    @POST(".")
    suspend fun createSupportWebToken(
        @Query("action") action: String = "create_support_web_token",
        @Body request: SupportWebTokenRequest
    ): Response<SupportWebTokenResponse>

    /**
     * These user-scoped GET calls put user_id and device_id in the URL query; updateUser and the
     * other POST calls send theirs in the body.
     */
    @GET(".")
    suspend fun getNotifications(
        @Query("action") action: String = "get_notifications",
        @Query("user_id") userId: Int,
        @Query("device_id") deviceId: String
    ): Response<NotificationsResponse>

    @GET(".")
    suspend fun getUserProfile(
        @Query("action") action: String = "user_profile",
        @Query("user_id") userId: Int,
        @Query("device_id") deviceId: String
    ): Response<UserResponse>

    @POST(".")
    suspend fun updateUser(
        @Query("action") action: String = "update_user",
        @Body request: UpdateUserRequest
    ): Response<UserResponse>

    @POST(".")
    suspend fun getUserByYandexToken(
        @Query("action") action: String = "get_user_by_yandex_token",
        @Body request: YandexAppTokenRequest
    ): Response<UserResponse>

    @POST(".")
    suspend fun createYandexLinkToken(
        @Query("action") action: String = "create_yandex_link_token",
        @Body request: YandexLinkTokenRequest
    ): Response<YandexLinkTokenResponse>

    @POST(".")
    suspend fun deleteUser(
        @Query("action") action: String = "delete_user",
        @Body request: DeleteUserRequest
    ): Response<ApiResponse<Any>>

    /**
     * Generating the secret is a GET with user_id and device_id. Enabling and disabling are POSTs
     * whose request bodies the caller builds.
     */
    @GET(".")
    suspend fun generate2faSecret(
        @Query("action") action: String = "generate_2fa_secret",
        @Query("user_id") userId: Int,
        @Query("device_id") deviceId: String
    ): Response<TwoFactorSecretResponse>

    @POST(".")
    suspend fun enable2fa(
        @Query("action") action: String = "enable_2fa",
        @Body request: TwoFactorEnableRequest
    ): Response<ApiResponse<Any>>

    @POST(".")
    suspend fun disable2fa(
        @Query("action") action: String = "disable_2fa",
        @Body request: TwoFactorDisableRequest
    ): Response<ApiResponse<Any>>

    /**
     * The complaint goes in the body, with action=create_app_complaint in the query.
     */
    @POST(".")
    suspend fun createAppComplaint(
        @Query("action") action: String = "create_app_complaint",
        @Body request: AppComplaintRequest
    ): Response<ApiResponse<Any>>
}
