/*
 * Builds a single Retrofit client for TelriVioApi once, when the object is first accessed, and
 * forwards each call to it unchanged. Calls return RxJava 2 Observables whose JSON bodies Gson
 * maps onto the response classes.
 */
package com.telrivio.core.api

import com.telrivio.core.api.responses.PicturesResponse
import com.telrivio.core.api.responses.PicturesVersionResponse
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object TelriVioApiService {
    private val telriVioApi: TelriVioApi

    init {
        val logging = HttpLoggingInterceptor()
        // BODY level logs full request and response bodies, including headers.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        val httpClient = OkHttpClient.Builder().also {
            it.connectTimeout(120, TimeUnit.SECONDS)
            it.readTimeout(60, TimeUnit.SECONDS)
        }
        // The base URL can be overridden with the telrivio.api.url system property, which is read
        // once at initialization.
        val retrofit =
            Retrofit.Builder().baseUrl(System.getProperty("telrivio.api.url", "https://picture-server.example"))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        telriVioApi = retrofit.create(TelriVioApi::class.java)
    }

    fun getPictures(lastVersion: Long) : Observable<PicturesResponse> = telriVioApi.getPictures(lastVersion)

    fun getPicturesVersion() : Observable<PicturesVersionResponse> = telriVioApi.getPicturesVersion()
}
