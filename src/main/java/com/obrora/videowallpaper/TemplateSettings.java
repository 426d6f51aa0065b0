/*
 * Reads a JSON settings file from the app's assets, whose name comes from a string resource, and
 * parses it once in the constructor. The getters then read the cached object. They return the
 * "image" field of each entry in the "images" array, in order, and the "option" string.
 */
package com.obrora.videowallpaper;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSettings {

    private JSONObject _settings;

    public TemplateSettings(Context context) throws IOException, JSONException {
        _settings = _loadSettingsObject(context);
    }

    private JSONObject _loadSettingsObject(Context context) throws IOException, JSONException {
        InputStream is = context.getAssets().open(context.getString(R.string.settingsFileName));
        // "\\A" makes the scanner return the whole stream as one token
        try (Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
            // An empty file has no token, so next throws NoSuchElementException here. Closing the
            // scanner also closes the asset stream.
            String jsonString = s.next();
            return new JSONObject(jsonString);
        }
    }

    public ArrayList<String> getImagePathsArray() throws IOException, JSONException {
        ArrayList<String> images = new ArrayList<>();
        JSONArray imagesJson = _settings.getJSONArray("images");

        for (int i = 0; i < imagesJson.length(); ++i) {
            images.add(imagesJson.getJSONObject(i).getString("image"));
        }

        return images;
    }

    public String getAppType() throws IOException, JSONException {
        return _settings.getString("option");
    }
}
