/*
 * Binds the settings tab layout to typed fields under a NestedScrollView root. The fields cover
 * six buttons, two text inputs, a QR image view, a setup card, a linked-status container and five
 * text views. inflate builds the layout and calls bind. bind searches for sixteen ids in a fixed
 * order, stops at the first one missing and throws with its resource name. When all are found, it
 * passes them in the same order to the private constructor. The instance keeps only these
 * references; it sets no text, images or listeners.
 */
package com.valbedex.appstore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.valbedex.appstore.R;

public final class FragmentSettingsTabBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts the given view to NestedScrollView only after every lookup has
   * succeeded.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnConfirm2fa;

  @NonNull
  public final MaterialButton btnDeleteAccount;

  @NonNull
  public final MaterialButton btnLinkYandex;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnSupport;

  @NonNull
  public final MaterialButton btnToggle2fa;

  @NonNull
  public final EditText deletePasswordInput;

  /**
   * Typed as TextInputEditText, which is narrower than the plain EditText used for
   * deletePasswordInput.
   */
  @NonNull
  public final TextInputEditText et2faConfirmCode;

  @NonNull
  public final ImageView iv2faQr;

  /**
   * The setup section is bound as a MaterialCardView, so a view of another class under
   * layout_2fa_setup fails at the assignment in bind.
   */
  @NonNull
  public final MaterialCardView layout2faSetup;

  @NonNull
  public final LinearLayout layoutYandexLinked;

  @NonNull
  public final TextView tv2faSecret;

  @NonNull
  public final TextView tv2faSetupInstructions;

  @NonNull
  public final TextView tv2faStatus;

  @NonNull
  public final TextView tvYandexStatus;

  @NonNull
  public final TextView tvYandexUnlinkLink;

  /**
   * There are sixteen arguments in the order bind finds them, and several runs share a type: six
   * MaterialButtons, then five TextViews at the end. Any two arguments of the same type could be
   * swapped without a compile error, so bind and this signature must stay in the same order.
   */
  private FragmentSettingsTabBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnConfirm2fa, @NonNull MaterialButton btnDeleteAccount,
      @NonNull MaterialButton btnLinkYandex, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnSupport, @NonNull MaterialButton btnToggle2fa,
      @NonNull EditText deletePasswordInput, @NonNull TextInputEditText et2faConfirmCode,
      @NonNull ImageView iv2faQr, @NonNull MaterialCardView layout2faSetup,
      @NonNull LinearLayout layoutYandexLinked, @NonNull TextView tv2faSecret,
      @NonNull TextView tv2faSetupInstructions, @NonNull TextView tv2faStatus,
      @NonNull TextView tvYandexStatus, @NonNull TextView tvYandexUnlinkLink) {
    // Assignment follows the parameter list one to one, so each public field holds the view found
    // for its own id.
    this.rootView = rootView;
    this.btnConfirm2fa = btnConfirm2fa;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnLinkYandex = btnLinkYandex;
    this.btnLogout = btnLogout;
    this.btnSupport = btnSupport;
    this.btnToggle2fa = btnToggle2fa;
    this.deletePasswordInput = deletePasswordInput;
    this.et2faConfirmCode = et2faConfirmCode;
    this.iv2faQr = iv2faQr;
    this.layout2faSetup = layout2faSetup;
    this.layoutYandexLinked = layoutYandexLinked;
    this.tv2faSecret = tv2faSecret;
    this.tv2faSetupInstructions = tv2faSetupInstructions;
    this.tv2faStatus = tv2faStatus;
    this.tvYandexStatus = tvYandexStatus;
    this.tvYandexUnlinkLink = tvYandexUnlinkLink;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; when attachToParent is true, addView below is called
    // on it and needs it to be non-null.
    View root = inflater.inflate(R.layout.fragment_settings_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each of the sixteen steps sets id before it searches, so a break leaves the missing view's
    // id behind. If only the last view is absent, all fifteen earlier lookups run first and the
    // message names that last id.
    missingId: {
      id = R.id.btn_confirm_2fa;
      // findChildViewById is generic, so the result is cast to the declared type at assignment; a
      // view of an unrelated class under this id throws ClassCastException, not the missing-view
      // exception.
      MaterialButton btnConfirm2fa = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm2fa == null) {
        break missingId;
      }

      id = R.id.btn_delete_account;
      MaterialButton btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btn_link_yandex;
      MaterialButton btnLinkYandex = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkYandex == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_support;
      MaterialButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btn_toggle_2fa;
      MaterialButton btnToggle2fa = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle2fa == null) {
        break missingId;
      }

      id = R.id.delete_password_input;
      EditText deletePasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (deletePasswordInput == null) {
        break missingId;
      }

      id = R.id.et_2fa_confirm_code;
      // The stricter type matters here: a plain EditText under et_2fa_confirm_code is found, but
      // the cast to TextInputEditText fails.
      TextInputEditText et2faConfirmCode = ViewBindings.findChildViewById(rootView, id);
      if (et2faConfirmCode == null) {
        break missingId;
      }

      id = R.id.iv_2fa_qr;
      // A missing QR view is treated like any other missing view and stops binding.
      ImageView iv2faQr = ViewBindings.findChildViewById(rootView, id);
      if (iv2faQr == null) {
        break missingId;
      }

      id = R.id.layout_2fa_setup;
      MaterialCardView layout2faSetup = ViewBindings.findChildViewById(rootView, id);
      if (layout2faSetup == null) {
        break missingId;
      }

      id = R.id.layout_yandex_linked;
      LinearLayout layoutYandexLinked = ViewBindings.findChildViewById(rootView, id);
      if (layoutYandexLinked == null) {
        break missingId;
      }

      id = R.id.tv_2fa_secret;
      TextView tv2faSecret = ViewBindings.findChildViewById(rootView, id);
      if (tv2faSecret == null) {
        break missingId;
      }

      id = R.id.tv_2fa_setup_instructions;
      TextView tv2faSetupInstructions = ViewBindings.findChildViewById(rootView, id);
      if (tv2faSetupInstructions == null) {
        break missingId;
      }

      id = R.id.tv_2fa_status;
      TextView tv2faStatus = ViewBindings.findChildViewById(rootView, id);
      if (tv2faStatus == null) {
        break missingId;
      }

      id = R.id.tv_yandex_status;
      TextView tvYandexStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvYandexStatus == null) {
        break missingId;
      }

      id = R.id.tv_yandex_unlink_link;
      TextView tvYandexUnlinkLink = ViewBindings.findChildViewById(rootView, id);
      if (tvYandexUnlinkLink == null) {
        break missingId;
      }

      // Every view is non-null by this point, which keeps the @NonNull promise on all the public
      // fields.
      return new FragmentSettingsTabBinding((NestedScrollView) rootView, btnConfirm2fa,
          btnDeleteAccount, btnLinkYandex, btnLogout, btnSupport, btnToggle2fa, deletePasswordInput,
          et2faConfirmCode, iv2faQr, layout2faSetup, layoutYandexLinked, tv2faSecret,
          tv2faSetupInstructions, tv2faStatus, tvYandexStatus, tvYandexUnlinkLink);
    }
    // getResourceName turns the int id into a name of the form package:id/entry, so the message
    // names the layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
