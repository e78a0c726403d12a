/*
 * Shows a welcome screen on the first visit; on each later creation it forwards straight to
 * MainActivity, and toMain makes the same jump from the screen.
 */
package com.talvevel.aimusic.scaleschords

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val sharedPreferences = this.getSharedPreferences(
            "PREF_NAME",
            Context.MODE_PRIVATE
        )
        with(sharedPreferences.edit()) {

            // Read before the flag is set below, so the first visit sees false and shows this
            // layout, while later visits start MainActivity at once; the flag is written as true
            // either way.
            val completed_welcome = sharedPreferences.getBoolean("COMPLETED_WELCOME", false)
            if (completed_welcome) {
                val code2jump = Intent(this@WelcomeActivity, MainActivity::class.java)
                code2jump.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(code2jump)
            }
            putBoolean("COMPLETED_WELCOME", true)
            this.commit()
        }

    }

    /**
     * The View parameter fits the click-handler form; FLAG_ACTIVITY_CLEAR_TOP closes the
     * activities above an existing MainActivity in the task.
     */
    fun toMain(view: View){
        val code2jump = Intent(this@WelcomeActivity, MainActivity::class.java)
        code2jump.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(code2jump)
    }

}
