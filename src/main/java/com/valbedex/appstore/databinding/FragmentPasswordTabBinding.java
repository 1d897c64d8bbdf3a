/*
 * Binds the password tab layout: one change button and three text fields for the current, new and
 * confirmation values, under a NestedScrollView root. inflate builds the layout and calls bind.
 * bind looks up the four ids in order and throws with the name of the first one missing; otherwise
 * it passes all four to the constructor. The binding holds the views only and never reads their
 * text.
 */
package com.valbedex.appstore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valbedex.appstore.R;

public final class FragmentPasswordTabBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts the given view to NestedScrollView before storing it here.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnChangePassword;

  @NonNull
  public final EditText passwordConfirmInput;

  @NonNull
  public final EditText passwordCurrentInput;

  @NonNull
  public final EditText passwordNewInput;

  /**
   * The three EditText arguments follow alphabetical field order: confirm, then current, then new.
   * Because they share a type, swapping two of them would still compile, so bind must pass them in
   * exactly this order.
   */
  private FragmentPasswordTabBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnChangePassword, @NonNull EditText passwordConfirmInput,
      @NonNull EditText passwordCurrentInput, @NonNull EditText passwordNewInput) {
    this.rootView = rootView;
    this.btnChangePassword = btnChangePassword;
    this.passwordConfirmInput = passwordConfirmInput;
    this.passwordCurrentInput = passwordCurrentInput;
    this.passwordNewInput = passwordNewInput;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPasswordTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPasswordTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; if attachToParent is true, addView below needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_password_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPasswordTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id is set before each search, so a break leaves the missing view's id behind for the
    // message after the block.
    missingId: {
      id = R.id.btn_change_password;
      Button btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.password_confirm_input;
      EditText passwordConfirmInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordConfirmInput == null) {
        break missingId;
      }

      id = R.id.password_current_input;
      EditText passwordCurrentInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordCurrentInput == null) {
        break missingId;
      }

      id = R.id.password_new_input;
      EditText passwordNewInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordNewInput == null) {
        break missingId;
      }

      // The cast happens only once all four lookups succeed; a root of another type then throws
      // ClassCastException.
      return new FragmentPasswordTabBinding((NestedScrollView) rootView, btnChangePassword,
          passwordConfirmInput, passwordCurrentInput, passwordNewInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
