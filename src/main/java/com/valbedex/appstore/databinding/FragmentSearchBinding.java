/*
 * Binds the search screen layout to typed fields for an empty-state container, a result list, a
 * text field and a mic button under a LinearLayout root. inflate builds the layout and calls bind.
 * bind finds the four children by id and throws with the resource name of the first one missing.
 * Unlike the refresh-layout screens, none of the fields is the root itself.
 */
package com.valbedex.appstore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valbedex.appstore.R;

public final class FragmentSearchBinding implements ViewBinding {
  /**
   * The root is a LinearLayout, as is emptyState, but they are different views: emptyState is
   * found by id among the children.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageButton searchMic;

  /**
   * Arguments arrive in alphabetical field order, with emptyState first and searchMic last.
   */
  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout emptyState,
      @NonNull RecyclerView recyclerView, @NonNull EditText searchInput,
      @NonNull ImageButton searchMic) {
    this.rootView = rootView;
    this.emptyState = emptyState;
    this.recyclerView = recyclerView;
    this.searchInput = searchInput;
    this.searchMic = searchMic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; if attaching is requested, addView below needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run empty_state, recycler_view, search_input, search_mic, and the first miss
    // stops the block with its id still in id.
    missingId: {
      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.search_mic;
      ImageButton searchMic = ViewBindings.findChildViewById(rootView, id);
      if (searchMic == null) {
        break missingId;
      }

      // The cast is reached only when all four views exist; a root that is not a LinearLayout then
      // throws ClassCastException.
      return new FragmentSearchBinding((LinearLayout) rootView, emptyState, recyclerView,
          searchInput, searchMic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
