/*
 * Drives the sign-up screen. It collects the form into a UserEditor for UserSignUpViewModel and
 * asks UserCodeViewModel for a verification code for the address typed in the username field.
 * onCreate wires the click listeners. onInit binds both view models to this activity and sets
 * which fields are visible. Results come back through the two observers: a sign-up success
 * finishes the activity with RESULT_OK, and a code success starts a 60-second countdown that keeps
 * the send button disabled until it ends.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.demo.Countdown
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.R
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserCodeViewModel
import com.ralvovio.presentation.vm.user.UserSignUpViewModel
import rx.Subscription

class SignUpActivity : ParentActivity(), View.OnClickListener {
    private lateinit var signUpViewModel: UserSignUpViewModel
    private lateinit var codeViewModel: UserCodeViewModel
    /**
     * Set each time a code request succeeds, and kept so onDestroy can stop the countdown before
     * it updates views of a destroyed activity.
     */
    private var countdown: Subscription? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        findViewById<ImageView>(R.id.btnPasswordDisplay).setOnClickListener(this)
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)

        findViewById<TextView>(R.id.btnSendCode).setOnClickListener(this)

        findViewById<TextView>(R.id.text1).text = getString(R.string.user_sign_in_welcome, getString(R.string.app_name))
    }

    override fun onInit(savedInstanceState: Bundle?) {
        super.onInit(savedInstanceState)
        // When codeRegister is false, the code field and its send button are removed, and the code
        // sent with the sign-up is whatever the hidden field holds.
        if (!RemoteConfig.codeRegister) {
            findViewById<EditText>(R.id.inputCode).visibility = View.GONE
            findViewById<TextView>(R.id.btnSendCode).visibility = View.GONE
        }
        // ViewModelProviders.of(this) scopes both view models to this activity, so they outlive
        // configuration changes; observerData is given this activity as the lifecycle owner for
        // its observer.
        signUpViewModel = ViewModelProviders.of(this).get(UserSignUpViewModel::class.java)
        signUpViewModel.view = this
        signUpViewModel.observerData(this, Observer { resource -> handleSignUpResult(resource) })

        codeViewModel = ViewModelProviders.of(this).get(UserCodeViewModel::class.java)
        codeViewModel.view = this
        codeViewModel.observerData(this, Observer { resource -> handleCodeResult(resource) })

        // The contact fields are hidden for targets 5, 6 and 7
        findViewById<Group>(R.id.groupContact).visibility = if (RemoteConfig.target != 5 && RemoteConfig.target != 6 && RemoteConfig.target != 7) View.VISIBLE else View.GONE
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSendCode -> {
                requestVerifyCode()
            }
            R.id.btnPasswordDisplay -> {
                // Toggles between visible and masked password input
                view.isSelected = !view.isSelected
                // The selected state of the eye icon is the source of truth: selected shows the
                // password as plain text, unselected masks it.
                findViewById<EditText>(R.id.inputPassword).inputType =
                    if (view.isSelected) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Moves the cursor to the end of the text after the input type changes.
                findViewById<EditText>(R.id.inputPassword).setSelection(findViewById<EditText>(R.id.inputPassword).text.length)
            }
            R.id.btnSubmit -> {
                val user = UserEditor()
                user.name = findViewById<EditText>(R.id.inputNickname).text.toString()
                user.email = findViewById<EditText>(R.id.inputUsername).text.toString()
                user.password = findViewById<EditText>(R.id.inputPassword).text.toString()
                // Sends the position of the checked radio button in this list as a string, e.g.
                // R.id.qq gives "2"; with nothing checked, checkedRadioButtonId is -1, which is
                // not in the list, so "-1" is sent.
                user.imtype = listOf(
                    R.id.text1,
                    R.id.wx,
                    R.id.qq,
                    R.id.fb,
                    R.id.tg
                ).indexOf(findViewById<RadioGroup>(R.id.radio).checkedRadioButtonId).toString()
                user.wechat = findViewById<EditText>(R.id.inputContact).text.toString()
                user.emailCode = findViewById<EditText>(R.id.inputCode).text.toString()
                // A blank or whitespace-only invite becomes "", while any other input is sent
                // untrimmed, e.g. " ab " is sent as " ab ".
                user.code =
                    if (TextUtils.isEmpty(findViewById<EditText>(R.id.inputInvite).text?.toString()?.trim())) "" else findViewById<EditText>(
                        R.id.inputInvite
                    ).text.toString()
                // The outcome arrives asynchronously in handleSignUpResult through the observer
                // registered in onInit.
                signUpViewModel.signUp(user)
            }
        }
    }

    override fun onDestroy() {
        countdown?.unsubscribe()
        super.onDestroy()
    }

    // The observers below show the refusals, so a view model failure only hides the loading.
    override fun onFailure(msg: String?) = hideLoading()

    /**
     * On success, shows a toast, returns RESULT_OK to the caller and closes the screen. On
     * failure, it only shows a toast, and only when the throwable has a message.
     */
    private fun handleSignUpResult(result: Resource<*>) {
        when (result) {
            is Resource.Success<*> -> {
                showToast(R.string.user_sign_up_success)
                setResult(RESULT_OK)
                finish()
            }
            is Resource.Failure -> {
                result.throwable.message?.let { showToast(it) }
            }
            else -> DebugLog.log("when - else empty")
        }
    }

    private fun handleCodeResult(resource: Resource<*>) {
        when (resource) {
            is Resource.Success<*> -> {
                findViewById<EditText>(R.id.inputCode).requestFocus()
                // The send button is disabled at start and re-enabled with its original label at
                // finish; each emitted value is shown as the button's text.
                countdown = Countdown.create(60)
                        .onStart { disableSendCodeButton() }
                        .onFinish { resetSendCodeButton() }
                        .subscribe({ showCountdown(it) })
            }
            is Resource.Failure -> {
                resource.throwable.message?.let { showToast(it) }
            }
            else -> DebugLog.log("when - else empty")
        }
    }

    private fun requestVerifyCode() {
        hideKeyboard()
        // The code is requested for the same field that becomes user.email on submit.
        codeViewModel.code(findViewById<EditText>(R.id.inputUsername).text.toString())
    }

    private fun showCountdown(seconds: Int?) {
        // Formats the remaining seconds as a label, e.g. 42 becomes "42s".
        findViewById<TextView>(R.id.btnSendCode).text = String.format("%ds", seconds)
    }

    private fun disableSendCodeButton() {
        findViewById<TextView>(R.id.btnSendCode).isEnabled = false
    }

    /**
     * Undoes both changes made during the countdown: it re-enables the button and restores its
     * label.
     */
    private fun resetSendCodeButton() {
        findViewById<TextView>(R.id.btnSendCode).isEnabled = true
        findViewById<TextView>(R.id.btnSendCode).setText(R.string.user_verify_code_send)
    }
}
