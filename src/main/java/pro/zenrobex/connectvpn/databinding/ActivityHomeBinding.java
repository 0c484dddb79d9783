/*
 * Inflates the activity_home layout, or wraps a view already inflated from it, and keeps eleven
 * child views as typed final fields, including two LinearLayout containers alongside the buttons
 * and text views. bind is the single route to the private constructor. It resolves each id in turn
 * and either builds the binding from all eleven views or throws a NullPointerException naming the
 * first id it could not find.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pro.zenrobex.connectvpn.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, as is locationsList, so changing either element to another ViewGroup
   * type in the layout would make bind throw ClassCastException.
   */
  @NonNull
  public final LinearLayout actionsCard;

  @NonNull
  public final MaterialButton buyBtn;

  @NonNull
  public final MaterialButton connectBtn;

  @NonNull
  public final ImageView languageBtn;

  @NonNull
  public final LinearLayout locationsList;

  /**
   * Declared as ImageButton, like pingBtn and refreshBtn, while languageBtn is an ImageView.
   * Binding fails with ClassCastException if the view under one of these ids is not of the
   * declared class.
   */
  @NonNull
  public final ImageButton menuBtn;

  @NonNull
  public final ImageButton pingBtn;

  @NonNull
  public final ImageButton refreshBtn;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView timeLeft;

  @NonNull
  public final TextView trafficText;

  /**
   * Assignment is positional, so this parameter list, the assignments and the call in bind must
   * keep the same order. Three TextView and three ImageButton parameters could be swapped without
   * a compile error.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionsCard,
      @NonNull MaterialButton buyBtn, @NonNull MaterialButton connectBtn,
      @NonNull ImageView languageBtn, @NonNull LinearLayout locationsList,
      @NonNull ImageButton menuBtn, @NonNull ImageButton pingBtn, @NonNull ImageButton refreshBtn,
      @NonNull TextView status, @NonNull TextView timeLeft, @NonNull TextView trafficText) {
    this.rootView = rootView;
    this.actionsCard = actionsCard;
    this.buyBtn = buyBtn;
    this.connectBtn = connectBtn;
    this.languageBtn = languageBtn;
    this.locationsList = locationsList;
    this.menuBtn = menuBtn;
    this.pingBtn = pingBtn;
    this.refreshBtn = refreshBtn;
    this.status = status;
    this.timeLeft = timeLeft;
    this.trafficText = trafficText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root receives no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root rather than parent, and bind needs the layout
    // root.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.actions_card;
      // Lookups go in alphabetical order of id names, so with both ping_btn and status missing the
      // exception names ping_btn. Nothing is returned for the views already found.
      LinearLayout actionsCard = ViewBindings.findChildViewById(rootView, id);
      if (actionsCard == null) {
        break missingId;
      }

      id = R.id.buy_btn;
      MaterialButton buyBtn = ViewBindings.findChildViewById(rootView, id);
      if (buyBtn == null) {
        break missingId;
      }

      id = R.id.connect_btn;
      MaterialButton connectBtn = ViewBindings.findChildViewById(rootView, id);
      if (connectBtn == null) {
        break missingId;
      }

      id = R.id.language_btn;
      ImageView languageBtn = ViewBindings.findChildViewById(rootView, id);
      if (languageBtn == null) {
        break missingId;
      }

      id = R.id.locations_list;
      LinearLayout locationsList = ViewBindings.findChildViewById(rootView, id);
      if (locationsList == null) {
        break missingId;
      }

      id = R.id.menu_btn;
      ImageButton menuBtn = ViewBindings.findChildViewById(rootView, id);
      if (menuBtn == null) {
        break missingId;
      }

      id = R.id.ping_btn;
      ImageButton pingBtn = ViewBindings.findChildViewById(rootView, id);
      if (pingBtn == null) {
        break missingId;
      }

      id = R.id.refresh_btn;
      ImageButton refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.time_left;
      TextView timeLeft = ViewBindings.findChildViewById(rootView, id);
      if (timeLeft == null) {
        break missingId;
      }

      id = R.id.traffic_text;
      TextView trafficText = ViewBindings.findChildViewById(rootView, id);
      if (trafficText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups produced non-null views.
      return new ActivityHomeBinding((LinearLayout) rootView, actionsCard, buyBtn, connectBtn,
          languageBtn, locationsList, menuBtn, pingBtn, refreshBtn, status, timeLeft, trafficText);
    }
    // id was set just before the lookup that failed. getResourceName turns it into a
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
