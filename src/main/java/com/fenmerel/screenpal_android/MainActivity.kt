package com.fenmerel.screenpal_android

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fenmerel.screenpal_android.ui_v2.V2MainActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Redirect to the V2 UI
        val intent = Intent(this, V2MainActivity::class.java)
        // Forward the launch extras so V2MainActivity receives the same input.
        intent.putExtras(this.intent)
        startActivity(intent)
        // Removes this screen from the back stack.
        finish()
    }
}
