/*
 * Builds, once per process, the Retrofit client for a multipart upload endpoint and hands the same
 * instance to every caller. The base URL is read from the system property only when the first
 * instance is made, so setting it later has no effect.
 */
package com.belvabex.jtzmanager2024.network;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The upload service on the app's own site. The system property "jtzmanager.baseUrl" points it
 * elsewhere.
 */
public class ApiClient {
    private static final String BASE_URL = "https://photo-portal.example/app/";

    private static Service instance;

    public interface Service {
        @Multipart
        @POST("upload.php")
        Call<UploadResponse> uploadMultipleImages(@Part("uniqueID") RequestBody uniqueID,
                                                  @Part("vinCode") RequestBody vinCode,
                                                  @Part("changedImagesOnServer") RequestBody changedImagesOnServer,
                                                  @Part("pickUrl") RequestBody pickUrl,
                                                  @Part("configDealerID") RequestBody configDealerID,
                                                  @Part List<MultipartBody.Part> images);
    }

    /**
     * Synchronized so concurrent first calls build only one client.
     */
    public static synchronized Service getInstance() {
        if (instance == null) {
            // Retrofit requires the base URL to end in "/"; "upload.php" then resolves under it,
            // so a base ending in /app/ posts to /app/upload.php.
            instance = new Retrofit.Builder()
                    .baseUrl(System.getProperty("jtzmanager.baseUrl", BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Service.class);
        }
        return instance;
    }
}
