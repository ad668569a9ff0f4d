/*
 * Handles the inline reply on chat notifications. It reads the typed text, loads the auth token
 * and the cached chat user from two MMKV stores, and wraps the text in a message object. The
 * message is then encrypted twice with the PubNub cipher and posted to the backend for the
 * conversation named in the channel extra. Control runs onReceive, then setUser, then
 * encryptMessage, then request, and encryptMessage relies on setUser having filled the user field
 * first. The HTTP call is queued, and a successful SEND_CHAT clears OneSignal notifications.
 */
package me.lordenia.virtualspace.modules.notification;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;

import me.lordenia.virtualspace.api.ApiClient;
import me.lordenia.virtualspace.api.ApiInterface;
import me.lordenia.virtualspace.helper.Filter;
import me.lordenia.virtualspace.helper.JSONConvertion;
import me.lordenia.virtualspace.helper.Util;
import me.lordenia.virtualspace.model.Message;
import me.lordenia.virtualspace.model.MessageRequest;
import me.lordenia.virtualspace.model.SendMessageRequest;
import me.lordenia.virtualspace.model.User;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationReceiver extends BroadcastReceiver {
  MMKV mmkv;

  private String userToken = null;

  String notificationId;
  User user;

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    if (remoteInput != null) {
      CharSequence message = remoteInput.getCharSequence("key_text_reply");

      // NotificationServiceExtension sets this extra for "new_message" pushes.
      String channel = intent.getStringExtra("channel");
      notificationId = intent.getStringExtra("notificationId");

      // Initialization has to come before opening any store, including the second store that
      // setUser opens.
      MMKV.initialize(context);
      mmkv = Util.getInstanceMMKV(context, "virtuslspace.android.Production");
      userToken = mmkv.decodeString("authToken");
      mmkv.close();

      // A reply from a notification that names no chat (showNotification's) has nowhere to go.
      if (userToken == null || channel == null) {
        return;
      }

      // Only a PubNubException from encryption is caught here.
      try {
        setUser(context);

        encryptMessage(message.toString(), channel);
      } catch (PubNubException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the cached user from JSON kept in the pubnub store. The string becomes a Bundle and
   * then a ReadableMap, and each known key is copied into a User with a nested Custom. The stored
   * JSON is expected to include a "custom" map.
   */
  private void setUser(Context context) {
    MMKV mmkvPubnubStorage = Util.getInstanceMMKV(context, "pubnubStore.Production");
    String json = mmkvPubnubStorage.decodeString("user");

    Bundle bundle = JSONConvertion.jsonStringToBundle(json);

    // The store is closed once read, because the JSON string already holds everything the
    // conversion needs.
    mmkvPubnubStorage.close();

    ReadableMap userMap = Arguments.fromBundle(bundle);

    user = new User();
    user.setId(userMap.getString("id"));
    user.setName(userMap.getString("name"));
    user.seteTag(userMap.getString("eTag"));
    user.setUpdated(userMap.getString("updated"));
    user.setProfileUrl(userMap.getString("profileUrl"));
    user.setEmail(userMap.getString("email"));
    user.setExternalId(userMap.getString("externalId"));

    User.Custom custom = new User.Custom();
    ReadableMap customMap = userMap.getMap("custom");
    custom.setAvailability(customMap.getString("availability"));
    custom.setPhone(customMap.getString("phone"));
    custom.setStatus(customMap.getString("status"));

    user.setCustom(custom);
  }

  /**
   * Builds the encrypted payload and sends it. The PubNub client is created only for its encrypt
   * method and is destroyed before the network call.
   */
  private void encryptMessage(String message, String channelText) throws PubNubException {

    PNConfiguration pubnubConfig = new PNConfiguration();
    pubnubConfig.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
    pubnubConfig.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
    // With random IVs turned off, the same plaintext and key always give the same ciphertext, and
    // readers must decrypt with the same setting.
    pubnubConfig.setUseRandomInitializationVector(false);

    PubNub pubnub = new PubNub(pubnubConfig);

    Gson gson = new Gson();
    Message messageData = new Message();
    MessageRequest messageRequest = new MessageRequest();

    messageData.setTempToken(Util.generateTempTimetoken());
    messageData.setUser(user);
    // The enum name is lower-cased, so TEXT becomes "text".
    messageData.setType(Filter.MessageType.TEXT.toString().toLowerCase());
    messageData.setText(message);

    // The first pass encrypts the message JSON alone. Its result is nested in a MessageRequest,
    // which is encrypted again, so the server receives a doubly encrypted string.
    String parsedMessage = pubnub.encrypt(gson.toJson(messageData), "YOUR_PUBNUB_CIPHER_KEY");

    // Any CR or LF characters in the encrypted text are stripped, so it is embedded as one line.
    messageRequest.setMessage(parsedMessage.replace("\n", "").replace("\r", ""));

    String parsedRequest = pubnub.encrypt(gson.toJson(messageRequest), "YOUR_PUBNUB_CIPHER_KEY");
    pubnub.destroy();

    ArrayList<String> newMsgList = new ArrayList<>();
    newMsgList.add(parsedRequest.replace("\n", "").replace("\r", ""));

    ArrayList<String> conversationIds = new ArrayList<>();
    // the conversation id is the part of the channel name after its type prefix
    String conversationId = channelText.contains("single") ? channelText.split("single-")[1] : channelText.split("group-")[1];
    // For example, "single-abc" gives "abc" and "group-42" gives "42". The test only looks for
    // "single", so any other channel is split on "group-".
    conversationIds.add(conversationId);

    SendMessageRequest messageRequestBody = new SendMessageRequest(newMsgList, conversationIds);

    ApiInterface apiInterface = ApiClient.getClient("https://api.chatapp.example/").create(ApiInterface.class);
    // Both conversation lists hold one entry each, so the batch endpoint receives a single message
    // for a single conversation.
    Call<ResponseBody> call = apiInterface.sendMultipleMessages("Bearer " + userToken, messageRequestBody);
    request(call, "SEND_CHAT");
  }


  //===============================REQUEST==============================
  public void request(Call<ResponseBody> call, String filter) {
    // Same outcome routing as in CommentReceiver: a non-2xx status or a body read error is a
    // failure, and an empty body counts as success.
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          if (!response.isSuccessful()) {
            onFailureRequest(response.code() + " " + response.message(), filter);
          } else if (response.body() == null) {
            onSuccessRequest("", filter);
          } else {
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
   * SEND_CHAT clears the notifications shown through OneSignal once the server accepts the
   * message.
   */
  public void onSuccessRequest(String json, String filter) throws PubNubException {
    switch (filter) {
      case "SEND_CHAT":
        OneSignal.clearOneSignalNotifications();
        break;
    }
  }

  public void onFailureRequest(String message, String filter) {

  }

}
