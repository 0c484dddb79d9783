/*
 * Inflates the activity_balance layout, or wraps a view already inflated from it, and exposes
 * twenty child views as typed final fields. Six inputs each come with a TextInputLayout field of
 * their own, and two of those inputs are MaterialAutoCompleteTextView rather than
 * TextInputEditText. Callers get the views only after bind has found all twenty, since bind is the
 * only path to the private constructor. The first absent id aborts binding with a
 * NullPointerException naming it, and getRoot returns the root LinearLayout that bind was given.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pro.zenrobex.connectvpn.R;

public final class ActivityBalanceBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view passed to bind, cast there to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText amountInput;

  /**
   * Fetched by its own id, independently of amountInput, and bind never checks that this layout
   * actually wraps that input. The same holds for the other five input and layout pairs.
   */
  @NonNull
  public final TextInputLayout amountInputLayout;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final TextView balanceValue;

  /**
   * Typed as MaterialAutoCompleteTextView, like methodInput, so AutoCompleteTextView methods such
   * as setAdapter can be called on it without a cast.
   */
  @NonNull
  public final MaterialAutoCompleteTextView bankInput;

  @NonNull
  public final TextInputLayout bankInputLayout;

  @NonNull
  public final TextInputEditText cardholderInput;

  @NonNull
  public final TextInputLayout cardholderInputLayout;

  @NonNull
  public final TextInputEditText destinationInput;

  @NonNull
  public final TextInputLayout destinationInputLayout;

  @NonNull
  public final TextView feeText;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final MaterialAutoCompleteTextView methodInput;

  @NonNull
  public final TextInputLayout methodInputLayout;

  @NonNull
  public final TextView minAmount;

  @NonNull
  public final TextInputEditText networkInput;

  @NonNull
  public final TextInputLayout networkInputLayout;

  @NonNull
  public final TextView receiveText;

  @NonNull
  public final MaterialButton submitBtn;

  @NonNull
  public final TextView title;

  /**
   * Arguments are positional and several share a type, for example six TextInputLayout and five
   * TextView parameters. Swapping two of the same type in the call from bind still compiles but
   * binds the wrong views, so keep this list, the assignments and that call in the same order.
   */
  private ActivityBalanceBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText amountInput, @NonNull TextInputLayout amountInputLayout,
      @NonNull MaterialButton backBtn, @NonNull TextView balanceValue,
      @NonNull MaterialAutoCompleteTextView bankInput, @NonNull TextInputLayout bankInputLayout,
      @NonNull TextInputEditText cardholderInput,
      @NonNull TextInputLayout cardholderInputLayout,
      @NonNull TextInputEditText destinationInput,
      @NonNull TextInputLayout destinationInputLayout, @NonNull TextView feeText,
      @NonNull ProgressBar loading, @NonNull MaterialAutoCompleteTextView methodInput,
      @NonNull TextInputLayout methodInputLayout, @NonNull TextView minAmount,
      @NonNull TextInputEditText networkInput, @NonNull TextInputLayout networkInputLayout,
      @NonNull TextView receiveText, @NonNull MaterialButton submitBtn, @NonNull TextView title) {
    this.rootView = rootView;
    this.amountInput = amountInput;
    this.amountInputLayout = amountInputLayout;
    this.backBtn = backBtn;
    this.balanceValue = balanceValue;
    this.bankInput = bankInput;
    this.bankInputLayout = bankInputLayout;
    this.cardholderInput = cardholderInput;
    this.cardholderInputLayout = cardholderInputLayout;
    this.destinationInput = destinationInput;
    this.destinationInputLayout = destinationInputLayout;
    this.feeText = feeText;
    this.loading = loading;
    this.methodInput = methodInput;
    this.methodInputLayout = methodInputLayout;
    this.minAmount = minAmount;
    this.networkInput = networkInput;
    this.networkInputLayout = networkInputLayout;
    this.receiveText = receiveText;
    this.submitBtn = submitBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBalanceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent no LayoutParams are generated for the root, so layout_ attributes on the
    // layout's root element have no effect until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBalanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the inflated root. With true it would return parent, and bind
    // would then receive the parent instead.
    View root = inflater.inflate(R.layout.activity_balance, parent, false);
    // attachToParent set to true needs a non-null parent; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBalanceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.amount_input;
      // findChildViewById is generic, so the cast to TextInputEditText happens on assignment. A
      // view with this id of an incompatible class throws ClassCastException here rather than
      // yielding null.
      TextInputEditText amountInput = ViewBindings.findChildViewById(rootView, id);
      if (amountInput == null) {
        break missingId;
      }

      id = R.id.amount_input_layout;
      // Ids are checked in alphabetical order of their names. If amount_input is found but
      // amount_input_layout is not, the amountInput just found is discarded and the exception
      // names amount_input_layout.
      TextInputLayout amountInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (amountInputLayout == null) {
        break missingId;
      }

      id = R.id.back_btn;
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.balance_value;
      TextView balanceValue = ViewBindings.findChildViewById(rootView, id);
      if (balanceValue == null) {
        break missingId;
      }

      id = R.id.bank_input;
      MaterialAutoCompleteTextView bankInput = ViewBindings.findChildViewById(rootView, id);
      if (bankInput == null) {
        break missingId;
      }

      id = R.id.bank_input_layout;
      TextInputLayout bankInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (bankInputLayout == null) {
        break missingId;
      }

      id = R.id.cardholder_input;
      TextInputEditText cardholderInput = ViewBindings.findChildViewById(rootView, id);
      if (cardholderInput == null) {
        break missingId;
      }

      id = R.id.cardholder_input_layout;
      TextInputLayout cardholderInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardholderInputLayout == null) {
        break missingId;
      }

      id = R.id.destination_input;
      TextInputEditText destinationInput = ViewBindings.findChildViewById(rootView, id);
      if (destinationInput == null) {
        break missingId;
      }

      id = R.id.destination_input_layout;
      TextInputLayout destinationInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (destinationInputLayout == null) {
        break missingId;
      }

      id = R.id.fee_text;
      TextView feeText = ViewBindings.findChildViewById(rootView, id);
      if (feeText == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.method_input;
      MaterialAutoCompleteTextView methodInput = ViewBindings.findChildViewById(rootView, id);
      if (methodInput == null) {
        break missingId;
      }

      id = R.id.method_input_layout;
      TextInputLayout methodInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (methodInputLayout == null) {
        break missingId;
      }

      id = R.id.min_amount;
      TextView minAmount = ViewBindings.findChildViewById(rootView, id);
      if (minAmount == null) {
        break missingId;
      }

      id = R.id.network_input;
      TextInputEditText networkInput = ViewBindings.findChildViewById(rootView, id);
      if (networkInput == null) {
        break missingId;
      }

      id = R.id.network_input_layout;
      TextInputLayout networkInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (networkInputLayout == null) {
        break missingId;
      }

      id = R.id.receive_text;
      TextView receiveText = ViewBindings.findChildViewById(rootView, id);
      if (receiveText == null) {
        break missingId;
      }

      id = R.id.submit_btn;
      MaterialButton submitBtn = ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only once all twenty lookups have returned non-null views. The LinearLayout cast
      // is the only check the root itself gets.
      return new ActivityBalanceBinding((LinearLayout) rootView, amountInput, amountInputLayout,
          backBtn, balanceValue, bankInput, bankInputLayout, cardholderInput, cardholderInputLayout,
          destinationInput, destinationInputLayout, feeText, loading, methodInput, methodInputLayout,
          minAmount, networkInput, networkInputLayout, receiveText, submitBtn, title);
    }
    // id holds the value from the lookup that failed, because each step assigns it before
    // searching. getResourceName turns it into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked and bind does not catch it, so a layout lacking any of the twenty
    // ids fails at the moment binding is attempted.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
