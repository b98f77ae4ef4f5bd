/*
 * Checks how the swap action turns the face-swap screen's result code and extras into the page's
 * callback, and what other actions answer. Each swap opens the screen through Phone. The test then
 * finishes it by hand with a chosen result, so that settle hands the result back.
 */
package com.sellerio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceSwapPluginTest {
    private final Phone phone = new Phone();

    @Test
    public void swapOpensTheScreenAndAnswersWithItsResult() throws Exception {
        phone.start();
        String params = "{\"folderName\":\"Swaps\"}";

        // The JSON-encoded URL escapes its slashes; true with status 1 is Cordova's success.
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin1',true,1,[\"file:\\/\\/\\/a.jpg\"],false);",
                swapAnswers(params, Activity.RESULT_OK, new Intent().putExtra("fileUrl", "file:///a.jpg")));
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin2',false,9,[\"cancelled\"],false);",
                swapAnswers(params, Activity.RESULT_CANCELED, null));
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin3',false,9,[\"boom\"],false);",
                swapAnswers(params, 2, new Intent().putExtra("errMsg", "boom")));
        // An empty errMsg falls back to a generic message, and code 7 falls back to Unknown error.
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin4',false,9,[\"Failed due to an error\"],false);",
                swapAnswers(params, 2, new Intent().putExtra("errMsg", "")));
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin5',false,9,[\"Unknown error\"],false);",
                swapAnswers(params, 7, null));
    }

    @Test
    public void swapWithoutParamsOpensTheScreenWithItsDefaults() throws Exception {
        phone.start();
        // Empty args still open the screen, and after grant its default image fails to load.
        phone.call("FaceSwapPlugin", "swap", "[]");
        phone.act("grant");

        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin1',false,9,[\"Image on given src was not found, or other image-related error occurred\"],false);",
                phone.last());
    }

    @Test
    public void otherActionIsInvalid() throws Exception {
        phone.start();
        phone.call("FaceSwapPlugin", "scan", "[{}]");

        // Status 7 is Cordova's invalid-action answer.
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin1',false,7,[\"Invalid action\"],false);",
                phone.last());
    }

    private String swapAnswers(String params, int resultCode, Intent data) {
        phone.call("FaceSwapPlugin", "swap", "[" + params + "]");
        assertTrue(phone.screen instanceof FaceSwapActivity);
        // The params object reaches the screen unchanged, as the params string extra.
        assertEquals(params, phone.screen.getIntent().getStringExtra("params"));
        phone.screen.setResult(resultCode, data);
        phone.screen.finish();
        phone.settle();
        return phone.last();
    }
}
