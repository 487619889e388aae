package kotlinx.android.synthetic.main.fragment_my_pictures.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telrivio.R

/**
 * The views of fragment_my_pictures, by id, as Kotlin's android-extensions plugin generated them.
 */
val View.pictures_recycler_view: RecyclerView get() = findViewById(R.id.pictures_recycler_view)
