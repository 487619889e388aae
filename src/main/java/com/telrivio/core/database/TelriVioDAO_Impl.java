/*
 * Stores and reads pictures and topics in an SQLite database through Room, turning Picture and
 * Topic objects into table rows and query results back into Picture, PictureWithTopic or Long
 * values. Every write runs inside a transaction on the shared RoomDatabase: it is marked
 * successful only after the statement runs, and endTransaction in a finally block commits or rolls
 * back. Update statements are compiled once in the constructor and reused through acquire/release
 * pairs. Reads take a pooled RoomSQLiteQuery, copy each cursor row into a new object, then close
 * the cursor and release the query in finally. The three list queries over default-topic pictures
 * split the "default" topic at a created_at_millis threshold, while getNonDefaultPictures covers
 * every other active topic.
 */
package com.telrivio.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telrivio.core.database.entities.Picture;
import com.telrivio.core.database.entities.PictureWithTopic;
import com.telrivio.core.database.entities.Topic;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TelriVioDAO_Impl implements TelriVioDAO {
  // Database that every adapter, shared statement and query in this class runs against; it also
  // owns the transactions that wrap each write.
  private final RoomDatabase __db;

  // Inserts or replaces a whole pictures row built from a Picture, binding all thirteen columns in
  // the order of the INSERT column list.
  private final EntityInsertionAdapter<Picture> __insertionAdapterOfPicture;

  // Inserts or replaces a topics row from a Topic, binding four columns.
  private final EntityInsertionAdapter<Topic> __insertionAdapterOfTopic;

  // These five statements are built once here and reused: each method acquires one, binds fresh
  // arguments and releases it, so the SQL is compiled at most once per statement while it is not
  // in use.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePictureIsPainted;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePictureIsUnlocked;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePictureIsDone;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePictureDrawHistory;

  private final SharedSQLiteStatement __preparedStmtOfDeletePictures;

  // Wires every adapter and shared statement to the given database; no SQL runs here, because each
  // query string is only requested when its statement is first needed.
  public TelriVioDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPicture = new EntityInsertionAdapter<Picture>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a key clash delete the old row and insert the new one, so every column
        // is overwritten, not just the non-null ones; a Picture with a null drawHistory stored
        // this way clears the saved history.
        return "INSERT OR REPLACE INTO `pictures`(`id`,`cols`,`rows`,`palette`,`topic_id`,`is_active`,`is_hidden`,`is_unlocked`,`is_painted`,`is_done`,`draw_history`,`created_at`,`created_at_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Picture value) {
        // Placeholder indices are 1-based and follow the column list above, so index 1 is id and
        // index 13 is created_at_millis; each nullable field binds SQL NULL instead of being
        // skipped, which keeps later indices aligned.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCols() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCols());
        }
        if (value.getRows() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getRows());
        }
        if (value.getPalette() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPalette());
        }
        if (value.getTopicId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getTopicId());
        }
        // The flag getters return Integer values that are bound as longs; the list queries test
        // these columns against 1 and 0, so any other stored value is matched by neither test.
        if (value.isActive() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.isActive());
        }
        if (value.isHidden() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.isHidden());
        }
        if (value.isUnlocked() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.isUnlocked());
        }
        if (value.isPainted() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.isPainted());
        }
        if (value.isDone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.isDone());
        }
        // Draw history, palette and created_at are text columns, while created_at_millis at index
        // 13 is the numeric timestamp that the list queries filter and sort on.
        if (value.getDrawHistory() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDrawHistory());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCreatedAt());
        }
        if (value.getCreatedAtMillis() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getCreatedAtMillis());
        }
      }
    };
    this.__insertionAdapterOfTopic = new EntityInsertionAdapter<Topic>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `topics`(`id`,`name`,`image`,`is_active`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Topic value) {
        // Topic id and active flag are bound with no null branch, unlike name and image, which may
        // be bound as NULL.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getImage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImage());
        }
        stmt.bindLong(4, value.isActive());
      }
    };
    // Each update sets one column of a single pictures row matched by id; the first placeholder is
    // the new value and the second the id, which is the order the update methods bind in.
    this.__preparedStmtOfUpdatePictureIsPainted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE pictures SET is_painted = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePictureIsUnlocked = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE pictures SET is_unlocked = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePictureIsDone = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE pictures SET is_done = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePictureDrawHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE pictures SET draw_history = ? WHERE id = ?";
        return _query;
      }
    };
    // Removes pictures of one topic only when is_painted is 0, so painted pictures survive;
    // unlocked pictures that are not painted are removed too, because is_unlocked is not tested.
    this.__preparedStmtOfDeletePictures = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pictures WHERE topic_id = ? AND is_painted = 0";
        return _query;
      }
    };
  }

  @Override
  public void insertOrUpdatePicture(final Picture picture) {
    // The single insert is wrapped in its own transaction; if insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPicture.insert(picture);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is closed on both success and failure;
      // leaving it open would block later writes on this database.
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdateTopic(final Topic topic) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfTopic.insert(topic);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePictureIsPainted(final long pictureId, final int isPainted) {
    // Acquiring before the transaction starts means the release in finally always has a statement
    // to return, even if beginTransaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePictureIsPainted.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // isPainted fills the SET placeholder and pictureId the WHERE placeholder; for example
      // updatePictureIsPainted(42, 1) runs UPDATE pictures SET is_painted = 1 WHERE id = 42, and
      // an unknown id changes no rows without raising an error.
      _stmt.bindLong(_argIndex, isPainted);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, pictureId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction is ended before the statement is released, so the shared statement is
      // handed back only after its work is committed or rolled back.
      __db.endTransaction();
      __preparedStmtOfUpdatePictureIsPainted.release(_stmt);
    }
  }

  @Override
  public void updatePictureIsUnlocked(final long pictureId, final int isUnlocked) {
    // Same acquire, bind, execute, release sequence as updatePictureIsPainted, but on is_unlocked.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePictureIsUnlocked.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, isUnlocked);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, pictureId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePictureIsUnlocked.release(_stmt);
    }
  }

  @Override
  public void updatePictureIsDone(final long pictureId, final int isDone) {
    // Same sequence again, setting is_done for the given id.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePictureIsDone.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, isDone);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, pictureId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePictureIsDone.release(_stmt);
    }
  }

  @Override
  public void updatePictureDrawHistory(final long pictureId, final String drawHistory) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePictureDrawHistory.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null drawHistory writes SQL NULL into draw_history and does not leave the old value in
      // place.
      if (drawHistory == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, drawHistory);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, pictureId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePictureDrawHistory.release(_stmt);
    }
  }

  @Override
  public void deletePictures(final long topicId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePictures.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, topicId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePictures.release(_stmt);
    }
  }

  @Override
  public int getNewDefaultPicturesCount(final long createdAtMillis) {
    // Counts active pictures in the active topic named default that were created strictly after
    // the given millisecond value; it joins pictures to topics through topic_id, so a picture
    // whose topic row is missing is never counted.
    final String _sql = "SELECT COUNT(pictures.id) FROM pictures, topics WHERE pictures.created_at_millis > ? AND topics.id = pictures.topic_id AND topics.name = 'default' AND pictures.is_active = 1 AND topics.is_active = 1";
    // The second argument is the number of bind placeholders in the SQL; it must match, or binding
    // index 1 would fall outside the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdAtMillis);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT always yields one row, so moveToFirst normally succeeds and the 0 fallback only
      // covers an empty cursor; a count with no matches already reads as 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getNonDefaultPicturesCount() {
    // Counts active pictures in active topics whose name is not default; a topic with a NULL name
    // fails the != test and is left out.
    final String _sql = "SELECT COUNT(p.id) FROM pictures AS p, topics AS t WHERE t.id = p.topic_id AND t.name != 'default' AND p.is_active = 1 AND t.is_active = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PictureWithTopic> getNewPictures(final long createdAtMillis, final int offset,
      final int limit) {
    // Lists the "new" default-topic pictures: created after the threshold, newest first, one page
    // at a time; getDefaultPicturesExceptNew uses the same query with <= to cover the rest.
    final String _sql = "SELECT p.id, p.cols, p.rows, p.is_hidden, p.is_unlocked, p.is_done, p.draw_history, p.palette, p.created_at, t.name AS topic_name, t.image AS topic_image FROM pictures AS p, topics AS t WHERE p.created_at_millis > ? AND t.id = p.topic_id AND t.name = 'default' AND p.is_active = 1 AND t.is_active = 1 ORDER BY p.created_at_millis DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdAtMillis);
    _argIndex = 2;
    // The method takes offset before limit, but the SQL places LIMIT first, so limit goes to index
    // 2 and offset to index 3; offset 20 with limit 10 returns rows 21 to 30 of the newest-first
    // order.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name, which is why topic name and image are aliased in the SQL; a
      // missing alias would make getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCols = _cursor.getColumnIndexOrThrow("cols");
      final int _cursorIndexOfRows = _cursor.getColumnIndexOrThrow("rows");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfIsUnlocked = _cursor.getColumnIndexOrThrow("is_unlocked");
      final int _cursorIndexOfIsDone = _cursor.getColumnIndexOrThrow("is_done");
      final int _cursorIndexOfDrawHistory = _cursor.getColumnIndexOrThrow("draw_history");
      final int _cursorIndexOfPalette = _cursor.getColumnIndexOrThrow("palette");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfTopicName = _cursor.getColumnIndexOrThrow("topic_name");
      final int _cursorIndexOfTopicImage = _cursor.getColumnIndexOrThrow("topic_image");
      // The cursor's row count is used only as the starting list capacity; an empty result yields
      // an empty list, never null.
      final List<PictureWithTopic> _result = new ArrayList<PictureWithTopic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PictureWithTopic _item;
        final Long _tmpId;
        // Numeric columns go through an isNull check so a SQL NULL becomes a null boxed value
        // instead of 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCols;
        if (_cursor.isNull(_cursorIndexOfCols)) {
          _tmpCols = null;
        } else {
          _tmpCols = _cursor.getInt(_cursorIndexOfCols);
        }
        final Integer _tmpRows;
        if (_cursor.isNull(_cursorIndexOfRows)) {
          _tmpRows = null;
        } else {
          _tmpRows = _cursor.getInt(_cursorIndexOfRows);
        }
        final Integer _tmpIsHidden;
        if (_cursor.isNull(_cursorIndexOfIsHidden)) {
          _tmpIsHidden = null;
        } else {
          _tmpIsHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        }
        final Integer _tmpIsUnlocked;
        if (_cursor.isNull(_cursorIndexOfIsUnlocked)) {
          _tmpIsUnlocked = null;
        } else {
          _tmpIsUnlocked = _cursor.getInt(_cursorIndexOfIsUnlocked);
        }
        final Integer _tmpIsDone;
        if (_cursor.isNull(_cursorIndexOfIsDone)) {
          _tmpIsDone = null;
        } else {
          _tmpIsDone = _cursor.getInt(_cursorIndexOfIsDone);
        }
        final String _tmpDrawHistory;
        // Text columns are read with no isNull check, so whatever the cursor returns for NULL is
        // passed on as-is.
        _tmpDrawHistory = _cursor.getString(_cursorIndexOfDrawHistory);
        final String _tmpPalette;
        _tmpPalette = _cursor.getString(_cursorIndexOfPalette);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        final String _tmpTopicName;
        _tmpTopicName = _cursor.getString(_cursorIndexOfTopicName);
        final String _tmpTopicImage;
        _tmpTopicImage = _cursor.getString(_cursorIndexOfTopicImage);
        // Arguments must follow the PictureWithTopic constructor order: the three numbers, the
        // three flags, then the five strings.
        _item = new PictureWithTopic(_tmpId,_tmpCols,_tmpRows,_tmpIsHidden,_tmpIsUnlocked,_tmpIsDone,_tmpDrawHistory,_tmpPalette,_tmpCreatedAt,_tmpTopicName,_tmpTopicImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PictureWithTopic> getNonDefaultPictures(final int offset, final int limit) {
    // Pages through active pictures of active non-default topics, grouped by topic with higher
    // topic ids first and newest pictures first inside each topic; limit is bound before offset,
    // matching the SQL.
    final String _sql = "SELECT p.id, p.cols, p.rows, p.is_hidden, p.is_unlocked, p.is_done, p.draw_history, p.palette, p.created_at, t.name AS topic_name, t.image AS topic_image FROM pictures AS p, topics AS t WHERE t.id = p.topic_id AND t.name != 'default' AND p.is_active = 1 AND t.is_active = 1 ORDER BY p.topic_id DESC, p.created_at_millis DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCols = _cursor.getColumnIndexOrThrow("cols");
      final int _cursorIndexOfRows = _cursor.getColumnIndexOrThrow("rows");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfIsUnlocked = _cursor.getColumnIndexOrThrow("is_unlocked");
      final int _cursorIndexOfIsDone = _cursor.getColumnIndexOrThrow("is_done");
      final int _cursorIndexOfDrawHistory = _cursor.getColumnIndexOrThrow("draw_history");
      final int _cursorIndexOfPalette = _cursor.getColumnIndexOrThrow("palette");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfTopicName = _cursor.getColumnIndexOrThrow("topic_name");
      final int _cursorIndexOfTopicImage = _cursor.getColumnIndexOrThrow("topic_image");
      final List<PictureWithTopic> _result = new ArrayList<PictureWithTopic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PictureWithTopic _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCols;
        if (_cursor.isNull(_cursorIndexOfCols)) {
          _tmpCols = null;
        } else {
          _tmpCols = _cursor.getInt(_cursorIndexOfCols);
        }
        final Integer _tmpRows;
        if (_cursor.isNull(_cursorIndexOfRows)) {
          _tmpRows = null;
        } else {
          _tmpRows = _cursor.getInt(_cursorIndexOfRows);
        }
        final Integer _tmpIsHidden;
        if (_cursor.isNull(_cursorIndexOfIsHidden)) {
          _tmpIsHidden = null;
        } else {
          _tmpIsHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        }
        final Integer _tmpIsUnlocked;
        if (_cursor.isNull(_cursorIndexOfIsUnlocked)) {
          _tmpIsUnlocked = null;
        } else {
          _tmpIsUnlocked = _cursor.getInt(_cursorIndexOfIsUnlocked);
        }
        final Integer _tmpIsDone;
        if (_cursor.isNull(_cursorIndexOfIsDone)) {
          _tmpIsDone = null;
        } else {
          _tmpIsDone = _cursor.getInt(_cursorIndexOfIsDone);
        }
        final String _tmpDrawHistory;
        _tmpDrawHistory = _cursor.getString(_cursorIndexOfDrawHistory);
        final String _tmpPalette;
        _tmpPalette = _cursor.getString(_cursorIndexOfPalette);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        final String _tmpTopicName;
        _tmpTopicName = _cursor.getString(_cursorIndexOfTopicName);
        final String _tmpTopicImage;
        _tmpTopicImage = _cursor.getString(_cursorIndexOfTopicImage);
        _item = new PictureWithTopic(_tmpId,_tmpCols,_tmpRows,_tmpIsHidden,_tmpIsUnlocked,_tmpIsDone,_tmpDrawHistory,_tmpPalette,_tmpCreatedAt,_tmpTopicName,_tmpTopicImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PictureWithTopic> getDefaultPicturesExceptNew(final long createdAtMillis,
      final int offset, final int limit) {
    // Complements getNewPictures at the same threshold: with threshold 1000, a picture at 1000
    // lands here and one at 1001 lands there; a row whose created_at_millis is NULL fails both
    // comparisons and shows up in neither.
    final String _sql = "SELECT p.id, p.cols, p.rows, p.is_hidden, p.is_unlocked, p.is_done, p.draw_history, p.palette, p.created_at, t.name AS topic_name, t.image AS topic_image FROM pictures AS p, topics AS t WHERE p.created_at_millis <= ? AND t.id = p.topic_id AND t.name = 'default' AND p.is_active = 1 AND t.is_active = 1 ORDER BY p.created_at_millis DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdAtMillis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCols = _cursor.getColumnIndexOrThrow("cols");
      final int _cursorIndexOfRows = _cursor.getColumnIndexOrThrow("rows");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfIsUnlocked = _cursor.getColumnIndexOrThrow("is_unlocked");
      final int _cursorIndexOfIsDone = _cursor.getColumnIndexOrThrow("is_done");
      final int _cursorIndexOfDrawHistory = _cursor.getColumnIndexOrThrow("draw_history");
      final int _cursorIndexOfPalette = _cursor.getColumnIndexOrThrow("palette");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfTopicName = _cursor.getColumnIndexOrThrow("topic_name");
      final int _cursorIndexOfTopicImage = _cursor.getColumnIndexOrThrow("topic_image");
      final List<PictureWithTopic> _result = new ArrayList<PictureWithTopic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PictureWithTopic _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCols;
        if (_cursor.isNull(_cursorIndexOfCols)) {
          _tmpCols = null;
        } else {
          _tmpCols = _cursor.getInt(_cursorIndexOfCols);
        }
        final Integer _tmpRows;
        if (_cursor.isNull(_cursorIndexOfRows)) {
          _tmpRows = null;
        } else {
          _tmpRows = _cursor.getInt(_cursorIndexOfRows);
        }
        final Integer _tmpIsHidden;
        if (_cursor.isNull(_cursorIndexOfIsHidden)) {
          _tmpIsHidden = null;
        } else {
          _tmpIsHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        }
        final Integer _tmpIsUnlocked;
        if (_cursor.isNull(_cursorIndexOfIsUnlocked)) {
          _tmpIsUnlocked = null;
        } else {
          _tmpIsUnlocked = _cursor.getInt(_cursorIndexOfIsUnlocked);
        }
        final Integer _tmpIsDone;
        if (_cursor.isNull(_cursorIndexOfIsDone)) {
          _tmpIsDone = null;
        } else {
          _tmpIsDone = _cursor.getInt(_cursorIndexOfIsDone);
        }
        final String _tmpDrawHistory;
        _tmpDrawHistory = _cursor.getString(_cursorIndexOfDrawHistory);
        final String _tmpPalette;
        _tmpPalette = _cursor.getString(_cursorIndexOfPalette);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        final String _tmpTopicName;
        _tmpTopicName = _cursor.getString(_cursorIndexOfTopicName);
        final String _tmpTopicImage;
        _tmpTopicImage = _cursor.getString(_cursorIndexOfTopicImage);
        _item = new PictureWithTopic(_tmpId,_tmpCols,_tmpRows,_tmpIsHidden,_tmpIsUnlocked,_tmpIsDone,_tmpDrawHistory,_tmpPalette,_tmpCreatedAt,_tmpTopicName,_tmpTopicImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PictureWithTopic> getMyPictures(final int offset, final int limit) {
    // Returns painted pictures joined to their topic, with no is_active filter and no ORDER BY, so
    // the order of rows across pages rests on SQLite's default ordering.
    final String _sql = "SELECT p.id, p.cols, p.rows, p.is_hidden, p.is_unlocked, p.is_done, p.draw_history, p.palette, p.created_at, t.name AS topic_name, t.image AS topic_image FROM pictures AS p, topics AS t WHERE t.id = p.topic_id AND p.is_painted = 1 LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCols = _cursor.getColumnIndexOrThrow("cols");
      final int _cursorIndexOfRows = _cursor.getColumnIndexOrThrow("rows");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfIsUnlocked = _cursor.getColumnIndexOrThrow("is_unlocked");
      final int _cursorIndexOfIsDone = _cursor.getColumnIndexOrThrow("is_done");
      final int _cursorIndexOfDrawHistory = _cursor.getColumnIndexOrThrow("draw_history");
      final int _cursorIndexOfPalette = _cursor.getColumnIndexOrThrow("palette");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfTopicName = _cursor.getColumnIndexOrThrow("topic_name");
      final int _cursorIndexOfTopicImage = _cursor.getColumnIndexOrThrow("topic_image");
      final List<PictureWithTopic> _result = new ArrayList<PictureWithTopic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PictureWithTopic _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCols;
        if (_cursor.isNull(_cursorIndexOfCols)) {
          _tmpCols = null;
        } else {
          _tmpCols = _cursor.getInt(_cursorIndexOfCols);
        }
        final Integer _tmpRows;
        if (_cursor.isNull(_cursorIndexOfRows)) {
          _tmpRows = null;
        } else {
          _tmpRows = _cursor.getInt(_cursorIndexOfRows);
        }
        final Integer _tmpIsHidden;
        if (_cursor.isNull(_cursorIndexOfIsHidden)) {
          _tmpIsHidden = null;
        } else {
          _tmpIsHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        }
        final Integer _tmpIsUnlocked;
        if (_cursor.isNull(_cursorIndexOfIsUnlocked)) {
          _tmpIsUnlocked = null;
        } else {
          _tmpIsUnlocked = _cursor.getInt(_cursorIndexOfIsUnlocked);
        }
        final Integer _tmpIsDone;
        if (_cursor.isNull(_cursorIndexOfIsDone)) {
          _tmpIsDone = null;
        } else {
          _tmpIsDone = _cursor.getInt(_cursorIndexOfIsDone);
        }
        final String _tmpDrawHistory;
        _tmpDrawHistory = _cursor.getString(_cursorIndexOfDrawHistory);
        final String _tmpPalette;
        _tmpPalette = _cursor.getString(_cursorIndexOfPalette);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        final String _tmpTopicName;
        _tmpTopicName = _cursor.getString(_cursorIndexOfTopicName);
        final String _tmpTopicImage;
        _tmpTopicImage = _cursor.getString(_cursorIndexOfTopicImage);
        _item = new PictureWithTopic(_tmpId,_tmpCols,_tmpRows,_tmpIsHidden,_tmpIsUnlocked,_tmpIsDone,_tmpDrawHistory,_tmpPalette,_tmpCreatedAt,_tmpTopicName,_tmpTopicImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Picture getPicture(final long pictureId) {
    // Loads one full pictures row by id, including the fields that the list queries leave out,
    // such as topic_id, is_active, is_painted and created_at_millis.
    final String _sql = "SELECT * FROM pictures WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pictureId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // SELECT * returns every table column, and each index is resolved by name, so the Picture
      // fields can be read regardless of column order.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCols = _cursor.getColumnIndexOrThrow("cols");
      final int _cursorIndexOfRows = _cursor.getColumnIndexOrThrow("rows");
      final int _cursorIndexOfPalette = _cursor.getColumnIndexOrThrow("palette");
      final int _cursorIndexOfTopicId = _cursor.getColumnIndexOrThrow("topic_id");
      final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("is_active");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfIsUnlocked = _cursor.getColumnIndexOrThrow("is_unlocked");
      final int _cursorIndexOfIsPainted = _cursor.getColumnIndexOrThrow("is_painted");
      final int _cursorIndexOfIsDone = _cursor.getColumnIndexOrThrow("is_done");
      final int _cursorIndexOfDrawHistory = _cursor.getColumnIndexOrThrow("draw_history");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfCreatedAtMillis = _cursor.getColumnIndexOrThrow("created_at_millis");
      final Picture _result;
      // Only the first row is read; since the id is the lookup key, no further rows are expected.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCols;
        if (_cursor.isNull(_cursorIndexOfCols)) {
          _tmpCols = null;
        } else {
          _tmpCols = _cursor.getInt(_cursorIndexOfCols);
        }
        final Integer _tmpRows;
        if (_cursor.isNull(_cursorIndexOfRows)) {
          _tmpRows = null;
        } else {
          _tmpRows = _cursor.getInt(_cursorIndexOfRows);
        }
        final String _tmpPalette;
        _tmpPalette = _cursor.getString(_cursorIndexOfPalette);
        final Long _tmpTopicId;
        if (_cursor.isNull(_cursorIndexOfTopicId)) {
          _tmpTopicId = null;
        } else {
          _tmpTopicId = _cursor.getLong(_cursorIndexOfTopicId);
        }
        final Integer _tmpIsActive;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmpIsActive = null;
        } else {
          _tmpIsActive = _cursor.getInt(_cursorIndexOfIsActive);
        }
        final Integer _tmpIsHidden;
        if (_cursor.isNull(_cursorIndexOfIsHidden)) {
          _tmpIsHidden = null;
        } else {
          _tmpIsHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        }
        final Integer _tmpIsUnlocked;
        if (_cursor.isNull(_cursorIndexOfIsUnlocked)) {
          _tmpIsUnlocked = null;
        } else {
          _tmpIsUnlocked = _cursor.getInt(_cursorIndexOfIsUnlocked);
        }
        final Integer _tmpIsPainted;
        if (_cursor.isNull(_cursorIndexOfIsPainted)) {
          _tmpIsPainted = null;
        } else {
          _tmpIsPainted = _cursor.getInt(_cursorIndexOfIsPainted);
        }
        final Integer _tmpIsDone;
        if (_cursor.isNull(_cursorIndexOfIsDone)) {
          _tmpIsDone = null;
        } else {
          _tmpIsDone = _cursor.getInt(_cursorIndexOfIsDone);
        }
        final String _tmpDrawHistory;
        _tmpDrawHistory = _cursor.getString(_cursorIndexOfDrawHistory);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        final Long _tmpCreatedAtMillis;
        if (_cursor.isNull(_cursorIndexOfCreatedAtMillis)) {
          _tmpCreatedAtMillis = null;
        } else {
          _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
        }
        _result = new Picture(_tmpId,_tmpCols,_tmpRows,_tmpPalette,_tmpTopicId,_tmpIsActive,_tmpIsHidden,_tmpIsUnlocked,_tmpIsPainted,_tmpIsDone,_tmpDrawHistory,_tmpCreatedAt,_tmpCreatedAtMillis);
      } else {
        // An unknown id yields null, so callers must check for null before using the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getPaintedOrUnlockedPicturesIds() {
    // Collects ids of pictures that are painted or unlocked, in any topic, whether active or not.
    final String _sql = "SELECT id FROM pictures WHERE is_painted = 1 OR is_unlocked = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // The id is read from column 0, the only selected column, and a NULL id is kept in the
        // list as a null element.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getPaintedOrUnlockedPicturesIds(final long topicId) {
    // Same id collection limited to one topic; the parentheses make the OR apply only to the two
    // flags, so topic_id filters both cases.
    final String _sql = "SELECT id FROM pictures WHERE topic_id = ? AND (is_painted = 1 OR is_unlocked = 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, topicId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deletePictures(final List<Long> pictureIds) {
    // The IN list is built with one placeholder per id, since a single bind parameter cannot hold
    // a list; with three ids the SQL becomes DELETE FROM pictures WHERE id IN (?,?,?) AND
    // is_painted = 0.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM pictures WHERE id IN (");
    final int _inputSize = pictureIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND is_painted = 0");
    final String _sql = _stringBuilder.toString();
    // This statement is compiled fresh on every call, because its placeholder count depends on the
    // list size and the shared statements only cover fixed SQL.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : pictureIds) {
      // Ids are bound in list order from index 1; a null entry binds NULL, which matches no id and
      // so deletes nothing for that slot.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution is wrapped in a transaction; compiling and binding happen before it
    // starts, and the is_painted = 0 clause keeps painted pictures even when their ids are listed.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
