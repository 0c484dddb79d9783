/*
 * Gives typed access to a location row layout: a LinearLayout with four text views for flag, ping,
 * protocol and title. inflate turns the layout resource into a view tree, adds it to a parent only
 * when asked, and then calls bind. bind finds each child by id in a fixed order and returns the
 * holder only when every one is present.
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

import pro.zenrobex.connectvpn.R;

public final class ItemLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView locationFlag;

  @NonNull
  public final TextView locationPing;

  @NonNull
  public final TextView locationProtocol;

  @NonNull
  public final TextView locationTitle;

  private ItemLocationBinding(@NonNull LinearLayout rootView, @NonNull TextView locationFlag,
      @NonNull TextView locationPing, @NonNull TextView locationProtocol,
      @NonNull TextView locationTitle) {
    this.rootView = rootView;
    this.locationFlag = locationFlag;
    this.locationPing = locationPing;
    this.locationProtocol = locationProtocol;
    this.locationTitle = locationTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the row is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps root as the row view; attaching to parent is handled by the flag
    // check below.
    View root = inflater.inflate(R.layout.item_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocationBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // If location_ping and location_title were both absent, the message would name location_ping,
    // since it is checked second and the title last.
    missingId: {
      id = R.id.location_flag;
      // The flag is looked up as a TextView, so the layout must hold a text view under that id.
      TextView locationFlag = ViewBindings.findChildViewById(rootView, id);
      if (locationFlag == null) {
        break missingId;
      }

      id = R.id.location_ping;
      TextView locationPing = ViewBindings.findChildViewById(rootView, id);
      if (locationPing == null) {
        break missingId;
      }

      id = R.id.location_protocol;
      TextView locationProtocol = ViewBindings.findChildViewById(rootView, id);
      if (locationProtocol == null) {
        break missingId;
      }

      id = R.id.location_title;
      TextView locationTitle = ViewBindings.findChildViewById(rootView, id);
      if (locationTitle == null) {
        break missingId;
      }

      // The cast requires the row root to be a LinearLayout.
      return new ItemLocationBinding((LinearLayout) rootView, locationFlag, locationPing,
          locationProtocol, locationTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
