/*
 * Exercises the device-facing messages under Robolectric, with PhoneCamera registered as a shadow
 * through @Config. Messages that start another activity answer null at once and leave the form's
 * JsPromptResult pending; answer() delivers a result to the page holder and reads what that prompt
 * was finally given, so it belongs after each such send. Images come from ImageIO and are measured
 * after decoding, so scaling and rotation show as a width x height string. Also covers file
 * picking and writing, screenshots, SMS, location, sounds, mail intents and biometrics.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.StartTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.quadano.shsworldreligions.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class DeviceTest {
    final Phone phone = new Phone();
    /**
     * The launched page holder; started activities, results and system services are all reached
     * through it.
     */
    PageHolder ph;

    @Before
    public void start() {
        ph = phone.launch();
    }

    /**
     * Encodes a blank RGB image of the given size in an ImageIO format such as "jpg" or "png",
     * used as photos and picked files.
     */
    static byte[] image(int w, int h, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** The width x height of a base64 image answer. */
    static String size(String b64) {
        // An answer that holds no image decodes to a null bitmap and fails on getWidth, so only
        // image answers are passed here.
        byte[] d = Base64.decode(b64, Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(d, 0, d.length);
        return bm.getWidth() + "x" + bm.getHeight();
    }

    /** The phone's answer to the activity the app started last for a result. */
    String answer(int resultCode, Intent data) {
        WvCustom wv = ph.getCurrentForm();
        // Taken before the result is delivered, because handling the result is what answers this
        // prompt.
        android.webkit.JsPromptResult pending = wv.jPrompt;
        // getNext removes the request, unlike the peek calls in the tests, so a test can inspect a
        // request and still answer it here.
        Intent asked = shadowOf(ph).getNextStartedActivityForResult().intent;
        shadowOf(ph).receiveResult(asked, resultCode, data);
        phone.settle();
        return pending.getStringResult();
    }

    @Test
    public void takeapictureReturnsThePhotoTurnedByItsExif() throws Exception {
        // takeapicture answers null now; the photo's answer comes later through answer().
        assertEquals(null, phone.send("{method:'takeapicture'}"));
        Intent camera = shadowOf(ph).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names its output file in EXTRA_OUTPUT, and the test writes the photo
        // there itself.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), image(40, 20, "jpg"));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // An EXIF rotation of 90 on a 40x20 photo must come back as 20x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals("20x40", size(answer(Activity.RESULT_OK, null)));
        // The photo file is deleted once read.
        assertFalse(photo.exists());

        phone.send("{method:'takeapicture'}");
        // A cancelled capture answers an empty string.
        assertEquals("", answer(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void timesnapCountsDownThenTakesAndStoresThePicture() throws Exception {
        // Registers a front-facing camera so CustomCamera has one to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        PhoneCamera.picture = image(300, 200, "jpg");
        // Timer 2 seconds, rotation 90, size 150: 300x200 turned 90 is 200x300, and scaled to 150
        // high gives 100x150.
        phone.send("{method:'timesnap',Timer:'2',Rotation:'90',CustomSize:'150'}");
        Intent snap = shadowOf(ph).peekNextStartedActivityForResult().intent;
        // timesnap opens CustomCamera for a result, not the system camera.
        assertEquals(CustomCamera.class.getName(), snap.getComponent().getClassName());

        CustomCamera cam = Robolectric.buildActivity(CustomCamera.class, snap).setup().get();
        SurfaceView preview = (SurfaceView) ((RelativeLayout) cam.findViewById(R.id.camPreview)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // The callbacks are called by hand with a 640x480 surface change, which the countdown
        // below waits on.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceChanged(holder, 0, 640, 480);
        // After one of the two seconds the activity is still open; two more seconds pass the
        // timer, the picture is taken and it finishes with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(cam.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        assertEquals("100x150", size(answer(Activity.RESULT_OK, null)));
    }

    @Test
    public void customCameraTurnsTheFrontPreviewResumesAfterALostSurfaceAndGivesUpOnABusyCamera() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        // 200x300 with rotation 0 scales straight to 100x150.
        PhoneCamera.picture = image(200, 300, "jpg");
        phone.send("{method:'timesnap',Timer:'2',Rotation:'0',CustomSize:'150'}");
        Intent snap = shadowOf(ph).peekNextStartedActivityForResult().intent;

        CustomCamera cam = Robolectric.buildActivity(CustomCamera.class, snap).setup().get();
        shadowOf(cam.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SurfaceView preview = (SurfaceView) ((RelativeLayout) cam.findViewById(R.id.camPreview)).getChildAt(0);
        Set<SurfaceHolder.Callback> callbacks = shadowOf(preview).getFakeSurfaceHolder().getCallbacks();
        for (SurfaceHolder.Callback c : callbacks) c.surfaceChanged(preview.getHolder(), 0, 640, 480);
        // camera is a private field of CustomCamera, read through reflection.
        Camera camera = ReflectionHelpers.getField(cam, "camera");
        // A front camera mounted at 270 with the display at 90 gives (270 + 90) mod 360 = 0,
        // mirrored as (360 - 0) mod 360 = 0.
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
        // Losing the surface halts the countdown: three seconds later, past the two-second timer,
        // the activity is still open.
        for (SurfaceHolder.Callback c : callbacks) c.surfaceDestroyed(preview.getHolder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(cam.isFinishing());
        // A new surface change resumes it, and three more seconds finish the snap.
        for (SurfaceHolder.Callback c : callbacks) c.surfaceChanged(preview.getHolder(), 0, 640, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(cam.isFinishing());
        assertEquals("100x150", size(answer(Activity.RESULT_OK, null)));

        // With PhoneCamera.busy set, a new CustomCamera finishes at once with RESULT_CANCELED; the
        // finally resets the static flag so later tests get a working camera.
        PhoneCamera.busy = true;
        try {
            CustomCamera busy = Robolectric.buildActivity(CustomCamera.class, snap).setup().get();
            assertTrue(busy.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(busy).getResultCode());
        } finally {
            PhoneCamera.busy = false;
        }
    }

    @Test
    public void uploadfileImagesFilesAndDownloads() throws Exception {
        // An 800x600 PNG in the image folder serves as the picked gallery image.
        final File pic = new File(new MyUtils().imgPath + "pick.png");
        Files.write(pic.toPath(), image(800, 600, "png"));
        // This MediaStore provider answers every query with that file's path in the DATA column,
        // so the picked content URI resolves to it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
                c.addRow(new Object[] { pic.getPath() });
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // Request 101 scales the pick to 150 wide: 600 x 150 / 800 = 112.5, kept as 112.
        assertEquals(null, phone.send("{method:'uploadfile',requestCode:101}"));
        assertEquals("150x112", size(answer(Activity.RESULT_OK, picked)));
        // Request 102 scales to 500 wide: 600 x 500 / 800 = 375.
        phone.send("{method:'uploadfile',requestCode:102}");
        assertEquals("500x375", size(answer(Activity.RESULT_OK, picked)));

        File doc = new File(new MyUtils().exportPath + "notes.txt");
        Files.write(doc.toPath(), "hello".getBytes());
        // Request 104 answers the file's name and its content in base64; Base64.DEFAULT ends its
        // output with a newline, hence the \n.
        phone.send("{method:'uploadfile',requestCode:104}");
        assertEquals("{\"filename\":\"notes.txt\",\"data\":\"aGVsbG8=\\n\"}", answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc))));
        // At 10241 x 1024 bytes the file is still named but its data comes back empty.
        try (RandomAccessFile big = new RandomAccessFile(doc, "rw")) {
            big.setLength(10241 * 1024);
        }
        phone.send("{method:'uploadfile',requestCode:104}");
        assertEquals("{\"filename\":\"notes.txt\",\"data\":\"\"}", answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc))));
        // A file that does not exist gives its name with empty data instead of failing.
        phone.send("{method:'uploadfile',requestCode:104}");
        assertEquals("{\"filename\":\"gone.txt\",\"data\":\"\"}", answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(doc.getParent(), "gone.txt")))));

        // Makes the temp folder that request 105 writes into.
        new File(new MyUtils().tempPath).mkdirs();
        // Request 105 writes the base64 data under the given name in the temp folder and answers
        // ok; the file reads back as hello.
        assertEquals("ok", phone.send("{method:'uploadfile',requestCode:105,filename:'a.txt',data:'aGVsbG8='}"));
        assertEquals("hello", new String(Files.readAllBytes(new File(new MyUtils().tempPath + "a.txt").toPath())));
        // A name holding ../ still answers ok, yet no b.txt appears in the external storage root.
        assertEquals("ok", phone.send("{method:'uploadfile',requestCode:105,filename:'../b.txt',data:'aGVsbG8='}"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "b.txt").exists());
    }

    @Test
    public void screenshotIsStoredInTheForm() {
        // The screenshot is stored as text in F_103 of DT_1003 of the sample app; the length check
        // only shows something sizeable was written.
        phone.send("{method:'screenshot'}");
        assertTrue(column(new MyUtils().parPath + "shs-worldreligions.makeapp", "DT_1003", "F_103").length() > 100);
    }

    DataSource sound(int raw) {
        // A raw resource URI, compared with the data source of the player made for that sound.
        return DataSource.toDataSource("android.resource://" + ph.getPackageName() + "/" + raw);
    }

    @Test
    public void smsLocationAndSound() {
        // sendsms answers ok and passes the number and text to SmsManager.
        assertEquals("ok", phone.send("{method:'sendsms',phone:'5551234',msg:'hi'}"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals("hi", sms.getText());
        // Without a number it answers error and shows the Message Not Sent toast.
        assertEquals("error", phone.send("{method:'sendsms',msg:'hi'}"));
        assertEquals("Message Not Sent", ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msgText)).getText().toString());

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-36.85);
        here.setLongitude(174.76);
        LocationManager lm = (LocationManager) ph.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and given one fix, which geolocation answers with
        // unquoted keys.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        assertEquals("{lat:-36.85,lng:174.76}", phone.send("{method:'geolocation'}"));

        final List<MediaPlayer> played = new ArrayList<MediaPlayer>();
        // Records each MediaPlayer as it is created, in creation order.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> played.add(mp));
        int[] raws = { R.raw.click, R.raw.ding, R.raw.error2 };
        // Each raw sound is registered with a 100 ms duration and no preparation delay so the
        // shadow players can start.
        for (int raw : raws) ShadowMediaPlayer.addMediaInfo(sound(raw), new ShadowMediaPlayer.MediaInfo(100, 0));
        // Types 18, 19 and 20 play click, ding and error2, each on its own player, still playing
        // when checked.
        for (String type : new String[] { "18", "19", "20" }) phone.send("{method:'eventSetSound',type:'" + type + "'}");
        assertEquals(3, played.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(played.get(i).isPlaying());
            assertEquals(sound(raws[i]), shadowOf(played.get(i)).getDataSource());
        }
    }

    @Test
    public void mailAndBiometrics() throws Exception {
        String app = new MyUtils().parPath + "shs-worldreligions.makeapp";
        // requestbuild and shareapp each start a chooser mailing the app file; exporttocsv writes
        // Content to the export folder, answers its path and mails that file.
        phone.send("{method:'requestbuild'}");
        phone.send("{method:'shareapp'}");
        String path = phone.send("{method:'exporttocsv',Content:'a,b',FileName:'out.csv',Email:'x@y.z',Subject:'S',CC:'',BCC:'',Body:'B'}");
        assertEquals(new MyUtils().exportPath + "out.csv", path);
        assertEquals("a,b", new String(Files.readAllBytes(new File(path).toPath())));
        String[] streams = { "file://" + app, "file://" + app, "file://" + path };
        for (int i = 0; i < 3; i++) {
            // phone.started holds the started intents in order; each chooser wraps the ACTION_SEND
            // in EXTRA_INTENT.
            Intent mail = phone.started.get(i).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(streams[i], mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        }

        // enroll answers {} and validate answers empty here.
        assertEquals("{}", phone.send("{method:'biometrics',action:'enroll'}"));
        assertEquals("", phone.send("{method:'biometrics',action:'validate',TargetTable:'3064',fingerPrintField:'F_3065',filter:''}"));
    }
}
