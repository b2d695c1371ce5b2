/*
 * Opens a prepackaged SQLite database read-only, copying it from the app's assets into the app's
 * databases directory the first time. The constructor checks whether the file exists. If it is
 * missing and creation is allowed, it copies the asset and opens it; otherwise database stays
 * null. Queries such as allFavourites use that handle directly. SQLiteOpenHelper's own onCreate
 * and onUpgrade hooks do nothing.
 */
package com.rendavan.praktiske.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DataBaseHelper(
    private val context: Context,
    databaseName: String,
    allowCreation: Boolean
) : SQLiteOpenHelper(context, databaseName, null, 1) {

    /**
     * Built from the parent of filesDir, e.g. ".../app/files" gives ".../app/databases/" followed
     * by the database name.
     */
    private val dataBasePath: String = context.filesDir.parent + DATABASE_PATH + databaseName

    /**
     * Stays null when the file is missing and creation is not allowed, or when opening fails.
     */
    var database: SQLiteDatabase? = null
        private set

    init {
        if (checkDatabase()) {
            openDatabase()
        } else if (allowCreation) {
            createDatabase()
            openDatabase()
        }
    }

    private fun createDatabase() {
        if (!checkDatabase()) {
            // The databases directory may not exist before the first copy, and FileOutputStream
            // fails when the parent directory is absent.
            File(dataBasePath).parentFile?.mkdirs()
            copyDatabase(context, databaseName, dataBasePath)
        }
    }

    private fun checkDatabase(): Boolean {
        var checkDB = false
        try {
            // Only existence is checked, not whether the file is a readable database.
            checkDB = File(dataBasePath).exists()
        } catch (e: SQLiteException) {
            Log.d(TAG, e.toString())
        }
        return checkDB
    }

    private fun openDatabase() {
        try {
            // Opened read-only, so this handle serves queries only.
            database = SQLiteDatabase.openDatabase(
                dataBasePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            )
        } catch (e: SQLiteException) {
            // On failure the stack trace is printed and database stays null.
            e.printStackTrace()
        }
    }

    @Synchronized
    override fun close() {
        if (database != null)
            database!!.close()
    }

    /**
     * Left empty because the schema arrives with the copied asset file.
     */
    override fun onCreate(db: SQLiteDatabase) {

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Get all favourites from the database
     */
    val allFavourites: List<DatabaseFavourite>
        get() {
            val favouritesList = ArrayList<DatabaseFavourite>()
            try {
                // Columns are read by position, 0 as id and 1 as headWord, so the table's column
                // order must match.
                val selectQuery = SELECT_QUERY + TABLE_FAVOURITE
                // If database is null, !! throws, the catch below logs it, and an empty list is
                // returned.
                val cursor = database!!.rawQuery(selectQuery, null)

                if (cursor.moveToFirst()) {
                    do {
                        val favourite = DatabaseFavourite()
                        favourite.id = cursor.getString(0)
                        favourite.headWord = cursor.getString(1)
                        favouritesList.add(favourite)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
                Log.d(TAG, e.toString())
            }

            return favouritesList
        }

    companion object {

        const val DATABASE_PATH = "/databases/"
        const val TABLE_FAVOURITE = "favourite"
        const val SELECT_QUERY = "Select * from "
        private val TAG = DataBaseHelper::class.java.name

        /**
         * Streams the asset in 1 KB chunks. On IOException the partial file is deleted, so the
         * next start copies the asset again.
         */
        fun copyDatabase(context: Context, databaseName: String?, dataBasePath: String?) {
            var myInput: InputStream? = null
            var myOutput: OutputStream? = null
            try {
                myInput = context.assets.open(databaseName!!)

                myOutput = FileOutputStream(dataBasePath)
                val buffer = ByteArray(1024)
                while (true) {
                    // read returns -1 at end of stream, which ends the loop.
                    val readBytes = myInput.read(buffer)
                    if (readBytes > 0)
                        myOutput.write(buffer, 0, readBytes)
                    else break
                }
                myOutput.flush()
                myOutput.close()
                myInput.close()
            } catch (e: IOException) {
                Log.d(TAG, e.toString())
                File(dataBasePath!!).delete()
            } finally {
                // Closes whichever streams are still open when an exception interrupted the copy.
                try {
                    myInput?.close()
                    myOutput?.close()
                } catch (e1: IOException) {
                    Log.d(TAG, e1.toString())
                }
            }
        }
    }
}
