/*
 * Builds one annotation from a JSON object: a type matched by alias, a parsed color, and three
 * lists read from the nested instance object, namely start points, end points and integer
 * positions. The static addTo walks a list of Series and appends the annotations stored under each
 * series' id to its sliceFilters.
 */
package app.measure;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.image.Series;

public class Annotation {

    public AnnotationType type;
    public int color;
    public List<Point> startPoints = new ArrayList<>();
    public List<Point> endPoints = new ArrayList<>();
    public List<Integer> positions = new ArrayList<>();

    /**
     * Type stays null when no alias matches; the inner break leaves only the alias loop, so the
     * outer null check ends the scan.
     */
    public Annotation(JSONObject measure) throws JSONException {
        String annotationType = measure.getString("type");
        for (AnnotationType type : AnnotationType.values()) {
            for (String alias : type.aliases) {
                if (alias.equals(annotationType)) {
                    this.type = type;
                    break;
                }
            }
            if (this.type != null) break;
        }

        // Color.parseColor throws IllegalArgumentException for an unrecognised color string, and
        // this constructor does not catch it.
        this.color = Color.parseColor(measure.getString("color"));
        try {
            int height = measure.getInt("height");
        } catch (JSONException e) {
            Log.d("Annotation", e.getMessage());
        }
        try {
            int width = measure.getInt("width");
        } catch (JSONException e) {
            Log.d("Annotation", e.getMessage());
        }
        // instance and its start, end and pos arrays are required; a missing one throws
        // JSONException.
        JSONObject instance = measure.getJSONObject("instance");
        JSONArray start = instance.getJSONArray("start");
        for (int i = 0; i < start.length(); i++) {
            Point point = new Point(start.getJSONObject(i));
            this.startPoints.add(point);
        }
        JSONArray end = instance.getJSONArray("end");
        for (int i = 0; i < end.length(); i++) {
            Point point = new Point(end.getJSONObject(i));
            this.endPoints.add(point);
        }
        JSONArray pos = instance.getJSONArray("pos");
        for (int i = 0; i < pos.length(); i++) {
            // Each entry is read as text and parsed in base 10, so "3" gives 3; non-integer text
            // throws NumberFormatException, which is not caught.
            String p = pos.getString(i);
            Integer integer = Integer.parseInt(p);
            this.positions.add(integer);
        }
    }

    /**
     * Hands the study annotations to their series. The JSON maps a Series Instance UID to an
     * array of annotation objects in the form the constructor reads; null adds nothing.
     */
    public static void addTo(List<Series> seriesList, String json) {
        if (json == null) return;
        try {
            JSONObject bySeries = new JSONObject(json);
            for (Series series : seriesList) {
                // The key is the first slice's seriesId, so each series needs at least one slice;
                // a series with no entry gets null and adds nothing.
                JSONArray annotations = bySeries.optJSONArray(series.slices.get(0).seriesId);
                for (int i = 0; annotations != null && i < annotations.length(); i++)
                    series.sliceFilters.add(new Annotation(annotations.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A JSONException ends the whole pass, but annotations already added to earlier series
            // stay.
            Log.d("Annotation", e.getMessage());
        }
    }
}
