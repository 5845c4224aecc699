/*
 * Shared helpers for the app: fixed folder paths on external storage, a JSON-driven HTTP POST,
 * JSON field readers, file, Base64 and bitmap conversion, quoting for SQL, HTML and JavaScript
 * strings, date formatting and logging. Most members are instance methods. They depend on two
 * fields being set first: thisActivity, which supplies assets, and pHolder, which supplies the
 * server address, system services, image rotation and activity launching. Failures are mostly
 * caught and logged through pLog, and the caller gets a default value ("", 0, false or an empty
 * map) instead of an exception. httpErr carries the message of the last HTTPPostNow failure.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyUtils {

    /**
     * Every path is built once, when the object is created, from the external storage root. The
     * folder paths end in "/", so callers append a file name directly.
     */
    public String myAppsKey = Environment.getExternalStorageDirectory() + "/MakeApp/MyApps.makeapp";
    public String parPath = Environment.getExternalStorageDirectory() + "/MakeApp/"  ;
    public String pageTemplatePath = Environment.getExternalStorageDirectory() + "/MakeApp/pagetemplates/"  ;
    public String imgPath = Environment.getExternalStorageDirectory() + "/MakeApp/images/"  ;
    public String exportPath = Environment.getExternalStorageDirectory() + "/MakeApp/export/"  ;
    public String tempPath = Environment.getExternalStorageDirectory() + "/Download/"  ;
    public String dbCoreKey = Environment.getExternalStorageDirectory() + "/MakeApp/systemcore.makeapp" ;

    public int request_icon = 101;
    public int request_image = 102;

    /**
     * Must be set before copyAssets is used, since it provides the AssetManager.
     */
    public Activity thisActivity;
    /**
     * Must be set before calling zoomImage, HTTPPostNow, hasNetwork, or getBase64 with rotate
     * true; those methods dereference it without a null check.
     */
    public PageHolder pHolder = null;

    /**
     * If the message is not JSON or has no "value", an empty string is passed to ImgActivity as
     * the "img" extra.
     */
    public void zoomImage(String message){
        String v = "";
        try {
            v = new JSONObject(message).getString("value");
        } catch (Exception e){}
        Intent intent = new Intent(pHolder, ImgActivity.class);
        intent.putExtra("img", v);
        pHolder.startActivity(intent);
    }

    /**
     * Takes a JSON message shaped {"params":{"url":..., "header":[{Key,Value}],
     * "payload":[{Key,Value}]}}. It posts the payload as a flat JSON object and returns the
     * response re-serialized as JSON. The result is "nonetwork" when offline and "" on any failure
     * or for an empty or HTML body.
     */
    public  String HTTPPostNow(String message){

        if (!hasNetwork()){
            return "nonetwork";
        }

        String retValue="";
        // Relaxing StrictMode to permitAll lets the blocking request run even when the caller is
        // on the main thread.
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Clearing the previous error first means httpErr only reflects this call.
        httpErr = "";
        try {
            JSONObject json = new JSONObject(message);
            JSONObject params = json.getJSONObject("params");
            String url = params.getString("url");

            // A URL such as makeappserver/pagetemplate.php becomes regServer + "pagetemplate.php".
            url = url.replace("makeappserver/",pHolder.regServer);
            HttpPost httppost = new HttpPost(url);

            JSONArray arr = params.getJSONArray("payload");
            JSONArray headers = params.getJSONArray("header");
            JSONObject payload = new JSONObject();
            for (int p = 0; p < arr.length(); p++) {
                JSONObject row = arr.getJSONObject(p);
                String value = row.get("Value").toString();
                String k = row.getString("Key");
                // Single quotes are removed from values except for the "sql" key and values
                // containing "=". For example "O'Neil" is sent as "ONeil", while "a='b'" is left
                // as is. A repeated key keeps only its last value.
                if (!k.equals("sql") && value.indexOf("=") < 0 ) {
                    value = value.replace("'","");
                }

                payload.put(k, value);
            }
            httppost.setEntity(new StringEntity(payload.toString()));
            for(int h = 0; h < headers.length(); h++) {
                JSONObject row = headers.getJSONObject(h);
                httppost.setHeader(row.getString("Key"),row.getString("Value"));
            }
            HttpParams httpParams = new BasicHttpParams();
            // Connecting may take up to 10 seconds; after that, a 50-second socket read timeout
            // applies.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpResponse response = httpclient.execute(httppost);
            String responseBody  = EntityUtils.toString(response.getEntity());
            if (responseBody.length() > 0 && responseBody.indexOf("DOCTYPE html") <= 0) {

                // Parsing and re-serializing checks that the body is a JSON object; a non-object
                // body throws, is logged, and the method returns "".
                JSONObject json1 = new JSONObject(responseBody);
                retValue = json1.toString();
            }

        } catch (Exception e){
            pLog("HTTP Post Error:" + e.getMessage());
            httpErr = e.getMessage();
        }
        return retValue;
    }

    /**
     * Replaces parPath/payload.txt with the request payload and the response, each under a label
     * and separated by "\n\r". Write errors are ignored.
     */
    private void debugPayload(String payload,String response){
        try {
            delFile(parPath + "payload.txt");
            File root = new File(parPath);
            File payloadFile = new File(root, "payload.txt");
            FileWriter writer = new FileWriter(payloadFile);
            writer.append("Payload:");
            writer.append("\n\r");
            writer.append(payload);
            writer.append("\n\r");
            writer.append("Response:");
            writer.append("\n\r");
            writer.append(response);
            writer.flush();
            writer.close();
        } catch (Exception e){}

    }

    /**
     * Holds the exception message from the most recent HTTPPostNow failure, or "" after a
     * successful call.
     */
    public String httpErr = "";

    /**
     * Formats a millisecond count as H:MM:SS, with hours wrapping at 24. For example 3723000
     * becomes 3723 s, giving s=3, m=62%60=2 and h=1, so the result is "1:02:03". Blank or
     * non-numeric input is returned unchanged.
     */
    public static String milliToHr(String value){
        String retValue = value ;

        if (value.trim().length() ==0){
            return retValue;
        }
        try {
            long millis = Long.valueOf(value);
            int s = (int) (millis / 1000) % 60;
            int m = (int) ((millis / (1000 * 60)) % 60);
            int h = (int) ((millis / (1000 * 60 * 60)) % 24);
            value = String.format("%d:%02d:%02d", h,m,s);
        }catch (Exception e){}
        return value;
    }

    /**
     * dtFormat uses the pattern syntax of android.text.format.DateFormat, applied to the current
     * local time.
     */
    public String DateTimeNow (String dtFormat){
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.setTimeInMillis(System.currentTimeMillis());
        String date = DateFormat.format(dtFormat, myCalendar).toString();
        return date;
    }

    /**
     * Copies the asset named source to path+dest, but only if that target does not exist yet, so
     * an existing file is never overwritten. Copy errors are logged and leave the target missing
     * or partly written.
     */
    public void copyAssets(String source,String dest,String path) {
        String filePath = path + dest;
        File file = new File(filePath);
        if (!file.exists()){
            AssetManager assetManager = thisActivity.getAssets();
            try {
                InputStream in = assetManager.open(source);
                File outFile = new File(filePath);
                OutputStream out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch(IOException e) {
                pLog("Failed to copy asset file: " + source + e);
            }
        }
    }
    /**
     * Streams in 1 KB chunks until read returns -1. The caller is responsible for closing both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Accepts anything Double.parseDouble accepts, such as "12", "-3.5", "1e3", "NaN" or text with
     * surrounding whitespace. A null argument throws NullPointerException, which is not caught
     * here.
     */
    public boolean isNumeric(String str) {
        boolean retValue = false;
        try
        {
            Double.parseDouble(str);
            retValue = true;
        }
        catch(NumberFormatException nfe)
        {
        }
        return retValue;
    }

    /**
     * Copies each top-level key into a map of strings. On a parse error it logs with procName and
     * returns the entries gathered so far, which is an empty map when the text is not JSON.
     */
    public HashMap<String, String> JSONtoHash(String procName,String jsonString){

        HashMap<String, String> retValue = new HashMap<>();
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> iter = json.keys();
            while(iter.hasNext()){
                String key = iter.next();

                retValue.put(key,json.getString(key));
            }
            return retValue;
        } catch(Exception e){
            pLog(procName + " error:" + e.getMessage());
        }
        return retValue;
    }

    /**
     * Returns false both when the field is absent and when jsonString is not valid JSON; procName
     * only tags the log line.
     */
    public Boolean inJsonString(String procName,String jsonString,String jsonField){
        Boolean retValue = false;
        try {
            JSONObject json = new JSONObject(jsonString);
            retValue = json.has(jsonField);
        } catch(Exception e){
            pLog(procName + " error:" + e.getMessage());
        }
        return retValue;
    }
    /**
     * Returns "" when the JSON is invalid or the field is missing, so an empty result cannot be
     * told apart from an empty value.
     */
    public String getJsonFieldString(String procName,String jsonString,String jsonField){
        String retValue = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            retValue = json.getString(jsonField);
        } catch(Exception e){
            pLog(procName + " error:" + e.getMessage());
        }
        return retValue;
    }

    /**
     * Returns 0 on invalid JSON, a missing field, or a value getInt cannot convert.
     */
    public Integer getJsonFieldInteger(String procName,String jsonString,String jsonField){
        Integer retValue = 0;
        try {
            JSONObject json = new JSONObject(jsonString);
            retValue = json.getInt(jsonField);
        } catch(Exception e){
            pLog(procName + " error:" + e.getMessage());
        }
        return retValue;
    }

    /**
     * A missing file is ignored; the result of delete is not checked.
     */
    public void delFile(String filePath){
        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Reads only filePath; the uri argument plays no part in the result.
     */
    public String fileTo64(String filePath,Uri uri )
    {
        File myFile = new File(filePath);
        return convertFileToBase64(myFile);
    }

    /**
     * Loads the whole file into memory in 11 KB reads, then encodes it with Base64.DEFAULT, which
     * adds line breaks to the output. It returns "" if the file cannot be opened or read.
     */
    public static String convertFileToBase64(File f) {
        byte[] byteArray = null;
        try {
            InputStream inputStream = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] b = new byte[1024*11];

            int bytesRead =0;

            while ((bytesRead = inputStream.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }
            inputStream.close();

            byteArray = bos.toByteArray();
            Log.e("Byte array",">"+byteArray);

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Decodes the image and shrinks it so its longer side is at most maxSize (0 means no
     * resizing). If rotate is true, pHolder.picRotator is applied. The image is compressed at
     * quality 50 and returned as Base64.
     */
    public String getBase64(String picturePath,int maxSize, Boolean rotate){
        String retValue = "";
        Bitmap bm = BitmapFactory.decodeFile(picturePath);

        if (maxSize !=0) {
            bm = getResizedBitmap(bm,maxSize);
        }

        if (rotate) {
            bm = pHolder.picRotator(picturePath, bm);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        String [] filenameArray = picturePath.split("\\.");
        // Only a final extension of exactly lowercase "png" keeps PNG. "photo.PNG" or a name with
        // no dot gives JPEG. PNG is lossless, so the quality value does not affect it.
        if (!filenameArray[filenameArray.length-1].equals("png")){
            compressFormat = Bitmap.CompressFormat.JPEG;
        }

        bm.compress(compressFormat, 50, baos);
        // The bitmap is recycled right after compression, because only the encoded bytes are used
        // from here on.
        bm.recycle();

        byte[] byteArrayImage = baos.toByteArray();
        retValue = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        pLog("Length is:"+ retValue.length());
        return retValue;
    }



    /**
     * Scales the image, keeping its aspect ratio, so that neither side exceeds maxSize; smaller
     * images are returned unchanged.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        pLog("maxSize:"+maxSize);
        int width = image.getWidth();
        int height = image.getHeight();

        if (width > maxSize || height > maxSize) {
            float bitmapRatio = (float) width / height;
            // landscape: limit the width, portrait: limit the height
            if (bitmapRatio > 1) {
                width = maxSize;
                height = (int) (width / bitmapRatio);
            } else {
                height = maxSize;
                width = (int) (height * bitmapRatio);
            }
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }
        else{
            pLog("No Changes");
        }
        return image;
    }

    /**
     * SQL-style string literal: it's becomes 'it''s'.
     */
    public String Q(String text){
        String retValue = "'" + text.replace("'", "''") + "'" ;
        return retValue;
    }
    /**
     * Double-quoted attribute-style literal: inner double quotes become &quot; and newlines become
     * "&#13". For example, say "hi" becomes "say &quot;hi&quot;".
     */
    public String Q2(String text){
        String retValue = text.replace("\"","&quot;");
        retValue = "\"" + retValue + "\"";
        retValue  = retValue.replace("\n","&#13");
        return retValue;
    }

    /**
     * Like Q2, but a backslash-escaped quote (\") first becomes \\" before the quote itself turns
     * into &quot;. For example, a\"b gives "a\\&quot;b".
     */
    public String Q3(String text){

        String retValue = text.replace("\\\"","\\\\\"");
        retValue = retValue.replace("\"","&quot;");
        retValue = "\"" + retValue + "\"";
        retValue  = retValue.replace("\n","&#13");
        return retValue;
    }

    /**
     * JavaScript single-quoted literal: it's becomes 'it\'s'.
     */
    public String QJ(String text){
        return "'" + text.replace("'", "\\'") + "'" ;
    }

    public void pLog(String msg) {
        // Messages containing "Deferred long-running" are dropped; everything else is logged at
        // warn level under tag MakeApp, prefixed with "mamsg:".
        if (msg.contains("Deferred long-running")) return;
        String tag = "MakeApp";
        Log.w(tag,"mamsg:"+ msg);
    }

    public String replaceQuot(String text){
        String retValue = text.replace("'", "~");
        return retValue;
    }

    /**
     * True only when an active network exists and reports itself connected; HTTPPostNow uses this
     * check to return "nonetwork" early.
     */
    public Boolean hasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) pHolder.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public Boolean isValidDate(String inDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient parsing makes out-of-range fields fail, such as month 13 or day 32, instead
        // of rolling them into the next month or year.
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(inDate.trim());
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    /**
     * Parses value with sourceFormat and returns it as yyyy-MM-ddTHH:mm, where the space is
     * swapped for "T" to make a datetime-local style string. On a ParseException the input is
     * returned unchanged and the error is logged.
     */
    public String convertToDateTime(String value, String sourceFormat) {
        String retValue = value;
        try {
            SimpleDateFormat orig = new SimpleDateFormat(sourceFormat);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = orig.parse(retValue.trim());
            retValue = dateFormat.format(date);
            retValue = retValue.replace(" ", "T");

        } catch(ParseException e) {
            pLog("Error Date Format:" + value + " format " + sourceFormat);
        }
        return retValue;
    }

    /**
     * The reverse direction: takes a yyyy-MM-dd date and reformats it with the given pattern.
     * Unparseable input is returned as given.
     */
    String convertDate(String inputDate, String format){
        String retValue = inputDate;

        SimpleDateFormat simple = new SimpleDateFormat(format);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date = dateFormat.parse(inputDate.trim());
            retValue = simple.format(date);
        } catch(ParseException e) {
            retValue = inputDate;
            pLog("Error Date Format:" + inputDate + " format " + format);
        }
        return retValue;
    }


}
