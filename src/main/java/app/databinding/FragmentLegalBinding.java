// View binding for res/layout/fragment_legal.xml, in the form the Android Gradle plugin generates.
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.galtatix.mms.R;

/**
 * Holds the root LinearLayout of fragment_legal and its four views, each looked up once by bind so
 * callers use the fields instead of repeated findViewById calls.
 */
public final class FragmentLegalBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button agreeButton;

  @NonNull
  public final TextView legalText;

  @NonNull
  public final TextView privacyPolicyText;

  @NonNull
  public final TextView termsOfServiceText;

  private FragmentLegalBinding(@NonNull LinearLayout rootView, @NonNull Button agreeButton,
      @NonNull TextView legalText, @NonNull TextView privacyPolicyText,
      @NonNull TextView termsOfServiceText) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.legalText = legalText;
    this.privacyPolicyText = privacyPolicyText;
    this.termsOfServiceText = termsOfServiceText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLegalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching, because inflating with attach true returns
    // the parent, not the new layout root that bind needs; the parent still supplies layout
    // params.
    View root = inflater.inflate(R.layout.fragment_legal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLegalBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so breaking out of this block leaves it on the first missing
    // view; views are checked in field order and only that first one is reported.
    missingId: {
      id = R.id.agreeButton;
      Button agreeButton = rootView.findViewById(id);
      if (agreeButton == null) {
        break missingId;
      }

      id = R.id.legalText;
      TextView legalText = rootView.findViewById(id);
      if (legalText == null) {
        break missingId;
      }

      id = R.id.privacyPolicyText;
      TextView privacyPolicyText = rootView.findViewById(id);
      if (privacyPolicyText == null) {
        break missingId;
      }

      id = R.id.termsOfServiceText;
      TextView termsOfServiceText = rootView.findViewById(id);
      if (termsOfServiceText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentLegalBinding((LinearLayout) rootView, agreeButton, legalText,
          privacyPolicyText, termsOfServiceText);
    }
    // getResourceName gives a package:id/entry name, for example one ending in
    // id/termsOfServiceText, which the message carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
