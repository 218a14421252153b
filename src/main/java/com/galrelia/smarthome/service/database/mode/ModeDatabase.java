/*
 * Keeps one process-wide Room database for scenes and favourites and hands out its two DAOs.
 * getDatabase builds it on first call with double-checked locking on the class, and every later
 * call returns that same instance.
 */
package com.galrelia.smarthome.service.database.mode;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The local scenes (mode_area) and favourites (favorite_data) of the user.
 */
public abstract class ModeDatabase extends RoomDatabase {
    private static final String DB_NAME = "mode_database";

    private static volatile ModeDatabase INSTANCE;

    public abstract ModeDao modeDao();

    public abstract FavouriteDataDao favDao();

    public static ModeDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (ModeDatabase.class) {
                if (INSTANCE == null) {
                    // Using the application context keeps no Activity alive, and destructive
                    // fallback drops and recreates tables when no migration exists, losing stored
                    // data.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            ModeDatabase.class, DB_NAME)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
