/*
 * Provides the app's Room database as two separate files, one for demo accounts and one for
 * everyone else. The first getAppDatabase call builds both files under a class lock. Every call
 * then asks AppTokenManager whether the current account is a demo account and returns the matching
 * file, so switching accounts switches files without a rebuild. A schema version change drops and
 * recreates the tables instead of migrating them, so stored rows are lost.
 */
package com.galrelia.smarthome.service.database.area;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.galrelia.smarthome.service.database.DateConverter;
import com.galrelia.smarthome.service.database.usermanual.FileManualDao;
import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.save.DeviceValue;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.area.ProvinceCity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;

/**
 * exportSchema is off, so Room writes no schema file; version 2 is also the version
 * AreaRepository.getCountListRoom passes when it opens this file directly.
 */
@Database(entities = {AreaEntity.class, DeviceEntity.class, DeviceValue.class, ProvinceCity.class, FileManualEntity.class, ImageIcon.class}, version = 2, exportSchema = false)
@TypeConverters(DateConverter.class)
public abstract class AppDatabase extends RoomDatabase {

    // Both fields are volatile so the null test outside the lock sees fully built instances.
    private static volatile AppDatabase INSTANCE;
    private static volatile AppDatabase INSTANCE_DEMO;

    public abstract AreaDao getAreaDao();
    public abstract DeviceDao getDeviceDao();
    public abstract DeviceValueDao getValueDao();
    public abstract ProvinceDao getProvinceDao();
    public abstract FileManualDao getFileManualDao();
    public abstract ImageIconDao getImageIconDao();

    public static AppDatabase getAppDatabase(Context context) {
        boolean isDemoAccount = AppTokenManager.getInstance().isDemoAccount(context);
        LogUtils.e("IS DATABASE DEMO AppDatabase = " + isDemoAccount);
        // Only INSTANCE is tested: both instances are built together here and cleared together by
        // destroyInstance, so they are null or set as a pair.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE_DEMO = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "smart-home-demo-db")
                            .fallbackToDestructiveMigration()
                            .build();
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "smart-home-db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return isDemoAccount ? INSTANCE_DEMO : INSTANCE;
    }

    // Both instances are closed and cleared; the next getAppDatabase call rebuilds them.
    public static void destroyInstance() {
        synchronized (AppDatabase.class) {
            if (INSTANCE != null) {
                INSTANCE.close();
                INSTANCE = null;
            }
            if (INSTANCE_DEMO != null) {
                INSTANCE_DEMO.close();
                INSTANCE_DEMO = null;
            }
        }
    }
}
