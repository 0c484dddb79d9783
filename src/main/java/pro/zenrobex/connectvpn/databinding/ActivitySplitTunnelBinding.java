/*
 * Binds the split-tunnel screen layout to six typed view fields. inflate builds the tree from its
 * layout resource and passes it to bind. bind looks up each child by id, throws with the resource
 * name of the first missing view, and only then constructs the binding. A finished instance
 * therefore never holds null views, and all its fields are final.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pro.zenrobex.connectvpn.R;

/**
 * Fields are assigned only by the private constructor, which only bind calls.
 */
public final class ActivitySplitTunnelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backBtn;

  @NonNull
  public final TextView installedLabel;

  @NonNull
  public final RecyclerView installedList;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextInputEditText searchInput;

  @NonNull
  public final TextInputLayout searchInputLayout;

  /**
   * Parameter order must match the call in bind. Two pairs share no type, so a swap there fails to
   * compile, but adding another view of an existing type would need care.
   */
  private ActivitySplitTunnelBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backBtn, @NonNull TextView installedLabel,
      @NonNull RecyclerView installedList, @NonNull ProgressBar loading,
      @NonNull TextInputEditText searchInput, @NonNull TextInputLayout searchInputLayout) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.installedLabel = installedLabel;
    this.installedList = installedList;
    this.loading = loading;
    this.searchInput = searchInput;
    this.searchInputLayout = searchInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The same view passed to bind.
    return rootView;
  }

  @NonNull
  public static ActivitySplitTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplitTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params but is not attached here, so the inflater returns the
    // layout's own root.
    View root = inflater.inflate(R.layout.activity_split_tunnel, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplitTunnelBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.back_btn;
      MaterialButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.installed_label;
      TextView installedLabel = ViewBindings.findChildViewById(rootView, id);
      if (installedLabel == null) {
        break missingId;
      }

      id = R.id.installed_list;
      // A view with this id but of another type fails as a ClassCastException at this assignment,
      // not as null.
      RecyclerView installedList = ViewBindings.findChildViewById(rootView, id);
      if (installedList == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.search_input;
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.search_input_layout;
      TextInputLayout searchInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchInputLayout == null) {
        break missingId;
      }

      return new ActivitySplitTunnelBinding((LinearLayout) rootView, backBtn, installedLabel,
          installedList, loading, searchInput, searchInputLayout);
    }
    // id still holds the first id that was not found, because each break happens right after the
    // failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
