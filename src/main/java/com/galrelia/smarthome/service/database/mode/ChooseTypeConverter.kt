/*
 * Room converter that stores TypeSceneSwitchChoose as its constant name and restores it with
 * valueOf, so an unknown stored name throws.
 */
package com.galrelia.smarthome.service.database.mode

import androidx.room.TypeConverter

import com.galrelia.smarthome.service.model.TypeSceneSwitchChoose

class ChooseTypeConverter {
    @TypeConverter
    fun restoreEnum(enumName: String): TypeSceneSwitchChoose  = TypeSceneSwitchChoose.valueOf(enumName)

    @TypeConverter
    fun saveEnumToString(enumType: TypeSceneSwitchChoose): String = enumType.name
}
