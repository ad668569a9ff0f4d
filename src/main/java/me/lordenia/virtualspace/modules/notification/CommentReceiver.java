/*
 * Handles the inline reply on task-comment notifications. It takes the typed text from the
 * RemoteInput results, reads the auth token from MMKV, and posts the text as a comment on the task
 * named by the taskId extra. The POST is queued through Retrofit. request sends each outcome to
 * onSuccessRequest or onFailureRequest together with a filter tag, and a successful CREATE_COMMENT
 * clears the app's OneSignal notifications.
 */
package me.lordenia.virtualspace.modules.notification;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.onesignal.OneSignal;
import com.pubnub.api.PubNubException;
import com.tencent.mmkv.MMKV;

import me.lordenia.virtualspace.api.ApiClient;
import me.lordenia.virtualspace.api.ApiInterface;
import me.lordenia.virtualspace.helper.Util;
import me.lordenia.virtualspace.model.CreateCommentRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentReceiver extends BroadcastReceiver {
  MMKV mmkv;

  private String userToken = null;

  String notificationId;

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    // Null results mean the broadcast carries no typed reply, so nothing is sent.
    if (remoteInput != null) {
      CharSequence message = remoteInput.getCharSequence("key_text_reply");

      String taskId = intent.getStringExtra("taskId");
      notificationId = intent.getStringExtra("notificationId");

      // MMKV must be initialized before getInstanceMMKV opens a store.
      MMKV.initialize(context);
      mmkv = Util.getInstanceMMKV(context, "virtuslspace.android.Production");
      userToken = mmkv.decodeString("authToken");
      // The token is copied into a field before the store is closed, so send can still use it.
      mmkv.close();

      // Without a token no authorized request can be made, so the reply is dropped.
      if (userToken == null) {
        return;
      }

      send(message.toString(), taskId);
    }
  }

  /**
   * Wraps the reply text in a single-comment request and posts it for taskId, using the stored
   * token as a Bearer header.
   */
  private void send(String message, String taskId) {
    CreateCommentRequest.Comment comment = new CreateCommentRequest.Comment();
    comment.setText(message);

    CreateCommentRequest request = new CreateCommentRequest(comment);

    ApiInterface apiInterface = ApiClient.getClient("https://api.chatapp.example/").create(ApiInterface.class);
    Call<ResponseBody> call = apiInterface.createComment("Bearer " + userToken, request, taskId);
    request(call, "CREATE_COMMENT");
  }

  //===============================REQUEST==============================
  public void request(Call<ResponseBody> call, String filter) {
    // enqueue runs the call off the calling thread and invokes the callback later. A non-2xx
    // status goes to the failure path as "code message", for example "404 Not Found". A success
    // with no body counts as success with "".
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          if (!response.isSuccessful()) {
            onFailureRequest(response.code() + " " + response.message(), filter);
          } else if (response.body() == null) {
            onSuccessRequest("", filter);
          } else {
            // Reading the body bytes can throw an IOException. The catch below turns that into a
            // failure call.
            String jsonString = new String(response.body().bytes());
            onSuccessRequest(jsonString, filter);
          }
        } catch (Exception e) {
          e.printStackTrace();
          onFailureRequest(e.getMessage(), filter);
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        onFailureRequest(t.getMessage(), filter);
      }
    });
  }

  /**
   * Only the CREATE_COMMENT tag has an effect: it clears the notifications OneSignal has shown.
   * Any other tag does nothing.
   */
  public void onSuccessRequest(String json, String filter) throws PubNubException {
    switch (filter) {
      case "CREATE_COMMENT":
        OneSignal.clearOneSignalNotifications();
        break;
    }
  }

  public void onFailureRequest(String message, String filter) {
  }

}
