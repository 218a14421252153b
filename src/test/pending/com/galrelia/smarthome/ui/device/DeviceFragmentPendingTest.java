// Pending (not compiled): issue 6's and job 14's MQTT ack that ends a rename, to go back into
// src/test/java/.../ui/device/DeviceFragmentTest, which holds its setup (a home with gateway gw-1 and two plugs, the
// rooms tab's device page, mosquitto) and the helpers item(), idle(), names(). It needs there: a field
// ServiceController<MQTTService> mqtt destroyed in tearDown, and imports Application, Intent, AcceptDialog,
// ModeFragmentTest, Wait, MQTTService, MqttClient, ServiceController.
// Seen: green in three whole runs here and one clean-clone run; red in one clean-clone run and in one with a core
// hogged: the ack came (the success dialog showed within about 2 s), OK was tapped, and the page's reload
// (DeviceFragment's MsgUpdateDeviceName handler: getListDevice one second later) never showed "Desk lamp" within
// 10 s, although the cloud stand-in keeps the new name from the PUT. Dropping the AsyncTask backlog after OK did not
// help; the cause is not found. Since the cloud stand-in sends the ack only after the rename's answer (issue 25), the
// success shows from the ack within a second or two: green in five single-class runs, red again in one whole run of
// the suite (the same reload, at the same waitFor for "Desk lamp").

    /** Job 14 and the MQTT ack that ends a rename: the new name shows once the gateway acks it. */
    @Test
    public void renamedDeviceShowsItsNewNameOnceTheGatewayAcks() throws Exception {
        MqttClient gateway = ModeFragmentTest.gatewayPublishing(cloud);
        try {
            devices.onActionClick(DevicePopupPresenter.ACTION_EDIT_NAME_DEVICE, item("Desk plug"));
            idle();
            ((EditText) devices.getEditNameDialog().requireView().findViewById(R.id.device_name)).setText("Desk lamp");
            devices.getEditNameDialog().requireView().findViewById(R.id.yes_remove).performClick();
            waitFor(() -> mqttCommandsRun()
                    && devices.getParentFragmentManager().findFragmentByTag("Delete") instanceof AcceptDialog);
            ((AcceptDialog) devices.getParentFragmentManager().findFragmentByTag("Delete")).requireView()
                    .findViewById(R.id.ok_button).performClick();
            // The list's reload reads the database behind the device syncs the pages queued, a second each.
            Wait.serialTasksDropped();

            waitFor(() -> names().contains("Desk lamp"));
            assertEquals(List.of("Desk lamp", "Hall lamp"), names());
        } finally {
            gateway.disconnect();
            gateway.close();
        }
    }

    /**
     * Hands the MQTT commands the dashboard sent, whenever its pages send them, to the service, as Android
     * would start it.
     */
    private boolean mqttCommandsRun() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (!MQTTService.class.getName().equals(next.getComponent().getClassName())) continue;
            if (mqtt == null) mqtt = Robolectric.buildService(MQTTService.class, next).create();
            mqtt.withIntent(next).startCommand(0, 1);
        }
        return true;
    }

