/*
 * Converts app models to and from org.json objects and arrays. The writers albumToJson and
 * studyToJson nest each study's fields under keys read from string resources, while serverToJson
 * uses fixed literal keys. The readers albumFromJson and studyFromJson read fixed keys and parse
 * date strings through the shared UTC isoDateFormat, and albumFromJson hands each array element to
 * studyFromJson with its index as sort order. toJsonArray and parseJsonObjects move between a list
 * of objects and array text, and JSON or date failures are rethrown as an AppException carrying
 * the error_basic string.
 */
package app.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixrivan.imaiosdicomviewer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import app.album.list.Album;
import app.pacs.query.Server;
import app.screen.StudyItem;
import app.util.AppException;
import app.util.DisplayUtils;

import app.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHelper {

    /**
     * 'T' and 'Z' are quoted literals that must appear verbatim; no zone offset is parsed.
     * The time is in UTC, as the 'Z' says, whatever the device's zone.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        // Set in a static block because SimpleDateFormat takes its zone through a setter; the
        // block runs before any method here can use the formatter.
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Keys come from string resources, so renaming a resource changes the written format. Requires
     * album.studies, and each item's date, zipFiles and uuid, to be non-null.
     */
    public static JSONObject albumToJson(Context context, Album album) throws AppException {
        // Result shape: one top-level album key whose object holds the name, the description and
        // the array of study entries.
        final JSONObject root = new JSONObject();
        try {
            JSONObject albumObject = new JSONObject();
            albumObject.put(context.getResources().getString(R.string.settings_file_album_name), album.name);
            albumObject.put(context.getResources().getString(R.string.settings_file_album_description), album.description);

            JSONArray albumSubStudies = new JSONArray();

            // Studies keep their list order in the array; an empty list still writes an empty
            // studies array.
            for (StudyItem item : album.studies) {
                JSONObject subStudyObject = new JSONObject();
                subStudyObject.put(context.getResources().getString(R.string.settings_file_study_instance), item.id);
                subStudyObject.put(context.getResources().getString(R.string.settings_file_study_name), item.title);
                subStudyObject.put(context.getResources().getString(R.string.settings_file_study_description), item.description);
                subStudyObject.put(context.getResources().getString(R.string.settings_file_study_modality), item.modality);
                // The date is written as epoch milliseconds from Date.getTime(), a number rather
                // than formatted text.
                subStudyObject.put(context.getResources().getString(R.string.settings_file_study_date), item.date.getTime());

                JSONArray paths = new JSONArray();
                for (String s : item.zipFiles) {
                    JSONObject filesObject = new JSONObject();
                    // Each zip file becomes one object with a single path field: DisplayUtils.baseName of
                    // its path plus ".zip".
                    String dirName = DisplayUtils.baseName(s) + ".zip";
                    filesObject.put(context.getResources().getString(R.string.settings_file_study_path), dirName);

                    paths.put(filesObject);
                }

                subStudyObject.put(context.getResources().getString(R.string.settings_file_study_paths), paths);

                String photoPath = Utils.previewPath(context, item.uuid.toString());
                // The preview name is DisplayUtils.baseName applied to the path from Utils.previewPath, plus ".png".
                String previewPath = DisplayUtils.baseName(photoPath) + ".png";
                subStudyObject.put(context.getResources().getString(R.string.settings_file_study_preview), previewPath);

                albumSubStudies.put(subStudyObject);
            }

            albumObject.put(context.getResources().getString(R.string.settings_file_album_studies), albumSubStudies);

            root.put(context.getResources().getString(R.string.settings_file_album), albumObject);
        } catch (JSONException e) {
            // A JSONException from any put discards the partly built object and reaches the caller
            // only as the generic error_basic message.
            throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }
        return root;
    }

    /**
     * Flat object with literal keys, unlike the album and study writers; org.json removes a key
     * whose value is null, so a server with a null name writes no server_name entry.
     */
    public static JSONObject serverToJson(Context context, Server server) throws AppException {
        final JSONObject root = new JSONObject();
        try {
            root.put("uuid", server.uuid);
            root.put("server_name", server.name);
            root.put("server_host", server.host);
            root.put("server_port", server.port);
            root.put("server_cget", server.cget);
            root.put("server_cmove", server.cmove);
            root.put("server_aetitle", server.aeTitle);
        } catch (JSONException e) {
            // Logs the exception message under the JsonHelper tag before replacing it with the
            // user-facing error.
            Log.d("JsonHelper", e.getMessage());
            throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }

        return root;
    }

    /**
     * Writes the same fields as an album entry, wrapped under the study key; needs a non-null
     * date, zipFiles and uuid.
     */
    public static JSONObject studyToJson(Context context, StudyItem item) throws AppException {
        JSONObject root = new JSONObject();
        try {
            JSONObject localStudyObject = new JSONObject();
            localStudyObject.put(context.getResources().getString(R.string.settings_file_study_instance), item.id);
            localStudyObject.put(context.getResources().getString(R.string.settings_file_study_name), item.title);
            localStudyObject.put(context.getResources().getString(R.string.settings_file_study_description), item.description);
            localStudyObject.put(context.getResources().getString(R.string.settings_file_study_modality), item.modality);
            localStudyObject.put(context.getResources().getString(R.string.settings_file_study_date), item.date.getTime());

            JSONArray filesArray = new JSONArray();

            for (String s : item.zipFiles) {
                JSONObject filesObject = new JSONObject();
                String dirName = DisplayUtils.baseName(s) + ".zip";
                filesObject.put(context.getResources().getString(R.string.settings_file_study_path), dirName);

                filesArray.put(filesObject);
            }

            localStudyObject.put(context.getResources().getString(R.string.settings_file_study_paths), filesArray);

            String photoPath = Utils.previewPath(context, item.uuid.toString());
            String previewPath = DisplayUtils.baseName(photoPath) + ".png";
            localStudyObject.put(context.getResources().getString(R.string.settings_file_study_preview), previewPath);

            root.put(context.getResources().getString(R.string.settings_file_study), localStudyObject);
        } catch (JSONException e) {
            throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }

        return root;
    }

    /**
     * Reads the fixed keys uuid, album_name, album_description, album_date and album_sub_studies;
     * a missing key or a value of the wrong type throws JSONException, which the outer catch turns
     * into AppException. sortOrder goes to the Album unchanged.
     */
    public static Album albumFromJson(Context context, JSONObject jsonObject, int sortOrder) throws AppException {
        try {
            // UUID.fromString raises IllegalArgumentException on malformed text; that exception is
            // outside both catch clauses and reaches the caller as is.
            final UUID uuid = UUID.fromString(jsonObject.getString("uuid"));
            String name = jsonObject.getString("album_name");
            String description = jsonObject.getString("album_description");
            String dateString = jsonObject.getString("album_date");
            Date date;
            try {
                // The text must match the pattern through the quoted Z; parse reads from the start
                // and does not require the whole string to be consumed.
                date = isoDateFormat.parse(dateString);
            } catch (ParseException e) {
                Log.d("JsonHelper", e.getMessage());
                throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
            }
            JSONArray subStudyArray = jsonObject.getJSONArray("album_sub_studies");
            List<StudyItem> subStudies = new ArrayList<>();
            for (int i = 0; i < subStudyArray.length(); i++) {
                JSONObject subStudyObject = subStudyArray.getJSONObject(i);
                // Each sub-study gets its array index as sort order, so the first element gets 0
                // and the second 1; one bad element fails the whole album.
                StudyItem subStudy = studyFromJson(context, subStudyObject, i);
                subStudies.add(subStudy);
            }

            return new Album(uuid, name, date, subStudies, description, sortOrder);
        } catch (JSONException e) {
            Log.d("JsonHelper", e.getMessage());
            throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }
    }

    /**
     * Needs uuid, study_name, study_date, study_description, study_instance_uuid,
     * study_saved_date, study_modality and a study_zip_files array; the caller's sortOrder goes
     * straight into the StudyItem.
     */
    public static StudyItem studyFromJson(Context context, JSONObject jsonObject, int sortOrder) throws AppException {
        try {
            String uuidString = jsonObject.getString("uuid");
            final UUID uuid = UUID.fromString(uuidString);
            String name = jsonObject.getString("study_name");
            String dateString = jsonObject.getString("study_date");
            String description = jsonObject.getString("study_description");
            Date date;
            try {
                date = isoDateFormat.parse(dateString);
            } catch (ParseException e) {
                Log.d("JsonHelper", e.getMessage());
                throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
            }
            // The thumbnail comes from Utils.loadPreview, looked up by the record's uuid text.
            Bitmap bitmap = Utils.loadPreview(context, uuidString);
            // study_instance_uuid is kept as plain text, while the record's own uuid was parsed
            // into a UUID above.
            String studyUUID = jsonObject.getString("study_instance_uuid");
            String savedDateString = jsonObject.getString("study_saved_date");
            Date savedDate;
            try {
                // Both dates go through the same formatter, so study_saved_date needs the same UTC
                // pattern as study_date.
                savedDate = isoDateFormat.parse(savedDateString);
            } catch (ParseException e) {
                Log.d("JsonHelper", e.getMessage());
                throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
            }

            String modality = jsonObject.getString("study_modality");
            JSONArray tagsArray = jsonObject.getJSONArray("study_zip_files");
            List<String> tags = new ArrayList<>();
            // getString coerces non-string elements to text rather than failing, so a number in
            // the array becomes its string form.
            for (int i = 0; i < tagsArray.length(); i++) {
                tags.add(tagsArray.getString(i));
            }

            // savedDate is the second argument and date the seventh, both of type Date, so
            // swapping them would still compile but mix the two values.
            return new StudyItem(uuid, savedDate, studyUUID, bitmap, name, description, date, modality, tags, sortOrder);
        } catch (JSONException e) {
            Log.d("JsonHelper", e.getMessage());
            throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }
    }

    /**
     * Copies the objects in list order into a new array; an empty list gives an empty array, and
     * the list must be non-null because isEmpty is called on it.
     */
    public static JSONArray toJsonArray(List<JSONObject> objects) {
        JSONArray jsonArray = new JSONArray();

        if (!objects.isEmpty()) {
            for (JSONObject object : objects) {
                jsonArray.put(object);
            }
        }

        return jsonArray;
    }

    /**
     * Expects array text whose elements are all objects; null or empty text returns null rather
     * than an empty list, so callers must check for null.
     */
    public static List<JSONObject> parseJsonObjects(Context context, String text) throws AppException {
        // Short-circuits before parsing because new JSONArray rejects empty text with a
        // JSONException.
        if (text == null || text.isEmpty()) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(text);
            List<JSONObject> objects = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws for a non-object element such as a number or string,
                // failing the whole parse instead of skipping that element.
                JSONObject object = jsonArray.getJSONObject(i);
                objects.add(object);
            }

            return objects;
        } catch (JSONException e) {
            Log.d("JsonHelper", e.getMessage());
            throw new AppException(context.getResources().getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }
    }
}
