// Stand-in for the link preview library's callback.
package com.workfort.linkpreview.callback;

import com.workfort.linkpreview.LinkData;

public interface LinkViewCallback {
  void onSuccess(LinkData linkData);

  void onError(Exception e);
}
