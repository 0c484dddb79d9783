/*
 * Gives typed access to the support options dialog layout: a LinearLayout root holding three
 * buttons and a title. Both inflate methods inflate the layout and pass the result to bind. bind
 * resolves each child by id and builds the holder only when all four exist. A missing child makes
 * bind throw, so no instance ever has an unset field.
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

public final class DialogSupportOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton supportCloseBtn;

  @NonNull
  public final MaterialButton supportSiteBtn;

  @NonNull
  public final MaterialButton supportTelegramBtn;

  @NonNull
  public final TextView supportTitle;

  private DialogSupportOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton supportCloseBtn, @NonNull MaterialButton supportSiteBtn,
      @NonNull MaterialButton supportTelegramBtn, @NonNull TextView supportTitle) {
    this.rootView = rootView;
    this.supportCloseBtn = supportCloseBtn;
    this.supportSiteBtn = supportSiteBtn;
    this.supportTelegramBtn = supportTelegramBtn;
    this.supportTitle = supportTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSupportOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSupportOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the inflated root rather than parent, so bind receives the view that
    // holds the children.
    View root = inflater.inflate(R.layout.dialog_support_options, parent, false);
    // With true, parent must not be null, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSupportOptionsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // Lookups run close, site, telegram, then title. If the site and telegram buttons were both
    // absent, the break happens at support_site_btn and only that id is reported.
    missingId: {
      id = R.id.support_close_btn;
      MaterialButton supportCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (supportCloseBtn == null) {
        break missingId;
      }

      id = R.id.support_site_btn;
      MaterialButton supportSiteBtn = ViewBindings.findChildViewById(rootView, id);
      if (supportSiteBtn == null) {
        break missingId;
      }

      id = R.id.support_telegram_btn;
      MaterialButton supportTelegramBtn = ViewBindings.findChildViewById(rootView, id);
      if (supportTelegramBtn == null) {
        break missingId;
      }

      id = R.id.support_title;
      TextView supportTitle = ViewBindings.findChildViewById(rootView, id);
      if (supportTitle == null) {
        break missingId;
      }

      // The root cast to LinearLayout throws if bind was handed a view of another type.
      return new DialogSupportOptionsBinding((LinearLayout) rootView, supportCloseBtn,
          supportSiteBtn, supportTelegramBtn, supportTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
