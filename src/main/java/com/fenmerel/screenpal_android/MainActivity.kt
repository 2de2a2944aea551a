package com.fenmerel.screenpal_android

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import com.fenmerel.screenpal_android.ui_v2.V2MainActivity
import com.fenmerel.screenpal_android.util.LanguageUtils

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings' old-UI link: show the old main screen here instead of forwarding.
        if (intent.getBooleanExtra(EXTRA_OLD_UI, false)) {
            LanguageUtils.applySaved(this)
            setContent { MaterialTheme { MainScreen() } }
            return
        }
        // Redirect to the V2 UI
        val intent = Intent(this, V2MainActivity::class.java)
        // Forward the launch extras so V2MainActivity receives the same input.
        intent.putExtras(this.intent)
        startActivity(intent)
        // Removes this screen from the back stack.
        finish()
    }

    companion object {
        /** Boolean extra: open the old main screen rather than the V2 UI. */
        const val EXTRA_OLD_UI = "old_ui"
    }
}
