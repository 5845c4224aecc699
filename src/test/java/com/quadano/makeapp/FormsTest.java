/*
 * Checks form navigation and page-level messages against the page holder: opening forms with
 * runform, closing, reloading and killing them, routing scripts to the calling form, load
 * animations, alerts and the back button, log and progress views, and building a page from a
 * template. ph.guidCollections lists the open forms in order and getCurrentForm gives the one in
 * front; most asserts read these two. In the case tested, closing the last foreground form
 * finishes the activity even with a background form still listed.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.StartTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import com.quadano.shsworldreligions.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    final Phone phone = new Phone();
    final String dir = new MyUtils().parPath;
    PageHolder ph;

    @Before
    public void start() {
        ph = phone.launch();
    }

    /**
     * extra is appended verbatim before the closing brace, so it must begin with a comma.
     */
    static String runform(String parName, String formID, String extra) {
        return "{method:'runform',parName:'" + parName + "',formID:'" + formID + "',recID:'',DisplayType:'',layoutMode:''" + extra + "}";
    }

    @Test
    public void runformOpensFormsAndCloseformFinishesWhenNoneIsLeft() {
        // The form open at launch, which later forms name as their caller.
        WvCustom start = ph.getCurrentForm();
        phone.send(runform("shs-worldreligions", "3005", ""));
        WvCustom second = ph.getCurrentForm();
        assertEquals("3005", second.FormID);
        // An empty recID opens record 1.
        assertEquals("1", second.RecID);
        assertEquals(start.FormGuid, second.callingFormGuid);

        // Running MyApps leaves MyApps.makeapp in the app folder, and an empty formID opens its
        // form 1002; ParName holds the full path.
        phone.send(runform("MyApps", "", ""));
        assertTrue(new File(dir + "MyApps.makeapp").exists());
        assertEquals(dir + "MyApps.makeapp", ph.getCurrentForm().ParName);
        assertEquals("1002", ph.getCurrentForm().FormID);
        // Closes the caller of the MyApps form, the 3005 form, leaving the start form and the
        // MyApps form.
        phone.send("{method:'closecallingform'}");
        assertEquals(2, ph.guidCollections.size());

        // isbgproc true opens a background form at the end of the list.
        phone.send(runform("perc vault", "1002", ",isbgproc:'true'"));
        WvCustom bg = ph.guidCollections.get(ph.guidCollections.size() - 1);
        assertTrue(bg.isBGProcess);
        // closeform sent from the background form leaves it listed.
        phone.send(bg, "{method:'closeform'}");
        assertTrue(ph.guidCollections.contains(bg));

        // Closing the MyApps form leaves the start form, so the activity stays; closing that too
        // finishes it.
        phone.send(ph.getCurrentForm(), "{method:'closeform'}");
        assertFalse(ph.isFinishing());
        phone.send(start, "{method:'closeform'}");
        assertTrue(ph.isFinishing());
    }

    @Test
    public void reloadsAndKillapp() {
        WvCustom start = ph.getCurrentForm();
        phone.send(runform("shs-worldreligions", "3005", ""));
        // reloadcaller drops the start form and appends a fresh 3001, so the list is the 3005 form
        // then the new caller.
        phone.send("{method:'reloadcaller'}");
        assertFalse(ph.guidCollections.contains(start));
        assertEquals(2, ph.guidCollections.size());
        assertEquals("3001", ph.guidCollections.get(1).FormID);

        phone.send(runform("shs-worldreligions", "1002", ""));
        WvCustom views = ph.getCurrentForm();
        // reloadmyviews replaces the current 1002 form with a new instance of the same form.
        phone.send("{method:'reloadmyviews'}");
        assertFalse(ph.guidCollections.contains(views));
        assertEquals("1002", ph.getCurrentForm().FormID);

        phone.send(runform("perc vault", "", ""));
        // reloadapp keeps four forms and leaves a perc vault form in front.
        phone.send("{method:'reloadapp'}");
        assertEquals(4, ph.guidCollections.size());
        assertEquals(dir + "perc vault.makeapp", ph.getCurrentForm().ParName);
        // killapp closes the front app's forms: the single perc vault form goes and the activity
        // stays open.
        phone.send("{method:'killapp'}");
        assertEquals(3, ph.guidCollections.size());
        assertFalse(ph.isFinishing());
        // The second killapp closes the three shs-worldreligions forms; with none left the
        // activity finishes.
        phone.send("{method:'killapp'}");
        assertTrue(ph.isFinishing());
    }

    @Test
    public void runscripttocallingAndAppendtogridReachTheirForms() {
        WvCustom start = ph.getCurrentForm();
        phone.send(runform("shs-worldreligions", "3005", ""));
        // The script is wrapped in eventRunJS and loaded into the calling form, the start form,
        // not the form that sent it.
        phone.send("{method:'runscripttocalling',script:'refresh()'}");
        assertEquals("javascript:eventRunJS('refresh()');", RecordingWebView.last());
        assertEquals(start, RecordingWebView.lastTarget());
        // appendtogrid type 1 loads appendGridNow for grid g1 into the form whose FormID is 3001,
        // again the start form.
        phone.send("{method:'appendtogrid',type:1,formID:'3001',gridID:'g1'}");
        assertEquals("javascript:appendGridNow(g1) ", RecordingWebView.last());
        assertEquals(start, RecordingWebView.lastTarget());
    }

    @Test
    public void animatenowRunsTheFormsAnimationThenHidesTheLoadBlacker() {
        View blacker = ph.findViewById(R.id.loadBlacker);
        // Every DisplayType, empty included, shows the load blacker as the form opens.
        for (String type : new String[] { "2", "3", "4", "5", "6", "" }) {
            phone.send("{method:'runform',parName:'shs-worldreligions',formID:'3005',recID:'',DisplayType:'" + type + "',layoutMode:''}");
            assertEquals(View.VISIBLE, blacker.getVisibility());
            WvCustom wv = ph.getCurrentForm();
            phone.send("{method:'animatenow'}");
            // animatenow starts exactly one animation on the new form and a second later the
            // blacker is gone; the type is the assert message so a failure names its case.
            assertEquals(type, 1, shadowOf(wv).getAnimations().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(type, View.GONE, blacker.getVisibility());
        }
    }

    @Test
    public void callalertAndBack() {
        View dAlert = ph.findViewById(R.id.dAlert);
        // Without yes/no the message shows as a toast and answers true at once.
        assertEquals("true", phone.send("{method:'callalert',title:'T',msg:'Saved',withyesno:false}"));
        assertEquals("Saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msgText)).getText().toString());

        // With yes/no the answer is null now; the dialog shows and a button press answers the
        // prompt.
        assertNull(phone.send("{method:'callalert',title:'Sure?',msg:'Delete it',withyesno:true}"));
        assertEquals(View.VISIBLE, dAlert.getVisibility());
        assertEquals("Delete it", ((TextView) ph.findViewById(R.id.msgText)).getText().toString());
        WvCustom wv = ph.getCurrentForm();
        // Taken before the click, since the click is what answers it.
        JsPromptResult pending = wv.jPrompt;
        ph.findViewById(R.id.btnYes).performClick();
        assertEquals("true", pending.getStringResult());
        assertEquals(View.GONE, dAlert.getVisibility());

        phone.send("{method:'callalert',title:'Sure?',msg:'Delete it',withyesno:true}");
        pending = wv.jPrompt;
        ph.findViewById(R.id.btnNo).performClick();
        assertEquals("false", pending.getStringResult());

        phone.send("{method:'callalert',title:'Sure?',msg:'Delete it',withyesno:true}");
        pending = wv.jPrompt;
        phone.send("{method:'showlog'}");
        // Back first closes the open log and leaves the dialog; only the next back dismisses the
        // dialog, answering false.
        ph.onBackPressed();
        assertEquals(View.GONE, ph.logTxt.getVisibility());
        assertEquals(View.VISIBLE, dAlert.getVisibility());
        ph.onBackPressed();
        assertEquals("false", pending.getStringResult());
    }

    @Test
    public void logProgressAndGuide() {
        phone.send("{method:'showlog'}");
        assertEquals(View.VISIBLE, ph.logTxt.getVisibility());
        phone.send("{method:'showpbar'}");
        assertEquals(View.VISIBLE, ph.pbar.getVisibility());
        phone.send("{method:'hidepbar'}");
        assertEquals(View.GONE, ph.pbar.getVisibility());
        // checkguide answers false for g1 here.
        assertEquals("false", phone.send("{method:'checkguide',guideid:'g1',clear:'false'}"));
    }

    @Test
    public void templates1MakesThePageAndOpensTheEditor() {
        // Form 3003 of MyApps is opened first, and a DT_3001 row with an empty F_3005 becomes
        // record 1 for the template to fill.
        phone.send(runform("MyApps", "3003", ""));
        phone.send(Phone.insert("DT_3001", "{F_3005:''}", ""));
        // templates type 1 answers a 36-character page id, stores it in F_3005 of record 1,
        // creates the page file holding BlankPage in DT_1026 and opens editor form 1052 on it.
        String pageID = phone.send("{method:'templates',type:1,pageid:'',recid:'1'}");
        assertEquals(36, pageID.length());
        assertEquals(pageID, column(dir + "MyApps.makeapp", "DT_3001", "F_3005"));
        String page = new MyUtils().pageTemplatePath + pageID + ".makeapp";
        assertEquals("BlankPage", column(page, "DT_1026", "F_106"));
        assertEquals(page, ph.getCurrentForm().ParName);
        assertEquals("1052", ph.getCurrentForm().FormID);
    }
}
