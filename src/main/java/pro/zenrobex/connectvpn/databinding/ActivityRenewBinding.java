/*
 * Gives typed access to the renewal screen: its title, balance text, use-balance checkbox, loading
 * spinner, back button, and the container for plan buttons. inflate builds the layout and passes
 * its root to bind. bind looks up the six ids in alphabetical order, then either returns a binding
 * or throws a NullPointerException naming the first missing id.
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
import com.google.android.material.checkbox.MaterialCheckBox;

import pro.zenrobex.connectvpn.R;

/**
 * Typed handles to the views in activity_renew. All six are required, and bind throws if any is
 * absent. plansContainer receives one button per plan at run time.
 */
public final class ActivityRenewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final TextView balance;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final LinearLayout plansContainer;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final MaterialCheckBox useBalance;

  private ActivityRenewBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton backBtn,
      @NonNull TextView balance, @NonNull ProgressBar loading, @NonNull LinearLayout plansContainer,
      @NonNull TextView screenTitle, @NonNull MaterialCheckBox useBalance) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.balance = balance;
    this.loading = loading;
    this.plansContainer = plansContainer;
    this.screenTitle = screenTitle;
    this.useBalance = useBalance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRenewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRenewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the return value as the root itself. The parent only
    // contributes layout params, and the explicit addView below needs it to be non-null.
    View root = inflater.inflate(R.layout.activity_renew, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRenewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // Ids are tried in the order back_btn, balance, loading, plans_container, screen_title,
    // use_balance, and the first null ends the block. If balance and screen_title are both
    // missing, only balance is reported until it is restored.
    missingId: {
      id = R.id.back_btn;
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.balance;
      TextView balance = ViewBindings.findChildViewById(rootView, id);
      if (balance == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.plans_container;
      LinearLayout plansContainer = ViewBindings.findChildViewById(rootView, id);
      if (plansContainer == null) {
        break missingId;
      }

      id = R.id.screen_title;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.use_balance;
      // findChildViewById is generic, so if use_balance names a view that is not a
      // MaterialCheckBox, the failure is a ClassCastException at this assignment, not the
      // missing-view error.
      MaterialCheckBox useBalance = ViewBindings.findChildViewById(rootView, id);
      if (useBalance == null) {
        break missingId;
      }

      return new ActivityRenewBinding((LinearLayout) rootView, backBtn, balance, loading,
          plansContainer, screenTitle, useBalance);
    }
    // Converts the id to a name such as pro.zenrobex.connectvpn:id/use_balance for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
