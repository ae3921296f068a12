/*
 * Reads tile image blobs from an SQLite file by x, y and z, opening the database on the first
 * query and keeping it open until closedb.
 */
package com.garvalio.fm.plugins.mapview;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    private String dbPath;
    private SQLiteDatabase sqliteDB = null;

    public DBManager(String dbPath) {
        this.dbPath = dbPath;
    }

    public void closedb() {
        if (sqliteDB != null) {
            sqliteDB.close();
        }
    }

    public byte[] query(int x, int y, int z) {

        // The open happens outside the try, so an open failure reaches the caller instead of
        // returning null.
        if (sqliteDB == null) {
            sqliteDB = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        }
        byte[] buffer = null;
        try {
            String sql = String.format("SELECT * FROM tiles WHERE x='%d' AND y='%d' AND z='%d'", x, y, z);
            Cursor c = sqliteDB.rawQuery(sql, null);

            // Only the first matching row's blob is read.
            while (c.moveToNext()) {
                buffer = c.getBlob(c.getColumnIndex("image"));
                break;
            }

            c.close();
        } catch (Exception e) {

            e.printStackTrace();
            // Null is returned both for a failed query and for no matching row.
            return null;
        }

        return buffer;
    }
}
