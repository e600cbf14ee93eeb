/*
 * Retrofit calls that each take a full url, so the base url never applies; news comes back as a
 * raw body for XML parsing.
 */
package ru.calteto.box.data

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface Api {
    @GET
    fun getConfig(@Url url: String): Call<CoreData>

    @GET
    fun getITunesData(@Url url: String): Call<ITunesResponse>

    @GET
    fun getPlaylist(@Url url: String): Call<List<PlaylistItem>>

    @GET
    fun getNews(@Url url: String): Call<ResponseBody>
}
