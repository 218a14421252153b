/*
 * Lets Room keep a list of Command objects in one text column by turning it into a JSON string
 * with Gson and back again; a null value on either side maps straight to null.
 */
package com.galrelia.smarthome.service.database.mode;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrelia.smarthome.service.model.mode.Command;

import java.lang.reflect.Type;
import java.util.List;

public class CommandConverter {

        @TypeConverter
        public String listCommandToString(List<Command> listCommand) {
            if (listCommand == null) {
                return (null);
            }
            Gson gson = new Gson();
            Type type = new TypeToken<List<Command>>() {}.getType();
            return gson.toJson(listCommand, type);
        }

        @TypeConverter
        public List<Command> stringToListCommand(String listCommandString) {
            if (listCommandString == null) {
                return (null);
            }
            Gson gson = new Gson();
            // The TypeToken carries the Command element type, so Gson rebuilds Command objects
            // rather than generic maps; the same token on both sides keeps the two conversions
            // symmetric.
            Type type = new TypeToken<List<Command>>() {}.getType();
            return gson.fromJson(listCommandString, type);
        }
}
