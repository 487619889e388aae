/*
 * Shows a loading screen whose progress bar and percentage text follow the view model's progress
 * value. It starts the picture database update only after observation is set up, and moves to the
 * pictures screen when progress reaches 100.
 */
package com.telrivio.modules.launch

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.crashlytics.android.Crashlytics
import com.telrivio.R
import com.telrivio.modules.pictures.PicturesActivity

import io.fabric.sdk.android.Fabric

class LaunchActivity : AppCompatActivity() {
    private lateinit var model: LaunchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_launch)
        model = ViewModelProviders.of(this).get(LaunchViewModel::class.java)
        // A null value is shown as 0. Every path in the view model ends at 100, so the switch
        // happens whether the update succeeds or fails.
        model.progress.observe(this, Observer<Int> { progress ->
            findViewById<ProgressBar>(R.id.progressBar).progress = progress ?: 0
            findViewById<TextView>(R.id.progressView).text = getString(R.string.loading) + " (${progress ?: 0}/100)"
            if (progress == 100) startPicturesActivity()
        })
        model.updatePicturesDatabase()
    }

    private fun startPicturesActivity() {
        // Finishing first keeps this screen out of the back stack.
        finish()
        startActivity(Intent(this, PicturesActivity::class.java))
    }
}
