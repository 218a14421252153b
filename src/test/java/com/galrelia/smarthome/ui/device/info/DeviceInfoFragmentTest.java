package com.galrelia.smarthome.ui.device.info;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.info.DeviceDetail;
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo;
import com.galrelia.smarthome.service.model.device.info.DeviceProperties;
import com.galrelia.smarthome.ui.device.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 15, view device information: the rows built for a device are filled from the server's
 * detail reply (manufacturer, serial, MAC, firmware).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoFragmentTest {

    @Test
    public void infoRowsShowTheServerDetailOfTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceEntity device = new DeviceEntity();
        device.setDeviceName("Plug");
        device.setDeviceTypeToken(ThingType.SmartPlug.getType());
        DeviceDetailAdapter adapter = new DeviceDetailAdapter(context);
        adapter.addData(DeviceUtils.INSTANCE.getListDetailDevice(context, device, null, true));
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        fragment.setMAdapter(adapter);

        DeviceDetail detail = new DeviceDetail("1", "", "", "AA:BB", "SN-7", "", "Acme", "00:11", "P1", "", "", "");
        UpdateDetailInfoKt.updateDetailInfo(fragment, new DeviceProductInfo(detail,
                new DeviceProperties("2.1.0", "hw3", "P1"), null, null, null, null, null));

        assertEquals("Acme", info(adapter, DeviceUtils.DeviceInfo.Manufacture));
        assertEquals("SN-7", info(adapter, DeviceUtils.DeviceInfo.Serial));
        assertEquals("2.1.0", info(adapter, DeviceUtils.DeviceInfo.FirmwareVersion));
    }

    private static String info(DeviceDetailAdapter adapter, DeviceUtils.DeviceInfo row) {
        for (DeviceDetailInfo item : adapter.getMDatas()) {
            if (item.getId() == row.mode()) return item.getInfo();
        }
        return null;
    }
}
