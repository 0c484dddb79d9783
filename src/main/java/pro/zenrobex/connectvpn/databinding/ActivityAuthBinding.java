/*
 * Inflates the activity_auth layout, or wraps a view already inflated from it, and keeps a typed
 * reference to each of nine child views found by id. Both inflate overloads end in bind, and bind
 * is the only caller of the private constructor, so every view field of a returned instance has
 * passed a null check. A missing id stops binding with a NullPointerException that names it.
 * getRoot hands back the same root view that bind received.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class ActivityAuthBinding implements ViewBinding {
  /**
   * Holds the exact view given to bind. It is cast to LinearLayout there without a prior check, so
   * a layout whose root is another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton back;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final MaterialButton forgotBtn;

  @NonNull
  public final ImageView languageBtn;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final MaterialButton submit;

  @NonNull
  public final MaterialButton supportBtn;

  @NonNull
  public final TextView title;

  /**
   * Private and reached only from bind, after each argument has been checked, so nothing here
   * checks again.
   */
  private ActivityAuthBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton back,
      @NonNull TextInputEditText email, @NonNull MaterialButton forgotBtn,
      @NonNull ImageView languageBtn, @NonNull ProgressBar loading,
      @NonNull TextInputEditText password, @NonNull MaterialButton submit,
      @NonNull MaterialButton supportBtn, @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.email = email;
    this.forgotBtn = forgotBtn;
    this.languageBtn = languageBtn;
    this.loading = loading;
    this.password = password;
    this.submit = submit;
    this.supportBtn = supportBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that LayoutParams are built from its type. Passing false keeps
    // inflate returning the new root rather than the parent, and bind must receive that root.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true; a null one throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.back;
      // Lookups run in alphabetical order of id names, so if email and title are both absent the
      // exception names email, the first one reached, and no partial binding is returned.
      MaterialButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.email;
      TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.forgot_btn;
      MaterialButton forgotBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotBtn == null) {
        break missingId;
      }

      id = R.id.language_btn;
      ImageView languageBtn = ViewBindings.findChildViewById(rootView, id);
      if (languageBtn == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.submit;
      MaterialButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.support_btn;
      MaterialButton supportBtn = ViewBindings.findChildViewById(rootView, id);
      if (supportBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ActivityAuthBinding((LinearLayout) rootView, back, email, forgotBtn, languageBtn,
          loading, password, submit, supportBtn, title);
    }
    // id still holds the value assigned just before the failing break, and getResourceName renders
    // it as a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
