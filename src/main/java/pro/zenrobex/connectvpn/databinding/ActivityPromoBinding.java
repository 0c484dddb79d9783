/*
 * Gives typed access to the promo-code screen: the code field, the hint text, the loading spinner
 * and the apply, back, continue and skip buttons. inflate creates the layout and calls bind. bind
 * resolves the seven ids in the order apply_btn, back, code, continue_btn, hint, loading,
 * skip_btn, and returns a binding holding them or throws on the first one missing.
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

/**
 * Typed handles to the views in activity_promo. All seven are required, and bind throws if any is
 * absent.
 */
public final class ActivityPromoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton applyBtn;

  @NonNull
  public final MaterialButton back;

  @NonNull
  public final TextInputEditText code;

  @NonNull
  public final MaterialButton continueBtn;

  @NonNull
  public final TextView hint;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final MaterialButton skipBtn;

  private ActivityPromoBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton applyBtn,
      @NonNull MaterialButton back, @NonNull TextInputEditText code,
      @NonNull MaterialButton continueBtn, @NonNull TextView hint, @NonNull ProgressBar loading,
      @NonNull MaterialButton skipBtn) {
    this.rootView = rootView;
    this.applyBtn = applyBtn;
    this.back = back;
    this.code = code;
    this.continueBtn = continueBtn;
    this.hint = hint;
    this.loading = loading;
    this.skipBtn = skipBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPromoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPromoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach, so it returns the new root rather than the parent. The
    // parent, if given, still supplies layout params. The root is added to the parent by hand when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_promo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPromoBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code below, with id
    // still set to that view's id. A successful run returns from inside the block and never
    // reaches that code.
    missingId: {
      id = R.id.apply_btn;
      MaterialButton applyBtn = ViewBindings.findChildViewById(rootView, id);
      if (applyBtn == null) {
        break missingId;
      }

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

      id = R.id.continue_btn;
      MaterialButton continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.skip_btn;
      MaterialButton skipBtn = ViewBindings.findChildViewById(rootView, id);
      if (skipBtn == null) {
        break missingId;
      }

      // The root is cast unchecked, so a layout whose root is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityPromoBinding((LinearLayout) rootView, applyBtn, back, code, continueBtn,
          hint, loading, skipBtn);
    }
    // Turns the numeric id into its resource name, so a missing skip button is reported as
    // pro.zenrobex.connectvpn:id/skip_btn rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
