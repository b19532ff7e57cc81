/*
 * Creates and versions a local SQLite database with a single beacons table. Each row stores a
 * uuid, major and minor identifiers, an enabled flag, an availability date, a position, a timeout
 * and three required text fields. SQLiteOpenHelper calls onCreate when the database does not exist
 * yet, and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.torbevio.Other;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /** Nome database */
    public static final String DATABASE_NAME = "appsbuilder.db";
    
    /** Tabella Beacons */
    private static final String DATABASE_TABLE = "beacons";
    
    /** Versione database */
    private static final int DATABASE_VERSION = 1;

    /** Query di creazione tabella */
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (_id integer primary key, "
            + "uuid" + " text, "                //1
            + "major" + " integer, "            //2
            + "minor" + " integer, "            //3
            + "enabled"  + " integer, "        	//4
            + "date_available"  + " datetime, "	//5
            + "longitude"  + " double, "		//6
            + "latitude"  + " double, "			//7
            + "timeout"  + " integer, "			//8
            + "message"  + " text not null, "	//9
            + "redirect"  + " text not null, "	//10
            + "distance"  + " text not null);";	//11

    /**
     * Costruttore
     * @param context
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored beacon row and rebuilds an empty table from
        // DATABASE_CREATE, so raising DATABASE_VERSION loses all local beacon data.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        onCreate(db);
    }

}
