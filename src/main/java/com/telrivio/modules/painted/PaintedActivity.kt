/*
 * Shows one stored painted picture, replays its drawing history, and lets the user share it or
 * save it to storage. The activity gets a PaintedViewModel, observes its picture and
 * isPictureSaved LiveData, and then asks it to load the picture whose id came in the launch
 * intent. Each loaded value is pushed into the PaintedPictureView. Share and save both read the
 * bitmap back from that view, so they do nothing while the view returns null. Callers build the
 * launch intent with getNewActivityIntent, which keeps the extra keys private.
 */
package com.telrivio.modules.painted

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.telrivio.R
import com.telrivio.modules.painted.view.PaintedPictureView
import com.telrivio.modules.pictures.PicturesActivity

class PaintedActivity : AppCompatActivity() {
    private lateinit var model: PaintedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_painted)

        // Observers are registered before loadPicture runs at the end of onCreate, so the loaded
        // picture reaches an observer that is already attached.
        setupModel()

        findViewById<ImageButton>(R.id.back_button).setOnClickListener { onBackPressed() }

        findViewById<ImageButton>(R.id.share_button).setOnClickListener {
            findViewById<PaintedPictureView>(R.id.picture_view).getPaintedPictureBitmap()?.let {
                model.share(it, getString(R.string.app_name))
            }
        }

        findViewById<ImageButton>(R.id.save_button).setOnClickListener {
            savePicture()
        }

        // A missing extra yields -1, which is passed to the repository unchanged.
        model.loadPicture(intent.getLongExtra(EXTRA_PICTURE_ID, -1L))
    }

    private fun setupModel() {
        model = ViewModelProviders.of(this).get(PaintedViewModel::class.java)

        model.picture.observe(this, Observer { paintedPicture ->
            paintedPicture?.let {
                findViewById<PaintedPictureView>(R.id.picture_view).setImage(it)
                // The animation starts after setImage, so it replays the history of the picture
                // that was just set.
                findViewById<PaintedPictureView>(R.id.picture_view).startDrawHistoryAnimation()
            }
        })

        model.isPictureSaved.observe(this, Observer { isSaved ->
            if (isSaved == true) {
                Toast.makeText(this, "Картинка успешно сохранена в папке Загрузки", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Ошибка сохранения картинки", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Without the permission this only requests it. The bitmap is saved only by a later call made
     * while the permission is granted.
     */
    private fun savePicture() {
        // Проверим не предоставлено ли разрешение на запись во внешнюю память
        val writeExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // Если разрешения нет, то запрашиваем
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_PERMISSION_REQUEST_CODE)
        } else {
            findViewById<PaintedPictureView>(R.id.picture_view).getPaintedPictureBitmap()?.let {
                model.save(getString(R.string.app_name), it)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            WRITE_EXTERNAL_PERMISSION_REQUEST_CODE -> {
                // Проверим не предоставлено ли разрешение на запись во внешнюю память
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.save_picture_permission_granted), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onBackPressed() {
        // super finishes this activity first. With the flag set, PicturesActivity is then started
        // as the new root, because CLEAR_TASK together with NEW_TASK removes the other activities
        // in the task.
        super.onBackPressed()
        if (intent.getBooleanExtra(EXTRA_RESTART_PICTURES_ACTIVITY_AT_BACK, false)) {
            startActivity(
                Intent(this, PicturesActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }

    companion object {
        private const val EXTRA_PICTURE_ID = "EXTRA_PICTURE_ID"
        private const val EXTRA_RESTART_PICTURES_ACTIVITY_AT_BACK = "EXTRA_RESTART_PICTURES_ACTIVITY_AT_BACK"
        private const val WRITE_EXTERNAL_PERMISSION_REQUEST_CODE = 2187

        /**
         * restartPicturesActivityAtBack defaults to false, so back simply returns to the screen
         * below.
         */
        fun getNewActivityIntent(context: Context, pictureId: Long, restartPicturesActivityAtBack: Boolean = false) : Intent {
            val intent = Intent(context, PaintedActivity::class.java)
            intent.putExtra(EXTRA_PICTURE_ID, pictureId)
            intent.putExtra(EXTRA_RESTART_PICTURES_ACTIVITY_AT_BACK, restartPicturesActivityAtBack)
            return intent
        }
    }
}
