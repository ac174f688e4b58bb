/*
 * Shows an attachment's HTML text and its cached image, hiding whichever one is missing. The image
 * path is the cache directory plus the URL's getFile part, which is the path plus any query. A URL
 * with path /img/a.png maps to cacheDir/img/a.png. Only the close button sets RESULT_OK.
 */
package com.miterix.quiz;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovia.quiz.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows a question's attachment: the text in TXTALLEGATO and the image of IMGSRC, read from the
 * cache where FileDownloadTask saved it (cacheDir + the URL's path). Closing it returns RESULT_OK;
 * Back cancels it.
 */
public class ImageDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_dialog);
        String text = getIntent().getStringExtra("TXTALLEGATO");
        String imageUrl = getIntent().getStringExtra("IMGSRC");

        TextView textView = findViewById(R.id.txtAllegato);
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            // Plain newlines are turned into <br/> because Html.fromHtml collapses them like any
            // other whitespace.
            textView.setText(Html.fromHtml(text.replace("\n", "<br/>")));
        }

        ImageView imageView = findViewById(R.id.imgAllegato);
        File image = null;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                image = new File(getCacheDir() + new URL(imageUrl).getFile());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // length() is 0 both for a missing file and for an empty one, so either hides the image. A
        // malformed URL leaves image null and hides it too.
        if (image != null && image.length() > 0) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else {
            imageView.setVisibility(View.GONE);
        }

        findViewById(R.id.btnChiudi).setOnClickListener(v -> {
            // A normal close is not a cancel: the simulation keeps running.
            setResult(RESULT_OK);
            finish();
        });
    }
}
