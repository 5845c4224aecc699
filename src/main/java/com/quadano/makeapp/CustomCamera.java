/*
 * Runs a timed self-photo capture: it opens a camera, preferring a front-facing one, and shows its
 * preview. It beeps once a second through a countdown, then takes a picture. The picture is
 * optionally downscaled and rotated, then written as JPEG to the path given in the intent extras
 * before the activity finishes. onCreate reads the extras and opens the camera, and
 * CamPreview.surfaceChanged configures it, starts the preview and posts timerUpdateTask. That task
 * counts up to shotdelay and then calls takePicture with CamPreview as the callback, whose
 * onPictureTaken saves the file. camera, cameraID, currentTime and timerUpdateHandler are shared
 * by the activity, the inner view and the task, and releaseCameraInstance resets them.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadano.shsworldreligions.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CustomCamera  extends Activity {
    //camera preview variable
    RelativeLayout preview;
    /**
     * Surface view that hosts the preview and is also the picture callback handed to takePicture.
     */
    CamPreview campreview;
    /**
     * Degrees the saved picture is rotated by in onPictureTaken; stays 0 unless the Rotation extra
     * is given.
     */
    int post_rotate = 0;	//post rotate
    /**
     * Longest side in pixels that the picture is scaled down to; a blank string skips scaling, and
     * a non-blank value must parse as an integer.
     */
    String customSize = ""; //custom size
    String outputFile = null;
    Integer shotdelay = null;
    private Camera camera = null;
    float scale;
    /**
     * Index of the open camera; its default of 0 makes setCameraInstance search for a front
     * camera, and releaseCameraInstance sets it to -1.
     */
    private int cameraID;		//camera id
    boolean timelapseRunning = false;
    /**
     * Countdown ticks done so far; nothing resets it when the preview restarts, so an interrupted
     * countdown resumes where it stopped.
     */
    int currentTime = 0;
    private final int PREVIEW_MAX_WIDTH = 640;	//preview maximum width
    private final int PICTURE_MAX_WIDTH = 1280;	//captured photo maximum width
    /**
     * Created on the UI thread in surfaceChanged; releaseCameraInstance removes its pending tick
     * and clears it.
     */
    Handler timerUpdateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preview_layout);


        //bundle object
        Bundle extras = getIntent().getExtras();

        //density scale
        scale = this.getResources().getDisplayMetrics().density;

        if (extras == null) {
            //fall back to a fixed test output file
            outputFile = Environment.getExternalStorageDirectory()+"/MakeApp/images/camtest.jpg";
            shotdelay = 2;
        }
        else{
            //retrieve all the bundle variable(s)
            outputFile = extras.get("outputFile").toString();
            shotdelay = extras.getInt("shotDelay");
            post_rotate =  extras.getInt("Rotation");
            customSize = extras.getString("CustomSize");
        }

        //set the camera instance, preferring the front-facing camera; none can be opened: no picture
        if (!setCameraInstance()) {
            finish();
            return;
        }

        //preview width
        int prevWidth = camera.getParameters().getPreviewSize().width;

        //create a preview surface
        campreview = new CamPreview(this);
        preview = findViewById(R.id.camPreview);

        //fix the preview width
        FrameLayout.LayoutParams preview_params =(FrameLayout.LayoutParams)preview.getLayoutParams();
        preview_params.width=prevWidth;
        preview.setLayoutParams(preview_params);

        //embed the preview
        preview.addView(campreview);
    }

    //open the front-facing camera, falling back to the default camera
    private boolean setCameraInstance() {

        boolean success = true;
        // A non-negative id (0 on first use) scans for a front camera and returns on the first one
        // that opens; a camera that throws is skipped and the scan goes on.
        if(cameraID >= 0) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            for(int i=0;i<Camera.getNumberOfCameras();++i) {
                Camera.getCameraInfo(i,camInfo);
                if( camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try{
                        camera = Camera.open(i);
                        cameraID = i;
                        return success;
                    }catch(RuntimeException e) {
                        //fail to open front camera
                    }
                }
            }
        } else {
            // A negative id, as left by releaseCameraInstance, is passed straight to Camera.open;
            // a throw leaves camera null for the fallback below.
            try{
                camera = Camera.open(cameraID);
            }catch(RuntimeException e) {
                //fail to open cam
            }
        }

        //fail to open camera
        if (camera == null) {
            // The default camera is recorded as id 0, and only a throw here makes the method
            // report failure so the caller finishes.
            try {
                //just open default camera
                camera = Camera.open();
                cameraID = 0;
            } catch (RuntimeException e) {
                success = false;
            }

        }
        return success;
    }


    //Camera preview orientation
    private void updateCameraDisplayOrientation() {
        int degrees = 0;
        int result = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch(rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        //only a front-facing camera gets a compensated orientation
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);
        // For a front camera with sensor orientation 270 at display rotation 90, (270+90)%360 = 0
        // and (360-0)%360 = 0; at rotation 0 it gives 270, then 90. Any other camera keeps 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }

        //set the result
        camera.setDisplayOrientation(result);
    }


    //release the camera
    private void releaseCameraInstance() {
        if (camera != null) {
            try {
                // Any error from stopPreview is ignored so the camera is still released.
                camera.stopPreview();
            } catch (Exception e) {
                //nothing...
            }

            //set preview callback
            camera.setPreviewCallback(null);

            //release all camera resource
            camera.release();
            camera = null;
            // -1 sends the next setCameraInstance call down the id branch, and removing the
            // pending tick keeps the countdown from calling a released camera.
            cameraID = -1;
            if (timerUpdateHandler != null) timerUpdateHandler.removeCallbacks(timerUpdateTask);
            timerUpdateHandler = null;
        }
    }



    /**
     * Called from onPictureTaken both before decoding and after saving; the second call finds
     * camera null and only clears the flag.
     */
    private synchronized void stopCameraPreview() {
        timelapseRunning = false;
        releaseCameraInstance();
    }

    //camera preview
    private class CamPreview extends SurfaceView implements SurfaceHolder.Callback,Camera.PictureCallback{
        private SurfaceHolder surfaceHolder = null;
        /**
         * Queued to the camera by setCameraCallback and re-queued after every preview frame.
         */
        private byte[] previewBuffer;

        @SuppressWarnings("deprecation")
        public CamPreview(Context context) {
            super(context);
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
        }

        //get a resized bitmap
        public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
            int width = image.getWidth();
            int height = image.getHeight();
            if(width> maxSize || height> maxSize) {
                float bitmapRatio = (float) width / height;
                if (bitmapRatio > 1) {
                    width = maxSize;
                    height = (int) (width / bitmapRatio);
                } else {
                    height = maxSize;
                    width = (int) (height * bitmapRatio);
                }
                return Bitmap.createScaledBitmap(image, width, height, true);
            }
            else return image;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera and countdown are released first, so decoding and saving run with no open
            // camera.
            stopCameraPreview();
            Bitmap bitmapPicture  = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(post_rotate);
            //custom size
            if (customSize.trim().length()>0)
            {
                bitmapPicture = getResizedBitmap(bitmapPicture, Integer.valueOf(customSize));
            }
            Log.w("message","message rotate:"+post_rotate);
            bitmapPicture = Bitmap.createBitmap(bitmapPicture , 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrix, false);

            //store the picture output
            try {
                String filePath = outputFile.replace("file:","");
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                // JPEG at quality 90; on an IOException the activity ends without setResult,
                // leaving the default cancelled result for the caller.
                bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.close();

                setResult(RESULT_OK);
                stopCameraPreview();
                finish();	//end this activity
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCameraInstance();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            //back from a destroyed surface: the camera was released, open it again
            if (camera == null && !setCameraInstance()) {
                finish();
                return;
            }

            //setup the camera
            setupCamera(height, width);


            try {
                // The holder must be bound before startPreview; any failure in this block is
                // swallowed, and then no countdown tick is posted.
                camera.setPreviewDisplay(holder);

                //set the orientation of camera
                updateCameraDisplayOrientation();

                //start camera preview
                camera.startPreview();
                timelapseRunning = true;
                // A new Handler on the UI thread runs the first tick at once, which also sounds
                // the first beep.
                timerUpdateHandler = new Handler();

                //start the countdown timer
                timerUpdateHandler.post(timerUpdateTask);
            } catch (Exception e) {
                //nothing...
            }

            //picture width & height
            int camWidth =camera.getParameters().getPictureSize().width;
            int camHeight =camera.getParameters().getPictureSize().height;

            Log.w("message","camera message:"+camWidth+":"+camHeight);
        }

        private void setupCamera(int width, int height) {
            Log.w("message","rotate: s");
            if(camera != null) {
                Camera.Parameters previewParam = camera.getParameters();

                //camera preview setup
                previewParam.setPreviewFormat(ImageFormat.NV21);
                previewParam.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(previewParam);

                try {
                    setCameraCallback();
                } catch (IOException e) {
                    //nothing...
                }
            }
        }

        //register the preview callback buffer
        private void setCameraCallback() throws IOException {
            // The buffer is queued once here and re-queued by each onPreviewFrame, so frames keep
            // arriving in the same array.
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    camera.addCallbackBuffer(previewBuffer);
                }
            });
        }

    }




    private Runnable timerUpdateTask = new Runnable() {

        @Override
        public void run() {
            //make a beep
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            // Every tick, the shooting one included, plays a 200 ms prompt tone at full
            // notification volume.
            toneG.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);

            TextView counter = findViewById(R.id.tvcounter);
            // With shotdelay 2, the ticks at 0, 1 and 2 s raise currentTime to 1, 2 and 3 and show
            // it. The tick at 3 s finds 3 == shotdelay + 1 and shoots, so a delay of n gives n + 1
            // seconds and n + 2 beeps.
            if(currentTime<=shotdelay) {
                ++currentTime;
                timerUpdateHandler.postDelayed(timerUpdateTask, 1000);
                counter.setText(currentTime + "");
            } else if(currentTime == shotdelay +1) {
                Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        // do nothing for now
                    }
                };
                // campreview receives the JPEG, and no further tick is posted, so the countdown
                // stops here.
                camera.takePicture(shutterCallback, null, campreview);
                timelapseRunning = false;
            }
        }
    };
}
