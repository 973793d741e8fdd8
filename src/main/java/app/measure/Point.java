/*
 * A point in float coordinates, built directly or from a JSON object's integer x and y.
 */
package app.measure;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Point {

    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(JSONObject point) throws JSONException {
        // getInt drops any fraction, so 12.8 becomes 12; a missing length key is only logged.
        this.x = point.getInt("x");
        this.y = point.getInt("y");
        try {
            int length = point.getInt("length");
        } catch (JSONException e) {
            Log.d("AnnotationPoint", e.getMessage());
        }
    }
}
