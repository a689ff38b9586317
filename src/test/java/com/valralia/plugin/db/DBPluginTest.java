/*
 * Drives DBPlugin through execute, as the bridge does, with the actions put, get and delete, whose
 * JSON arguments are a domain, a tid and then a key, an array of keys or records. Each test starts
 * a fresh app and takes the plug-in from the PluginManager, then compares the JSON text of each
 * answer. The tests fix how one key, an array of keys or no key is read and deleted, and that a
 * tid is kept apart from a longer tid. They also fix that stored data outlives a restart and that
 * a call made while the file is still opening is answered once it has opened.
 */
package com.valralia.plugin.db;

import static org.junit.Assert.assertEquals;

import com.valralia.business.App;
import com.valralia.business.Callback;
import com.valralia.business.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DBPluginTest {

    private ActivityController<MainActivity> app;
    private DBPlugin db;

    @Before
    public void startApp() throws Exception {
        app = App.start();
        db = App.plugin(app.get(), "DBPlugin");
    }

    /**
     * Waits up to ten seconds for the answer and fails the test unless it is a success.
     */
    private String call(String action, String args) throws Exception {
        Callback callback = new Callback();
        db.execute(action, new JSONArray(args), callback);
        return callback.answer();
    }

    /**
     * Same as call, but the answer must be an error; its message text is returned.
     */
    private String fails(String action, String args) throws Exception {
        Callback callback = new Callback();
        db.execute(action, new JSONArray(args), callback);
        return callback.failure();
    }

    @Test
    public void putStoresOneRecordOrAll() throws Exception {
        // A put of a single record answers with the value stored, and the number 42 reads back as
        // the string "42".
        assertEquals("\"42\"", call("put", "[\"ITEM\",\"t1\",{\"key\":\"price\",\"value\":42}]"));
        assertEquals("\"42\"", call("get", "[\"ITEM\",\"t1\",\"price\"]"));

        // An array of records answers OK, and a get with an array of keys answers the values in
        // the keys' order, with null for zz, which was never stored.
        assertEquals("\"OK\"", call("put", "[\"SALE\",\"t2\",[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"}]]"));
        assertEquals("[\"2\",\"1\",null]", call("get", "[\"SALE\",\"t2\",[\"b\",\"a\",\"zz\"]]"));
    }

    @Test
    public void getAnswersOneValueValuesInKeyOrderOrAllOfTheTid() throws Exception {
        call("put", "[\"SALE\",\"t2\",[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"}]]");
        // A second tid under the same domain, whose entry must not show up in t2's answers.
        call("put", "[\"SALE\",\"t3\",{\"key\":\"a\",\"value\":\"other tid\"}]");

        assertEquals("\"1\"", call("get", "[\"SALE\",\"t2\",\"a\"]"));
        // Answers for a whole tid are sorted before they are compared, so the test does not depend
        // on the order they come in.
        assertEquals("[\"1\",\"2\"]", sorted(call("get", "[\"SALE\",\"t2\"]")));
        // A JSON null or the key "null" in any case reads every entry of the tid too.
        assertEquals("[\"1\",\"2\"]", sorted(call("get", "[\"SALE\",\"t2\",null]")));
        assertEquals("[\"1\",\"2\"]", sorted(call("get", "[\"SALE\",\"t2\",\"NULL\"]")));
        // A key never stored answers null.
        assertEquals("null", call("get", "[\"SALE\",\"t2\",\"zz\"]"));
    }

    @Test
    public void deleteRemovesOneKeyAnArrayOfKeysOrAllOfTheTid() throws Exception {
        // Four keys, so that each form of delete can be seen removing only its own keys.
        call("put", "[\"SALE\",\"t2\",[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"},"
                + "{\"key\":\"c\",\"value\":\"3\"},{\"key\":\"d\",\"value\":\"4\"}]]");
        // Another tid in the same domain, which no delete on t2 may reach.
        call("put", "[\"SALE\",\"t3\",{\"key\":\"a\",\"value\":\"kept\"}]");

        call("delete", "[\"SALE\",\"t2\",\"a\"]");
        // The deleted key a now reads as null in its slot of the array answer, while b is left.
        assertEquals("[null,\"2\"]", call("get", "[\"SALE\",\"t2\",[\"a\",\"b\"]]"));

        call("delete", "[\"SALE\",\"t2\",[\"b\",\"c\"]]");
        // Once b and c are gone too, only d's value 4 is left under t2.
        assertEquals("[\"4\"]", call("get", "[\"SALE\",\"t2\"]"));

        call("put", "[\"SALE\",\"t2\",[{\"key\":\"e\",\"value\":\"5\"},{\"key\":\"f\",\"value\":\"6\"}]]");
        // A delete with no key empties the whole tid, including e and f added just before it.
        call("delete", "[\"SALE\",\"t2\"]");
        assertEquals("[]", call("get", "[\"SALE\",\"t2\"]"));
        assertEquals("[\"kept\"]", call("get", "[\"SALE\",\"t3\"]"));
    }

    @Test
    public void dataSurvivesARestartOfTheApp() throws Exception {
        call("put", "[\"CUSTOMER\",\"c1\",{\"key\":\"name\",\"value\":\"Ada\"}]");

        // The activity is torn down and a new one is started, so the plug-in below is a new
        // instance and the value can only come from what the first one left behind.
        app.pause().stop().destroy();
        app = App.start();
        db = App.plugin(app.get(), "DBPlugin");

        assertEquals("\"Ada\"", call("get", "[\"CUSTOMER\",\"c1\",\"name\"]"));
    }

    @Test
    public void aCallThatComesBeforeTheFileHasOpenedIsAnsweredOnceItHas() throws Exception {
        // A value is stored first, then the app is torn down, so the plug-in made below opens a
        // file that already holds it.
        call("put", "[\"ITEM\",\"t1\",{\"key\":\"price\",\"value\":42}]");
        app.pause().stop().destroy();
        // Cordova's pool, on which the file takes half a second to open.
        ExecutorService slowToOpen = new ThreadPoolExecutor(0, 8, 1, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            private boolean first = true;

            @Override
            public void execute(Runnable task) {
                // Only the first task handed to the pool is wrapped with the 500 ms sleep; first
                // is a plain field that is cleared after the first submission.
                super.execute(!first ? task : () -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    task.run();
                });
                first = false;
            }
        };
        db = new DBPlugin();
        // privateInitialize runs the plug-in's setup as Cordova would, but with the slow pool and
        // with no web view or preferences.
        db.privateInitialize("DBPlugin", new CordovaInterfaceImpl(app.get(), slowToOpen), null, null);

        // The get is issued while the file may still be opening; answer waits up to ten seconds,
        // so the test passes only if the call is held and answered after the open, not failed or
        // dropped.
        assertEquals("\"42\"", call("get", "[\"ITEM\",\"t1\",\"price\"]"));
        // This plug-in was made outside the activity's PluginManager, so it is destroyed here by
        // hand.
        db.onDestroy();
    }

    @Test
    public void aTidsEntriesAreItsOwnAndNotThoseOfALongerTid() throws Exception {
        // t1 is a prefix of t10; reading and deleting t1 must reach only t1's own entry.
        call("put", "[\"SALE\",\"t1\",{\"key\":\"a\",\"value\":\"1\"}]");
        call("put", "[\"SALE\",\"t10\",{\"key\":\"a\",\"value\":\"10\"}]");

        assertEquals("[\"1\"]", call("get", "[\"SALE\",\"t1\"]"));
        call("delete", "[\"SALE\",\"t1\"]");
        assertEquals("[\"10\"]", call("get", "[\"SALE\",\"t10\"]"));
    }

    @Test
    public void aRecordWithoutValueStoresNothingAndIsAnswered() throws Exception {
        // A record without a value answers an empty string and stores nothing; inside an array the
        // other records are still stored and the put answers OK.
        assertEquals("\"\"", call("put", "[\"ITEM\",\"t1\",{\"key\":\"k\"}]"));
        assertEquals("\"OK\"", call("put", "[\"ITEM\",\"t1\",[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\"}]]"));
        // k and b were never stored, so they read as null, while a reads back as 1.
        assertEquals("[null,\"1\",null]", call("get", "[\"ITEM\",\"t1\",[\"k\",\"a\",\"b\"]]"));
    }

    @Test
    public void aRecordWithoutKeyIsNotSaved() throws Exception {
        // A record without a key, a string where a record belongs, or one such string inside an
        // array all answer the error ERR_OFFLINE_DB_SAVE.
        assertEquals("ERR_OFFLINE_DB_SAVE", fails("put", "[\"ITEM\",\"t1\",{\"value\":1}]"));
        assertEquals("ERR_OFFLINE_DB_SAVE", fails("put", "[\"ITEM\",\"t1\",\"not a record\"]"));
        assertEquals("ERR_OFFLINE_DB_SAVE", fails("put", "[\"ITEM\",\"t1\",[{\"key\":\"a\",\"value\":\"1\"},\"not a record\"]]"));
    }

    @Test
    public void aRejectedDomainOrTidStoresNothing() throws Exception {
        // Put to the domain NOPE still answers 1 but stores nothing: a get of one key answers an
        // empty string, and the forms for a whole tid or an array of keys answer an empty array.
        assertEquals("\"1\"", call("put", "[\"NOPE\",\"t1\",{\"key\":\"k\",\"value\":1}]"));
        assertEquals("\"\"", call("get", "[\"NOPE\",\"t1\",\"k\"]"));
        assertEquals("[]", call("get", "[\"NOPE\",\"t1\"]"));
        assertEquals("[]", call("get", "[\"NOPE\",\"t1\",[\"k\"]]"));
        // An empty array of keys answers an empty array, even for a domain that is accepted.
        assertEquals("[]", call("get", "[\"ITEM\",\"t1\",[]]"));

        // A tid of one space is handled like the rejected domain: put answers 1 and the tid reads
        // back empty.
        assertEquals("\"1\"", call("put", "[\"ITEM\",\" \",{\"key\":\"k\",\"value\":1}]"));
        assertEquals("[]", call("get", "[\"ITEM\",\" \"]"));
    }

    /**
     * Reads every entry as a string, sorts them and writes them back as a JSON array, so two
     * answers for a whole tid compare equal whatever order their entries came in.
     */
    private static String sorted(String jsonArray) throws Exception {
        JSONArray array = new JSONArray(jsonArray);
        java.util.List<String> values = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        java.util.Collections.sort(values);
        return new JSONArray(values).toString();
    }
}
