/*
 * Shows the saved Xtream user name and this device's MAC or ID from MainActivity, with a close
 * button. It only reads values and never changes them.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class UnitvSmartTvListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unitv_smart_tv_list)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // If no USER is stored, the label shows just "Usuário: " followed by nothing.
        findViewById<TextView>(R.id.tv_smart_user).text = "Usuário: " + (prefs.getString("USER", "") ?: "")
        findViewById<TextView>(R.id.tv_smart_mac).text = "MAC / ID: " + MainActivity.getMacAddress(this)
        findViewById<View>(R.id.btn_smart_close).setOnClickListener { finish() }
    }
}
