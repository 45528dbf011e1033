// View binding for res/layout/web.xml, in the form the Android Gradle plugin generates.
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.galtatix.mms.R;

/**
 * The layout's root is itself the WebView, so getRoot and MmsWebView refer to one and the same
 * view object.
 */
public final class WebBinding {
  @NonNull
  private final WebView rootView;

  @NonNull
  public final WebView MmsWebView;

  private WebBinding(@NonNull WebView rootView, @NonNull WebView MmsWebView) {
    this.rootView = rootView;
    this.MmsWebView = MmsWebView;
  }

  @NonNull
  public WebView getRoot() {
    return rootView;
  }

  @NonNull
  public static WebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so the WebView root, not the parent, comes back; it is added to the
    // parent afterwards when asked.
    View root = inflater.inflate(R.layout.web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here; a root of any other type fails this cast with
    // ClassCastException.
    WebView MmsWebView = (WebView) rootView;

    return new WebBinding((WebView) rootView, MmsWebView);
  }
}
