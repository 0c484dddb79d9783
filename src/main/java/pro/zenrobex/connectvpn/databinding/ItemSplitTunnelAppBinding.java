/*
 * Gives typed access to a split tunnel app row: a LinearLayout holding a material checkbox, an
 * icon and a title. Both inflate methods end in bind. bind resolves the three children by id and
 * builds the holder only when all exist; otherwise it throws with the absent id's resource name.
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

import com.google.android.material.checkbox.MaterialCheckBox;

import pro.zenrobex.connectvpn.R;

public final class ItemSplitTunnelAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCheckBox appCheckbox;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appTitle;

  private ItemSplitTunnelAppBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox appCheckbox, @NonNull ImageView appIcon,
      @NonNull TextView appTitle) {
    this.rootView = rootView;
    this.appCheckbox = appCheckbox;
    this.appIcon = appIcon;
    this.appTitle = appTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSplitTunnelAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSplitTunnelAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the row itself, so bind searches the right tree.
    View root = inflater.inflate(R.layout.item_split_tunnel_app, parent, false);
    // Needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSplitTunnelAppBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // Checked in the order checkbox, icon, title; the first null ends the block with id still set
    // to that view.
    missingId: {
      id = R.id.app_checkbox;
      // The result is assigned as a MaterialCheckBox, so a plain CheckBox under this id would fail
      // the assignment with ClassCastException.
      MaterialCheckBox appCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (appCheckbox == null) {
        break missingId;
      }

      id = R.id.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      return new ItemSplitTunnelAppBinding((LinearLayout) rootView, appCheckbox, appIcon,
          appTitle);
    }
    // The id is resolved to its resource name only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
