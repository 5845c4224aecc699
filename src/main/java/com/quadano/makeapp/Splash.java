/*
 * Startup screen that prepares local folders and data files, then opens PageHolder with the path
 * of the main app file. onCreate runs initPars before startActivity, so all directory creation,
 * asset copies and table merges finish before the next screen opens. Updating a data file goes
 * through three steps that share the mergeMA and mergeBase fields, so their order matters. First,
 * checkAppVersion copies the bundled asset to a "Base" file and sets both paths. Next, mergeTable
 * copies rows from the current file into that base copy. Finally, getFromBase renames the base
 * copy over the current file.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.dictionaries.DBConnDict;
import com.quadano.shsworldreligions.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Splash extends Activity {
    private DBConnDict dbConnDict;
    public MyUtils mutl = new MyUtils();
    private String mergeMA = "";
    private String mergeBase = "";
    private void downloadTemplates(){
    }

    private void initPars(){
        MakeApp mApp = (MakeApp) getApplicationContext();
        dbConnDict = mApp.dbConnDict;

        mutl.thisActivity = this;
        DirCheckMake(mutl.parPath);
        DirCheckMake(mutl.imgPath);
        DirCheckMake(mutl.exportPath);
        DirCheckMake(mutl.pageTemplatePath);
        //core is always deleted and copied
        mutl.delFile(mutl.parPath + "systemcore.makeapp");

        String version = "";
        try{
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }catch(Exception ex){}

        String ver = getAppVer();

        mutl.pLog("version is:" + ver);
        // An empty stored version means a first install. The main file is deleted so the asset
        // copy below provides it, and the current version is stored, which keeps the update block
        // below from running.
        if(ver.trim().length() == 0) {
            mutl.delFile(mutl.parPath + "shs-worldreligions.makeapp");
            setVer(version);
            mutl.pLog("New Install");
        }


        mutl.pLog("current:" + version);

        mutl.copyAssets("systemcore.makeapp", "systemcore.makeapp", mutl.parPath);
        mutl.copyAssets("shs-worldreligions.makeapp", "shs-worldreligions.makeapp", mutl.parPath);
        mutl.copyAssets("perc vault.makeapp", "perc vault.makeapp", mutl.parPath);


        // The core database path is registered with an empty value before ParTB opens it to read
        // the core version.
        dbConnDict.addToDict(mutl.dbCoreKey, "");
        ParTB dbParams = new ParTB(this, mutl.dbCoreKey, "1001");
        mApp.coreVersion = dbParams.getCoreVersion();


        // This block runs only when a stored version exists and differs from the installed one.
        // For example, with "1.2" stored and "1.3" installed, table 3064 is carried into a fresh
        // asset copy, that copy replaces the file, and "1.3" is stored.
        if(!ver.equals(version) && ver.trim().length() > 0 ){
            checkAppVersion("shs-worldreligions");
            mergeTable("3064", true);
            getFromBase();
            setVer(version);
            mutl.pLog("Version Updated:" + version);

        }
        // This runs on every launch. The "perc vault" file is replaced by its asset copy, and
        // tables 3002 and 3018 are carried over.
        checkAppVersion("perc vault");
        mergeTable("3002", true);
        mergeTable("3018", true);
        getFromBase();



    }

    public String getAppVer(){
        return PreferenceManager.getDefaultSharedPreferences(this).getString("appver", "");
    }

    public void setVer(String version){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("appver", version);
        // commit() writes synchronously, so the version is saved before the next screen starts.
        editor.commit();
    }

    private void dummyTester(){
        String rs = "";
        String st = "46800000";
        Long millis = Long.valueOf(st);

        // With 46800000 ms this gives "780 min, 0 sec". The lines below give hours 13, minutes 0
        // and seconds 0.
        rs = String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );

        int seconds = (int) (millis / 1000) % 60 ;
        int minutes = (int) ((millis / (1000*60)) % 60);
        int hours = (int) ((millis / (1000*60*60)) % 24);

        mutl.pLog(MyUtils.milliToHr("46800000"));
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);


        Intent intent = new Intent(this, PageHolder.class);

        intent.putExtra("parName", mutl.parPath + "shs-worldreligions.makeapp");

        initPars();

        startActivity(intent);
        // finish removes the splash screen from the back stack.
        finish();

    }

    void DirCheckMake(String filePath){
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                // Creates any missing parent folders as well; the boolean result is ignored.
                file.mkdirs();
            } catch (ActivityNotFoundException e) {
                mutl.pLog("Error:" + filePath);
            }
        }
    }

    private void checkAppVersion(String fName){
        // Any old base copy is deleted before the asset is copied again. For example, "perc vault"
        // gives "perc vault.makeapp" and "perc vaultBase.makeapp", and both are registered in
        // dbConnDict.
        mutl.delFile(mutl.parPath + fName + "Base.makeapp");
        mutl.copyAssets(fName + ".makeapp", fName + "Base.makeapp", mutl.parPath);
        mergeMA = mutl.parPath + fName + ".makeapp";
        mergeBase = mutl.parPath + fName + "Base.makeapp";
        dbConnDict.addToDict(mergeMA, "");
        dbConnDict.addToDict(mergeBase, "");
    }

    private void getFromBase(){
        // Both connections are closed before the files are deleted or renamed. delFile on
        // mergeBase then clears whatever is left at the base path.
        dbConnDict.closeConnection(mergeBase);
        dbConnDict.closeConnection(mergeMA);
        mutl.delFile(mergeMA);

        File from = new File(mergeBase);
        File to = new File(mergeMA);

        from.renameTo(to);
        mutl.delFile(mergeBase);
    }

    private void mergeTable(String tableID, Boolean wClean){
        ParTB dbMA = new ParTB(this, mergeMA, tableID);
        ParTB dbBase = new ParTB(this, mergeBase, tableID);

        dbMA.forceData = true;

        // With wClean set, the base table is emptied first, so it ends up holding only rows copied
        // from the current file.
        if(wClean){ dbBase.rawSql(tableID, "delete from DT_" + tableID, false); }

        dbMA.openByWhere("DT_" + tableID,"","", "");

        dbMA.db_rs.moveToFirst();

        while (!dbMA.db_rs.isAfterLast()) {
            String fields = "", values = "";
            int c = dbMA.db_rs.getColumnCount();

            for( int i = 0; i < c; i++)
            {
                String colName = dbMA.db_rs.getColumnName(i);
                String v = dbMA.retValueString(colName);
                fields += "," + colName;
                values += "," + mutl.Q(v);
            }

            // Each name and value was added with a leading comma, which is stripped here. For
            // example, columns a and b build ",a,b", which becomes "a,b" in the insert.
            fields = fields.substring(1);
            values = values.substring(1);

            String sql = "Insert into DT_"  + tableID + " ("  + fields + ") values(" + values + ")";
            dbBase.rawSql(tableID, sql, false);
            dbMA.db_rs.moveToNext();
        }
    }
}
