/*
 * Gives typed access to the payment screen's back, check-now, reopen-payment and language buttons,
 * its loading spinner, its waiting panel and its WebView. Either inflate builds the layout and
 * passes the root to bind. bind looks each view up by id, then either returns a binding whose
 * fields stay fixed for its life or throws an error naming the first id it could not find.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pro.zenrobex.connectvpn.R;

/**
 * Typed handles to the views in activity_payment. All seven are required, and bind throws if any is
 * absent.
 */
public final class ActivityPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final MaterialButton checkNowBtn;

  @NonNull
  public final ImageView languageBtn;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final MaterialButton reopenPaymentBtn;

  @NonNull
  public final LinearLayout waitingPanel;

  @NonNull
  public final WebView web;

  private ActivityPaymentBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton backBtn,
      @NonNull MaterialButton checkNowBtn, @NonNull ImageView languageBtn,
      @NonNull ProgressBar loading, @NonNull MaterialButton reopenPaymentBtn,
      @NonNull LinearLayout waitingPanel, @NonNull WebView web) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.checkNowBtn = checkNowBtn;
    this.languageBtn = languageBtn;
    this.loading = loading;
    this.reopenPaymentBtn = reopenPaymentBtn;
    this.waitingPanel = waitingPanel;
    this.web = web;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root. Attaching is done
    // by hand below, because inflating with attach set would return the parent rather than this
    // root, and bind needs the root. With attachToParent true, the parent must not be null.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // id always holds the id being looked up, so when a lookup returns null the break leaves it
    // naming that view. Lookups run in this order, so if loading and web are both missing, the
    // message names loading.
    missingId: {
      id = R.id.back_btn;
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.check_now_btn;
      MaterialButton checkNowBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkNowBtn == null) {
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

      id = R.id.reopen_payment_btn;
      MaterialButton reopenPaymentBtn = ViewBindings.findChildViewById(rootView, id);
      if (reopenPaymentBtn == null) {
        break missingId;
      }

      id = R.id.waiting_panel;
      LinearLayout waitingPanel = ViewBindings.findChildViewById(rootView, id);
      if (waitingPanel == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // This line is reached only once all seven views are found. The root itself must be a
      // LinearLayout, or this cast throws ClassCastException instead of the missing-view error.
      return new ActivityPaymentBinding((LinearLayout) rootView, backBtn, checkNowBtn, languageBtn,
          loading, reopenPaymentBtn, waitingPanel, web);
    }
    // getResourceName gives the full name, so a missing WebView is reported as "Missing required
    // view with ID: pro.zenrobex.connectvpn:id/web".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
