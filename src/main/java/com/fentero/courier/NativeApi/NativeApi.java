/*
 * Sends authenticated JSON POST requests through OkHttp using one shared, stateful instance.
 * Callers chain createRequestBody, then buildRequest, which reads the stored body, then build to
 * create the client, and finally makeCall. Each step overwrites the fields left by the previous
 * caller.
 */
package com.fentero.courier.NativeApi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NativeApi {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static NativeApi instance = null;
    private OkHttpClient client;
    private RequestBody requestBody;
    private Request request;

    private NativeApi(){
    }

    public static NativeApi getInstance(){
        if(instance == null){
            instance = new NativeApi();
        }
        return instance;
    }

    public NativeApi createRequestBody(String body){
        requestBody = RequestBody.create(JSON, body);
        return this;
    }

    public NativeApi buildRequest(String token, String url){
        request = new Request.Builder()
                .header("Authorization", "Bearer " + token)
                .url(url).post(this.requestBody)
                .build();
        return this;
    }

    public NativeApi build(){
        // Connect, read and write are each limited to 3000 ms, so a slow server ends the call with
        // an IOException.
        client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        return this;
    }

    public Response makeCall(){
        // On an IOException, such as a timeout, the stack trace is printed and null is returned,
        // so callers must check for null.
        try {
            return client.newCall(this.request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
