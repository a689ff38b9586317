/*
 * Tests the payment terminal plug-in against MasterAppService, whose binder Robolectric's
 * application shadow hands to a bindService with the terminal's action and package. Each request
 * goes through execute("bindService") on a bridge thread of its own, while the test pumps the main
 * looper, where the binding and the service run, until the Callback holds an answer. The tests
 * check that each request gets the service's reply to that request, that an unbindable action
 * answers SERVICE_ERROR, that a call without a request throws, and that getDeviceInfo answers the
 * manufacturer.
 */
package com.valralia.plugin.pinelabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pinelabs.masterapp.MasterAppService;
import com.valralia.business.App;
import com.valralia.business.Callback;
import com.valralia.business.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PinelabsPluginTest {

    private MainActivity activity;
    private PinelabsPlugin pinelabs;

    @Before
    public void startApp() throws Exception {
        activity = App.start().get();
        pinelabs = App.plugin(activity, "PinelabsPlugin");
    }

    /** The terminal's service installed on the device, bound as Android binds it. */
    private static void installMasterApp() {
        Intent intent = new Intent("com.pinelabs.masterapp.SERVER").setPackage("com.pinelabs.masterapp");
        // Robolectric gives this binder to a bindService whose intent matches this action and
        // package, and reports the given component as the one connected.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.pinelabs.masterapp", MasterAppService.class.getName()),
                Robolectric.setupService(MasterAppService.class).onBind(intent));
    }

    /**
     * Calls bindService as Cordova's bridge does, on a thread of its own with a Looper, while the
     * main looper runs the binding and the service.
     */
    private Callback send(JSONObject request) throws Exception {
        // A HandlerThread has its own Looper, like the thread Cordova's bridge calls plug-ins on.
        HandlerThread bridge = new HandlerThread("bridge");
        bridge.start();
        Callback callback = new Callback();
        // The call is posted to the bridge thread, so the main looper stays free for the loop
        // below to pump.
        new Handler(bridge.getLooper()).post(() -> {
            try {
                pinelabs.execute("bindService", new JSONArray().put(request), callback);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        // Up to 1000 rounds of 10 ms, about ten seconds: each round runs what is queued on the
        // main looper, where the connection and the service's work arrive, until the callback has
        // an answer.
        for (int i = 0; i < 1000 && !callback.answered(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The bridge thread is quit whether an answer came or not; the caller's answer or failure
        // then waits ten seconds more and fails the test if none did.
        bridge.quit();
        return callback;
    }

    private String bindService(JSONObject request) throws Exception {
        // The answer is a JSON string literal; wrapping it in brackets parses it as a one-element
        // array, and getString takes out the unquoted reply.
        return new JSONArray("[" + send(request).answer() + "]").getString(0);
    }

    private static JSONObject request(String applicationId, String billingRef) throws JSONException {
        return new JSONObject()
                .put("Header", new JSONObject().put("ApplicationId", applicationId).put("UserId", "u1")
                        .put("MethodId", "1001").put("VersionNo", "1.0"))
                .put("Detail", new JSONObject().put("BillingRefNo", billingRef).put("PaymentAmount", 1500));
    }

    @Test
    public void aRequestGetsTheTerminalServicesReply() throws Exception {
        installMasterApp();

        // Two requests in a row check that the service is reached again and answers the second
        // request, not the first.
        JSONObject first = new JSONObject(bindService(request("A1", "B-7")));
        JSONObject second = new JSONObject(bindService(request("A2", "B-8")));

        // The reply's Header must equal the request's, compared as text, so key order counts as
        // well.
        assertEquals(request("A1", "B-7").getJSONObject("Header").toString(), first.getJSONObject("Header").toString());
        assertEquals("A2", second.getJSONObject("Header").getString("ApplicationId"));
        assertEquals("NOT APPROVED", first.getJSONObject("Response").getString("ResponseMsg"));
    }

    @Test
    public void withoutTheTerminalsServiceARequestIsAnsweredWithAnError() throws Exception {
        // With the action declared unbindable, bindService for it fails and the call must be
        // answered with an error rather than left waiting.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.pinelabs.masterapp.SERVER");

        assertTrue(send(request("A1", "B-7")).failure().startsWith("SERVICE_ERROR"));
    }

    @Test
    public void bindServiceWithoutARequestThrows() {
        // An empty argument array makes execute throw JSONException to its caller instead of
        // answering the callback.
        assertThrows(JSONException.class, () -> pinelabs.execute("bindService", new JSONArray(), new Callback()));
    }

    @Test
    public void getDeviceInfoAnswersTheMaker() throws Exception {
        // ShadowBuild sets Build.MANUFACTURER for this test only; the answer is that value as a
        // JSON string.
        ShadowBuild.setManufacturer("Terminal Maker");
        Callback callback = new Callback();

        // execute returns true for an action it handles.
        assertTrue(pinelabs.execute("getDeviceInfo", new JSONArray(), callback));
        assertEquals("\"Terminal Maker\"", callback.answer());
    }
}
