/*
 * Extension properties that look up the game screen's views by id on any Activity. Each read calls
 * findViewById again and caches nothing, so a property only finds its view after the activity has
 * set this layout as its content.
 */
package kotlinx.android.synthetic.main.activity_game

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrivio.R
import com.telrivio.modules.game.view.GamePictureView

/**
 * The views of activity_game, by id, as Kotlin's android-extensions plugin generated them.
 */
val Activity.back_button: Button get() = findViewById(R.id.back_button)
val Activity.eraser_button: Button get() = findViewById(R.id.eraser_button)
val Activity.bombs_button: Button get() = findViewById(R.id.bombs_button)
val Activity.bombs_count_view: TextView get() = findViewById(R.id.bombs_count_view)
val Activity.done_button: Button get() = findViewById(R.id.done_button)
/**
 * The property type is the type argument that findViewById infers, so the layout's picture_view
 * must be a GamePictureView.
 */
val Activity.picture_view: GamePictureView get() = findViewById(R.id.picture_view)
val Activity.done_view: ImageView get() = findViewById(R.id.done_view)
/**
 * The palette list that GameActivityTest scrolls and clicks through by adapter position.
 */
val Activity.palette_recycler_view: RecyclerView get() = findViewById(R.id.palette_recycler_view)
