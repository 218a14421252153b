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
