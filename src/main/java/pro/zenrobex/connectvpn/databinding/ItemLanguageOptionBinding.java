/*
 * Gives typed access to one language option row: a LinearLayout with a flag image, a selection
 * image and a title. inflate creates a detached row or, when asked, adds it to a parent, then
 * hands it to bind. bind resolves the three children by id and throws, naming the first one it
 * cannot find.
 */
package pro.zenrobex.connectvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pro.zenrobex.connectvpn.R;

public final class ItemLanguageOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView langFlag;

  @NonNull
  public final ImageView langSelected;

  @NonNull
  public final TextView langTitle;

  private ItemLanguageOptionBinding(@NonNull LinearLayout rootView, @NonNull ImageView langFlag,
      @NonNull ImageView langSelected, @NonNull TextView langTitle) {
    this.rootView = rootView;
    this.langFlag = langFlag;
    this.langSelected = langSelected;
    this.langTitle = langTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields a row with no parent, so it gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the row itself; parent, when given,
    // supplies the row's layout parameters.
    View root = inflater.inflate(R.layout.item_language_option, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLanguageOptionBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id.
    int id;
    // With lang_selected missing, lang_flag passes, id becomes lang_selected, and the break
    // reports that name.
    missingId: {
      id = R.id.lang_flag;
      ImageView langFlag = ViewBindings.findChildViewById(rootView, id);
      if (langFlag == null) {
        break missingId;
      }

      id = R.id.lang_selected;
      ImageView langSelected = ViewBindings.findChildViewById(rootView, id);
      if (langSelected == null) {
        break missingId;
      }

      id = R.id.lang_title;
      TextView langTitle = ViewBindings.findChildViewById(rootView, id);
      if (langTitle == null) {
        break missingId;
      }

      return new ItemLanguageOptionBinding((LinearLayout) rootView, langFlag, langSelected,
          langTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
