/*
 * Gives typed access to the six child views of the two-factor login layout, a LinearLayout holding
 * a code input field, confirm and back buttons, a progress bar and two text views. inflate builds
 * the tree from the layout resource and passes it to bind. bind checks each child by id and
 * returns a holder only when all six are found; otherwise it throws with the name of the first
 * missing id.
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

public final class ActivityTwoFactorLoginBinding implements ViewBinding {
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
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityTwoFactorLoginBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton back,
      @NonNull TextInputEditText code, @NonNull MaterialButton confirmBtn,
      @NonNull ProgressBar loading, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.code = code;
    this.confirmBtn = confirmBtn;
    this.loading = loading;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTwoFactorLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the result is a detached view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTwoFactorLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root; a true flag here would make
    // inflate return parent instead.
    View root = inflater.inflate(R.layout.activity_two_factor_login, parent, false);
    // parent must be non-null whenever this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTwoFactorLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // Checks run back, code, confirm_btn, loading, subtitle, title. If code and title were both
    // absent, id would hold code at the break and the message would name it.
    missingId: {
      id = R.id.back;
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

      // Reached only when all six lookups returned a view; the cast requires the root to be a
      // LinearLayout.
      return new ActivityTwoFactorLoginBinding((LinearLayout) rootView, back, code, confirmBtn,
          loading, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
