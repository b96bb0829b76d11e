/*
 * Declares the suspend Retrofit calls to the remote server: a form-encoded login that posts
 * credentials and returns the body as text, and a sync request that sends rid and parses the reply
 * as MainData.
 */
package me.fenroro.qb_remote.service

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @FormUrlEncoded
    @POST("api/v2/auth/login")
    suspend fun login(@Field("username") username: String?, @Field("password") password: String?): String


    @GET("api/v2/sync/maindata")
    suspend fun fetchMainData(@Query("rid") rid: Int): MainData

}
