/*
 * Gives typed access to the start screen's language image, power button and hint text. inflate
 * creates the layout and hands its root to bind. bind resolves the three ids in turn and returns a
 * binding, or throws a NullPointerException naming the first id that is not there.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pro.zenrobex.connectvpn.R;

/**
 * Typed handles to the views in activity_plans, the start screen. All three are required, and bind
 * throws if any is absent.
 */
public final class ActivityPlansBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView languageBtn;

  @NonNull
  public final MaterialButton powerBtn;

  @NonNull
  public final TextView startHint;

  private ActivityPlansBinding(@NonNull LinearLayout rootView, @NonNull ImageView languageBtn,
      @NonNull MaterialButton powerBtn, @NonNull TextView startHint) {
    this.rootView = rootView;
    this.languageBtn = languageBtn;
    this.powerBtn = powerBtn;
    this.startHint = startHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlansBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlansBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next lines, because inflating with attach on would return the
    // parent instead of this root. The parent still shapes the root's layout params, and it must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_plans, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlansBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // Each lookup sets id before searching, so a break carries the id of the view that was
    // missing. With power_btn and start_hint both absent, power_btn is the one reported.
    missingId: {
      id = R.id.language_btn;
      ImageView languageBtn = ViewBindings.findChildViewById(rootView, id);
      if (languageBtn == null) {
        break missingId;
      }

      id = R.id.power_btn;
      MaterialButton powerBtn = ViewBindings.findChildViewById(rootView, id);
      if (powerBtn == null) {
        break missingId;
      }

      id = R.id.start_hint;
      TextView startHint = ViewBindings.findChildViewById(rootView, id);
      if (startHint == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast, after all three views have been found.
      return new ActivityPlansBinding((LinearLayout) rootView, languageBtn, powerBtn, startHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
