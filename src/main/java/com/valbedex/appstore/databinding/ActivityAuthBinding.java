/*
 * Binds the sign-in and registration layout to typed fields, twenty views plus the scrolling root.
 * inflate always ends in bind, and bind either finds every required view or throws, naming the
 * first missing one. Every field is non-null, including the card and the row containers, so the
 * layout must contain each id. Even a view set to gone still has to be present, and showing or
 * hiding views is left to the caller.
 */
package com.valbedex.appstore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.valbedex.appstore.R;

public final class ActivityAuthBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView because bind casts the inflated root to it; a layout with a
   * different root type fails that cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView authTitle;

  @NonNull
  public final EditText birthDateInput;

  @NonNull
  public final LinearLayout birthDateLayout;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final Button btnYandexLogin;

  @NonNull
  public final EditText confirmPasswordInput;

  @NonNull
  public final LinearLayout confirmPasswordLayout;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final TextView forgotPassword;

  /**
   * Declared as TextInputEditText, a subclass of EditText, so the layout must use that class for
   * this id, while the other inputs accept any EditText.
   */
  @NonNull
  public final TextInputEditText inputAuth2faCode;

  /**
   * Bound as MaterialCardView, so any other container class under this id fails with
   * ClassCastException in bind.
   */
  @NonNull
  public final MaterialCardView layoutAuth2fa;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextView switchMode;

  @NonNull
  public final CheckBox termsCheckbox;

  @NonNull
  public final LinearLayout termsCheckboxLayout;

  @NonNull
  public final TextView termsText;

  @NonNull
  public final TextView tv2faLoginInstructions;

  @NonNull
  public final EditText usernameInput;

  @NonNull
  public final LinearLayout usernameLayout;

  /**
   * Private: only bind calls it, after checking all twenty views for null.
   */
  private ActivityAuthBinding(@NonNull NestedScrollView rootView, @NonNull TextView authTitle,
      @NonNull EditText birthDateInput, @NonNull LinearLayout birthDateLayout,
      @NonNull Button btnLogin, @NonNull Button btnRegister, @NonNull Button btnYandexLogin,
      @NonNull EditText confirmPasswordInput, @NonNull LinearLayout confirmPasswordLayout,
      @NonNull EditText emailInput, @NonNull TextView forgotPassword,
      @NonNull TextInputEditText inputAuth2faCode, @NonNull MaterialCardView layoutAuth2fa,
      @NonNull EditText passwordInput, @NonNull TextView switchMode,
      @NonNull CheckBox termsCheckbox, @NonNull LinearLayout termsCheckboxLayout,
      @NonNull TextView termsText, @NonNull TextView tv2faLoginInstructions,
      @NonNull EditText usernameInput, @NonNull LinearLayout usernameLayout) {
    // Plain field stores with no checks; the annotations record that bind never passes null.
    this.rootView = rootView;
    this.authTitle = authTitle;
    this.birthDateInput = birthDateInput;
    this.birthDateLayout = birthDateLayout;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.btnYandexLogin = btnYandexLogin;
    this.confirmPasswordInput = confirmPasswordInput;
    this.confirmPasswordLayout = confirmPasswordLayout;
    this.emailInput = emailInput;
    this.forgotPassword = forgotPassword;
    this.inputAuth2faCode = inputAuth2faCode;
    this.layoutAuth2fa = layoutAuth2fa;
    this.passwordInput = passwordInput;
    this.switchMode = switchMode;
    this.termsCheckbox = termsCheckbox;
    this.termsCheckboxLayout = termsCheckboxLayout;
    this.termsText = termsText;
    this.tv2faLoginInstructions = tv2faLoginInstructions;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the scroll view itself; every bound view was found below it, so it is what an
    // activity passes as its content view.
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout's root instead of parent. The
    // parent is used only for layout params, and attachToParent true needs a non-null parent for
    // the addView below.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if bind then throws, the parent still holds the new
      // tree.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Each lookup leaves its id in `id`, so a missing view breaks out and is reported by name.
    int id;
    // Control reaches the return inside the block only when all twenty lookups succeed; any null
    // jumps past it to the throw.
    missingId: {
      id = R.id.auth_title;
      // Lookups stop at the first null, so later ids are never searched in that call and only one
      // missing id is reported at a time.
      TextView authTitle = ViewBindings.findChildViewById(rootView, id);
      if (authTitle == null) {
        break missingId;
      }

      id = R.id.birth_date_input;
      EditText birthDateInput = ViewBindings.findChildViewById(rootView, id);
      if (birthDateInput == null) {
        break missingId;
      }

      id = R.id.birth_date_layout;
      LinearLayout birthDateLayout = ViewBindings.findChildViewById(rootView, id);
      if (birthDateLayout == null) {
        break missingId;
      }

      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_register;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btn_yandex_login;
      Button btnYandexLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnYandexLogin == null) {
        break missingId;
      }

      id = R.id.confirm_password_input;
      EditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.confirm_password_layout;
      LinearLayout confirmPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordLayout == null) {
        break missingId;
      }

      id = R.id.email_input;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.forgot_password;
      TextView forgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword == null) {
        break missingId;
      }

      id = R.id.input_auth_2fa_code;
      TextInputEditText inputAuth2faCode = ViewBindings.findChildViewById(rootView, id);
      if (inputAuth2faCode == null) {
        break missingId;
      }

      id = R.id.layout_auth_2fa;
      MaterialCardView layoutAuth2fa = ViewBindings.findChildViewById(rootView, id);
      if (layoutAuth2fa == null) {
        break missingId;
      }

      id = R.id.password_input;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.switch_mode;
      TextView switchMode = ViewBindings.findChildViewById(rootView, id);
      if (switchMode == null) {
        break missingId;
      }

      id = R.id.terms_checkbox;
      CheckBox termsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (termsCheckbox == null) {
        break missingId;
      }

      id = R.id.terms_checkbox_layout;
      LinearLayout termsCheckboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (termsCheckboxLayout == null) {
        break missingId;
      }

      id = R.id.terms_text;
      TextView termsText = ViewBindings.findChildViewById(rootView, id);
      if (termsText == null) {
        break missingId;
      }

      id = R.id.tv_2fa_login_instructions;
      TextView tv2faLoginInstructions = ViewBindings.findChildViewById(rootView, id);
      if (tv2faLoginInstructions == null) {
        break missingId;
      }

      id = R.id.username_input;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.username_layout;
      LinearLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // Arguments follow the constructor's order; many share a type, such as the EditTexts and
      // LinearLayouts, so a swap would compile and bind the wrong views.
      return new ActivityAuthBinding((NestedScrollView) rootView, authTitle, birthDateInput,
          birthDateLayout, btnLogin, btnRegister, btnYandexLogin, confirmPasswordInput,
          confirmPasswordLayout, emailInput, forgotPassword, inputAuth2faCode, layoutAuth2fa,
          passwordInput, switchMode, termsCheckbox, termsCheckboxLayout, termsText,
          tv2faLoginInstructions, usernameInput, usernameLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID: com.valbedex.appstore:id/input_auth_2fa_code".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
