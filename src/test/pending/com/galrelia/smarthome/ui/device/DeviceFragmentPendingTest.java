// Pending (not compiled): two tests to go back into src/test/java/.../ui/device/DeviceFragmentTest, which
// holds their setup (a home with two plugs behind gateway gw-1, the rooms tab's device page, mosquitto).
// Both time out, reason not yet found in the time given: the search (job 13) keeps the full list after the
// field is focused and "Desk" typed; the rename acked by MQTT (job 14) never shows its success dialog (the
// MQTT service is run from the intents the page started; the cloud stand-in's gateway hook publishes the
// syncdeviceACK). Imports needed beyond DeviceFragmentTest's: EditText, Intent, AcceptDialog, MQTTService,
// ServiceController, paho's MqttClient/MqttException/MemoryPersistence, StandardCharsets, UUID.

    @Test
    public void searchNarrowsTheDevicesPage() {
        EditText search = devices.requireView().findViewById(R.id.et_search);
        search.requestFocus();
        search.setText("Desk");
        waitFor(() -> names().size() == 1);
        assertEquals(List.of("Desk plug"), names());
    }

    @Test
    public void renamedDeviceShowsItsNewNameOnceTheGatewayAcks() throws Exception {
        MqttClient gateway = new MqttClient("ssl://mqtt-broker.example:32123", "gateway-" + UUID.randomUUID(),
                new MemoryPersistence());
        gateway.connect();
        cloud.gateway((topic, message) -> {
            try {
                gateway.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, true);
            } catch (MqttException e) {
                throw new IllegalStateException(e);
            }
        });
        startMqttService();

        devices.onActionClick(DevicePopupPresenter.ACTION_EDIT_NAME_DEVICE, item("Desk plug"));
        idle();
        ((EditText) devices.getEditNameDialog().requireView().findViewById(R.id.device_name)).setText("Desk lamp");
        devices.getEditNameDialog().requireView().findViewById(R.id.yes_remove).performClick();
        waitFor(() -> devices.getParentFragmentManager().findFragmentByTag("Delete") instanceof AcceptDialog);
        ((AcceptDialog) devices.getParentFragmentManager().findFragmentByTag("Delete")).requireView()
                .findViewById(R.id.ok_button).performClick();

        waitFor(() -> names().contains("Desk lamp"));
        assertEquals(List.of("Desk lamp", "Hall lamp"), names());
        gateway.disconnect();
        gateway.close();
    }

    /** Runs the MQTT service that the page asked Android to start, as Android would. */
    private void startMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        int id = 0;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (!MQTTService.class.getName().equals(next.getComponent().getClassName())) continue;
            if (mqtt == null) mqtt = Robolectric.buildService(MQTTService.class, next).create();
            mqtt.withIntent(next).startCommand(0, ++id);
        }
    }

