/*
 * Keeps one process-wide Room database for device schedules, named plan_database, and exposes its
 * PlanDao. getInstance builds it once under a class lock and returns that same instance
 * afterwards.
 */
package com.galrelia.smarthome.service.database.plan;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The schedules of the devices (schedule_device_table).
 */
public abstract class PlanAppDatabase extends RoomDatabase {
    private static final String DB_NAME = "plan_database";

    private static volatile PlanAppDatabase INSTANCE;

    public abstract PlanDao getPlanDao();

    public static PlanAppDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (PlanAppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context outlives any screen, and destructive fallback wipes
                    // schedules when no migration covers a version change.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PlanAppDatabase.class, DB_NAME)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
