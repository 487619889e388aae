package com.telrivio

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.firebase.FirebaseApp
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.stubs.PictureServer
import io.paperdb.Paper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

/**
 * The app as each test finds it: a fresh database and Paper book, the new pictures version of a
 * new process, and the picture server stand-in, at the address the app is pointed at, serving
 * stubs/pictures.json.
 */
abstract class AppTest {
    protected val app: TelriVioApp get() = RuntimeEnvironment.getApplication() as TelriVioApp

    @Before
    fun resetApp() {
        // Singletons of a process hold its application: each test has a new one.
        TelriVioDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        Glide.tearDown()
        Paper.book().destroy()
        TelriVioApp.newPicturesVersion = 0
        startServer(File("stubs/pictures.json").readText())
    }

    /**
     * The next test's application starts Firebase and its file provider anew, as a new process
     * would: the provider's paths hold this test's folders.
     */
    @After
    fun resetProviders() {
        FirebaseApp.clearInstancesForTest()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    companion object {
        private var server: PictureServer? = null
        private var port = 0

        /** Serves data (null: every reply has success false), the same address for the whole run. */
        fun startServer(data: String?) {
            val running = server ?: PictureServer(port).also { server = it }
            if (port == 0) {
                port = URI(running.url).port
                System.setProperty("telrivio.api.url", running.url)
            }
            running.setData(data)
        }

        fun stopServer() {
            server?.stop()
            server = null
        }

        /** Runs block off the main thread, where Room allows database work. */
        fun <T> background(block: () -> T): T {
            var result: Result<T>? = null
            Thread { result = runCatching(block) }.apply { start() }.join()
            return result!!.getOrThrow()
        }

        /** Runs the main looper until condition holds, while background work goes on. */
        fun idleUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(10)
            }
            fail("timed out")
        }
    }
}
