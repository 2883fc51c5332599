/*
 * Declares the Retrofit HTTP calls the SDK makes for users, tokens, location updates and trips.
 * Most calls take User-Agent, Host and Authorization as per-call headers and return a raw
 * ResponseBody for the caller to parse. createTrip, getTripSummaryByUrl and getTrip are instead
 * decoded by the configured converter into CreateTrip, TripSummary and GetTrip. Methods with an
 * @Url parameter get their whole target from the caller.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.models.createtrip.CreateTrip;
import com.valnetia.sdk.models.gettrip.GetTrip;
import com.valnetia.sdk.models.tripsummary.TripSummary;

import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface RoamTripApi {

    /**
     * createUser and updateUser use the same POST path with identical parameters, so only the body
     * sent tells them apart.
     */
    @Headers("Content-Type: application/json")
    @POST("/v3/user/")
    Call<ResponseBody> createUser(@Header("User-Agent") String userAgent,
                                  @Header("Host") String host,
                                  @Header("Authorization") String authorization,
                                  @Body RequestBody params);

    @Headers("Content-Type: application/json")
    @POST("/v3/user/")
    Call<ResponseBody> updateUser(@Header("User-Agent") String userAgent,
                                  @Header("Host") String host,
                                  @Header("Authorization") String authorization,
                                  @Body RequestBody params);


    /**
     * Sends the device identity as query parameters and the device UUID as a header; the token
     * variant below adds only a Device-Token header. Retrofit leaves out any query parameter or
     * header whose value is null.
     */
    @GET("/v3/user/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> getUser(@Header("User-Agent") String userAgent,
                               @Header("Host") String host,
                               @Header("Authorization") String authorization,
                               @Header("Device-Uuid") String device_uuid,
                               @Query("user_id") String userId,
                               @Query("brand") String brand,
                               @Query("model") String model,
                               @Query("os_version") String os_version,
                               @Query("sdk_version") String sdk_version);


    @GET("/v3/user/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> getUserWithDeviceToken(@Header("User-Agent") String userAgent,
                                              @Header("Host") String host,
                                              @Header("Authorization") String authorization,
                                              @Header("Device-Uuid") String device_uuid,
                                              @Header("Device-Token") String device_token,
                                              @Query("user_id") String userId,
                                              @Query("brand") String brand,
                                              @Query("model") String model,
                                              @Query("os_version") String os_version,
                                              @Query("sdk_version") String sdk_version);

    @Headers("Content-Type: application/json")
    @POST("/v3/user/logout/")
    Call<ResponseBody> logoutUser(@Header("User-Agent") String userAgent,
                                  @Header("Host") String host,
                                  @Header("Authorization") String authorization,
                                  @Body RequestBody params);

    /**
     * The only call here without an Authorization header.
     */
    @Headers("Content-Type: application/json")
    @POST("/v3/user/token/")
    Call<ResponseBody> refreshToken(@Header("User-Agent") String userAgent,
                                    @Header("Host") String host,
                                    @Body RequestBody params);

    @GET("/v3/user/ctr/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> getUserCtr(@Header("User-Agent") String userAgent,
                                  @Header("Host") String host,
                                  @Header("Authorization") String authorization,
                                  @Query("campaign_log_id") String campaignLogId);

    @Headers("Content-Type: application/json")
    @POST("/v3/location/update/")
    Call<ResponseBody> updateLocation(@Header("User-Agent") String userAgent,
                                      @Header("Host") String host,
                                      @Header("Authorization") String authorization,
                                      @Body RequestBody params);

    /**
     * The body is a plain map, such as the one buildRouteMap returns, and the converter serializes
     * it. The response is decoded straight into CreateTrip.
     */
    @Headers("Content-Type: application/json")
    @POST("/v3/trips/v2/create/")
    Call<CreateTrip> createTrip(@Header("User-Agent") String userAgent,
                                @Header("Host") String host,
                                @Header("Authorization") String authorization,
                                @Body HashMap<String, Object> params);

    @GET
    @Headers("Content-Type: application/json")
    Call<TripSummary> getTripSummaryByUrl(@Header("User-Agent") String userAgent,
                                          @Header("Host") String host,
                                          @Header("Authorization") String authorization,
                                          @Url String url);

    /**
     * Unlike the other calls, no Host header is passed here. The result is a raw body of the kind
     * parseSyncStatus reads.
     */
    @GET
    @Headers("Content-Type: application/json")
    Call<ResponseBody> getTripSyncStatus(@Header("User-Agent") String userAgent,
                              @Header("Authorization") String authorization,
                              @Url String path);

    @Headers("Content-Type: application/json")
    @POST("/v3/trips/")
    Call<ResponseBody> uploadTrips(@Header("User-Agent") String userAgent,
                                   @Header("Host") String host,
                                   @Header("Authorization") String authorization,
                                   @Body RequestBody tripEvents);


    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path. A body
     * such as buildSyncBody produces fits its RequestBody parameter.
     */
    @Headers("Content-Type: application/json")
    @POST("v3/trips/v2/sync/")
    Call<ResponseBody> syncTrip(@Header("User-Agent") String userAgent,
                                @Header("Host") String host,
                                @Header("Authorization") String authorization,
                                @Body RequestBody tripEvents);

    /**
     * A generic GET to any URL the caller gives, returning the raw body for the caller to parse.
     */
    @GET
    @Headers("Content-Type: application/json")
    Call<ResponseBody> getFromUrl(@Header("User-Agent") String userAgent,
                                  @Header("Host") String host,
                                  @Header("Authorization") String authorization,
                                  @Url String url);

    @GET
    @Headers("Content-Type: application/json")
    Call<GetTrip> getTrip(@Header("User-Agent") String userAgent,
                          @Header("Host") String host,
                          @Header("Authorization") String authorization,
                          @Url String path);


}
