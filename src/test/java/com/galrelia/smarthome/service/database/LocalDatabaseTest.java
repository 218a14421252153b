/*
 * Builds each Room database in memory with main-thread queries allowed, so every DAO call runs
 * synchronously on the test thread. Each test inserts rows for two owners, deletes one owner's
 * rows, and checks that the other owner's rows survive. Each database is closed at the end of its
 * test.
 */
package com.galrelia.smarthome.service.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import androidx.room.Room;

import com.galrelia.smarthome.service.database.mode.ModeDao;
import com.galrelia.smarthome.service.database.mode.ModeDatabase;
import com.galrelia.smarthome.service.database.plan.PlanAppDatabase;
import com.galrelia.smarthome.service.database.plan.PlanDao;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local databases open with the schema their _Impl classes create, and keep rows per device and home. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private static ScheduleEntity schedule(int scheduleId, String deviceToken, String timer) {
        // Both ids take the same number, so rows 7 and 8 differ in each of them; the channel is
        // always "1", which the channel query below relies on.
        ScheduleEntity s = new ScheduleEntity();
        s.setSchedule_id(scheduleId);
        s.setId(scheduleId);
        s.setDevice_token(deviceToken);
        s.setChannel("1");
        s.setTimer(timer);
        return s;
    }

    @Test
    public void planDatabaseKeepsTheSchedulesOfEachDevice() {
        PlanAppDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PlanAppDatabase.class)
                .allowMainThreadQueries().build();
        PlanDao dao = db.getPlanDao();
        dao.insertPlanDevice(schedule(7, "d1", "07:30"), schedule(8, "d2", "08:00"));
        // Device d1 has a single schedule, so the first result is the one inserted with timer
        // 07:30.
        assertEquals("07:30", dao.getStaticScheduleDeviceByDeviceToken("d1").get(0).getTimer());
        // Deleting d1's schedules must leave d2's row, which is then found by token and channel
        // "1".
        dao.deleteAllDeviceSchedule("d1");
        assertEquals(0, dao.getStaticScheduleDeviceByDeviceToken("d1").size());
        assertEquals(1, dao.getStaticScheduleDeviceByDeviceTokenAndChannel("d2", "1").size());
        db.close();
    }

    @Test
    public void modeDatabaseKeepsTheScenesOfEachHome() {
        ModeDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ModeDatabase.class)
                .allowMainThreadQueries().build();
        ModeDao dao = db.modeDao();
        ModeHomeInfo night = new ModeHomeInfo();
        night.setId("m1");
        night.setHomeToken("h1");
        ModeHomeInfo away = new ModeHomeInfo();
        away.setId("m2");
        away.setHomeToken("h2");
        dao.insertModes(Arrays.asList(night, away));
        dao.deleteAll("h1");
        // Reads the table with raw SQL, so the check does not rest on any DAO read method: of m1
        // and m2, only m2, from home h2, may remain.
        Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT id FROM mode_area");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("m2", c.getString(0));
        c.close();
        db.close();
    }
}
