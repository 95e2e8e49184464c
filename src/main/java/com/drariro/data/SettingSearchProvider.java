/*
 * Feeds a settings search with entries for this app's cast screens. Each query builds a
 * MatrixCursor from prepareData, with one row per entry holding a title, a summary path, and the
 * package and class of the activity to open. The rows are fixed in code and take their text from
 * string resources, so query ignores its URI, projection, selection and sort order. The write
 * methods do nothing and return null or 0.
 */
package com.drariro.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drariro.service.R;
import com.drariro.ui.activity.SpecificationActivity;
import com.drariro.ui.setting.ExampleSettingActivity;
import com.drariro.ui.setting.SettingActivity;
import com.drariro.util.MiuiSdk;

import java.util.ArrayList;
import java.util.List;

public class SettingSearchProvider extends ContentProvider {
    private static final String TAG = "ML::SettingSearchProvider";

    public SettingSearchProvider() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Columns come from SEARCH_RESULT_COLUMNS, but rows are filled by column name, and
        // MatrixCursor.RowBuilder.add skips a name that isn't a column. Each name used below must
        // be among those columns, or its value is silently dropped.
        MatrixCursor cursor = new MatrixCursor(SettingSearchContract.SEARCH_RESULT_COLUMNS);

        for (RawData rawData : prepareData()) {
            cursor.newRow().add("title", rawData.title)
                    .add("summaryOn", rawData.summary)
                    .add("intentTargetPackage", rawData.intentTargetPackage)
                    .add("intentTargetClass", rawData.intentTargetClass);
        }

        return cursor;
    }

    /**
     * Builds the entries afresh on each call. When hasEntranceCompat is false for this context the
     * list is empty, so query returns a cursor with columns and no rows. Example: with the
     * entrance present, nine entries come back; the first has the screen_projection title and the
     * path_setting_cast summary, and points at SettingActivity in this package.
     */
    public List<RawData> prepareData() {
        // Each inner array has a fixed order: index 0 is the title, 1 the summary path, 2 the
        // canonical class name of the target activity. The loop below reads them by those indices.
        String[][] data = new String[][]{
                new String[]{
                        getContext().getString(R.string.screen_projection),
                        getContext().getString(R.string.path_setting_cast),
                        SettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_characteristics_small_window_title),
                        getContext().getString(R.string.path_setting_cast_feature),
                        SettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_characteristics_off_screen_title),
                        getContext().getString(R.string.path_setting_cast_feature),
                        SettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_characteristics_privacy_protect_title),
                        getContext().getString(R.string.path_setting_cast_feature),
                        SettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_sample_title),
                        getContext().getString(R.string.path_setting_cast_demo),
                        ExampleSettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_example_document_title),
                        getContext().getString(R.string.path_setting_cast_demo_document),
                        ExampleSettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_example_game_title),
                        getContext().getString(R.string.path_setting_cast_demo_game),
                        ExampleSettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_example_gallery_title),
                        getContext().getString(R.string.path_setting_cast_demo_gallery),
                        ExampleSettingActivity.class.getCanonicalName(),
                },
                new String[]{
                        getContext().getString(R.string.screen_projection_help),
                        getContext().getString(R.string.path_setting_cast_help),
                        SpecificationActivity.class.getCanonicalName(),
                }
        };

        List<RawData> original = new ArrayList<RawData>();
        if (MiuiSdk.hasEntranceCompat(getContext())) {
            for (int i = 0; i < data.length; i++) {
                String[] raw = data[i];
                // The package comes from the running context, so every entry targets this app.
                original.add(new RawData(
                        raw[0], raw[1], getContext().getPackageName(), raw[2]
                ));
            }
        }

        return original;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * One search entry, whose four fields map onto the title, summaryOn, intentTargetPackage and
     * intentTargetClass columns in query.
     */
    private static class RawData {
        String title;
        String summary;
        String intentTargetPackage;
        String intentTargetClass;

        public RawData(String title, String summary, String intentTargetPackage, String intentTargetClass) {
            this.title = title;
            this.summary = summary;
            this.intentTargetPackage = intentTargetPackage;
            this.intentTargetClass = intentTargetClass;
        }
    }
}
