/*
 * Contract for adding devices to SiteWhere and deleting them. It covers generic things, IR
 * devices, BLE devices and things under a gateway or parent thing. Every add method reports
 * through AddDeviceSiteWhereListener, while deleteDevice reports nothing.
 */
package com.galrelia.smarthome.service.adddevice;

import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;

public interface AddDeviceSiteWhereService {
     void setThingType(ThingType thingType);;

     void addThingToSiteWhere(String dewiInfoToken, String deviceName, Object vinThingInfo,
                                     AddDeviceSiteWhereListener listener);

     void addIrDeviceToSiteWhere(Object irThingInfo, String vinDeviceName,
                                        String dewiInfoToken, String irName, String irMac,
                                        AddDeviceSiteWhereListener listener);


     void addBleToSiteWhere(String dewiInfoToken, String deviceName, String vinThingInfo,
                                  AddDeviceSiteWhereListener listener);

     /**
      * Java tells the addThingToSiteWhere overloads apart only by parameter count and types. This
      * form takes four arguments ending in a gateway id; the five-argument form below adds a thing
      * object after the parent token.
      */
     void addThingToSiteWhere(String mac, String nameDevice, String gatewayId, AddDeviceSiteWhereListener addDeviceSiteWhereListener);

     void deleteDevice(DeviceEntity device);

     void addThingToSiteWhere(String mac, String nameDevice, String parentThingToken, Object vinThing,
                                     AddDeviceSiteWhereListener addDeviceSiteWhereListener);
}
