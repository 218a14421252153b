/*
 * Binds the shared response wrapper's payload type to a single FavoriteData.
 */
package com.galrelia.smarthome.service.model.mode;

import com.galrelia.smarthome.service.model.BaseResponse;

public class FavouriteSceneResponse extends BaseResponse<FavoriteData> {
}
