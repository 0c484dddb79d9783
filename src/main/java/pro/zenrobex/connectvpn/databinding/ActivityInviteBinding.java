/*
 * Inflates the activity_invite layout, or wraps a view already inflated from it, and keeps six
 * child views as typed final fields: three MaterialButton and three TextView. bind checks every id
 * before calling the private constructor. A binding therefore either has all six views or is never
 * created, and the first missing id is reported in a NullPointerException.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pro.zenrobex.connectvpn.R;

public final class ActivityInviteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final MaterialButton copyBtn;

  @NonNull
  public final TextView promo;

  @NonNull
  public final TextView referralRules;

  @NonNull
  public final MaterialButton shareBtn;

  @NonNull
  public final TextView stats;

  /**
   * Called only from bind with checked arguments. Its order must match that call, where two views
   * of the same type could be swapped without a compile error.
   */
  private ActivityInviteBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton backBtn,
      @NonNull MaterialButton copyBtn, @NonNull TextView promo, @NonNull TextView referralRules,
      @NonNull MaterialButton shareBtn, @NonNull TextView stats) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.copyBtn = copyBtn;
    this.promo = promo;
    this.referralRules = referralRules;
    this.shareBtn = shareBtn;
    this.stats = stats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is left detached and without LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value the layout root for bind. Attaching happens below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.back_btn;
      // Ids are searched alphabetically by name, so if copy_btn and stats are both absent the
      // message names copy_btn.
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.copy_btn;
      MaterialButton copyBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyBtn == null) {
        break missingId;
      }

      id = R.id.promo;
      TextView promo = ViewBindings.findChildViewById(rootView, id);
      if (promo == null) {
        break missingId;
      }

      id = R.id.referral_rules;
      TextView referralRules = ViewBindings.findChildViewById(rootView, id);
      if (referralRules == null) {
        break missingId;
      }

      id = R.id.share_btn;
      MaterialButton shareBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareBtn == null) {
        break missingId;
      }

      id = R.id.stats;
      TextView stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast assumes a LinearLayout root.
      return new ActivityInviteBinding((LinearLayout) rootView, backBtn, copyBtn, promo,
          referralRules, shareBtn, stats);
    }
    // id still holds the value of the failed lookup, which getResourceName renders for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
