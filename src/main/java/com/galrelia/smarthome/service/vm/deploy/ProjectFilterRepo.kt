/*
 * Holds an optional FragmentActivity reference and declares no other members.
 */
package com.galrelia.smarthome.service.vm.deploy

import androidx.fragment.app.FragmentActivity

class ProjectFilterRepo(
    val activity: FragmentActivity?
) {

}
