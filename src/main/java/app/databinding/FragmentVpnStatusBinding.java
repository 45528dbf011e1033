// View binding for res/layout/fragment_vpn_status.xml, in the form the Android Gradle plugin generates.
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
 * Holds the root LinearLayout of fragment_vpn_status with its two buttons and three text views,
 * resolved once by bind and exposed as final fields.
 */
public final class FragmentVpnStatusBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activeTimeText;

  @NonNull
  public final Button faqButton;

  @NonNull
  public final TextView privacyPolicyText;

  @NonNull
  public final Button supportButton;

  @NonNull
  public final TextView termsOfServiceText;

  private FragmentVpnStatusBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activeTimeText, @NonNull Button faqButton,
      @NonNull TextView privacyPolicyText, @NonNull Button supportButton,
      @NonNull TextView termsOfServiceText) {
    this.rootView = rootView;
    this.activeTimeText = activeTimeText;
    this.faqButton = faqButton;
    this.privacyPolicyText = privacyPolicyText;
    this.supportButton = supportButton;
    this.termsOfServiceText = termsOfServiceText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVpnStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attaching there would make inflate return the
    // parent, so the view is added by hand and bind gets the layout's own root.
    View root = inflater.inflate(R.layout.fragment_vpn_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVpnStatusBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block exits at the first null lookup with id still naming that view; lookups
    // run activeTimeText, faqButton, privacyPolicyText, supportButton, termsOfServiceText, so if
    // both buttons are missing only faqButton is reported.
    missingId: {
      id = R.id.activeTimeText;
      TextView activeTimeText = rootView.findViewById(id);
      if (activeTimeText == null) {
        break missingId;
      }

      id = R.id.faqButton;
      Button faqButton = rootView.findViewById(id);
      if (faqButton == null) {
        break missingId;
      }

      id = R.id.privacyPolicyText;
      TextView privacyPolicyText = rootView.findViewById(id);
      if (privacyPolicyText == null) {
        break missingId;
      }

      id = R.id.supportButton;
      Button supportButton = rootView.findViewById(id);
      if (supportButton == null) {
        break missingId;
      }

      id = R.id.termsOfServiceText;
      TextView termsOfServiceText = rootView.findViewById(id);
      if (termsOfServiceText == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; a root that is not a LinearLayout fails here
      // with ClassCastException.
      return new FragmentVpnStatusBinding((LinearLayout) rootView, activeTimeText, faqButton,
          privacyPolicyText, supportButton, termsOfServiceText);
    }
    // The thrown NullPointerException names the resource, such as one ending in id/activeTimeText,
    // rather than the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
