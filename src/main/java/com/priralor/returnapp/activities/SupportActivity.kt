/*
 * Collects a problem description from the user and hands it to an email app as a support message.
 * sendSupportEmail first checks the text length, and empty or short text only shows a snackbar.
 * Otherwise it appends device and Android version details and opens a chooser with a send intent
 * addressed to the support address. getDeviceName and capitalizeFirst build the device line, and
 * the up button finishes the screen.
 */
package com.priralor.returnapp.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.priralor.returnapp.R
import com.priralor.returnapp.helper.Helper
import com.priralor.returnapp.helper.bind

class SupportActivity : AppCompatActivity() {

    private val sendButton by bind<Button>(R.id.buttonSend)
    private val messageField by bind<EditText>(R.id.editTextMessage)
    private val supportLayout by bind<LinearLayout>(R.id.supportLinLayout)

    private var subject = "ReturnApp Support"
    private val supportEmail = "support@mail.example"
    private var message = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_support)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        sendButton.setOnClickListener {
            sendSupportEmail()
        }
    }

    private fun sendSupportEmail() {
        message = messageField.text.toString()
        // This local copy shadows the field, so the version suffix is added fresh on each send
        // rather than piling up in the field.
        val subject = "${this.subject} V. ${Helper.getAppVersionName(this)}"

        // Empty text gets the hint snackbar, and 1 to 49 characters get the describe-problem
        // snackbar. Text of 50 or more characters, such as a 50-character message, is sent.
        if (message.isEmpty()) {
            val snackbar = Snackbar.make(supportLayout, R.string.support_ed_hint, Snackbar.LENGTH_LONG)
            snackbar.show()
        } else if (message.length < 50) {
            val snackbar = Snackbar.make(supportLayout, R.string.toast_describe_problem, Snackbar.LENGTH_LONG)
            snackbar.show()
        } else {
            Thread {
                // message was reset from the field above, so repeated sends add the device block
                // only once each.
                message += "\n                        \n--------------------------" +
                        "\nDevice Type:  \t${getDeviceName()}" +
                        "\nAndroid Version: \t${Build.VERSION.RELEASE}\t || ${Build.VERSION.SDK_INT}"
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, message)
                intent.type = "message/rfc822"
                this@SupportActivity.startActivity(Intent.createChooser(intent, this@SupportActivity.getText(R.string.mail_picker)))
            }.start()
        }
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix check is case-sensitive. Manufacturer acme with model acme X1 gives Acme X1,
        // and with model X1 it also gives Acme X1.
        return if (model.startsWith(manufacturer)) {
            capitalizeFirst(model)
        } else capitalizeFirst(manufacturer) + " " + model
    }

    private fun capitalizeFirst(str: String?): String {
        if (str.isNullOrEmpty()) {
            return ""
        }
        val first = str[0]
        // Null or empty input gives an empty string, and a first letter already in upper case
        // leaves the string unchanged.
        return if (Character.isUpperCase(first)) {
            str
        } else Character.toUpperCase(first).toString() + str.substring(1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
