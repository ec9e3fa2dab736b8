/*
 * Acts as an invisible middle step between a caller and the system image picker. On creation it
 * launches the picker with request code 1. When the picker returns, it looks up the chosen image's
 * file path and finishes, either with that path or with a cancelled result.
 */
package tools;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Lets the user pick a picture from the gallery and returns its file path as "picturePath".
 */
public class GalleryUtil extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String picturePath = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Asks the media provider for the DATA column of the picked item; only the first row
            // is read.
            Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    picturePath = cursor.getString(0);
                cursor.close();
            }
        }
        // A cancelled pick, missing data, a null cursor and an empty cursor all end as
        // RESULT_CANCELED. Callers therefore only need the result code to know whether
        // "picturePath" is present.
        if (picturePath != null)
            setResult(RESULT_OK, new Intent().putExtra("picturePath", picturePath));
        else
            setResult(RESULT_CANCELED);
        finish();
    }
}
