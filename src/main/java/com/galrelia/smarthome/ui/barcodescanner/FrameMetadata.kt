package com.galrelia.smarthome.ui.barcodescanner

/**
 * Size and rotation (in degrees) of a camera frame handed to a VisionImageProcessor.
 */
class FrameMetadata(val width: Int, val height: Int, val rotation: Int)
