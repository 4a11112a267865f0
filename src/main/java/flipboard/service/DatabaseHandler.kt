package flipboard.service

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Work on one table of the users database, run by FlipboardManager.runDatabaseTransaction, which
 * sets [database] and [tableName] and calls [handle] inside a transaction. The helpers bind every
 * value as an argument.
 */
abstract class DatabaseHandler {
    lateinit var database: SQLiteDatabase
    lateinit var tableName: String

    abstract fun handle()

    /** Called after the transaction ended, whether it committed or not. */
    open fun onComplete() {}

    protected fun insert(values: ContentValues): Long = database.insert(tableName, null, values)

    protected fun update(values: ContentValues, where: String, args: Array<String>): Int =
        database.update(tableName, values, where, args)

    protected fun delete(where: String, args: Array<String>): Int = database.delete(tableName, where, args)

    protected fun query(columns: Array<String>, where: String, args: Array<String>, orderBy: String?): Cursor =
        database.query(tableName, columns, where, args, null, null, orderBy)
}
