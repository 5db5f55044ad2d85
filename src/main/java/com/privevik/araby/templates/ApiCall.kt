/*
 * Retrofit GET to services/rest/, with each map entry becoming a query parameter.
 */
package com.privevik.araby.templates

import java.util.HashMap
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface ApiCall {
    @GET("services/rest/")
    fun idPhotos(@QueryMap filter: HashMap<String, String>):Call<String>
}
