/*
 * Static helpers for link extraction, attachment URLs, random upload codes and tokens, and opening
 * an encrypted MMKV store.
 */
package me.lordenia.virtualspace.helper;

import android.content.Context;
import android.util.Patterns;

import com.tencent.mmkv.MMKV;

import java.util.UUID;
import java.util.regex.Matcher;

public class Util {

    /**
     * Returns the first web URL in the text, or an empty string when none matches.
     */
    public static String extractLinks(String text) {
        String stringUrl = "";
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            stringUrl = m.group();
            break;
        }
        return stringUrl;
    }

    public static String generateDownloadURL(String uploadcode) {
        return "https://api.teamhub.example/api/v1/attachments/"+uploadcode;
    }

    public static String generateUploadCode(String temptoken) {
        String random = UUID.randomUUID().toString();
        return random + "-" + temptoken;
    }

    /**
     * Milliseconds followed by random*9000+1000 floored to 1000..9999, so 1700 ms and 0.5 give
     * "17005500".
     */
    public static String generateTempTimetoken() {
        return String.valueOf(System.currentTimeMillis())+(int) Math.floor(Math.random() * 9000 + 1000);
    }

    public static MMKV getInstanceMMKV(Context context, String mmapid){
        String cryptKey = "YOUR_MMKV_CRYPT_KEY";
        String path = context.getFilesDir().getAbsolutePath() + "/storage";
        return MMKV.mmkvWithID(mmapid, MMKV.MULTI_PROCESS_MODE, cryptKey, path);
    }


}
