/*
 * Declares the Retrofit calls the app makes to one server script, /notiExec.asp, where the mode
 * value and the set of parameters tell the requests apart. Every call sends the same Accept and
 * User-Agent headers and decodes the reply into a Users object. Three calls post form-encoded
 * fields, while getUserID puts mode and mobile in the query string of a GET.
 */
package com.brivevik.api;

import com.brivevik.models.Users;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * Posts the mobile number, user id, token and device together; the leading slash makes the
     * path resolve from the host root of the base URL, not from any base path.
     */
    @Headers({"Accept: application/app.sample-school.example", "User-Agent: Android"})
    @FormUrlEncoded
    @POST("/notiExec.asp")
    Call<Users> sendData(
            @Field("mode") String mode,
            @Field("mobile") String mobile,
            @Field("userId") String userId,
            @Field("token") String token,
            @Field("device") String device
    );

    @Headers({"Accept: application/app.sample-school.example", "User-Agent: Android"})
    @GET("/notiExec.asp")
    Call<Users> getUserID(
            @Query("mode") String mode,
            @Query("mobile") String mobile
    );

    /**
     * Sends only the user id and token, leaving it to the mode value to say what the server does
     * with them.
     */
    @Headers({"Accept: application/app.sample-school.example", "User-Agent: Android"})
    @FormUrlEncoded
    @POST("/notiExec.asp")
    Call<Users> useData(
            @Field("mode") String mode,
            @Field("userId") String userId,
            @Field("token") String token
    );

    /**
     * Like useData, but also names one pushed message through its push_idx field.
     */
    @Headers({"Accept: application/app.sample-school.example", "User-Agent: Android"})
    @FormUrlEncoded
    @POST("/notiExec.asp")
    Call<Users> pushData(
            @Field("mode") String mode,
            @Field("userId") String userId,
            @Field("token") String token,
            @Field("push_idx") String pushIDX
    );


}
