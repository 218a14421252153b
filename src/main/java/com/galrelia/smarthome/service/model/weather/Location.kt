package com.galrelia.smarthome.service.model.weather

/**
 * Every field has a default, so Location() gives zero coordinates and times and null country and
 * city.
 */
data class Location (
    var longitude: Float = 0f, /* Kinh độ */
    var latitude: Float = 0f, /* Vĩ độ */
    var sunset:Long= 0, /* Thời gian mặt trời lặn */
    var sunrise:Long= 0, /* Thời gian mặt trời mọc */
    var country:String?= null, // Quốc gia
    var city:String?= null, // Thành phố, VD: Hanoi
)
