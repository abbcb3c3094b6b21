/*
 * Retrofit endpoint that fetches the update offer as an UpdateInfo.
 */
package com.ellenex.app.data.api

import com.ellenex.app.UpdateInfo
import retrofit2.http.GET

interface ConfigApiService {
    @GET("api/update")
    suspend fun getUpdateInfo(): UpdateInfo
}
