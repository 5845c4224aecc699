/*
 * Picks the .makeapp file to open and hands it to PageHolder as the parName extra, then closes
 * itself. The file is MyApps.makeapp under parPath by default, or the intent's data when it
 * resolves to a path, with getPathFromUri querying the media store when that data does not name a
 * .makeapp file.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class LoadMA extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MakeApp appController = ((MakeApp) getApplicationContext());
        String parName = appController.parPath + "MyApps.makeapp";
        String browserPath = Uri.decode(getIntent().getDataString());
        // Data that does not name a .makeapp file is resolved to a file path through the media
        // store.
        if (browserPath != null && browserPath.indexOf(".makeapp")<0) {
            browserPath = getPathFromUri(getIntent());
        }

        if (browserPath != null) {
            browserPath = browserPath.replace("file://", "");
            parName = browserPath;
        }

        Intent intent = new Intent(this, PageHolder.class);
        intent.putExtra("parName", parName);
        startActivity(intent);
        // Finishing here drops this activity, so going back from PageHolder does not return to it.
        finish();
    }

    private String getPathFromUri(Intent data) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        String filePath = null;
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        // Returns null when the query has no row or no DATA column.
        if (cursor.moveToFirst() && columnIndex >= 0) filePath = cursor.getString(columnIndex);
        cursor.close();
        return  filePath;
    }


}
