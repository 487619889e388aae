/*
 * Checks that database files written at schema versions 1 and 2 open through TelriVioDatabase.get
 * as version 3. createDatabase writes the old tables and the picture files with the platform
 * SQLite API and stamps the old user_version, so Room has to run its migrations on first open. The
 * assertions then read what the migrations kept or worked out.
 */
package com.telrivio.core.database

import android.database.sqlite.SQLiteDatabase
import com.telrivio.AppTest
import com.telrivio.core.repositories.PictureFilesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelriVioDatabaseTest : AppTest() {

    @Test
    fun version2DatabaseOpensAsVersion3WithDoneWorkedOutFromPictureFiles() {
        // The flags 0, 0 and 1 fill is_hidden, is_unlocked and is_painted in both rows. Picture
        // 1's saved history has two entries and picture 2's has one.
        createDatabase(2, "is_hidden INTEGER, is_unlocked INTEGER, is_painted INTEGER,", 0, 0, 1)
        val dao = TelriVioDatabase.get(app).getDao()

        assertEquals(1, background { dao.getPicture(1) }?.isDone)
        // A picture that is not done reads back as null, not as 0.
        assertNull(background { dao.getPicture(2) }?.isDone)
    }

    @Test
    fun version1DatabaseOpensAsVersion3() {
        // Version 1 has no flag columns, and with no flags passed the inserted values line up with
        // the shorter column list.
        createDatabase(1, "")
        val dao = TelriVioDatabase.get(app).getDao()

        val picture = background { dao.getPicture(1) }
        // The draw_history column held the history size as text ("2" for picture 1), and the
        // migration leaves it unchanged.
        assertEquals("2", picture?.drawHistory)
        // The columns that the migration adds start out null.
        assertNull(picture?.isPainted)
        assertNull(picture?.isDone)
    }

    /** Pictures 1 (all 2 cells painted) and 2 (1 of them) of topic 1, in an older version's tables. */
    private fun createDatabase(version: Int, flagColumns: String, vararg flags: Int) {
        // The file name must be the one TelriVioDatabase.get opens. The parent folder may not
        // exist yet in a fresh run.
        val file = app.getDatabasePath("pixel_maha_database").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE pictures (id INTEGER PRIMARY KEY, cols INTEGER, rows INTEGER, palette TEXT, " +
                "topic_id INTEGER, is_active INTEGER, $flagColumns draw_history TEXT, created_at TEXT, created_at_millis INTEGER)")
            execSQL("CREATE TABLE topics (id INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL, image TEXT NOT NULL, is_active INTEGER NOT NULL)")
            execSQL("INSERT INTO topics VALUES (?, ?, ?, ?)", arrayOf(1, "default", "", 1))
            for ((id, history) in listOf(1L to listOf(0, 2), 2L to listOf(0))) {
                // Each row is made of id, 3 columns, 1 row, palette, topic 1, active 1, then the
                // flags, the history size as text, an empty created_at and 0 millis.
                val values = listOf(id, 3, 1, "[-65536]", 1, 1) + flags.toList() + listOf(history.size.toString(), "", 0)
                // One placeholder for each value, so the count follows the flag columns in use.
                execSQL("INSERT INTO pictures VALUES (${values.joinToString { "?" }})", values.toTypedArray())
                PictureFilesUtil().writeImage(id, listOf(0, -1, 0))
                PictureFilesUtil().writeDrawHistory(id, history)
            }
            // Setting version writes SQLite's user_version, which Room reads to choose the
            // migrations up to 3.
            this.version = version
            // Closed so that Room opens the file itself.
            close()
        }
    }
}
