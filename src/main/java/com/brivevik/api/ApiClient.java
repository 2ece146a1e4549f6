package com.brivevik.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    // The system property server.url points a local run at another server, such as the stand-in.
    private static final String BASE_URL = "https://m.sample-school.example";

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("server.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
