/*
 * Declares the Retrofit endpoints the app calls for chat messages, presigned upload data, a
 * multipart upload, tasks, comments and section lists. Every method returns Call<ResponseBody>, so
 * callers parse the raw body themselves, and most pass the bearer string as the Authorization
 * header.
 */
package me.lordenia.virtualspace.api;

import me.lordenia.virtualspace.model.CreateCommentRequest;
import me.lordenia.virtualspace.model.CreateTaskRequest;
import me.lordenia.virtualspace.model.SendMessageRequest;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {
    /**
     * Fixed header sent with the JSON body serialized from SendMessageRequest.
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/v2/chats/multiple")
    Call<ResponseBody> sendMultipleMessages(@Header("Authorization") String BearerToken, @Body SendMessageRequest body);

    @GET("presign")
    Call<ResponseBody> presign(@Header("Authorization") String BearerToken, @Query("filename") String filename);

    @Multipart
    @POST("/")
    Call<ResponseBody> uploadAws(
            @Part("key") RequestBody key,
            @Part("policy") RequestBody policy,
            @Part("x-amz-server-side-encryption") RequestBody xamzserversideencryption,
            @Part("x-amz-credential") RequestBody xamzcredential,
            @Part("x-amz-algorithm") RequestBody xamzalgorithm,
            @Part("x-amz-date") RequestBody xamzdate,
            @Part("x-amz-signature") RequestBody xamzsignature,
            @Part("file") RequestBody file
    );

    @POST("api/v2/tasks")
    Call<ResponseBody> createTask(@Header("Authorization") String BearerToken, @Body CreateTaskRequest body);

    @GET("api/v1/projects/{projectId}/sections")
    Call<ResponseBody> getSectionList(@Header("Authorization") String BearerToken, @Path("projectId") String projectId);

    /**
     * The menu query is fixed in the path, so no query parameter is taken.
     */
    @GET("api/v1/sections?menu=my_tasks")
    Call<ResponseBody> getSectionListByMyProject(@Header("Authorization") String BearerToken);

    @POST("api/v2/tasks/{taskId}/comments")
    Call<ResponseBody> createComment(@Header("Authorization") String BearerToken, @Body CreateCommentRequest body, @Path("taskId") String taskId);
}
