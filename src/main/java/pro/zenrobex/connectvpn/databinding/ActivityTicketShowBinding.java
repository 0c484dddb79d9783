/*
 * Binds the ticket-view layout to six typed view fields. inflate builds the tree from its layout
 * resource and passes it to bind. bind finds each child by id in turn and throws with the resource
 * name of the first absent one. Only a complete lookup reaches the private constructor, so
 * instances hold only non-null, final references.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import pro.zenrobex.connectvpn.R;

public final class ActivityTicketShowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final RecyclerView messagesList;

  /**
   * A LinearLayout container, so its whole group of children can be shown or hidden at once.
   */
  @NonNull
  public final LinearLayout replyBox;

  @NonNull
  public final MaterialButton replyBtn;

  @NonNull
  public final TextInputEditText replyInput;

  @NonNull
  public final TextView subject;

  /**
   * Only bind calls this, after checking every view. The argument order in that call must match
   * this list, since positional mistakes between views of the same type would still compile.
   */
  private ActivityTicketShowBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton backBtn,
      @NonNull RecyclerView messagesList, @NonNull LinearLayout replyBox,
      @NonNull MaterialButton replyBtn, @NonNull TextInputEditText replyInput,
      @NonNull TextView subject) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.messagesList = messagesList;
    this.replyBox = replyBox;
    this.replyBtn = replyBtn;
    this.replyInput = replyInput;
    this.subject = subject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The view originally handed to bind.
    return rootView;
  }

  @NonNull
  public static ActivityTicketShowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTicketShowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root rather than the parent;
    // the parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_ticket_show, parent, false);
    // parent must not be null here, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, root remains added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTicketShowBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.back_btn;
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.messages_list;
      // A view with this id but of another type fails with ClassCastException at this assignment.
      RecyclerView messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.reply_box;
      LinearLayout replyBox = ViewBindings.findChildViewById(rootView, id);
      if (replyBox == null) {
        break missingId;
      }

      id = R.id.reply_btn;
      MaterialButton replyBtn = ViewBindings.findChildViewById(rootView, id);
      if (replyBtn == null) {
        break missingId;
      }

      id = R.id.reply_input;
      TextInputEditText replyInput = ViewBindings.findChildViewById(rootView, id);
      if (replyInput == null) {
        break missingId;
      }

      id = R.id.subject;
      TextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      return new ActivityTicketShowBinding((LinearLayout) rootView, backBtn, messagesList, replyBox,
          replyBtn, replyInput, subject);
    }
    // id holds the first missing view, and the ids after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
