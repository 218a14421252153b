/*
 * Converts between a list of strings and its JSON array text with Gson, using a new Gson on each
 * call and a TypeToken so the elements come back typed as strings.
 */
package com.galrelia.smarthome.service.database.area;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ListStringConverter {
    public List<String> fromString(String value) {
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    public String fromArrayList(List<String> list) {
        Gson gson = new Gson();
        return gson.toJson(list);
    }
}
