package com.belbenix.unitvpro

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Settings: change the parental PIN, clear the account's local cache (EPG, logos, XMLTV) and check
 * for an app update.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<View>(R.id.btn_back_settings).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_change_password).setOnClickListener {
            ParentalLockHelper.showChangePasswordDialog(this)
        }
        findViewById<View>(R.id.btn_clear_cache).setOnClickListener {
            UnitvLocalCacheClear.onSessionCleared(this)
            Toast.makeText(this, "Cache limpo", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.btn_check_updates).setOnClickListener { AppUpdateHelper.checkForUpdate(this) }
    }

    override fun onResume() {
        super.onResume()
        AppUpdateHelper.onResume(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppUpdateHelper.onRequestPermissionsResult(this, requestCode)
    }
}
