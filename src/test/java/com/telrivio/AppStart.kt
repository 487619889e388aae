/*
 * Drives the app under Robolectric from its launcher through each activity it starts, and prints
 * what each screen shows. It uses only AppTest's companion helpers, so none of AppTest's per-test
 * resets run before it. At the end it counts the library's rows by binding every adapter position
 * once.
 */
package com.telrivio

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.telrivio.modules.launch.LaunchActivity
import com.telrivio.modules.pictures.PicturesActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The README's start command, not a test: starts the picture server stand-in with its data file
 * (stubs/pictures.json, or -Dtelrivio.data=...), then the app as Android does, TelriVioApp then
 * its launcher activity, follows each activity it starts until the pictures screen shows its
 * library, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {

    @Test
    fun start() {
        // readText throws if the data file is missing, before any screen starts.
        AppTest.startServer(File(System.getProperty("telrivio.data", "stubs/pictures.json")).readText())
        println("App: ${RuntimeEnvironment.getApplication().javaClass.name}")
        println("Firebase: ${FirebaseApp.getApps(RuntimeEnvironment.getApplication()).joinToString { it.name }}")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).create()
        println("Screen: LaunchActivity")
        // The watcher is added after create and before start, so it prints progress text set from
        // onStart onwards but misses text set during onCreate.
        launch.get().findViewById<TextView>(R.id.progressView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = println("  $s")
        })
        var activity: Activity = launch.start().resume().visible().get()
        // Each pass waits, up to idleUntil's ten-second limit, for the current activity to start
        // another one, and then builds that activity from the same intent.
        while (activity !is PicturesActivity) {
            val current = activity
            AppTest.idleUntil { shadowOf(current).peekNextStartedActivity() != null }
            val intent = shadowOf(current).nextStartedActivity
            println("Screen: ${intent.component?.shortClassName}")
            // setup takes the new activity through create, start, resume and visible, as the
            // launcher step did by hand.
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
        }
        val library = activity.findViewById<RecyclerView>(R.id.pictures_recycler_view)
        // The library fills in the background, so the main looper runs until the adapter has rows.
        AppTest.idleUntil { (library.adapter?.itemCount ?: 0) > 0 }
        val adapter = library.adapter!!
        var thumbnails = 0
        for (position in 0 until adapter.itemCount) {
            val type = adapter.getItemViewType(position)
            // Each position is bound directly rather than through layout, so rows that are off
            // screen are counted too.
            val holder = adapter.createViewHolder(library, type).also { adapter.bindViewHolder(it, position) }
            val header = holder.itemView.findViewById<TextView>(R.id.topic_name_view)
            // A row whose layout has topic_name_view is a topic header. Every other row counts as
            // a thumbnail.
            if (header != null) println("  Topic: ${header.text}") else thumbnails++
        }
        println("  Thumbnails: $thumbnails")
    }
}
