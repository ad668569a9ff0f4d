// Stand-in for the link preview library's view (not served): load() fetches the page off the main
// thread and hands its og: tags (else its <title>) to the callback on the main thread.
package com.workfort.linkpreview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.workfort.linkpreview.callback.LinkViewCallback;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LinkPreview extends View {
  public LinkPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void load(String url, LinkViewCallback callback) {
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      try {
        Document page = Jsoup.connect(url.contains("://") ? url : "http://" + url).get();
        String title = meta(page, "og:title");
        LinkData data = new LinkData(title.isEmpty() ? page.title() : title, meta(page, "og:description"),
            meta(page, "og:image"), meta(page, "og:site_name"));
        main.post(() -> callback.onSuccess(data));
      } catch (Exception e) {
        main.post(() -> callback.onError(e));
      }
    }).start();
  }

  private static String meta(Document page, String property) {
    return page.select("meta[property=" + property + "]").attr("content");
  }
}
