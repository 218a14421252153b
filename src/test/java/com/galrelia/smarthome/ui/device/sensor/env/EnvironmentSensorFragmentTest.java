package com.galrelia.smarthome.ui.device.sensor.env;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.door.SensorDetailFragmentTest.reportUntil;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.chart.HumidityChartFragment;
import com.galrelia.smarthome.ui.chart.TemperatureChartFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.dashboard.FragmentSensorDashboard;
import com.galrelia.smarthome.ui.device.DeviceListScreenTest;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An environment sensor: its card on the dashboard shows the temperature it reports by MQTT on its state
 * topic, in a report without "subvalue" as the sensor sends it; the card's tap opens the sensor's screen, which shows
 * the reading, and its temperature and humidity tiles open their charts; the temperature chart's window is the last 24
 * hours.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentSensorFragmentTest extends DeviceListScreenTest {
    public EnvironmentSensorFragmentTest() throws Exception {
    }

    @Test
    public void readingShowsOnTheCardAndTheSensorScreenWhoseTilesOpenTheirCharts() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        DeviceEntity sensor = device(bearer, home, ThingType.SensorEnvironment.getType(), "Bedroom air",
                new HashMap<>(Map.of("state_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        waitFor(() -> find(activity.getSupportFragmentManager(), FragmentSensorDashboard.class) != null);
        FragmentSensorDashboard card = find(activity.getSupportFragmentManager(), FragmentSensorDashboard.class);
        // A report without "subvalue", as environment sensors send them.
        String report = "{\"thing_token\":\"" + sensor.getDeviceToken() + "\",\"at_ts\":\"1700000000\",\"type\":"
                + "\"DeviceMeasurement\",\"values\":{\"env1_temperature\":\"24.5\",\"env1_humidity\":\"61\",\"status\":\"ONLINE\"}}";
        reportUntil(activity, report,
                () -> "24.5".contentEquals(((TextView) card.requireView().findViewById(R.id.temp_val_c)).getText()));

        // The card's tap opens the sensor's screen, which shows the reading; its tiles open their charts.
        Touch.tap(card.requireView(), R.id.root);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof EnvironmentSensorFragment);
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content).requireView();
        reportUntil(activity, report, () -> ((TextView) screen.findViewById(R.id.temperature_value)).getText().toString().contains("24.5"));
        // Back from each chart once it shows its dates, before its statistics come from the cloud; the temperature
        // chart opened again lists them, after the replies to the charts left.
        Touch.tap(screen, R.id.layout_temperature);
        waitFor(() -> chart(activity, TemperatureChartFragment.class, false));
        activity.getSupportFragmentManager().popBackStackImmediate();
        Touch.tap(screen, R.id.layout_humidity);
        waitFor(() -> chart(activity, HumidityChartFragment.class, false));
        activity.getSupportFragmentManager().popBackStackImmediate();
        Touch.tap(screen, R.id.layout_temperature);
        waitFor(() -> chart(activity, TemperatureChartFragment.class, true));
        // Its window is the last 24 hours up to now.
        View temperature = activity.getSupportFragmentManager().findFragmentById(R.id.content).requireView();
        SimpleDateFormat stamp = new SimpleDateFormat("HH:mm - dd/MM/yyyy", Locale.getDefault());
        long end = stamp.parse(((TextView) temperature.findViewById(R.id.time_end)).getText().toString()).getTime();
        assertEquals(end - 86_400_000, stamp.parse(((TextView) temperature.findViewById(R.id.time_start)).getText().toString()).getTime());
        assertTrue(Math.abs(System.currentTimeMillis() - end) < 120_000);
    }

    /** A chart of that class is shown with its dates, and, if asked, its statistics listed. */
    private static boolean chart(DashboardActivity activity, Class<? extends Fragment> chart, boolean statistics) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return chart.isInstance(shown) && shown.requireView().findViewById(R.id.root_stat_1).getBackground() != null
                && (!statistics || ((ListView) shown.requireView().findViewById(R.id.list_stat_1)).getAdapter() != null);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }
}
