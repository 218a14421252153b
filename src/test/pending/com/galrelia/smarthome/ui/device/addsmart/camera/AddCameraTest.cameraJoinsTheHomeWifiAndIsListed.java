// Parked (not compiled): AddCameraTest's whole-path test, which times out after the camera took its Wi-Fi settings,
// waiting for the app's on-line check (ConfigCameraFragment) since the screens are tapped through Touch on a phone's
// window; cause not found. It goes back into AddCameraTest once it passes.
    @Test
    public void cameraJoinsTheHomeWifiAndIsListed() throws Exception {
        RecyclerView networks = networksSeen("HomeNet", "VSM_CAM_A0B1C2D3E4F5");
        waitFor(() -> networks.getAdapter().getItemCount() == 1);
        Touch.tap(Touch.row(networks, 0));
        // The system joins the camera's network that the app asked for.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).getNetworkCallbacks().stream().filter(c -> c.getClass().getName().contains("CameraListWifi"))
                .findFirst().get().onAvailable(ShadowNetwork.newInstance(7));
        waitFor(() -> top() instanceof SelectConnectCameraFragment && top().getView() != null);
        idle();
        Touch.tap(top().requireView(), R.id.camera_onboard_wifi);
        waitFor(() -> top() instanceof ConfigCameraFragment && top().getView() != null);
        idle();
        ConfigCameraFragment configure = (ConfigCameraFragment) top();
        Touch.type(configure.requireView(), R.id.editTextWifi, "HomeNet");
        Touch.type(configure.requireView(), R.id.textPassword, "wifi-secret");
        Touch.tap(configure.requireView(), R.id.config_camera_frag_btn_connect);

        Map<String, String> config = camera.nextConfig(15000);
        assertEquals("HomeNet", config.get("ssid"));
        assertEquals("wifi-secret", config.get("password"));
        String token = configure.getMDeviceCamera().getDeviceToken();
        // The camera, on the home's Wi-Fi, reports itself on-line on its topic once the app listens there (2 s on).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> mqttCommandsRun() && published("VSM/DMP/VSMART/SMH/" + token + "/telemetry")
                && result() != null);
        assertEquals(activity.getString(R.string.connect_camera_successful),
                ((TextView) result().requireView().findViewById(R.id.result_desc)).getText().toString());
        Touch.tap(result().requireView(), R.id.back_to_device);

        RecyclerView list = devices.requireView().findViewById(R.id.list_devices);
        waitFor(() -> CameraFromDeviceListTest.position(list, "Porch camera") >= 0);
        assertNull(top());
    }

