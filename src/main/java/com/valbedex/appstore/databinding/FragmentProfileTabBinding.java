/*
 * Binds the profile tab layout: a save button and three text fields for birth date, email and
 * username, under a NestedScrollView root. inflate builds the layout and hands it to bind. bind
 * looks up the four ids in order, throws with the name of the first one missing, and otherwise
 * builds the instance. The binding only stores the views; it neither reads nor checks their
 * contents.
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

public final class FragmentProfileTabBinding implements ViewBinding {
  /**
   * Root of the tree, stored after bind casts the given view to NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnSaveProfile;

  @NonNull
  public final EditText profileBirthDateInput;

  @NonNull
  public final EditText profileEmailInput;

  @NonNull
  public final EditText profileUsernameInput;

  /**
   * The three EditText arguments share a type and come in alphabetical order: birth date, email,
   * username. A swapped pair would still compile, so the order in bind must match this one
   * exactly.
   */
  private FragmentProfileTabBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnSaveProfile, @NonNull EditText profileBirthDateInput,
      @NonNull EditText profileEmailInput, @NonNull EditText profileUsernameInput) {
    this.rootView = rootView;
    this.btnSaveProfile = btnSaveProfile;
    this.profileBirthDateInput = profileBirthDateInput;
    this.profileEmailInput = profileEmailInput;
    this.profileUsernameInput = profileUsernameInput;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching is done by the addView below, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_profile_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // btn_save_profile is checked first, so a layout missing every view reports that id.
    missingId: {
      id = R.id.btn_save_profile;
      Button btnSaveProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveProfile == null) {
        break missingId;
      }

      id = R.id.profile_birth_date_input;
      EditText profileBirthDateInput = ViewBindings.findChildViewById(rootView, id);
      if (profileBirthDateInput == null) {
        break missingId;
      }

      id = R.id.profile_email_input;
      EditText profileEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (profileEmailInput == null) {
        break missingId;
      }

      id = R.id.profile_username_input;
      EditText profileUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (profileUsernameInput == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass; a root of another type throws
      // ClassCastException here.
      return new FragmentProfileTabBinding((NestedScrollView) rootView, btnSaveProfile,
          profileBirthDateInput, profileEmailInput, profileUsernameInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
