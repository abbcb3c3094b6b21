/*
 * Retrofit endpoint for the current weather by place name and unit system.
 */
package com.ellenex.app.data.api

import com.ellenex.app.data.model.WeatherResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface WeatherApiService {
    /** units is "metric" or "imperial". */
    @GET("weather")
    suspend fun getCurrentWeather(
        @Query("q") location: String,
        @Query("units") units: String
    ): WeatherResponse
}
