/*
 * Supplies two Room databases with the same schema, one for demo accounts and one for regular
 * accounts, each created once per process. The first getDatabase call builds both under a class
 * lock. Every call then returns the one that matches the account state read at that moment. The
 * abstract accessors give the DAOs for device types, brands, code sets, icons and error messages.
 */
package com.galrelia.smarthome.service.database.infrared;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galrelia.smarthome.service.database.deviceType.IconDeviceTypeDao;
import com.galrelia.smarthome.service.database.error.ErrorMessageDao;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;

public abstract class DeviceInfraredDatabase extends RoomDatabase {

    private static final String DB_DEMO_NAME = "infrared_demo_database";
    private static final String DB_NAME = "infrared_database";
    /**
     * volatile, so a thread that sees INSTANCE non-null outside the lock also sees the fully built
     * instance and the INSTANCE_DEMO assigned before it.
     */
    private static volatile DeviceInfraredDatabase INSTANCE;
    private static volatile DeviceInfraredDatabase INSTANCE_DEMO;

    public abstract DeviceTypeDao deviceTypeDao();

    public abstract DeviceBrandDao brandDao();

    public abstract DeviceCodeSetDao codeSetDao();

    public abstract IconDeviceTypeDao iconDeviceTypeDao();

    public abstract ErrorMessageDao errorMessageDao();

    public static DeviceInfraredDatabase getDatabase(Context context) {

        // The flag is read on every call, so callers can receive different instances over the life
        // of the process as the account switches between demo and regular.
        boolean isDemoAccount = AppTokenManager.getInstance().isDemoAccount(context);

        LogUtils.e("IS DATABASE DEMO DeviceInfraredDatabase = " +isDemoAccount);

        if(INSTANCE == null) {
            synchronized (DeviceInfraredDatabase.class) {
                if (INSTANCE == null) {
                    // With no migrations given, a schema version change drops and recreates the
                    // tables, so stored rows are lost. The application context keeps the instance
                    // from holding an activity. INSTANCE is set last, as the unlocked check reads
                    // it alone.
                    INSTANCE_DEMO =
                            Room.databaseBuilder(
                                    context.getApplicationContext(),
                                    DeviceInfraredDatabase.class,
                                    DB_DEMO_NAME)
                                    .fallbackToDestructiveMigration()
                                    .build();

                    INSTANCE =
                            Room.databaseBuilder(
                                    context.getApplicationContext(),
                                    DeviceInfraredDatabase.class,
                                    DB_NAME)
                                    .fallbackToDestructiveMigration()
                                    .build();
                }
            }
        }

        // Both instances stay open; switching accounts changes which one is returned but closes
        // neither.
        return isDemoAccount ? INSTANCE_DEMO : INSTANCE;

    }
}
