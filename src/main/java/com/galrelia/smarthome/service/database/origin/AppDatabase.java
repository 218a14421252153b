/*
 * Keeps one process-wide Room database for cached chart values and exposes its ChartDao.
 * getInstance creates it lazily under a class lock, so concurrent first callers share one
 * instance.
 */
package com.galrelia.smarthome.service.database.origin;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galrelia.smarthome.service.database.origin.chart.ChartDao;

/**
 * The chart values of the devices, kept so that a chart opens without the server.
 */
public abstract class AppDatabase extends RoomDatabase {
    private static final String DB_NAME = "chart_database";

    /**
     * Volatile, so a thread that skips the lock still sees a fully built database rather than a
     * partly constructed one.
     */
    private static volatile AppDatabase INSTANCE;

    public abstract ChartDao getChartDao();

    public static AppDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // Without a migration, a schema version change makes Room drop the chart
                    // tables and start empty.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DB_NAME)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
