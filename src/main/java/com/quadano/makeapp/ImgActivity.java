/*
 * Decodes a base64 image passed in the "img" extra and shows it in an ImageView. A pinch detector
 * scales one shared matrix around the pinch focus and applies it to the view. Decode failures are
 * only logged, so the screen still opens and can be closed.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.quadano.shsworldreligions.R;

/** Shows the base64 image of its "img" extra; pinch to zoom, Close to leave. */
public class ImgActivity extends Activity {
    /**
     * One matrix for the activity's life; each pinch multiplies onto it, so zoom builds up across
     * gestures.
     */
    private final Matrix matrix = new Matrix();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img);
        final ImageView img = findViewById(R.id.imgLogo);
        String b64 = getIntent().getStringExtra("img");
        // Keeps only what follows the first comma, so a data URI header is dropped; plain base64
        // has no comma and passes unchanged.
        if (b64 != null && b64.contains(",")) b64 = b64.substring(b64.indexOf(",") + 1);
        try {
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            img.setImageBitmap(bm);
        } catch (Exception e) {
            new MyUtils().pLog("ImgActivity:" + e.getMessage());
        }
        final ScaleGestureDetector zoom = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                img.setImageMatrix(matrix);
                return true;
            }
        });
        img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returning the detector's answer lets touches it does not consume go unhandled.
                return zoom.onTouchEvent(e);
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
