package com.valbedex.appstore.data.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The system property appstore.api.base points runs and tests at another server, such as the
     * stand-in in stubs/.
     */
    private val BASE_URL = System.getProperty("appstore.api.base") ?: "https://admin.appstore.example/api/"

    /**
     * Every ApiService call resolves "." against BASE_URL, so all requests hit the api/ root and
     * differ only by the action query.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().apply {
            // Request bodies carry passwords and tokens, so only request lines are logged
            level = HttpLoggingInterceptor.Level.BASIC
        }).build())
        .build()

    val service: ApiService = retrofit.create(ApiService::class.java)
}
