/*
 * Provides one process-wide Room database for things, built lazily on first request and then
 * shared by every caller.
 */
package com.galrelia.smarthome.service.database.thing;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class ThingDatabase extends RoomDatabase {
    private static final String DB_NAME = "thing_database";
    private static volatile ThingDatabase INSTANCE;

    public abstract ThingsDao thingsDao();

    static ThingDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (ThingDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding a shorter-lived
                    // context, and a schema version change with no migration drops and rebuilds
                    // the tables, losing stored rows.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            ThingDatabase.class, DB_NAME)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
