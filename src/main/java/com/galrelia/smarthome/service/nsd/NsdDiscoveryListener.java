package com.galrelia.smarthome.service.nsd;

/**
 * Outcome of a search for the home gateway on the local network. Listeners implement the pair
 * they need: resolve success / fail, or ip found / not found.
 */
public interface NsdDiscoveryListener {
    default void onDiscoveryResolveSuccess() {
    }

    default void onDiscoveryFail() {
    }

    default void onIpFound(String ip) {
    }

    default void onIpNotFound() {
    }
}
