/*
 * Lets the user pick one or more chats from locally stored conversation data and send them content
 * handed over by another app. onCreate reads a login token from MMKV, builds the chat list from
 * stored spaces and user JSON, and wires search, selection and the send button. On send, the
 * intent extras decide the message kind: text is encrypted and posted at once, while image, PDF,
 * video and audio first request presigned upload fields, upload the file, record the file id and
 * then encrypt and post. Each asynchronous response is routed by a step name through
 * onSuccessRequest, chaining GET_PRESIGN, UPLOAD_AWS and SEND_CHAT. The fields message,
 * messageRequest, realPath, presign and channelIds carry state across these callbacks.
 */
package me.lordenia.virtualspace.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.tencent.mmkv.MMKV;
import com.workfort.linkpreview.LinkData;
import com.workfort.linkpreview.LinkPreview;
import com.workfort.linkpreview.callback.LinkViewCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lordenia.virtualspace.R;
import me.lordenia.virtualspace.adapter.ChatAdapter;
import me.lordenia.virtualspace.api.ApiClient;
import me.lordenia.virtualspace.api.ApiInterface;
import me.lordenia.virtualspace.helper.FileHelper;
import me.lordenia.virtualspace.helper.Filter;
import me.lordenia.virtualspace.helper.JSONConvertion;
import me.lordenia.virtualspace.helper.Util;
import me.lordenia.virtualspace.model.Chat;
import me.lordenia.virtualspace.model.Message;
import me.lordenia.virtualspace.model.MessageRequest;
import me.lordenia.virtualspace.model.PresignResponse;
import me.lordenia.virtualspace.model.SendMessageRequest;
import me.lordenia.virtualspace.model.User;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own adapter click listener, so a tap on a row toggles that chat's id in channelIds,
 * which become the recipients of the send.
 */
public class ShareActivity extends AppCompatActivity implements ChatAdapter.ItemClickListener {
    /**
     * The three keys configure PubNub and encrypt both message layers in encryptMessage.
     */
    private static final String SubscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    private static final String PublishKey = "YOUR_PUBNUB_PUBLISH_KEY";
    private static final String CypherKey = "YOUR_CIPHER_KEY";
    /**
     * Base address for the presign and send calls; the upload itself goes to the URL returned by
     * presign.
     */
    private static final String BaseUrlVS = "https://api.chatservice.example/";

    /**
     * Replaced on every showProgressDialog call, so dismissProgressDialog only reaches the most
     * recently shown dialog.
     */
    private ProgressDialog progressDialog;
    private String userToken = null;
    ChatAdapter adapter;
    /**
     * Set when a file is shared and read again in the GET_PRESIGN step to build the upload part,
     * so it must outlive the asynchronous chain.
     */
    private String realPath = "";
    private String idUser = "";
    MMKV mmkv, mmkvPubnubStore, mmkvSpaceStore;
    List<Chat> list = new ArrayList<>();
    /**
     * Bare conversation ids without their "single-" or "group-" prefix, shared with the adapter
     * and sent as the target channels.
     */
    ArrayList<String> channelIds = new ArrayList<>();
    /**
     * Kept from GET_PRESIGN until UPLOAD_AWS, where its key supplies the attachment's file id.
     */
    PresignResponse presign;
    User user;
    MessageRequest messageRequest;
    /**
     * Built fresh on each send click and completed across callbacks before encryptMessage
     * serialises it.
     */
    Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // MMKV must be initialised before the store instances below are opened.
        MMKV.initialize(this);
        mmkv = Util.getInstanceMMKV(getApplicationContext(), "virtuslspace.android.Production");
        mmkvPubnubStore = Util.getInstanceMMKV(getApplicationContext(), "pubnubStore.Production");
        mmkvSpaceStore = Util.getInstanceMMKV(getApplicationContext(), "spacesStore.Production");
        // A missing token means no stored login; the activity shows a toast and closes without
        // building any UI state.
        userToken = mmkv.decodeString("authToken");
        if (userToken != null) {
            // The permission request is asynchronous and its result is not awaited; the list is
            // prepared either way.
            checkPermission();
            findViewById(R.id.cancel_button).setOnClickListener(view -> finish());
            prepareList();
            onSearch();
            onSend();
        } else {
            Toast.makeText(getApplicationContext(), "Login first please", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

    }

    private void prepareList() {
        // Only when both stores are empty does the activity close; if just one has data, parsing
        // goes ahead.
        if (mmkvPubnubStore.totalSize() < 1 && mmkvSpaceStore.totalSize() < 1) {
            Toast.makeText(getApplicationContext(), "Login first please", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The spaces map is keyed by conversation id, and the user map describes the signed-in
        // user embedded in every message.
        ReadableMap spaces = Arguments.fromBundle(JSONConvertion.jsonStringToBundle(mmkvSpaceStore.decodeString("spaces")));
        ReadableMap userRM = Arguments.fromBundle(JSONConvertion.jsonStringToBundle(mmkvPubnubStore.decodeString("user")));
        setUser(userRM);
        try {
            // The stored "ids" array fixes list order; any exception in the loop stops it, keeping
            // chats added so far, and the RecyclerView below is still set up.
            JSONArray idsJson = new JSONArray(mmkvSpaceStore.decodeString("ids"));
            for (int i = 0; i < idsJson.length(); i++) {
                String id, name, status;
                boolean isCanShown = true;
                Chat chat = new Chat();
                String conversationId = idsJson.getString(i);
                ReadableMap space = spaces.getMap(conversationId);
                name = space.getString("name");
                // A single chat's name holds both user ids after "user.", and split takes a
                // regular expression, so the dot matches any character. Example: "user.A|user.B"
                // splits to "", "A|", "B", giving id1 "A" and id2 "B"; if the signed-in user is A,
                // id becomes B and B's display data is read from custom.
                if (idsJson.getString(i).contains("single")) {
                    String[] names = name.split("user.");
                    ReadableMap custom = space.getMap("custom");
                    idUser = userRM.getString("id");
                    String id1 = names[1].replace("|", "");
                    String id2 = names[2].replace("|", "");
                    id = id1;
                    if (id1.equals(idUser)) id = id2;
                    ReadableMap data = custom.getMap(id);
                    chat.setName(data.getString("name"));
                    chat.setProfileUrl(data.getString("profileUrl"));
                    // Direct chats are shown only when isChannelActive accepts their custom flags.
                    isCanShown = isChannelActive(custom);
                } else {
                    // Group chats take their id, avatar and visibility from custom; a present
                    // status that is null or "closed" hides the group.
                    ReadableMap custom = space.getMap("custom");
                    id = custom.getString("group_id");
                    chat.setName(space.getString("name"));
                    chat.setProfileUrl(custom.getString("avatar"));
                    if (custom.hasKey("chat_group_status")) {
                        status = custom.getString("chat_group_status");
                        if (status == null || status.equals("closed")) {
                            isCanShown = false;
                        }
                    }
                }
                // id is the other user or the group, while conversationId keeps the full stored
                // key that onItemClick later strips.
                chat.setId(id);
                chat.setConversationId(conversationId);
                chat.setSelected(false);
                if (isCanShown)
                    list.add(chat);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        RecyclerView recyclerView = findViewById(R.id.recylerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(this, list, channelIds);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns true only when valid_chat and hasMessage both exist and are true and neither removal
     * flag is true. Example: valid_chat true, hasMessage true, is_user_removed_from_workspace true
     * gives false; the same without either removal key gives true.
     */
    private boolean isChannelActive(ReadableMap custom) {
        if (custom.hasKey("valid_chat") && custom.hasKey("hasMessage")) {
            boolean isUserValid = custom.getBoolean("valid_chat");
            boolean hasMessage = custom.getBoolean("hasMessage");
            if (isUserValid && hasMessage) {
                if (!custom.hasKey("is_user_removed_from_external_group") && !custom.hasKey("is_user_removed_from_workspace"))
                    return true;
                // A removal flag counts only when present and true, so an absent key acts as
                // false.
                boolean isRemoveExternal = custom.hasKey("is_user_removed_from_external_group") && custom.getBoolean("is_user_removed_from_external_group"), isRemoveCompany = custom.hasKey("is_user_removed_from_workspace") && custom.getBoolean("is_user_removed_from_workspace");
                if (!isRemoveExternal && !isRemoveCompany) return true;
            }
        }
        return false;
    }

    /**
     * Copies the stored user fields, including the nested custom map, into the User attached to
     * each outgoing message.
     */
    private void setUser(ReadableMap userRM) {
        user = new User();
        user.setId(userRM.getString("id"));
        user.setName(userRM.getString("name"));
        user.seteTag(userRM.getString("eTag"));
        user.setUpdated(userRM.getString("updated"));
        user.setProfileUrl(userRM.getString("profileUrl"));
        user.setEmail(userRM.getString("email"));
        user.setExternalId(userRM.getString("externalId"));
        User.Custom customStructure = new User.Custom();
        ReadableMap custom = userRM.getMap("custom");
        customStructure.setAvailability(custom.getString("availability"));
        customStructure.setPhone(custom.getString("phone"));
        customStructure.setStatus(custom.getString("status"));
        user.setCustom(customStructure);
    }


    /**
     * A PubNubException from a direct text send is only logged; the activity stays open.
     */
    private void onSend() {
        Button btn = findViewById(R.id.btnSend);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    getDataFromAnotherApp();
                } catch (PubNubException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Uses the custom extras "action", "type", "sharedText" and "sharedUri"; nothing happens
     * unless action is ACTION_SEND and type is present.
     */
    private void getDataFromAnotherApp() throws PubNubException {
        Intent receivedIntent = this.getIntent();
        final String action = receivedIntent.getStringExtra("action");
        final String type = receivedIntent.getStringExtra("type");
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // The temporary timetoken identifies the message and seeds the upload code for files.
            String tempToken = Util.generateTempTimetoken();
            message = new Message();
            message.setTempToken(tempToken);
            message.setUser(user);
            // Text starts empty so media messages carry an empty text field.
            message.setText("");
            // Left empty until encryptMessage stores the encrypted message in it.
            messageRequest = new MessageRequest();
            if ("text/plain".equals(type)) {
                String sharedText = receivedIntent.getStringExtra("sharedText");
                if (sharedText != null) {
                    message.setType(Filter.MessageType.TEXT.toString().toLowerCase());
                    message.setText(sharedText);
                    // A non-empty result is treated as a URL and the send waits for the preview
                    // load; otherwise the text goes at once.
                    String url = Util.extractLinks(sharedText);
                    if (!url.equals("")) {
                        LinkPreview linkPreview = findViewById(R.id.linkPreview);
                        linkPreview.load(url, new LinkViewCallback() {
                            @Override
                            public void onSuccess(LinkData linkData) {
                                Message.Link linkAttributes = new Message.Link();
                                // Each link attribute gets a fresh random UUID.
                                linkAttributes.setUuid(UUID.randomUUID().toString());
                                linkAttributes.setImage(linkData.getImageUrl());
                                linkAttributes.setSite_name(linkData.getSiteName());
                                linkAttributes.setDescription(linkData.getDescription());
                                linkAttributes.setTitle(linkData.getTitle());
                                linkAttributes.setUrl(url);
                                List<Message.Link> linkAttributesList = new ArrayList<>();
                                linkAttributesList.add(linkAttributes);
                                message.setType(Filter.MessageType.LINK.toString().toLowerCase());
                                message.setLinksAttributes(linkAttributesList);
                                try {
                                    encryptMessage();
                                } catch (PubNubException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // Without a preview the text goes as it is.
                                try {
                                    encryptMessage();
                                } catch (PubNubException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Handle text
                        encryptMessage();
                    }
                }
            } else if (type.startsWith("image/")) {
                // Image branch: the file name is the last path segment, e.g.
                // "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg". The download URL is derived from
                // the upload code before any upload, and sending waits for sendPresign to finish
                // the chain.
                Uri imageUri = receivedIntent.getParcelableExtra("sharedUri");
                if (imageUri != null) {
                    realPath = FileHelper.getRealPathFromURI(imageUri.toString(), getApplicationContext());
                    message.setType(Filter.MessageType.IMAGE.toString().toLowerCase());
                    String[] tempPaths = realPath.split("/");
                    String fileName = tempPaths[tempPaths.length - 1];
                    String uploadCode = Util.generateUploadCode(tempToken);
                    String downloadURL = Util.generateDownloadURL(uploadCode);
                    message.setImage(downloadURL);
                    List<Message.Attachments> attachmentsList = new ArrayList<>();
                    Message.Attachments attachments = new Message.Attachments();
                    attachments.setFilename(fileName);
                    attachments.setAttachment_type(Filter.MessageType.IMAGE.toString().toLowerCase());
                    attachments.setDisplay_name(fileName);
                    attachments.setCode(uploadCode);
                    attachmentsList.add(attachments);
                    message.setAttachments(attachmentsList);
                    sendPresign(realPath);
                }

            } else if (type.startsWith("application/pdf")) {
                Uri imageUri = receivedIntent.getParcelableExtra("sharedUri");
                if (imageUri != null) {
                    realPath = FileHelper.getRealPathFromURI(imageUri.toString(), getApplicationContext());
                    message.setType(Filter.MessageType.FILE.toString().toLowerCase());
                    // The File part holds the name and the download URL derived from the upload
                    // code.
                    Message.File file = new Message.File();
                    String[] tempPaths = realPath.split("/");
                    String fileName = tempPaths[tempPaths.length - 1];
                    file.setName(fileName);
                    String uploadCode = Util.generateUploadCode(tempToken);
                    String downloadURL = Util.generateDownloadURL(uploadCode);
                    file.setUrl(downloadURL);
                    message.setFile(file);
                    List<Message.Attachments> attachmentsList = new ArrayList<>();
                    Message.Attachments attachments = new Message.Attachments();
                    attachments.setFilename(fileName);
                    attachments.setAttachment_type(Filter.MessageType.FILE.toString().toLowerCase());
                    attachments.setDisplay_name(fileName);
                    attachments.setCode(uploadCode);
                    attachmentsList.add(attachments);
                    message.setAttachments(attachmentsList);
                    sendPresign(realPath);
                }

            } else if (type.startsWith("video/")) {
                // Video follows the image pattern, with the download URL stored as the message's
                // video.
                Uri videoUri = receivedIntent.getParcelableExtra("sharedUri");
                if (videoUri != null) {
                    realPath = FileHelper.getRealPathFromURI(videoUri.toString(), getApplicationContext());
                    message.setType(Filter.MessageType.VIDEO.toString().toLowerCase());
                    String[] tempPaths = realPath.split("/");
                    String fileName = tempPaths[tempPaths.length - 1];
                    String uploadCode = Util.generateUploadCode(tempToken);
                    String downloadURL = Util.generateDownloadURL(uploadCode);
                    message.setVideo(downloadURL);
                    List<Message.Attachments> attachmentsList = new ArrayList<>();
                    Message.Attachments attachments = new Message.Attachments();
                    attachments.setFilename(fileName);
                    attachments.setAttachment_type(Filter.MessageType.VIDEO.toString().toLowerCase());
                    attachments.setDisplay_name(fileName);
                    attachments.setCode(uploadCode);
                    attachmentsList.add(attachments);
                    message.setAttachments(attachmentsList);
                    sendPresign(realPath);
                }

            } else if (type.startsWith("audio/")) {
                // Audio also needs a duration, read from the local file before upload.
                Uri audioUri = receivedIntent.getParcelableExtra("sharedUri");
                if (audioUri != null) {
                    realPath = FileHelper.getRealPathFromURI(audioUri.toString(), getApplicationContext());
                    message.setType(Filter.MessageType.AUDIO.toString().toLowerCase());
                    Message.Audio audio = new Message.Audio();
                    String[] tempPaths = realPath.split("/");
                    String fileName = tempPaths[tempPaths.length - 1];
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(realPath);
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The metadata duration is in milliseconds and integer division gives whole
                    // seconds, e.g. "125400" becomes "125".
                    String duration = String.valueOf(Long.parseLong(durationStr) / 1000);
                    // Releases the retriever once the duration has been read.
                    try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                    audio.setName(fileName);
                    audio.setDuration(duration);
                    String uploadCode = Util.generateUploadCode(tempToken);
                    String downloadURL = Util.generateDownloadURL(uploadCode);
                    audio.setUri(downloadURL);
                    message.setAudio(audio);
                    List<Message.Attachments> attachmentsList = new ArrayList<>();
                    Message.Attachments attachments = new Message.Attachments();
                    attachments.setFilename(fileName);
                    attachments.setAttachment_type(Filter.MessageType.AUDIO.toString().toLowerCase());
                    attachments.setDisplay_name(fileName);
                    attachments.setCode(uploadCode);
                    attachmentsList.add(attachments);
                    message.setAttachments(attachmentsList);
                    sendPresign(realPath);
                }

            }
        }
    }

    /**
     * Filters the adapter on every keystroke; the adapter is created in prepareList, which
     * onCreate calls first.
     */
    private void onSearch() {
        EditText editText = findViewById(R.id.etSearch);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                adapter.filter(String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * A short-lived PubNub instance is used only for encryption and then destroyed. With random
     * initialisation vectors turned off, the same plaintext and key give the same ciphertext. The
     * message JSON is encrypted, placed into the request, and the request JSON is encrypted again;
     * line breaks are stripped from both results before the single payload is posted with every
     * selected channel id.
     */
    private void encryptMessage() throws PubNubException {
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey(SubscribeKey);
        pnConfiguration.setPublishKey(PublishKey);
        pnConfiguration.setUseRandomInitializationVector(false);
        PubNub pubnub = new PubNub(pnConfiguration);
        Gson gson = new Gson();
        String messageStr = pubnub.encrypt(gson.toJson(message), CypherKey).replace("\n", "").replace("\r", "");
        messageRequest.setMessage(messageStr);
        String json = pubnub.encrypt(gson.toJson(messageRequest), CypherKey).replace("\n", "").replace("\r", "");
        pubnub.destroy();
        ArrayList<String> messages = new ArrayList<>();
        messages.add(json);
        SendMessageRequest request = new SendMessageRequest(messages, channelIds);
        ApiInterface apiInterface = ApiClient.getClient(BaseUrlVS).create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.sendMultipleMessages("Bearer " + userToken, request);
        showProgressDialog();
        // The stores are closed once the send is queued; the remaining steps use only values
        // already held in fields.
        mmkv.close();
        mmkvPubnubStore.close();
        mmkvSpaceStore.close();
        request(call, "SEND_CHAT");

    }

    /**
     * Only the file name is sent to obtain upload fields; the reply is handled as the GET_PRESIGN
     * step.
     */
    private void sendPresign(String realpath) {
        String[] splittedPath = realpath.split("/");
        String file = splittedPath[splittedPath.length - 1];
        ApiInterface apiInterface = ApiClient.getClient(BaseUrlVS).create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.presign("Bearer " + userToken, file);
        showProgressDialog();
        request(call, "GET_PRESIGN");

    }

    /**
     * Toggles the row's selection and its bare id in channelIds. Example: "single-abc" gives
     * "abc", "group-xyz" gives "xyz"; a second tap on the same row removes the id again.
     */
    @Override
    public void onItemClick(View view, int position) {
        Chat item = adapter.getItem(position);
        item.setSelected(!item.isSelected());
        list.set(position, item);
        adapter.notifyItemChanged(position);
        String id;
        if (item.getConversationId().contains("single")) {
            id = item.getConversationId().split("single-")[1];
        } else {
            id = item.getConversationId().split("group-")[1];
        }
        if (channelIds.contains(id)) {
            channelIds.remove(id);
        } else {
            channelIds.add(id);
        }
    }

    /**
     * Enqueues the call asynchronously and routes the outcome by step name. A non-2xx reply
     * reports "code message", e.g. "404 Not Found"; a missing body counts as success with "". Any
     * exception from reading the body or from onSuccessRequest, including a PubNubException, is
     * reported as a failure.
     */
    public void request(Call<ResponseBody> call, String filterRequest) {

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    if (!response.isSuccessful()) {
                        onFailureRequest(response.code() + " " + response.message(), filterRequest);
                    } else if (response.body() == null) {
                        onSuccessRequest("", filterRequest);
                    } else {
                        String result = new String(response.body().bytes());
                        onSuccessRequest(result, filterRequest);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    onFailureRequest(e.getMessage(), filterRequest);

                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                onFailureRequest(t.getMessage(), filterRequest);
            }
        });
    }

    /**
     * Drives the send chain: SEND_CHAT closes the activity, GET_PRESIGN uploads the file,
     * UPLOAD_AWS records the file id and sends. Any other step name only dismisses the dialog.
     */
    public void onSuccessRequest(String result, String filterRequest) throws PubNubException {
        dismissProgressDialog();
        switch (filterRequest) {
            case "SEND_CHAT":
                finish();
                break;
            case "GET_PRESIGN":
                Gson gson = new Gson();
                // The presign reply supplies both the upload base URL and the form fields, which
                // are passed in a fixed order, followed by the file sent with the intent's own
                // MIME type.
                presign = gson.fromJson(result, PresignResponse.class);
                ApiInterface apiInterface = ApiClient.getClient(presign.getUrl()).create(ApiInterface.class);
                Call<ResponseBody> call = apiInterface.uploadAws(
                        RequestBody.create(MediaType.parse("text/plain"), presign.getFields().getKey()),
                        RequestBody.create(MediaType.parse("text/plain"), presign.getFields().getPolicy()),
                        RequestBody.create(MediaType.parse("text/plain"), presign.getFields().getServerSideEncryption()),
                        RequestBody.create(MediaType.parse("text/plain"), presign.getFields().getCredential()),
                        RequestBody.create(MediaType.parse("text/plain"), presign.getFields().getAlgorithm()),
                        RequestBody.create(MediaType.parse("text/plain"), presign.getFields().getDate()),
                        RequestBody.create(MediaType.parse("text/plain"), presign.getFields().getSignature()),
                        RequestBody.create(MediaType.parse(getIntent().getStringExtra("type")), new File(realPath))
                );
                showProgressDialog();
                request(call, "UPLOAD_AWS");


                break;
            case "UPLOAD_AWS":

                // The file id is the last segment of the presigned key, e.g. "uploads/123/abc.jpg"
                // gives "abc.jpg"; it goes on the first attachment, the only one each media branch
                // adds.
                String[] tempKey = presign.getFields().getKey().split("/");
                message.getAttachments().get(0).setFile_id(tempKey[tempKey.length - 1]);

                encryptMessage();
                break;

        }
    }

    /**
     * Shows the error text and leaves the activity open, so the user can press send again.
     */
    public void onFailureRequest(String error, String filterRequest) {
        dismissProgressDialog();
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates a new indeterminate dialog on each call rather than reusing one.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog has been shown or the latest one is already closed.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // The extra defaults to true; only when a caller passes false is the app's own process
        // ended as this activity is destroyed.
        boolean isAppInForeground = getIntent().getBooleanExtra("isAppInForeground", true);
        if (!isAppInForeground) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }
}
