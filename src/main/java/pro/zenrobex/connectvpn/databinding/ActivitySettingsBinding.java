/*
 * Binds the settings screen layout to typed, final view fields so callers get every child view
 * without repeated lookups. An instance comes either from inflate, which builds the tree from the
 * layout resource and then hands it to bind, or from bind called on a tree that is already
 * inflated. bind resolves twenty-six child views by id and throws, naming the first one that is
 * absent. Only when all of them resolve does it call the private constructor, so any instance that
 * exists holds non-null references. Fields are set once and the binding keeps no other state.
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

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed only through getRoot; bind fills it by casting the view it was
   * given to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final MaterialButton cancelDisableBtn;

  @NonNull
  public final MaterialButton cancelSetupBtn;

  @NonNull
  public final MaterialButton confirmDisableBtn;

  @NonNull
  public final MaterialButton confirmSetupBtn;

  @NonNull
  public final MaterialButton copyOtpauthBtn;

  @NonNull
  public final MaterialButton copySecretBtn;

  /**
   * The text field and its enclosing TextInputLayout below are separate fields with separate ids,
   * so bind checks each one on its own and either can be the view reported missing.
   */
  @NonNull
  public final MaterialAutoCompleteTextView countryInput;

  @NonNull
  public final TextInputLayout countryInputLayout;

  @NonNull
  public final MaterialButton disable2faBtn;

  @NonNull
  public final TextInputEditText disableCode;

  /**
   * A LinearLayout container, so showing or hiding it acts on all of its children at once;
   * setupGroup below has the same type.
   */
  @NonNull
  public final LinearLayout disableGroup;

  @NonNull
  public final TextView emailStatus;

  @NonNull
  public final TextView emailValue;

  @NonNull
  public final MaterialButton enable2faBtn;

  /**
   * Listed between the buttons and text views because fields follow alphabetical order of their
   * names, not on-screen order.
   */
  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView otpauthValue;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final TextInputLayout phoneInputLayout;

  @NonNull
  public final MaterialButton savePhoneBtn;

  @NonNull
  public final TextView secretValue;

  @NonNull
  public final LinearLayout setupGroup;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextInputEditText twoFactorCode;

  @NonNull
  public final TextView twoFactorStatus;

  @NonNull
  public final MaterialButton verifyEmailBtn;

  /**
   * Private so every instance comes from bind, which has already null-checked each argument.
   * Eleven parameters are MaterialButtons, so swapping two of them in the call in bind would still
   * compile but bind the wrong buttons; the order here must match that call exactly.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton backBtn,
      @NonNull MaterialButton cancelDisableBtn, @NonNull MaterialButton cancelSetupBtn,
      @NonNull MaterialButton confirmDisableBtn, @NonNull MaterialButton confirmSetupBtn,
      @NonNull MaterialButton copyOtpauthBtn, @NonNull MaterialButton copySecretBtn,
      @NonNull MaterialAutoCompleteTextView countryInput,
      @NonNull TextInputLayout countryInputLayout, @NonNull MaterialButton disable2faBtn,
      @NonNull TextInputEditText disableCode, @NonNull LinearLayout disableGroup,
      @NonNull TextView emailStatus, @NonNull TextView emailValue,
      @NonNull MaterialButton enable2faBtn, @NonNull ProgressBar loading,
      @NonNull TextView otpauthValue, @NonNull TextInputEditText phoneInput,
      @NonNull TextInputLayout phoneInputLayout, @NonNull MaterialButton savePhoneBtn,
      @NonNull TextView secretValue, @NonNull LinearLayout setupGroup, @NonNull TextView title,
      @NonNull TextInputEditText twoFactorCode, @NonNull TextView twoFactorStatus,
      @NonNull MaterialButton verifyEmailBtn) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.cancelDisableBtn = cancelDisableBtn;
    this.cancelSetupBtn = cancelSetupBtn;
    this.confirmDisableBtn = confirmDisableBtn;
    this.confirmSetupBtn = confirmSetupBtn;
    this.copyOtpauthBtn = copyOtpauthBtn;
    this.copySecretBtn = copySecretBtn;
    this.countryInput = countryInput;
    this.countryInputLayout = countryInputLayout;
    this.disable2faBtn = disable2faBtn;
    this.disableCode = disableCode;
    this.disableGroup = disableGroup;
    this.emailStatus = emailStatus;
    this.emailValue = emailValue;
    this.enable2faBtn = enable2faBtn;
    this.loading = loading;
    this.otpauthValue = otpauthValue;
    this.phoneInput = phoneInput;
    this.phoneInputLayout = phoneInputLayout;
    this.savePhoneBtn = savePhoneBtn;
    this.secretValue = secretValue;
    this.setupGroup = setupGroup;
    this.title = title;
    this.twoFactorCode = twoFactorCode;
    this.twoFactorStatus = twoFactorStatus;
    this.verifyEmailBtn = verifyEmailBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the inflated root gets no layout params from a container and is
    // attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given. The parent still supplies layout params
    // during inflation, and inflate returns the layout's own root rather than the parent, which
    // bind needs.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any attach, so if a view is missing and bind throws, root stays added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.back_btn;
      // findChildViewById is generic, so if an id exists but belongs to a different view type, the
      // failure shows up here as a ClassCastException at the assignment rather than as null.
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.cancel_disable_btn;
      MaterialButton cancelDisableBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelDisableBtn == null) {
        break missingId;
      }

      id = R.id.cancel_setup_btn;
      MaterialButton cancelSetupBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelSetupBtn == null) {
        break missingId;
      }

      id = R.id.confirm_disable_btn;
      MaterialButton confirmDisableBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmDisableBtn == null) {
        break missingId;
      }

      id = R.id.confirm_setup_btn;
      MaterialButton confirmSetupBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmSetupBtn == null) {
        break missingId;
      }

      id = R.id.copy_otpauth_btn;
      MaterialButton copyOtpauthBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyOtpauthBtn == null) {
        break missingId;
      }

      id = R.id.copy_secret_btn;
      MaterialButton copySecretBtn = ViewBindings.findChildViewById(rootView, id);
      if (copySecretBtn == null) {
        break missingId;
      }

      id = R.id.country_input;
      MaterialAutoCompleteTextView countryInput = ViewBindings.findChildViewById(rootView, id);
      if (countryInput == null) {
        break missingId;
      }

      id = R.id.country_input_layout;
      TextInputLayout countryInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryInputLayout == null) {
        break missingId;
      }

      id = R.id.disable_2fa_btn;
      MaterialButton disable2faBtn = ViewBindings.findChildViewById(rootView, id);
      if (disable2faBtn == null) {
        break missingId;
      }

      id = R.id.disable_code;
      TextInputEditText disableCode = ViewBindings.findChildViewById(rootView, id);
      if (disableCode == null) {
        break missingId;
      }

      id = R.id.disable_group;
      LinearLayout disableGroup = ViewBindings.findChildViewById(rootView, id);
      if (disableGroup == null) {
        break missingId;
      }

      id = R.id.email_status;
      TextView emailStatus = ViewBindings.findChildViewById(rootView, id);
      if (emailStatus == null) {
        break missingId;
      }

      id = R.id.email_value;
      TextView emailValue = ViewBindings.findChildViewById(rootView, id);
      if (emailValue == null) {
        break missingId;
      }

      id = R.id.enable_2fa_btn;
      MaterialButton enable2faBtn = ViewBindings.findChildViewById(rootView, id);
      if (enable2faBtn == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.otpauth_value;
      TextView otpauthValue = ViewBindings.findChildViewById(rootView, id);
      if (otpauthValue == null) {
        break missingId;
      }

      id = R.id.phone_input;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.phone_input_layout;
      TextInputLayout phoneInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneInputLayout == null) {
        break missingId;
      }

      id = R.id.save_phone_btn;
      MaterialButton savePhoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (savePhoneBtn == null) {
        break missingId;
      }

      id = R.id.secret_value;
      TextView secretValue = ViewBindings.findChildViewById(rootView, id);
      if (secretValue == null) {
        break missingId;
      }

      id = R.id.setup_group;
      LinearLayout setupGroup = ViewBindings.findChildViewById(rootView, id);
      if (setupGroup == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.two_factor_code;
      TextInputEditText twoFactorCode = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorCode == null) {
        break missingId;
      }

      id = R.id.two_factor_status;
      TextView twoFactorStatus = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorStatus == null) {
        break missingId;
      }

      id = R.id.verify_email_btn;
      MaterialButton verifyEmailBtn = ViewBindings.findChildViewById(rootView, id);
      if (verifyEmailBtn == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded.
      return new ActivitySettingsBinding((LinearLayout) rootView, backBtn, cancelDisableBtn,
          cancelSetupBtn, confirmDisableBtn, confirmSetupBtn, copyOtpauthBtn, copySecretBtn,
          countryInput, countryInputLayout, disable2faBtn, disableCode, disableGroup, emailStatus,
          emailValue, enable2faBtn, loading, otpauthValue, phoneInput, phoneInputLayout,
          savePhoneBtn, secretValue, setupGroup, title, twoFactorCode, twoFactorStatus,
          verifyEmailBtn);
    }
    // Reached only through a break, so id holds the first missing view's id. For example, if
    // back_btn is found but cancel_disable_btn is not, cancel_disable_btn is reported and the
    // remaining ids are never looked up. getResourceName returns the package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers need no try block; the message carries the
    // full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
