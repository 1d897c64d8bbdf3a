/*
 * Wraps the views of the account screen layout in typed, non-null fields so callers can use them
 * without their own lookups. A caller gets an instance from inflate, which builds the layout and
 * hands its root to bind, or from bind alone on a tree it already has. bind finds each required
 * child by id in a fixed order and stops at the first one that is absent, throwing with that id's
 * resource name. If all are found, it passes them to the private constructor; the instance only
 * holds references.
 */
package com.valbedex.appstore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.valbedex.appstore.R;

public final class FragmentAccountBinding implements ViewBinding {
  /**
   * Root of the bound tree, typed as ScrollView because bind casts the given view to that type;
   * callers reach it through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final LinearLayout appsManagementItem;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final LinearLayout settingsItem;

  @NonNull
  public final LinearLayout updatesItem;

  @NonNull
  public final TextView updatesSubtext;

  @NonNull
  public final TextView updatesText;

  @NonNull
  public final TextView usernameText;

  /**
   * Private, so an instance can only come from bind after every view has been found non-null.
   */
  private FragmentAccountBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton actionButton, @NonNull LinearLayout appsManagementItem,
      @NonNull TextView avatarText, @NonNull TextView emailText,
      @NonNull LinearLayout settingsItem, @NonNull LinearLayout updatesItem,
      @NonNull TextView updatesSubtext, @NonNull TextView updatesText,
      @NonNull TextView usernameText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.appsManagementItem = appsManagementItem;
    this.avatarText = avatarText;
    this.emailText = emailText;
    this.settingsItem = settingsItem;
    this.updatesItem = updatesItem;
    this.updatesSubtext = updatesSubtext;
    this.updatesText = updatesText;
    this.usernameText = usernameText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere.
   */
  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, since attach is forced to false; the explicit
    // addView below does the attaching instead.
    View root = inflater.inflate(R.layout.fragment_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of this layout; if the root is not a ScrollView, the final cast throws
   * ClassCastException, but only after all nine lookups succeed.
   */
  @NonNull
  public static FragmentAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before it searches, so after a break id still names the missing
    // view; for example, if only avatar_text is absent, the first two lookups pass and id is left
    // at R.id.avatar_text.
    missingId: {
      id = R.id.action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.apps_management_item;
      LinearLayout appsManagementItem = ViewBindings.findChildViewById(rootView, id);
      if (appsManagementItem == null) {
        break missingId;
      }

      id = R.id.avatar_text;
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.email_text;
      TextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.settings_item;
      LinearLayout settingsItem = ViewBindings.findChildViewById(rootView, id);
      if (settingsItem == null) {
        break missingId;
      }

      id = R.id.updates_item;
      LinearLayout updatesItem = ViewBindings.findChildViewById(rootView, id);
      if (updatesItem == null) {
        break missingId;
      }

      id = R.id.updates_subtext;
      TextView updatesSubtext = ViewBindings.findChildViewById(rootView, id);
      if (updatesSubtext == null) {
        break missingId;
      }

      id = R.id.updates_text;
      TextView updatesText = ViewBindings.findChildViewById(rootView, id);
      if (updatesText == null) {
        break missingId;
      }

      id = R.id.username_text;
      TextView usernameText = ViewBindings.findChildViewById(rootView, id);
      if (usernameText == null) {
        break missingId;
      }

      return new FragmentAccountBinding((ScrollView) rootView, actionButton, appsManagementItem,
          avatarText, emailText, settingsItem, updatesItem, updatesSubtext, updatesText,
          usernameText);
    }
    // getResourceName turns the int id into a readable name of the form package:id/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
