/*
 * Exposes getStateDevice as requestStateDevice, passing both arguments unchanged.
 */
package com.galrelia.smarthome.base

suspend fun BaseFragment.requestStateDevice(mAccessToken: String, deviceTokens: List<String>) = getStateDevice(mAccessToken, deviceTokens)
