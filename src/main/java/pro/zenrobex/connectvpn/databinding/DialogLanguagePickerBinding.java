/*
 * Gives typed access to the language picker dialog layout: a LinearLayout root with a close
 * button, a title and an inner LinearLayout list. bind looks the three children up by id and
 * either returns a holder with all of them or throws, naming the absent one. Both inflate methods
 * end in bind.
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

import pro.zenrobex.connectvpn.R;

public final class DialogLanguagePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton languageCloseBtn;

  @NonNull
  public final LinearLayout languageList;

  @NonNull
  public final TextView languageTitle;

  private DialogLanguagePickerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton languageCloseBtn, @NonNull LinearLayout languageList,
      @NonNull TextView languageTitle) {
    this.rootView = rootView;
    this.languageCloseBtn = languageCloseBtn;
    this.languageList = languageList;
    this.languageTitle = languageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLanguagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned tree is detached and its root gets no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLanguagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is the dialog layout's own top view; attaching depends
    // on the flag checked below.
    View root = inflater.inflate(R.layout.dialog_language_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLanguagePickerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // The order of lookups decides which id the error names: the close button first, then the
    // list, then the title.
    missingId: {
      id = R.id.language_close_btn;
      MaterialButton languageCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (languageCloseBtn == null) {
        break missingId;
      }

      id = R.id.language_list;
      // The result is assigned as a LinearLayout, so the view found under this id must be one or
      // the assignment throws ClassCastException.
      LinearLayout languageList = ViewBindings.findChildViewById(rootView, id);
      if (languageList == null) {
        break missingId;
      }

      id = R.id.language_title;
      TextView languageTitle = ViewBindings.findChildViewById(rootView, id);
      if (languageTitle == null) {
        break missingId;
      }

      return new DialogLanguagePickerBinding((LinearLayout) rootView, languageCloseBtn,
          languageList, languageTitle);
    }
    // getResourceName gives the full resource name for id, which the exception message carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
