package com.galrelia.smarthome.ui.chart.smartplug;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.utils.FragmentUtils;

import java.time.Instant;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15, a device's chart: the smart plug's chart screen, opened as the device screen opens it, asks the
 * cloud for today's power by the hour and draws one point per hour that has readings, in time order.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugChartFragmentTest extends CloudHomeTest {
    @Test
    public void chartHoldsTheHourlyAveragesOfTodaysReadings() throws Exception {
        DeviceEntity plug = CurtainOneLayerFragmentTest.device(bearer, home, ThingType.SmartPlug.getType(), "Kettle plug",
                new HashMap<>());
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Instant today = midnight.toInstant();
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3 * 3600 + 1200), 50);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3600 + 600), 10);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3600 + 2400), 30);
        cloud.addMeasurement(plug.getDeviceToken(), "switch", today.plusSeconds(3600 + 900), 1);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.minusSeconds(600), 70);

        showDashboard();
        SmartPlugChartFragment screen = new SmartPlugChartFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("device_data", plug);
        screen.setArguments(arguments);
        FragmentUtils.INSTANCE.addFragment(activity.getSupportFragmentManager(), screen, R.id.content, true);
        waitFor(() -> screen.getView() != null && chart(screen).getData() != null);

        ILineDataSet points = chart(screen).getData().getDataSetByIndex(0);
        assertEquals(2, points.getEntryCount());
        assertEquals(20f, points.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(50f, points.getEntryForIndex(1).getY(), 0.01f);
    }

    private static LineChart chart(SmartPlugChartFragment screen) {
        return screen.requireView().findViewById(R.id.chart);
    }
}
