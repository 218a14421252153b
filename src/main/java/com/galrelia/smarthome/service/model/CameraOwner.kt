/*
 * Pairs the camera ownership roles with their string keys.
 */
package com.galrelia.smarthome.service.model

enum class CameraOwner(val value: String) {
    Owner("camera_owner"),
    RequestOwner("camera_request_owner")

}
