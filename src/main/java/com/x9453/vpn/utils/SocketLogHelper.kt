/*
 * Keeps a SQLite log of connection events in one table, one row per event with its time, account,
 * IP, message, connection-test result, node location and state name. onResume opens the database
 * early and onStop closes it. insertLog writes one row and reopens the database if needed.
 */
package com.x9453.vpn.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.x9453.vpn.data.dto.NodeData
import com.x9453.vpn.ui.main.SocketLogStates
import java.util.Calendar

class SocketLogHelper(context: Context) : SQLiteOpenHelper(context, "socket_log.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE socket_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, " +
            "account TEXT, ip TEXT, msg TEXT, is_connect_test_success INTEGER, location TEXT, state TEXT)")
    }

    // Version 1 is the only schema, so there is nothing to upgrade.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun onResume() {
        // Reading this property opens the database, creating the file and running onCreate the
        // first time.
        writableDatabase
    }

    fun onStop() {
        close()
    }

    // writableDatabase opens the database again after onStop.
    fun insertLog(time: Calendar, account: String?, ip: String, msg: String, isConnectTestSuccess: Boolean?,
                  nodeData: NodeData?, state: SocketLogStates) {
        writableDatabase.insert("socket_log", null, ContentValues().apply {
            put("time", time.timeInMillis)
            put("account", account)
            put("ip", ip)
            put("msg", msg)
            // Null is stored as SQL NULL, and true and false are stored as 1 and 0.
            put("is_connect_test_success", isConnectTestSuccess)
            put("location", nodeData?.location)
            // The row keeps the enum name, so renaming a SocketLogStates constant changes what
            // later rows store.
            put("state", state.name)
        })
    }
}
