/*
 * A concrete BaseResponse for ImageUploadModel, giving Gson a type with no type parameter to
 * deserialize.
 */
package com.galrelia.smarthome.service.model.area

import com.galrelia.smarthome.service.model.BaseResponse

class ImageUploadResponse: BaseResponse<ImageUploadModel>(){
}
