/*
 * Binds the ticket-creation layout to six typed view fields. inflate creates the tree from its
 * layout resource and passes it to bind. bind resolves each child by id, stops at the first
 * missing one and throws with its resource name. Only a fully resolved tree reaches the private
 * constructor, so every field of an instance is non-null and final.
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
import com.google.android.material.textfield.TextInputEditText;

import pro.zenrobex.connectvpn.R;

/**
 * The binding holds only view references; it has no listeners and no other state.
 */
public final class ActivityTicketCreateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton attachBtn;

  @NonNull
  public final TextView attachName;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final TextInputEditText bodyInput;

  @NonNull
  public final MaterialButton sendBtn;

  @NonNull
  public final TextInputEditText subjectInput;

  /**
   * Private so that bind's null checks always run first. bodyInput and subjectInput share a type,
   * so swapping them in bind's call would compile but bind each field to the other's view.
   */
  private ActivityTicketCreateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton attachBtn, @NonNull TextView attachName,
      @NonNull MaterialButton backBtn, @NonNull TextInputEditText bodyInput,
      @NonNull MaterialButton sendBtn, @NonNull TextInputEditText subjectInput) {
    this.rootView = rootView;
    this.attachBtn = attachBtn;
    this.attachName = attachName;
    this.backBtn = backBtn;
    this.bodyInput = bodyInput;
    this.sendBtn = sendBtn;
    this.subjectInput = subjectInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was passed to bind.
    return rootView;
  }

  @NonNull
  public static ActivityTicketCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTicketCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation; attaching happens separately
    // below.
    View root = inflater.inflate(R.layout.activity_ticket_create, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTicketCreateBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.attach_btn;
      // Searches the root's descendants; a matching id on a view of another type throws
      // ClassCastException here.
      MaterialButton attachBtn = ViewBindings.findChildViewById(rootView, id);
      if (attachBtn == null) {
        break missingId;
      }

      id = R.id.attach_name;
      TextView attachName = ViewBindings.findChildViewById(rootView, id);
      if (attachName == null) {
        break missingId;
      }

      id = R.id.back_btn;
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.body_input;
      TextInputEditText bodyInput = ViewBindings.findChildViewById(rootView, id);
      if (bodyInput == null) {
        break missingId;
      }

      id = R.id.send_btn;
      MaterialButton sendBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendBtn == null) {
        break missingId;
      }

      id = R.id.subject_input;
      TextInputEditText subjectInput = ViewBindings.findChildViewById(rootView, id);
      if (subjectInput == null) {
        break missingId;
      }

      return new ActivityTicketCreateBinding((LinearLayout) rootView, attachBtn, attachName,
          backBtn, bodyInput, sendBtn, subjectInput);
    }
    // id is left at the first id that was not found. For example, if attach_btn exists and
    // attach_name does not, attach_name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
