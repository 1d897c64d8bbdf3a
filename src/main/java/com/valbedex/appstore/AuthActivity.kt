/*
 * Runs sign-in, registration, forgot-password and token-based password reset on one screen,
 * choosing the form from a handful of mode flags. onCreate sets the flags from intent extras.
 * Click handlers and network results then change them, and each change is followed by updateUI,
 * which redraws titles, button labels and field visibility from the flags. The main button sends
 * the tap to one of four request methods, checking the flags in the same order updateUI uses:
 * forgot, then login, then reset, then registration. Each request disables the button, calls
 * ApiClient.service in a lifecycleScope coroutine and reports the result by toast. Network
 * failures during login or registration open NoInternetActivity, and onResume and onActivityResult
 * retry them.
 */
package com.valbedex.appstore

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.LoginRequest
import com.valbedex.appstore.data.model.PasswordResetConfirmRequest
import com.valbedex.appstore.data.model.PasswordResetRequest
import com.valbedex.appstore.data.model.RegisterRequest
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.ThemeManager
import com.valbedex.appstore.util.UserSession
import com.valbedex.appstore.util.YandexAuthHelper

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * A successful login stores the user through UserSession and finishes the activity. A user who is
 * already signed in is finished in onCreate before any listener is attached.
 */
class AuthActivity : AppCompatActivity() {

    private var isRegisterMode = false
    /**
     * True only when the activity was started with mode "reset_password" and a non-empty token. It
     * is cleared by the switch link, the forgot link and a successful reset.
     */
    var isResetMode = false
    /**
     * Checked before isLoginMode in both updateUI and the main button handler, so while it is true
     * the forgot form wins whatever isLoginMode holds.
     */
    var isForgotMode = false
    /**
     * Reset token taken from the "token" extra. performResetPassword returns without any message
     * when it is null.
     */
    private var resetToken: String? = null
    /**
     * Set to true only when a successful login response asks for a second factor. While it is set,
     * the email and password fields are hidden but keep their text, so the next login call sends
     * them again together with the code.
     */
    private var twoFactorRequired = false
    /**
     * Starts as true, so a plain launch without extras shows the sign-in form.
     */
    var isLoginMode = true
    /**
     * Compared in onActivityResult to recognise results coming back from NoInternetActivity.
     */
    private val NO_INTERNET_REQUEST_CODE = NoInternetActivity.REQUEST_CODE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved theme must be applied before setContentView so the inflated views pick it up.
        ThemeManager.applySavedTheme(this)
        setContentView(R.layout.activity_auth)

        val mode = intent.getStringExtra("mode")
        resetToken = intent.getStringExtra("token")

        // Reset mode needs both the mode extra and a token. Missing either one falls back to
        // sign-in, which stops performResetPassword from running without a token.
        if (mode == "reset_password" && !resetToken.isNullOrEmpty()) {
            isLoginMode = false
            isRegisterMode = false
            isResetMode = true
        } else {
            isLoginMode = true
            isRegisterMode = false
            isResetMode = false
        }

        val btnLogin = findViewById<Button>(R.id.btn_login)
        val btnRegister = findViewById<Button>(R.id.btn_register)
        val switchMode = findViewById<TextView>(R.id.switch_mode)
        val forgotPassword = findViewById<TextView>(R.id.forgot_password)
        val birthDateLayout = findViewById<LinearLayout>(R.id.birth_date_layout)
        val usernameLayout = findViewById<LinearLayout>(R.id.username_layout)

        // This check runs before any listener is set, so an already signed-in user never sees the
        // form or triggers a request.
        if (UserSession.isLoggedIn(this)) {
            finish()
            return
        }

        // From the forgot screen this always goes back to sign-in. Otherwise it toggles between
        // sign-in and registration; either way the reset form is left for good. Clearing
        // twoFactorRequired drops a pending code step, so the next sign-in sends email and
        // password without a code.
        switchMode.setOnClickListener {
            if (isForgotMode) {
                isForgotMode = false
                isLoginMode = true
            } else {
                isLoginMode = !isLoginMode
            }
            isResetMode = false
            twoFactorRequired = false
            updateUI()
        }

        // Clears every other mode flag so that updateUI and the main button both land on the
        // forgot branch. twoFactorRequired is left as it is.
        forgotPassword.setOnClickListener {
            isForgotMode = true
            isLoginMode = false
            isRegisterMode = false
            isResetMode = false
            updateUI()
        }

        // The order here matches updateUI, so the action always fits the form on screen.
        // Registration is the fallback when no other flag is set.
        btnLogin.setOnClickListener {
            if (isForgotMode) handleForgotPassword()
            else if (isLoginMode) performLogin()
            else if (isResetMode) performResetPassword()
            else performRegister()
        }

        // The safe call allows a layout without this button. The terms checkbox gates this
        // external sign-in the same way it gates every request made from the main button.
        findViewById<Button>(R.id.btn_yandex_login)?.setOnClickListener {
            val termsCheckbox = findViewById<CheckBox>(R.id.terms_checkbox)
            if (!termsCheckbox.isChecked) {
                Toast.makeText(this, getString(R.string.toast_terms_required), Toast.LENGTH_SHORT).show()
            } else {
                YandexAuthHelper.openYandexLogin(this)
            }
        }

        // The birth date field only opens the picker here, and the picker writes its value in
        // dd-MM-yyyy.
        findViewById<EditText>(R.id.birth_date_input).setOnClickListener {
            showDatePicker()
        }

        setupTermsText()
        setupSecureKeyLink()

        // The keyboard Done action submits only on the plain sign-in form. Returning true consumes
        // the action; returning false leaves the default handling, such as moving focus, in place.
        findViewById<EditText>(R.id.password_input).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE && isLoginMode && !twoFactorRequired) {
                performLogin()
                true
            } else false
        }

        // First render based on the flags chosen above.
        updateUI()
    }

    /**
     * Turns the app-name part of the two-factor message into a link. The span covers the range
     * [start, start + length). For example, a name of 5 characters found at index 10 makes
     * characters 10 to 14 clickable. If the name does not appear in the message, the text view is
     * left untouched.
     */
    private fun setupSecureKeyLink() {
        val tvInstructions = findViewById<TextView>(R.id.tv_2fa_login_instructions) ?: return
        val fullText = getString(R.string.auth_2fa_required_message)
        val spannable = SpannableString(fullText)
        val appName = getString(R.string.auth_2fa_app_name)
        val startIndex = fullText.indexOf(appName)
        
        if (startIndex != -1) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.vendor.example/app/com.vlines.vlpasswords"))
                    startActivity(intent)
                }
            }

            spannable.setSpan(clickableSpan, startIndex, startIndex + appName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvInstructions.text = spannable
            tvInstructions.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Links the privacy-policy and terms phrases inside the agreement text, each opening
     * WebViewActivity with its own page and title. Each phrase is handled on its own: one that
     * indexOf cannot find (-1) gets no span, but the text is still set.
     */
    @SuppressLint("SetTextI18n")
    private fun setupTermsText() {
        val termsTextView = findViewById<TextView>(R.id.terms_text)
        val fullText = getString(R.string.auth_terms_agreement)
        val privacyPolicyText = getString(R.string.auth_privacy_policy)
        val termsOfServiceText = getString(R.string.auth_terms_of_service)
        
        val spannableString = SpannableString(fullText)
        
        // End offsets are computed before the >= 0 check. They are only used inside that check, so
        // a -1 start never reaches setSpan.
        val privacyPolicyStart = fullText.indexOf(privacyPolicyText)
        val privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length
        
        val termsOfServiceStart = fullText.indexOf(termsOfServiceText)
        val termsOfServiceEnd = termsOfServiceStart + termsOfServiceText.length
        
        if (privacyPolicyStart >= 0) {
            val privacyLink = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(this@AuthActivity, "https://vendor.example/privacy/", getString(R.string.auth_privacy_policy))
                }
            }
            spannableString.setSpan(privacyLink, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
            // If the colour lookup throws, the phrase keeps its link span without the colour.
            try {
                val primaryColor = ContextCompat.getColor(this, android.R.color.holo_blue_dark)
                spannableString.setSpan(ForegroundColorSpan(primaryColor), privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (e: Exception) { }
        }
        
        if (termsOfServiceStart >= 0) {
            val termsLink = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(this@AuthActivity, "https://vendor.example/terms/", getString(R.string.auth_terms_of_service))
                }
            }
            spannableString.setSpan(termsLink, termsOfServiceStart, termsOfServiceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
            try {
                val primaryColor = ContextCompat.getColor(this, android.R.color.holo_blue_dark)
                spannableString.setSpan(ForegroundColorSpan(primaryColor), termsOfServiceStart, termsOfServiceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (e: Exception) { }
        }
        
        termsTextView.text = spannableString
        // LinkMovementMethod is what makes the ClickableSpans respond to taps. Without it, the
        // linked text would show but not react.
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    @SuppressLint("SetTextI18n")
    fun updateUI() {
        val btnLogin = findViewById<Button>(R.id.btn_login)
        val btnRegister = findViewById<Button>(R.id.btn_register)
        val birthDateLayout = findViewById<LinearLayout>(R.id.birth_date_layout)
        val usernameLayout = findViewById<LinearLayout>(R.id.username_layout)
        val authTitle = findViewById<TextView>(R.id.auth_title)
        val confirmPasswordLayout = findViewById<LinearLayout>(R.id.confirm_password_layout)
        val switchMode = findViewById<TextView>(R.id.switch_mode)
        val forgotPassword = findViewById<TextView>(R.id.forgot_password)
        val termsCheckboxLayout = findViewById<LinearLayout>(R.id.terms_checkbox_layout)
        val termsCheckboxElement = findViewById<CheckBox>(R.id.terms_checkbox)
        val authLayout2fa = findViewById<View>(R.id.layout_auth_2fa)
        // The email and password rows are reached as the parents of their inputs. The cast is
        // nullable, so every write to these rows uses a safe call.
        val emailLayout = findViewById<View>(R.id.email_input).parent as? View
        val passwordLayout = findViewById<View>(R.id.password_input).parent as? View
        val btnYandex = findViewById<Button?>(R.id.btn_yandex_login)

        // The forgot form shows only the email row, the terms checkbox and a link back to sign-in.
        if (isForgotMode) {
            authTitle.text = getString(R.string.auth_reset_password_title)
            btnLogin.text = getString(R.string.auth_reset_password_title)
            btnLogin.visibility = View.VISIBLE
            btnRegister.visibility = View.GONE
            birthDateLayout.visibility = View.GONE
            usernameLayout.visibility = View.GONE
            confirmPasswordLayout.visibility = View.GONE
            termsCheckboxLayout.visibility = View.VISIBLE
            termsCheckboxElement.visibility = View.VISIBLE
            authLayout2fa.visibility = View.GONE
            emailLayout?.visibility = View.VISIBLE
            passwordLayout?.visibility = View.GONE
            forgotPassword.visibility = View.GONE
            switchMode.text = getString(R.string.auth_switch_to_login)
            switchMode.visibility = View.VISIBLE
            btnYandex?.visibility = View.GONE
        } else if (isLoginMode) {
            // The same login branch serves both steps. twoFactorRequired swaps the title and
            // replaces the email and password rows with the code layout.
            authTitle.text = getString(if (twoFactorRequired) R.string.auth_2fa_required_title else R.string.auth_title_sign_in)
            btnLogin.text = getString(R.string.auth_login_button)
            btnRegister.visibility = View.GONE
            birthDateLayout.visibility = View.GONE
            usernameLayout.visibility = View.GONE
            confirmPasswordLayout.visibility = View.GONE
            termsCheckboxLayout.visibility = View.VISIBLE
            termsCheckboxElement.visibility = View.VISIBLE
            switchMode.text = getString(R.string.auth_switch_to_register)
            switchMode.visibility = View.VISIBLE
            // The forgot link is hidden during the code step, so the user cannot leave it that
            // way. The switch link is hidden too, a few lines below.
            forgotPassword.visibility = if (twoFactorRequired) View.GONE else View.VISIBLE

            if (twoFactorRequired) {
                authLayout2fa.visibility = View.VISIBLE
                emailLayout?.visibility = View.GONE
                passwordLayout?.visibility = View.GONE
                switchMode.visibility = View.GONE
                btnYandex?.visibility = View.GONE
            } else {
                authLayout2fa.visibility = View.GONE
                emailLayout?.visibility = View.VISIBLE
                passwordLayout?.visibility = View.VISIBLE
                switchMode.visibility = View.VISIBLE
                btnYandex?.visibility = View.VISIBLE
                
                val passwordInput = findViewById<EditText>(R.id.password_input)
                // The Done action and its label pair with the editor listener set in onCreate,
                // which submits login from the keyboard.
                passwordInput.imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                passwordInput.setImeActionLabel(getString(R.string.auth_login_button), android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
            }
        } else if (isResetMode) {
            // The reset form shows the password and confirmation fields but no email, because the
            // token identifies the account. The main button is relabelled as a save button.
            authTitle.text = getString(R.string.auth_reset_password_title)
            btnLogin.text = getString(R.string.profile_save_button)
            btnRegister.visibility = View.GONE
            birthDateLayout.visibility = View.GONE
            usernameLayout.visibility = View.GONE
            emailLayout?.visibility = View.GONE
            passwordLayout?.visibility = View.VISIBLE
            confirmPasswordLayout.visibility = View.VISIBLE
            termsCheckboxLayout.visibility = View.VISIBLE
            termsCheckboxElement.visibility = View.VISIBLE
            switchMode.text = getString(R.string.auth_switch_to_login)
            switchMode.visibility = View.VISIBLE
            forgotPassword.visibility = View.GONE
            authLayout2fa.visibility = View.GONE
            btnYandex?.visibility = View.GONE
            
            // Кнопка «Далее» на клавиатуре для поля пароля
            val passwordInput = findViewById<EditText>(R.id.password_input)
            passwordInput.imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
        } else {
            // The registration form is the fallback when no other flag is set. It shows username,
            // birth date and password confirmation, and the Next action moves focus instead of
            // submitting.
            authTitle.text = getString(R.string.auth_title_register)
            btnLogin.text = getString(R.string.auth_register_button)
            btnRegister.visibility = View.GONE
            birthDateLayout.visibility = View.VISIBLE
            usernameLayout.visibility = View.VISIBLE
            confirmPasswordLayout.visibility = View.VISIBLE
            termsCheckboxLayout.visibility = View.VISIBLE
            termsCheckboxElement.visibility = View.VISIBLE
            switchMode.text = getString(R.string.auth_switch_to_login)
            switchMode.visibility = View.VISIBLE
            forgotPassword.visibility = View.GONE
            authLayout2fa.visibility = View.GONE
            btnYandex?.visibility = View.VISIBLE
            emailLayout?.visibility = View.VISIBLE
            passwordLayout?.visibility = View.VISIBLE
            // The terms box is unticked each time registration is shown, so the user has to agree
            // again before registering.
            termsCheckboxElement.isChecked = false

            val passwordInput = findViewById<EditText>(R.id.password_input)
            passwordInput.imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
            passwordInput.setImeActionLabel(null, android.view.inputmethod.EditorInfo.IME_ACTION_NEXT)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        val dateInput = findViewById<EditText>(R.id.birth_date_input)
        val dateStr = dateInput.text.toString()
        if (dateStr.isNotEmpty()) {
            try {
                val formats = listOf("dd-MM-yyyy", "yyyy-MM-dd")
                for (format in formats) {
                    try {
                        val sdf = java.text.SimpleDateFormat(format, Locale.getDefault())
                        sdf.isLenient = false
                        val parsedDate = sdf.parse(dateStr)
                        if (parsedDate != null) {
                            calendar.time = parsedDate
                            break
                        }
                    } catch (e: Exception) { }
                }
            } catch (e: Exception) { }
        }
        val datePickerDialog = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val selectedCalendar = Calendar.getInstance()
            // The picker hands over a zero-based month, and Calendar.set expects the same
            // zero-based month, so no offset is needed.
            selectedCalendar.set(year, month, dayOfMonth)
            val sdf = java.text.SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            // Always writes dd-MM-yyyy, the format convertDateToServerFormat expects as input.
            dateInput.setText(sdf.format(selectedCalendar.time))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Limits the picker to dates up to now, so no future birth date can be chosen.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    /**
     * Turns the dd-MM-yyyy field value into yyyy-MM-dd for the server, for example "05-03-2001"
     * into "2001-03-05". If strict parsing fails, the input is returned unchanged and sent as
     * typed.
     */
    private fun convertDateToServerFormat(dateStr: String): String {
        return try {
            val inputFormat = java.text.SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            inputFormat.isLenient = false
            val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = inputFormat.parse(dateStr)
            date?.let { outputFormat.format(it) } ?: dateStr
        } catch (e: Exception) { dateStr }
    }

    /**
     * Sends the sign-in request in two stages. The first call sends email and password; if the
     * server asks for a second factor, the form switches to the code step and the next call sends
     * the same credentials plus the code.
     */
    private fun performLogin() {
        val emailInput = findViewById<EditText>(R.id.email_input)
        val passwordInput = findViewById<EditText>(R.id.password_input)
        if (emailInput == null || passwordInput == null) {
            Toast.makeText(this, getString(R.string.toast_generic_error, "Views not found"), Toast.LENGTH_SHORT).show()
            return
        }
        val code2faInput = findViewById<EditText>(R.id.input_auth_2fa_code)
        val btnLogin = findViewById<Button>(R.id.btn_login)

        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        val code = code2faInput.text.toString().trim()

        // Email and password are only checked on the first stage. During the code step they are
        // hidden but still hold the earlier values.
        if (!twoFactorRequired && (email.isEmpty() || password.isEmpty())) {
            Toast.makeText(this, getString(R.string.toast_enter_email_password), Toast.LENGTH_SHORT).show()
            return
        }

        // The code must be exactly 6 characters after trimming. Only its length is checked here.
        if (twoFactorRequired && code.length != 6) {
            Toast.makeText(this, getString(R.string.toast_2fa_code_invalid), Toast.LENGTH_SHORT).show()
            return
        }

        // Terms are checked last, after the field checks, so a missing field is reported first.
        val termsCheckbox = findViewById<CheckBox>(R.id.terms_checkbox)
        if (!termsCheckbox.isChecked) {
            Toast.makeText(this, getString(R.string.toast_terms_required), Toast.LENGTH_SHORT).show()
            return
        }

        // Blocks repeated taps while the request runs. The finally block turns the button back on.
        btnLogin.isEnabled = false

        lifecycleScope.launch {
            try {
                val deviceId = DeviceIdHelper.getDeviceId(this@AuthActivity)
                val response = ApiClient.service.login(
                    request = LoginRequest(
                        email = email,
                        password = password,
                        device_id = deviceId,
                        two_factor_code = if (twoFactorRequired) code else null
                    )
                )

                val body = response.body()
                // Success needs both a 2xx response and success == true in the body. Anything
                // else, including a missing body, goes to the error branch.
                if (response.isSuccessful && body?.success == true) {
                    // Switching to the code step keeps the activity open, and the typed email and
                    // password stay in place for the second call.
                    if (body.two_factor_required) {
                        twoFactorRequired = true
                        updateUI()
                    } else {
                        val user = body.user
                        if (user != null) {
                            UserSession.saveUser(this@AuthActivity, user)
                            Toast.makeText(this@AuthActivity, getString(R.string.toast_login_success), Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            Toast.makeText(this@AuthActivity, getString(R.string.toast_login_empty_response), Toast.LENGTH_SHORT).show()
                        }
                    }
                }else {
                    // The message comes from the body's error field first, then from the HTTP
                    // status message.
                    val errorMessage = body?.error ?: response.message() ?: getString(R.string.toast_login_error)
                    Toast.makeText(this@AuthActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                android.util.Log.d("AuthActivity", "Exception caught: ${e.javaClass.simpleName}, message: ${e.message}")
                val isNetError = NetworkUtils.isNetworkError(e)
                android.util.Log.d("AuthActivity", "Is network error: $isNetError")
                // A network error opens NoInternetActivity. Its result comes back through
                // onActivityResult, which runs the login again.
                if (isNetError) {
                    runOnUiThread {
                        btnLogin.isEnabled = true
                        android.util.Log.d("AuthActivity", "Starting NoInternetActivity")
                        NoInternetActivity.start(this@AuthActivity, true)
                    }
                } else {
                    val errMsg = NetworkUtils.getNetworkErrorMessage(e)
                    runOnUiThread {
                        btnLogin.isEnabled = true
                        Toast.makeText(
                            this@AuthActivity,
                            getString(R.string.toast_generic_error, errMsg),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } finally {
                // Runs for every outcome, including after finish() and after the catch branches
                // have already re-enabled the button.
                runOnUiThread { btnLogin.isEnabled = true }
            }
        }
    }

    /**
     * Asks the server to email a reset link for the given address. Only a non-empty email and the
     * terms box are checked, and success sends the user back to the sign-in form.
     */
    private fun handleForgotPassword() {
        val emailInput = findViewById<EditText>(R.id.email_input)
        val btnLogin = findViewById<Button>(R.id.btn_login)
        val email = emailInput.text.toString().trim()

        if (email.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_fill_all_fields), Toast.LENGTH_SHORT).show()
            return
        }

        val termsCheckbox = findViewById<CheckBox>(R.id.terms_checkbox)
        if (!termsCheckbox.isChecked) {
            Toast.makeText(this, getString(R.string.toast_terms_required), Toast.LENGTH_SHORT).show()
            return
        }

        btnLogin.isEnabled = false

        lifecycleScope.launch {
            try {
                val response = ApiClient.service.requestPasswordReset(
                    request = PasswordResetRequest(email)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(
                        this@AuthActivity,
                        getString(R.string.auth_reset_link_sent),
                        Toast.LENGTH_LONG
                    ).show()
                    // After success, login mode is set and forgot mode cleared, so the main button
                    // performs login again.
                    isForgotMode = false
                    isLoginMode = true
                    updateUI()
                } else {
                    val errorMessage = response.body()?.error ?: response.message()
                    Toast.makeText(this@AuthActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Every exception is shown with its own message here. Unlike login, this method
                // does not hand off to NoInternetActivity.
                Toast.makeText(this@AuthActivity, e.message, Toast.LENGTH_SHORT).show()
            } finally {
                btnLogin.isEnabled = true
            }
        }
    }

    /**
     * Checks the registration fields and sends them with the device id. The checks run in order:
     * required fields, password match, minimum length of 6, then terms. The first failure stops
     * the method with its own toast.
     */
    private fun performRegister() {
        val deviceId = DeviceIdHelper.getDeviceId(this)
        val usernameInput = findViewById<EditText>(R.id.username_input)
        val emailInput = findViewById<EditText>(R.id.email_input)
        val birthDateInput = findViewById<EditText>(R.id.birth_date_input)
        val passwordInput = findViewById<EditText>(R.id.password_input)
        val confirmPasswordInput = findViewById<EditText>(R.id.confirm_password_input)
        val btnLogin = findViewById<Button>(R.id.btn_login)

        val username = usernameInput.text.toString().trim()
        val email = emailInput.text.toString().trim()
        val birthDateStr = birthDateInput.text.toString().trim()
        val password = passwordInput.text.toString()
        val confirmPassword = confirmPasswordInput.text.toString()

        // The confirmation field is not tested for emptiness on its own. An empty confirmation
        // fails the match check unless the password is empty too, which the earlier check already
        // catches.
        if (username.isEmpty() || email.isEmpty() || birthDateStr.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_fill_all_fields), Toast.LENGTH_SHORT).show()
            return
        }

        if (password != confirmPassword) {
            Toast.makeText(this, getString(R.string.toast_passwords_do_not_match), Toast.LENGTH_SHORT).show()
            return
        }

        if (password.length < 6) {
            Toast.makeText(this, getString(R.string.toast_password_short), Toast.LENGTH_SHORT).show()
            return
        }

        val termsCheckbox = findViewById<CheckBox>(R.id.terms_checkbox)
        if (!termsCheckbox.isChecked) {
            Toast.makeText(this, getString(R.string.toast_terms_required), Toast.LENGTH_SHORT).show()
            return
        }

        // Блокируем кнопку на время регистрации
        btnLogin.isEnabled = false

        // Conversion happens before the coroutine starts, so the request always carries either the
        // converted date or the raw text.
        val serverBirthDate = convertDateToServerFormat(birthDateStr)

        lifecycleScope.launch {
            try {
                val response = ApiClient.service.register(
                    request = RegisterRequest(
                        device_id = deviceId,
                        username = username,
                        email = email,
                        birth_date = serverBirthDate,
                        password = password
                    )
                )

                val registerBody = response.body()

                // Unlike login, a successful registration does not sign the user in. The form
                // switches to sign-in and the email stays filled.
                if (response.isSuccessful && registerBody?.success == true) {
                    // Успешная регистрация
                    Toast.makeText(this@AuthActivity, getString(R.string.toast_register_success), Toast.LENGTH_SHORT).show()
                    
                    // Возвращаемся на экран входа
                    isLoginMode = true
                    updateUI()
                    
                    // Очищаем поля пароля после успешной регистрации
                    passwordInput.setText("")
                    confirmPasswordInput.setText("")
                } else {
                    // Ошибка регистрации
                    val errorMessage = registerBody?.error
                        ?: getString(R.string.toast_register_error)

                    Toast.makeText(this@AuthActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Обработка ошибок запроса
                android.util.Log.d("AuthActivity", "Register exception: ${e.javaClass.simpleName}, message: ${e.message}")
                // Same network-error split as login: connection failures open NoInternetActivity,
                // and other errors are shown as text.
                val isNetError = NetworkUtils.isNetworkError(e)
                android.util.Log.d("AuthActivity", "Is network error: $isNetError")
                if (isNetError) {
                    runOnUiThread {
                        android.util.Log.d("AuthActivity", "Starting NoInternetActivity from register")
                        NoInternetActivity.start(this@AuthActivity, true)
                    }
                } else {
                    val errMsg = NetworkUtils.getNetworkErrorMessage(e)
                    runOnUiThread {
                        Toast.makeText(
                            this@AuthActivity,
                            getString(R.string.toast_generic_error, errMsg),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } finally {
                // Разблокируем кнопку в любом случае
                runOnUiThread {
                    btnLogin.isEnabled = true
                }
            }
        }
    }

    /**
     * Submits a new password with the reset token from the intent. It checks terms, then that both
     * fields are filled and that they match; there is no minimum length here, unlike registration.
     */
    private fun performResetPassword() {
        val passwordInput = findViewById<EditText>(R.id.password_input)
        val confirmPasswordInput = findViewById<EditText>(R.id.confirm_password_input)
        val btnLogin = findViewById<Button>(R.id.btn_login)

        val password = passwordInput.text.toString()
        val confirmPassword = confirmPasswordInput.text.toString()
        // Without a token the method returns before any check or message.
        val token = resetToken ?: return

        val termsCheckbox = findViewById<CheckBox>(R.id.terms_checkbox)
        if (!termsCheckbox.isChecked) {
            Toast.makeText(this, getString(R.string.toast_terms_required), Toast.LENGTH_SHORT).show()
            return
        }

        if (password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_fill_all_fields), Toast.LENGTH_SHORT).show()
            return
        }

        if (password != confirmPassword) {
            Toast.makeText(this, getString(R.string.toast_passwords_do_not_match), Toast.LENGTH_SHORT).show()
            return
        }

        btnLogin.isEnabled = false

        lifecycleScope.launch {
            try {
                val response = ApiClient.service.resetPassword(
                    request = PasswordResetConfirmRequest(
                        token = token,
                        password = password
                    )
                )

                // Success clears reset mode and returns to sign-in, so the form no longer uses the
                // token.
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(
                        this@AuthActivity,
                        getString(R.string.toast_profile_updated),
                        Toast.LENGTH_SHORT
                    ).show()
                    isLoginMode = true
                    isResetMode = false
                    updateUI()
                } else {
                    val errorMessage = response.body()?.error ?: response.message()
                    Toast.makeText(this@AuthActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Every exception is shown as a toast, with no NoInternetActivity hand-off.
                Toast.makeText(this@AuthActivity, e.message, Toast.LENGTH_SHORT).show()
            } finally {
                btnLogin.isEnabled = true
            }
        }
    }

    /**
     * Retries the last kind of request once when the shared preference flag is set. The flag is
     * cleared before the retry, so the next resume does not repeat it.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("appstore_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("should_retry_auth", false)) {
            prefs.edit().putBoolean("should_retry_auth", false).apply()
            // Any mode other than login, including forgot and reset, runs the registration path
            // here.
            if (isLoginMode) {
                performLogin()
            } else {
                performRegister()
            }
        }
    }

    @SuppressLint("GestureBackNavigation")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NO_INTERNET_REQUEST_CODE && resultCode == 2) {
            if (isLoginMode) {
                performLogin()
            } else {
                performRegister()
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Passes a language-adjusted context to the base class so resources load in the saved
        // language. A null base context is passed through unchanged.
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}
