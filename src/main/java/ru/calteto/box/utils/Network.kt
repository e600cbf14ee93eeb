/*
 * Runs a Retrofit call's blocking execute on the IO dispatcher, turning unsuccessful responses and
 * thrown exceptions into null.
 */
package ru.calteto.box.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call

/**
 * The body of the finished call, or null when it failed or was not successful.
 */
suspend fun <T> Call<T>.bodyOrNull(): T? = withContext(Dispatchers.IO) {
    try {
        execute().let { if (it.isSuccessful) it.body() else null }
    } catch (e: Exception) {
        null
    }
}
