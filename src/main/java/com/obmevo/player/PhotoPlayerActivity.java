/*
 * Shows one still image. The path and title come from the intent extras file and name, the back
 * button finishes the activity, and the flush button is hidden.
 */
package com.obmevo.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmevo.app.R;

public class PhotoPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        findViewById(R.id.flush_button).setVisibility(View.GONE);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("file");
        String fileName = intent.getStringExtra("name");

        ((TextView) findViewById(R.id.title_view)).setText(fileName);

        // Decodes at full size on the UI thread; decodeFile returns null when the file cannot be
        // decoded, which leaves the image view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        ((ImageView) findViewById(R.id.photo_view)).setImageBitmap(bitmap);
    }
}
