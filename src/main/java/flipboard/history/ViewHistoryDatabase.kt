/*
 * Stores viewed items in one SQLite table keyed by item id and serves them to the paging library.
 * Dao.insert and clear write to the table and then invalidate every data source still held in
 * liveSources. The paging library then asks the factory for a new QuerySource, which registers
 * itself when created and leaves the list once invalidated. Each QuerySource counts the matching
 * rows on its first load, then reads pages by offset, newest view time first.
 */
package flipboard.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.paging.DataSource
import androidx.paging.PositionalDataSource
import app.viewhistory.ViewHistoryConverter
import app.viewhistory.ViewHistoryEntity
import flipboard.service.FlipboardManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The items the user has viewed, newest first, kept in a SQLite table. Reads are paged data
 * sources, which are invalidated (and so reload) whenever the table changes.
 */
class ViewHistoryDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private val converter = ViewHistoryConverter()
    private val dao = Dao()

    /** Data sources handed out and not yet invalidated. */
    private val liveSources = CopyOnWriteArrayList<DataSource<*, *>>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE ($COL_ID TEXT PRIMARY KEY, $COL_TIME INTEGER NOT NULL, $COL_ITEM TEXT NOT NULL, " +
                "$COL_TITLE TEXT, $COL_PUBLISHER TEXT, $COL_DOMAIN TEXT, $COL_TYPE TEXT NOT NULL)"
        )
    }

    /**
     * Any version change drops the table, so stored history is lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    fun dao(): Dao = dao

    /** Deletes the whole history. */
    fun clear() {
        // A null where clause deletes every row; the sources are then invalidated so open lists
        // reload empty.
        writableDatabase.delete(TABLE, null, null)
        invalidateSources()
    }

    private fun invalidateSources() {
        for (source in liveSources) {
            source.invalidate()
        }
    }

    inner class Dao {
        /** Stores the item; viewing an item again moves it to the top. */
        fun insert(entity: ViewHistoryEntity) {
            val values = ContentValues().apply {
                put(COL_ID, entity.id)
                put(COL_TIME, entity.timeViewedSeconds)
                put(COL_ITEM, converter.serialize(entity.validItem))
                put(COL_TITLE, entity.title)
                put(COL_PUBLISHER, entity.publisherName)
                put(COL_DOMAIN, entity.domainName)
                put(COL_TYPE, entity.type)
            }
            // Replace on conflict deletes any row with the same id and writes the new one. A
            // repeat view therefore updates the time and moves to the top of the time-ordered
            // reads.
            writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            invalidateSources()
        }

        /** The whole history, newest first. */
        fun all(): DataSource.Factory<Int, ViewHistoryEntity> = factory(null, emptyArray())

        /** Items whose title, publisher or domain contains the text, newest first. */
        fun search(text: String): DataSource.Factory<Int, ViewHistoryEntity> {
            // Backslashes are escaped first so the escapes added for % and _ are not doubled.
            // Example: 50%_off becomes %50\%\_off%, which matches those characters literally
            // through ESCAPE '\'.
            val pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            return factory(
                "$COL_TITLE LIKE ? ESCAPE '\\' OR $COL_PUBLISHER LIKE ? ESCAPE '\\' OR $COL_DOMAIN LIKE ? ESCAPE '\\'",
                arrayOf(pattern, pattern, pattern)
            )
        }
    }

    /**
     * Each create call returns a new source with the same where clause and arguments; this is how
     * the paging library reloads after an invalidation.
     */
    private fun factory(where: String?, args: Array<String>) = object : DataSource.Factory<Int, ViewHistoryEntity>() {
        override fun create(): DataSource<Int, ViewHistoryEntity> = QuerySource(where, args).also { source ->
            liveSources.add(source)
            // Removing the source once it is invalidated keeps the list to sources still in use.
            // CopyOnWriteArrayList allows this removal while invalidateSources is iterating.
            source.addInvalidatedCallback { liveSources.remove(source) }
        }
    }

    /** One query, read a page at a time. */
    private inner class QuerySource(private val where: String?, private val args: Array<String>) :
        PositionalDataSource<ViewHistoryEntity>() {

        private fun count(): Int {
            // Uses the same where clause and arguments as load, so the total matches the rows that
            // pages can return.
            val sql = "SELECT COUNT(*) FROM $TABLE" + (where?.let { " WHERE $it" } ?: "")
            readableDatabase.rawQuery(sql, args).use { cursor ->
                return if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        }

        private fun load(offset: Int, limit: Int): List<ViewHistoryEntity> {
            val sql = "SELECT * FROM $TABLE" + (where?.let { " WHERE $it" } ?: "") +
                " ORDER BY $COL_TIME DESC LIMIT ? OFFSET ?"
            // Limit and offset are appended after the where arguments, matching the order of the
            // placeholders in the statement.
            readableDatabase.rawQuery(sql, args + arrayOf(limit.toString(), offset.toString())).use { cursor ->
                val result = ArrayList<ViewHistoryEntity>(cursor.count)
                while (cursor.moveToNext()) {
                    result.add(read(cursor))
                }
                return result
            }
        }

        private fun read(cursor: Cursor) = ViewHistoryEntity(
            id = cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)),
            timeViewedSeconds = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIME)),
            validItem = converter.deserialize(cursor.getString(cursor.getColumnIndexOrThrow(COL_ITEM))),
            title = cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)),
            publisherName = cursor.getString(cursor.getColumnIndexOrThrow(COL_PUBLISHER)),
            domainName = cursor.getString(cursor.getColumnIndexOrThrow(COL_DOMAIN)),
            type = cursor.getString(cursor.getColumnIndexOrThrow(COL_TYPE))
        )

        override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<ViewHistoryEntity>) {
            val total = count()
            // computeInitialLoadPosition and computeInitialLoadSize clamp the requested start and
            // size to the total, so an empty table yields an empty first page at position 0.
            val position = computeInitialLoadPosition(params, total)
            val size = computeInitialLoadSize(params, position, total)
            callback.onResult(load(position, size), position, total)
        }

        override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<ViewHistoryEntity>) {
            // Later pages are read directly by position and size, against the same filter.
            callback.onResult(load(params.startPosition, params.loadSize))
        }
    }

    companion object {
        private const val DATABASE_NAME = "view_history.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "view_history"
        private const val COL_ID = "id"
        private const val COL_TIME = "time_viewed_seconds"
        private const val COL_ITEM = "valid_item"
        private const val COL_TITLE = "title"
        private const val COL_PUBLISHER = "publisher_name"
        private const val COL_DOMAIN = "domain_name"
        private const val COL_TYPE = "type"

        /**
         * Created lazily on first use with the application context, so one helper serves the whole
         * app.
         */
        @JvmStatic
        val instance: ViewHistoryDatabase by lazy { ViewHistoryDatabase(FlipboardManager.instance.appContext) }
    }
}
