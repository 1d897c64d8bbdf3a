/*
 * Binds the categories screen layout, whose root is a SwipeRefreshLayout, to typed fields for its
 * list, category container, search field and mic button. inflate builds the layout and calls bind.
 * bind finds four children by id and fails fast with the name of the first missing one. It then
 * reuses the root itself as swipeRefresh.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valbedex.appstore.R;

public final class FragmentCategoriesBinding implements ViewBinding {
  /**
   * rootView and swipeRefresh end up holding the same object, because bind passes the cast root
   * for both.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView appsRecycler;

  @NonNull
  public final LinearLayout categoriesContainer;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageButton searchMic;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentCategoriesBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView appsRecycler, @NonNull LinearLayout categoriesContainer,
      @NonNull EditText searchInput, @NonNull ImageButton searchMic,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.appsRecycler = appsRecycler;
    this.categoriesContainer = categoriesContainer;
    this.searchInput = searchInput;
    this.searchMic = searchMic;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; if attaching is requested, it happens through
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCategoriesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first of the four lookups that returns null leaves its id in id and jumps to the throw,
    // so none of the later lookups run.
    missingId: {
      id = R.id.apps_recycler;
      RecyclerView appsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (appsRecycler == null) {
        break missingId;
      }

      id = R.id.categories_container;
      LinearLayout categoriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoriesContainer == null) {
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

      // The refresh layout is not looked up by id; the root is taken as the refresh layout
      // directly. A root of another type therefore throws ClassCastException here instead of the
      // missing-view exception.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      return new FragmentCategoriesBinding((SwipeRefreshLayout) rootView, appsRecycler,
          categoriesContainer, searchInput, searchMic, swipeRefresh);
    }
    // The message names the view that was not found; for example, it ends in id/search_mic when
    // only that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
