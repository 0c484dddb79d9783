/*
 * Wraps a widget layout, holding typed handles to its FrameLayout root and seven views found
 * beneath it: a background image, location, ping and subscription texts, a toggle frame, and
 * toggle background and icon images. Both inflate overloads create the view tree and pass it to
 * bind, the sole caller of the private constructor. bind resolves each child by id in field order
 * and throws NullPointerException naming the first id it cannot find, so any returned binding has
 * every field non-null.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pro.zenrobex.connectvpn.R;

public final class WidgetConnectvpnBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView widgetBg;

  @NonNull
  public final TextView widgetLocation;

  @NonNull
  public final TextView widgetPing;

  /**
   * Same object as rootView: bind assigns the root itself here instead of searching for it.
   */
  @NonNull
  public final FrameLayout widgetRoot;

  @NonNull
  public final TextView widgetSubscription;

  @NonNull
  public final FrameLayout widgetToggle;

  @NonNull
  public final ImageView widgetToggleBg;

  @NonNull
  public final ImageView widgetToggleIcon;

  private WidgetConnectvpnBinding(@NonNull FrameLayout rootView, @NonNull ImageView widgetBg,
      @NonNull TextView widgetLocation, @NonNull TextView widgetPing,
      @NonNull FrameLayout widgetRoot, @NonNull TextView widgetSubscription,
      @NonNull FrameLayout widgetToggle, @NonNull ImageView widgetToggleBg,
      @NonNull ImageView widgetToggleIcon) {
    this.rootView = rootView;
    this.widgetBg = widgetBg;
    this.widgetLocation = widgetLocation;
    this.widgetPing = widgetPing;
    this.widgetRoot = widgetRoot;
    this.widgetSubscription = widgetSubscription;
    this.widgetToggle = widgetToggle;
    this.widgetToggleBg = widgetToggleBg;
    this.widgetToggleIcon = widgetToggleIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetConnectvpnBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent, so the root is neither attached nor given a parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetConnectvpnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView keeps the returned root as the layout's
    // own FrameLayout rather than the parent. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.widget_connectvpn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetConnectvpnBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with its id still held in `id`.
    int id;
    missingId: {
      id = R.id.widget_bg;
      ImageView widgetBg = ViewBindings.findChildViewById(rootView, id);
      if (widgetBg == null) {
        break missingId;
      }

      id = R.id.widget_location;
      TextView widgetLocation = ViewBindings.findChildViewById(rootView, id);
      if (widgetLocation == null) {
        break missingId;
      }

      id = R.id.widget_ping;
      TextView widgetPing = ViewBindings.findChildViewById(rootView, id);
      if (widgetPing == null) {
        break missingId;
      }

      // Taken from the root by cast, not by id lookup, so it cannot be missing. A root that is not
      // a FrameLayout throws ClassCastException here, before the later lookups run.
      FrameLayout widgetRoot = (FrameLayout) rootView;

      id = R.id.widget_subscription;
      TextView widgetSubscription = ViewBindings.findChildViewById(rootView, id);
      if (widgetSubscription == null) {
        break missingId;
      }

      id = R.id.widget_toggle;
      FrameLayout widgetToggle = ViewBindings.findChildViewById(rootView, id);
      if (widgetToggle == null) {
        break missingId;
      }

      id = R.id.widget_toggle_bg;
      ImageView widgetToggleBg = ViewBindings.findChildViewById(rootView, id);
      if (widgetToggleBg == null) {
        break missingId;
      }

      id = R.id.widget_toggle_icon;
      ImageView widgetToggleIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetToggleIcon == null) {
        break missingId;
      }

      // rootView is passed twice, once as the binding root and once as widgetRoot.
      return new WidgetConnectvpnBinding((FrameLayout) rootView, widgetBg, widgetLocation,
          widgetPing, widgetRoot, widgetSubscription, widgetToggle, widgetToggleBg,
          widgetToggleIcon);
    }
    // getResourceName expands the numeric id into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
