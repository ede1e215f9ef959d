/*
 * Runs the login screen. If the stored logged flag is set, it forwards straight to MainActivity.
 * Otherwise it shows a username/password form. A valid submit hashes the password, runs
 * LoginService on the IO dispatcher and swaps the form for a progress bar. As a Login, the
 * activity handles the outcome: startApplicationMainActivity records the login and asks for
 * location permission, and a granted permission then opens MainActivity. showError restores the
 * form and shows a message.
 */
package com.example.android.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.app.ActivityCompat
import com.example.android.R
import com.example.android.service.LoginService
import com.example.android.utility.getFromSharedPreferences
import com.example.android.utility.putInSharedPreferences
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.leolin.shortcutbadger.ShortcutBadger
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity(), Login {
    /**
     * Set only by showProgressBar, and hideProgressBar removes this same view. Reading it before
     * the first showProgressBar throws, because it is lateinit.
     */
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // startApplicationMainActivity writes this flag as true, so once it is set, later launches
        // skip the form.
        val isLogged = getFromSharedPreferences(applicationContext, Pair("logged", false)) as Boolean

        if (isLogged) {
            startActivity<MainActivity>()
            // finish removes the login screen from the back stack, so Back from MainActivity does
            // not return here.
            finish()
        } else {
            setContentView(R.layout.activity_login)
            val loginBtn: Button = findViewById<Button>(R.id.login_btn)
            loginBtn.setOnClickListener {
                // Both fields are trimmed, so input made only of spaces counts as empty in the
                // check below.
                val username: String = findViewById<EditText>(R.id.username_edit_text).text.toString().trim()
                val password: String = findViewById<EditText>(R.id.password_edit_text).text.toString().trim()
                if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                    // check Internet Connection
                    if(checkInternetConnection()) {
                        // onLogin only launches the request and returns at once; the form is then
                        // replaced by the progress bar.
                        onLogin(username, password)
                        showProgressBar()
                    } else {
                        showAlertDialog(R.string.login_connection_error)
                    }
                } else {
                    showAlertDialog(R.string.error_empty_login_data)
                }
            }
        }
    }

    /**
     * Hide views and show ProgressBar
     */
    private fun showProgressBar() {
        findViewById<EditText>(R.id.username_edit_text).visibility = View.GONE
        findViewById<EditText>(R.id.password_edit_text).visibility = View.GONE
        findViewById<Button>(R.id.login_btn).visibility = View.GONE
        // A new ProgressBar is created on each call, and only the latest one is kept in the field
        // for hideProgressBar to remove.
        progressBar = ProgressBar(this)
        findViewById<LinearLayout>(R.id.login_controls_layout).addView(progressBar)
    }

    /**
     * Remove ProgressBar and show views
     */
    private fun hideProgressBar() {
        findViewById<EditText>(R.id.username_edit_text).visibility = View.VISIBLE
        findViewById<EditText>(R.id.password_edit_text).visibility = View.VISIBLE
        findViewById<Button>(R.id.login_btn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.login_controls_layout).removeView(progressBar)
    }

    private fun onLogin(username: String, password: String) {
        // SHA-512 gives 64 bytes, which encodeHex turns into 128 hex characters. This string, not
        // the typed password, is what goes into the request parameters.
        val hashedPassword = String(Hex.encodeHex(DigestUtils.sha512(password)))
        val loginService = LoginService(this, listOf(Pair("username", username), Pair("password", hashedPassword)), this)
        // makeRequest runs on the IO dispatcher, off the main thread.
        GlobalScope.launch (Dispatchers.IO) {
            loginService.makeRequest()
        }
    }

    override fun startApplicationMainActivity() {
        // setup Badge
        putInSharedPreferences(applicationContext, Pair("badge_count", 0))
        ShortcutBadger.applyCount(applicationContext, 0)
        // This marks the session, so onCreate skips the form on later launches.
        putInSharedPreferences(applicationContext, Pair("logged", true))
        putInSharedPreferences(applicationContext, Pair("last_expired_check", ""))
        // MainActivity is not started here; onRequestPermissionsResult opens it once this request
        // is answered and granted.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
    }

    override fun showError(statusCode: Int) {
        // This is launched on the Main dispatcher, so the view changes and the dialog run on the
        // UI thread whatever thread calls showError.
        GlobalScope.launch (Dispatchers.Main) {
            hideProgressBar()
            // Only 401 gets the authentication message; any other code, for example 500, gets the
            // general error.
            if(statusCode != HttpsURLConnection.HTTP_UNAUTHORIZED) {
                showAlertDialog(R.string.login_general_error)
            } else {
                showAlertDialog(R.string.login_error_authentication)
            }
        }
    }

    /**
     * In case of permission denied an alert dialog is shown
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startActivity<MainActivity>()
                    finish()
                } else {
                    // The form comes back, so the user can log in again and grant location.
                    hideProgressBar()
                    showAlertDialog(R.string.camera_permission_denied)
                }
            }
        }
    }

    companion object {
        /**
         * This must match the code passed to requestPermissions in startApplicationMainActivity,
         * so the result reaches the branch above.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1
        const val LOGIN_ACTIVITY_TAG = "[LoginActivity]"
    }
}
