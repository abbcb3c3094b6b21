/*
 * Retrofit endpoints for TMDB discover and for find by external id, with the response wrappers
 * that Gson fills.
 */
package com.ellenex.app.data.api

import com.ellenex.app.data.model.Movie
import com.ellenex.app.data.model.TmdbMovie
import com.google.gson.annotations.SerializedName
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface TmdbApiService {
    /** certification takes several ratings joined with '|'. */
    @GET("discover/movie")
    suspend fun discoverMovies(
        @Query("sort_by") sortBy: String,
        @Query("certification_country") certificationCountry: String,
        @Query("certification") certification: String
    ): DiscoverResponse

    /**
     * external_source names the kind of id; PosterRepository passes imdb_id.
     */
    @GET("find/{imdb_id}")
    suspend fun findByImdbId(
        @Path("imdb_id") imdbId: String,
        @Query("external_source") externalSource: String
    ): FindResponse
}

data class DiscoverResponse(@SerializedName("results") val results: List<Movie>)

/**
 * movie_results holds the matches; PosterRepository uses only the first.
 */
data class FindResponse(@SerializedName("movie_results") val movieResults: List<TmdbMovie>)
