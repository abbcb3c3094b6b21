/*
 * The outcome of a repository call: data, an error message, or loading.
 */
package com.ellenex.app.data.repository

sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    data class Error(val message: String) : Result<Nothing>()
    object Loading : Result<Nothing>()
}
