/*
 * Inflates the activity_email_verify layout, or wraps a view already inflated from it, and holds
 * eight of its child views as typed final fields. Instances come only from bind, which looks up
 * every id and stops at the first absent one with a NullPointerException naming it, so no view
 * field of a returned binding is null.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import pro.zenrobex.connectvpn.R;

public final class ActivityEmailVerifyBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view passed to bind, cast there to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton back;

  @NonNull
  public final TextInputEditText code;

  @NonNull
  public final MaterialButton confirmBtn;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final MaterialButton resendBtn;

  @NonNull
  public final MaterialButton skipBtn;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * The order here must match the single call in bind. Four MaterialButton and two TextView
   * parameters could be swapped there without a compile error.
   */
  private ActivityEmailVerifyBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton back,
      @NonNull TextInputEditText code, @NonNull MaterialButton confirmBtn,
      @NonNull ProgressBar loading, @NonNull MaterialButton resendBtn,
      @NonNull MaterialButton skipBtn, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.code = code;
    this.confirmBtn = confirmBtn;
    this.loading = loading;
    this.resendBtn = resendBtn;
    this.skipBtn = skipBtn;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the returned root belongs to no container and
    // carries no LayoutParams from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_email_verify, parent, false);
    // Adding the view here, rather than through inflate's own attach flag, keeps root pointing at
    // the layout's root for bind. parent must then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailVerifyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.back;
      // Lookup order is alphabetical by id name, so with both resend_btn and subtitle missing the
      // message names resend_btn.
      MaterialButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.code;
      TextInputEditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.confirm_btn;
      MaterialButton confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.resend_btn;
      MaterialButton resendBtn = ViewBindings.findChildViewById(rootView, id);
      if (resendBtn == null) {
        break missingId;
      }

      id = R.id.skip_btn;
      MaterialButton skipBtn = ViewBindings.findChildViewById(rootView, id);
      if (skipBtn == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed. A root element that is not a LinearLayout
      // throws ClassCastException on this cast.
      return new ActivityEmailVerifyBinding((LinearLayout) rootView, back, code, confirmBtn,
          loading, resendBtn, skipBtn, subtitle, title);
    }
    // Each lookup sets id first, so at this point it names the view whose search returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
