/*
 * Gives typed access to a ticket row: a LinearLayout with a meta text and a subject text. inflate
 * produces the row and passes it to bind, which finds both children by id and returns a holder, or
 * throws naming the first one absent.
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

public final class ItemTicketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ticketMeta;

  @NonNull
  public final TextView ticketSubject;

  private ItemTicketBinding(@NonNull LinearLayout rootView, @NonNull TextView ticketMeta,
      @NonNull TextView ticketSubject) {
    this.rootView = rootView;
    this.ticketMeta = ticketMeta;
    this.ticketSubject = ticketSubject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTicketBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the row root rather than parent.
    View root = inflater.inflate(R.layout.item_ticket, parent, false);
    // parent must be non-null when this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTicketBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // ticket_meta is checked before ticket_subject, so if both are absent the message names
    // ticket_meta.
    missingId: {
      id = R.id.ticket_meta;
      TextView ticketMeta = ViewBindings.findChildViewById(rootView, id);
      if (ticketMeta == null) {
        break missingId;
      }

      id = R.id.ticket_subject;
      TextView ticketSubject = ViewBindings.findChildViewById(rootView, id);
      if (ticketSubject == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row root is not a LinearLayout.
      return new ItemTicketBinding((LinearLayout) rootView, ticketMeta, ticketSubject);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
