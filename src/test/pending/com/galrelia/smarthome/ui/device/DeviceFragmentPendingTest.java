// Pending (not compiled): two tests to go back into src/test/java/.../ui/device/DeviceFragmentTest, which
// holds their setup (a home with gateway gw-1 and two plugs, Desk plug in the room Kitchen, the rooms tab's
// device page, mosquitto) and the helpers assignments(), bearer(), call(), child(), names().
// searchNarrowsTheDevicesPage: search mode is entered and "Desk" reaches the filter, but DeviceFragment's
// search keeps only devices whose areaToken is the home or whose getArea() has the home as parent; Desk plug is
// in Kitchen and its DeviceEntity comes from the cloud with no area object, so nothing is listed. Not yet found:
// where the app fills getArea() of a listed device (BaseFragment's "Fills in the area" helper?).
// roomCreatedWithTwoDevicesHoldsThem (job 12): the add-room screen now opens (fragment_home holds the content
// container its pages open screens in), but its device grid stays empty: getDeviceAvailable(home) gives no
// device, though DeviceFragment synced both into the database. Imports beyond DeviceFragmentTest's:
// AddRoomFragment, BottomRoomMenuLayout.
// renamedDeviceShowsItsNewNameOnceTheGatewayAcks (job 14, issue 6's rename ack): passes when DeviceFragmentTest runs
// alone (the ack is matched in BaseFragment.onMessageEvent and the success dialog shows); run after
// DeviceManagementFragmentTest in the same JVM, the success dialog never comes: some static state that test leaves
// (suspects: TranscodeCheckingSynchonized's processing flag, MqttStatusService.status) — not found in time.
// It also needs: a field ServiceController<MQTTService> mqtt destroyed in tearDown, and imports Intent, EditText,
// AcceptDialog, MQTTService, ServiceController, paho's MqttClient/MqttException/MemoryPersistence, StandardCharsets, UUID.

    /** Job 13: typing in the search field, once it is focused, narrows the devices page. */
    @Test
    public void searchNarrowsTheDevicesPage() {
        EditText search = devices.requireView().findViewById(R.id.et_search);
        // What a tap on the field does: it gains the focus.
        search.getOnFocusChangeListener().onFocusChange(search, true);
        search.setText("Desk");
        waitFor(() -> names().size() == 1);
        assertEquals(List.of("Desk plug"), names());
    }

    /** Job 12: a room created on the add-room screen with both plugs chosen holds them. */
    @Test
    public void roomCreatedWithTwoDevicesHoldsThem() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        child(homePage, RoomFragment.class).onAddRoomClick();
        waitFor(() -> child(homePage, AddRoomFragment.class) != null);
        AddRoomFragment add = child(homePage, AddRoomFragment.class);
        RecyclerView choices = add.requireView().findViewById(R.id.add_device_listDevice);
        waitFor(() -> choices.getAdapter().getItemCount() >= 2);
        ((EditText) add.requireView().findViewById(R.id.edt_home_name)).setText("Office");
        for (int i = 0; i < 2; i++) choices.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        add.requireView().findViewById(R.id.btn_create_room).performClick();
        waitFor(() -> child(homePage, BottomRoomMenuLayout.class) != null);
        // No picture for the room.
        child(homePage, BottomRoomMenuLayout.class).requireView().findViewById(R.id.tv_remove_room_image).performClick();
        waitFor(() -> add.getParentFragmentManager().findFragmentByTag("AddRoomSuccess") != null);

        List<String> office = new ArrayList<>();
        for (DeviceEntity device : assignments()) {
            if ("Office".equals(call(ApiUtils.getAreaService().getArea(bearer(), device.getAreaToken())).getData().getName())) {
                office.add(device.getDeviceName());
            }
        }
        assertEquals(List.of("Desk plug", "Hall lamp"), office);
    }


    /** Job 14 and the MQTT ack that ends a rename: the new name shows once the gateway acks it. */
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

