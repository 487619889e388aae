/*
 * Retrofit declarations for the picture server: one call fetches pictures relative to a
 * client-held version, the other fetches only the current version number.
 */
package com.telrivio.core.api

import com.telrivio.core.api.responses.PicturesResponse
import com.telrivio.core.api.responses.PicturesVersionResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface TelriVioApi {

    @GET("api/pictures")
    fun getPictures(
        @Query("last_version") lastVersion: Long
    ): Observable<PicturesResponse>

    @GET("api/pictures/version")
    fun getPicturesVersion(): Observable<PicturesVersionResponse>
}
