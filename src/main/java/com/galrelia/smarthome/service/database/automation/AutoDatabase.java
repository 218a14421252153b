package com.galrelia.smarthome.service.database.automation;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;

// Annotates class to be a Room Database with a table (dữ liệu persist) called "rule"
@Database(entities = {RuleModel.class}, version = 2)
// Converting complex data types
@TypeConverters({Converters.class})
abstract public class AutoDatabase extends RoomDatabase {

    // Defining the rule DAO
    abstract public AutomationDao autoDao();

    // marked as volatile to ensure immediate and consistent updates
    private static volatile AutoDatabase INSTANCE;
    private static volatile AutoDatabase INSTANCE_DEMO;
    private static final String DB_NAME = "rule_database";
    private static final String DB_demo_NAME = "rule_demo_database";

    // multiple threads can't create the instances at once
    public static AutoDatabase getDatabase(final Context context) {
        // The demo check runs on every call, so the returned database can change between calls
        // when the account type changes.
        boolean isDemoDB = AppTokenManager.getInstance().isDemoAccount(context);
        LogUtils.e("IS DATABASE DEMO AutoDatabase = " + isDemoDB);
        if (INSTANCE == null || INSTANCE_DEMO == null) { //check if instance null first time only
            synchronized (AutoDatabase.class) {
                if (INSTANCE == null) {
                    // Both files use the same RuleModel schema and differ only in file name.
                    // Destructive fallback means a version change wipes stored rules instead of
                    // migrating them.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AutoDatabase.class, DB_NAME)
                            .fallbackToDestructiveMigration() // khi có sự thay đổi version bắt buộc tạo mới database
                            .build();
                    INSTANCE_DEMO = Room.databaseBuilder(context.getApplicationContext(),
                            AutoDatabase.class, DB_demo_NAME)
                            .fallbackToDestructiveMigration() // khi có sự thay đổi version bắt buộc tạo mới database
                            .build();
                }
            }
        }
        // Demo accounts read and write the separate demo file, so their rules never share rows
        // with the real account's rules.
        return isDemoDB ? INSTANCE_DEMO : INSTANCE;
    }
}
