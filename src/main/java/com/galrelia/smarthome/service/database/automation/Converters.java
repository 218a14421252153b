/*
 * Converts the four list fields of a rule to and from JSON text with Gson, so Room can keep each
 * list in a single TEXT column of `rule`. Each list type has one decoder from String and one
 * encoder from List. Room picks the pair that matches a field's declared type.
 */
package com.galrelia.smarthome.service.database.automation;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrelia.smarthome.service.model.automation.Action;
import com.galrelia.smarthome.service.model.automation.Condition;
import com.galrelia.smarthome.service.model.automation.ConfigDescription;
import com.galrelia.smarthome.service.model.automation.Trigger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

// Represent complex data types equivalents in SQlite
// and define how to convert them back and forwards
// using Gson
public class Converters {
    @TypeConverter
    public static List<Condition> fromStringConditions(String value) {
        // The anonymous TypeToken subclass keeps the element type, so Gson builds Condition
        // objects rather than untyped maps. A null value decodes to null, and a stored "[]"
        // decodes to an empty list.
        Type listType = new TypeToken<ArrayList<Condition>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    @TypeConverter
    public static String fromListCondition(List<Condition> conditions) {
        // A null list is encoded as the text "null", which fromStringConditions decodes back to
        // null.
        return new Gson().toJson(conditions);
    }

    @TypeConverter
    public static List<Action> fromStringActions(String value) {
        // Same pattern as conditions: the element type is kept so the JSON array becomes Action
        // objects.
        Type listType = new TypeToken<ArrayList<Action>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    @TypeConverter
    public static String fromListAction(List<Action> actions) {
        return new Gson().toJson(actions);
    }

    @TypeConverter
    public static List<Trigger> fromStringTriggers(String value) {
        // Decodes the triggers column in the same way, into Trigger objects.
        Type listType = new TypeToken<ArrayList<Trigger>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    @TypeConverter
    public static String fromListTrigger(List<Trigger> triggers) {
        return new Gson().toJson(triggers);
    }

    @TypeConverter
    public static List<ConfigDescription> fromStringConfigDescriptions(String value) {
        // Decodes the configDescriptions column in the same way, into ConfigDescription objects.
        Type listType = new TypeToken<ArrayList<ConfigDescription>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    @TypeConverter
    public static String fromListConfigDescription(List<ConfigDescription> configDescriptions) {
        return new Gson().toJson(configDescriptions);
    }

}
