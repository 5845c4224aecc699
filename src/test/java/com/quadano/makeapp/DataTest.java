/*
 * Drives the data messages end to end through Phone, whose send answers each message as a string,
 * and checks the sample app's file directly with StartTest.column. Covers insert id rules, plain,
 * ordered and raw-SQL selects, sub-selects and result catchers, update and delete statements, a
 * table mapped to another file through DT_1001, table import, summations, random records,
 * variables and clips. Each test launches the phone first.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.StartTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    final Phone phone = new Phone();
    /**
     * Path of the sample app's database, read directly by column() to check what the messages
     * wrote.
     */
    final String app = new MyUtils().parPath + "shs-worldreligions.makeapp";

    @Before
    public void start() {
        phone.launch();
    }

    /** Makes DT_3070 (F_3071 text, F_3072 number) in the app through an update message. */
    void makeTable() {
        // An update message runs the SQL it carries, so it can also create a table.
        phone.send(Phone.update("DT_3070", "create table DT_3070 (rec_id integer, F_3071 text, F_3072 integer)"));
    }

    @Test
    public void insertThenSelect() {
        assertEquals("7", phone.send(Phone.insert("DT_3064", "{F_3065:'Jainism'}", "")));
        // An explicit id is kept and answered as is.
        assertEquals("20", phone.send(Phone.insert("DT_3064", "{F_3065:'Shinto'}", "20")));
        // An id of 0 acts like an empty one: 21 is one past the 20 just used, so new ids follow
        // the highest rec_id, not the row count.
        assertEquals("21", phone.send(Phone.insert("DT_3064", "{F_3065:'Taoism'}", "0")));
        assertEquals("1", phone.send(Phone.insert("DT_3064", "{F_3065:'Bahai'}", "1")));
        assertEquals("Bahai,Christianity,Hinduism,Islam,Judaism,Sikhism,Jainism,Shinto,Taoism", column(app, "DT_3064", "F_3065"));

        // Rows come back as a JSON array of objects with every value as a string, rec_id included.
        assertEquals("[{\"rec_id\":\"20\",\"F_3065\":\"Shinto\"},{\"rec_id\":\"21\",\"F_3065\":\"Taoism\"}]",
                phone.send(Phone.select("DT_3064", "rec_id>=20", "", "")));
        assertEquals("[{\"rec_id\":\"21\",\"F_3065\":\"Taoism\"},{\"rec_id\":\"20\",\"F_3065\":\"Shinto\"}]",
                phone.send(Phone.select("DT_3064", "rec_id>=20", "F_3065 desc", "")));
        // A whereStatement that is itself a SELECT runs as the whole query, so the alias n names
        // the one result column.
        assertEquals("[{\"n\":\"9\"}]", phone.send(Phone.select("DT_3064", "SELECT count(*) as n from DT_3064", "", "")));
        // subSelect appends computed columns after the table's own; here U holds the upper-cased
        // name.
        String sub = "{method:'select',tableID:'DT_3064',whereStatement:'rec_id=20',subSelect:'upper(F_3065) as U',order:'',"
                + "resultCatcher:'',postExecute:'',addFields:false,getFromData:false}";
        assertEquals("[{\"rec_id\":\"20\",\"F_3065\":\"Shinto\",\"U\":\"SHINTO\"}]", phone.send(sub));

        // With a resultCatcher the answer is {} and the rows are instead loaded into the page as
        // an assignment to that JavaScript variable.
        assertEquals("{}", phone.send(Phone.select("DT_3064", "rec_id=20", "", "found")));
        assertEquals("javascript:(function(){found=[{\"rec_id\":\"20\",\"F_3065\":\"Shinto\"}]; }()) ", RecordingWebView.last());
        // Core table rows keep their types: rec_id comes back as the number 0.
        assertTrue(phone.send(Phone.select("DT_1001", "", "", "")).startsWith("[{\"rec_id\":0,\"F_1\":\"none\""));
    }

    @Test
    public void aCoreTableMissingFromTheAppIsMadeFromTheCoresCopy() {
        StartTest.exec(app, "drop table DT_1035");
        // Even with DT_1035 dropped from the app file, selecting from it answers an empty array.
        assertEquals("[]", phone.send(Phone.select("DT_1035", "", "", "")));
    }

    @Test
    public void updateAndDelete() {
        phone.send(Phone.update("DT_3064", "update DT_3064 set F_3065='B' where rec_id=1", "update DT_3064 set F_3065='C' where rec_id=2"));
        // For delete the whereStatement holds the full statement; removing rows above 2 leaves B
        // and C.
        phone.send("{method:'delete',tableID:'DT_3064',whereStatement:'delete from DT_3064 where rec_id>2'}");
        assertEquals("B,C", column(app, "DT_3064", "F_3065"));
    }

    @Test
    public void aLinkedTableLivesInItsOwnFile() {
        // A DT_1001 row with id 3070 holds 'makeapp', the file name and the target table number,
        // mapping DT_3070 to DT_3002 of perc vault.
        phone.send(Phone.insert("DT_1001", "{F_171:'makeapp',F_172:'perc vault',F_173:'3002'}", "3070"));
        // The insert lands in that file after its one sample row, hence id 2.
        assertEquals("2", phone.send(Phone.insert("DT_3070", "{F_3002:'linked'}", "")));
        assertEquals("Sample perc,linked", column(new MyUtils().parPath + "perc vault.makeapp", "DT_3002", "F_3002"));
        assertEquals("[{\"rec_id\":\"2\",\"F_3002\":\"linked\",\"F_3003\":\"\"}]", phone.send(Phone.select("DT_3070", "rec_id=2", "", "")));
    }

    @Test
    public void summationRandomrecordAndTableimport() {
        makeTable();
        // Copies rows with rec_id above 1, F_3065 into F_3071 and rec_id*2 into F_3072, in random
        // order, capped at 3; the target numbers them 1 to 3.
        phone.send("{method:'tableimport',source:'3064',table:'3070',fields:[{field:'F_3071',value:'F_3065'},{field:'F_3072',value:'rec_id*2'}],"
                + "filter:'rec_id>1',randomize:true,maxRecords:'3'}");
        assertEquals("3", column(app, "DT_3070", "count(*)"));
        assertEquals("1,2,3", column(app, "DT_3070", "rec_id"));
        phone.send(Phone.update("DT_3070", "delete from DT_3070", "insert into DT_3070 values (1,'a',2),(2,'b',4),(3,'c',9)"));
        // Types 13 to 17 over 2, 4 and 9: sum 15, average 15 / 3 = 5, max 9, min 2, count 3.
        String[] expected = { "15", "5", "9", "2", "3" };
        for (int type = 13; type <= 17; type++)
            assertEquals("[{\"value\":\"" + expected[type - 13] + "\"}]", phone.send("{method:'summation',table:'3070',field:'3072',type:'" + type + "',filter:''}"));
        // With no row matching, the sum is 0, not empty.
        assertEquals("[{\"value\":\"0\"}]", phone.send("{method:'summation',table:'3070',field:'3072',type:'13',filter:'rec_id>5'}"));
        // Rows 2 and 3, with 4 and 9, pass this filter; the answer here is 2.
        assertEquals("[{\"value\":\"2\"}]", phone.send("{method:'randomrecord',table:'3070',filter:'F_3072>3'}"));

        // A summation without a type and an import without field mappings both answer empty, and
        // the import adds nothing.
        assertEquals("", phone.send("{method:'summation',table:'3070',field:'3072',filter:''}"));
        assertEquals("", phone.send("{method:'tableimport',source:'3064',table:'3070',filter:''}"));
        assertEquals("3", column(app, "DT_3070", "count(*)"));
    }

    @Test
    public void variablesAndClips() {
        // Setting a variable answers the stored value, with the quote removed from a'b.
        assertEquals("ab", phone.send("{method:'setvariable',getVar:'false',VariableName:'w',value:\"a'b\"}"));
        assertEquals("{\"w\":\"ab\"}", phone.send("{method:'setvariable',getVar:'true'}"));
        // Clip types pair up: 0 stores what 1 reads, 2 stores what 3 reads.
        phone.send("{method:'clips',cliptype:0,clipvalue:'obj'}");
        phone.send("{method:'clips',cliptype:2,clipvalue:'evt'}");
        assertEquals("obj", phone.send("{method:'clips',cliptype:1}"));
        assertEquals("evt", phone.send("{method:'clips',cliptype:3}"));
    }
}
