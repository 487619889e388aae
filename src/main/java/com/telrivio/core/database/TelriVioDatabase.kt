/*
 * Room database for the Picture and Topic tables at schema version 3. A single instance is built
 * lazily and shared. Two migrations run in order: the first adds the hidden, unlocked and painted
 * flags, and the second adds is_done. The second then derives is_done from each painted picture's
 * files.
 */
package com.telrivio.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telrivio.core.database.entities.Picture
import com.telrivio.core.database.entities.Topic
import com.telrivio.core.repositories.PictureFilesUtil

@Database(entities = [Picture::class, Topic::class], version = 3, exportSchema = false)
abstract class TelriVioDatabase : RoomDatabase() {

    abstract fun getDao(): TelriVioDAO

    companion object {
        @Volatile private var instance: TelriVioDatabase? = null
        private var NAME = "pixel_maha_database"

        fun get(context: Context): TelriVioDatabase {
            // Checking outside and again inside the lock builds the database at most once while
            // letting later calls skip locking.
            if (instance == null) {
                synchronized(TelriVioDatabase::class) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(
                            context, TelriVioDatabase::class.java,
                            NAME
                        ).addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).build()
                    }
                }
            }
            return instance!!
        }

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The new columns are nullable INTEGERs, so existing rows read NULL until set, not
                // 0.
                database.execSQL("ALTER TABLE pictures ADD COLUMN is_hidden INTEGER")
                database.execSQL("ALTER TABLE pictures ADD COLUMN is_unlocked INTEGER")
                database.execSQL("ALTER TABLE pictures ADD COLUMN is_painted INTEGER")
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE pictures ADD COLUMN is_done INTEGER")

                // A painted picture is done when every non-empty pixel is in its draw history
                val cursor = database.query("SELECT id FROM pictures WHERE is_painted = 1")
                // A null or empty cursor skips the loop, and close is still attempted afterwards.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val id = cursor.getLong(cursor.getColumnIndex("id"))
                        // The image and draw history come from files through PictureFilesUtil,
                        // since the table itself does not store the image.
                        val image = PictureFilesUtil().readImage(id)
                        val drawHistory = PictureFilesUtil().readDrawHistory(id)
                        var pixelsCount = 0
                        image.forEach { if (it >= 0) pixelsCount++ }
                        // Cells with a negative index are not counted, so an image [0,-1,2] needs
                        // a history of size 2 to be marked done.
                        if (pixelsCount == drawHistory.size) {
                            database.execSQL("UPDATE pictures SET is_done = 1 WHERE id = $id")
                        }
                    } while (cursor.moveToNext())
                }
                cursor?.close()
            }
        }
    }

}
