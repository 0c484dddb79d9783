/*
 * Gives typed access to the twelve child views of the tickets screen layout, whose top-level view
 * is a LinearLayout. Both inflate methods build the view tree and hand it to bind, and callers
 * that already hold an inflated view can call bind directly. bind finds every child by resource id
 * and builds the holder only when all twelve are present; otherwise it throws. getRoot returns the
 * same top-level view that bind received, so a caller installs that view and reads the children
 * through the fields.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pro.zenrobex.connectvpn.R;

/**
 * All fields are final and set once by the private constructor. Only bind calls that constructor,
 * after every lookup has succeeded, so none of the fields is ever null.
 */
public final class ActivityTicketsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton archiveBtn;

  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton createBtn;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ImageView languageBtn;

  @NonNull
  public final FrameLayout listBox;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final MaterialButton siteBtn;

  @NonNull
  public final RecyclerView ticketsList;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout verifyBox;

  private ActivityTicketsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton archiveBtn,
      @NonNull ImageButton backBtn, @NonNull LinearLayout bottomBar,
      @NonNull MaterialButton createBtn, @NonNull TextView empty, @NonNull ImageView languageBtn,
      @NonNull FrameLayout listBox, @NonNull ProgressBar loading, @NonNull MaterialButton siteBtn,
      @NonNull RecyclerView ticketsList, @NonNull TextView title,
      @NonNull LinearLayout verifyBox) {
    this.rootView = rootView;
    this.archiveBtn = archiveBtn;
    this.backBtn = backBtn;
    this.bottomBar = bottomBar;
    this.createBtn = createBtn;
    this.empty = empty;
    this.languageBtn = languageBtn;
    this.listBox = listBox;
    this.loading = loading;
    this.siteBtn = siteBtn;
    this.ticketsList = ticketsList;
    this.title = title;
    this.verifyBox = verifyBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTicketsBinding inflate(@NonNull LayoutInflater inflater) {
    // Supplies no parent, so the inflater builds no layout parameters for the top-level view from
    // one and returns that view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTicketsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always refused here so that inflate returns the layout's own top-level view
    // rather than parent, which is the view bind needs. parent still serves to build that view's
    // layout parameters.
    View root = inflater.inflate(R.layout.activity_tickets, parent, false);
    // A true flag requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTicketsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // id is set before each lookup, so a break leaves it on the view that failed. When several
    // views are absent, only the first in this order is reported; for example, archive_btn is
    // reported ahead of verify_box.
    missingId: {
      id = R.id.archive_btn;
      // Returns null when no view under rootView carries the id.
      MaterialButton archiveBtn = ViewBindings.findChildViewById(rootView, id);
      if (archiveBtn == null) {
        break missingId;
      }

      id = R.id.back_btn;
      ImageButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.create_btn;
      MaterialButton createBtn = ViewBindings.findChildViewById(rootView, id);
      if (createBtn == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.language_btn;
      ImageView languageBtn = ViewBindings.findChildViewById(rootView, id);
      if (languageBtn == null) {
        break missingId;
      }

      id = R.id.list_box;
      FrameLayout listBox = ViewBindings.findChildViewById(rootView, id);
      if (listBox == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.site_btn;
      MaterialButton siteBtn = ViewBindings.findChildViewById(rootView, id);
      if (siteBtn == null) {
        break missingId;
      }

      id = R.id.tickets_list;
      RecyclerView ticketsList = ViewBindings.findChildViewById(rootView, id);
      if (ticketsList == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.verify_box;
      LinearLayout verifyBox = ViewBindings.findChildViewById(rootView, id);
      if (verifyBox == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a LinearLayout.
      return new ActivityTicketsBinding((LinearLayout) rootView, archiveBtn, backBtn, bottomBar,
          createBtn, empty, languageBtn, listBox, loading, siteBtn, ticketsList, title, verifyBox);
    }
    // Converts the numeric id into its package:type/name form so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout without a required view stop at bind time instead of when a
    // field is later used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
