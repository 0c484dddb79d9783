/*
 * Wraps a ticket-message item layout, holding typed handles to its LinearLayout root and its
 * author and body TextViews. Both inflate overloads build the view tree and pass it to bind, the
 * only caller of the private constructor. bind finds each child by id and fails on the first one
 * absent.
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

public final class ItemTicketMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageAuthor;

  @NonNull
  public final TextView messageBody;

  private ItemTicketMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageAuthor, @NonNull TextView messageBody) {
    this.rootView = rootView;
    this.messageAuthor = messageAuthor;
    this.messageBody = messageBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTicketMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent, so the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTicketMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view afterwards, so the returned root is the layout's own
    // view rather than the parent. A non-null parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.item_ticket_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTicketMessageBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with its id still held in `id`.
    int id;
    // Lookups run author then body, so the error names the first missing child in that order.
    missingId: {
      id = R.id.message_author;
      TextView messageAuthor = ViewBindings.findChildViewById(rootView, id);
      if (messageAuthor == null) {
        break missingId;
      }

      id = R.id.message_body;
      TextView messageBody = ViewBindings.findChildViewById(rootView, id);
      if (messageBody == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ItemTicketMessageBinding((LinearLayout) rootView, messageAuthor, messageBody);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
