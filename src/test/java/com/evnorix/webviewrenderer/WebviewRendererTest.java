/*
 * Calls the WebviewRenderer plugin through Phone as the page would, then reads the web view's
 * layer type and each queued callback. Mixed-case action names such as SETMODEHW still work, and a
 * mode call before init changes neither the layer type nor the printed lines.
 */
package com.evnorix.webviewrenderer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewRendererTest {
    /**
     * JUnit builds a new test object for each method, so each test gets its own phone and call
     * counter.
     */
    private final Phone phone = new Phone();

    @Test
    public void afterInitEachModeSetsTheLayerTypeAndAnswersSuccess() throws Exception {
        phone.start();
        phone.call("WebviewRenderer", "init", "[]");
        View webView = phone.appView.getView();
        // A callback id is the service name plus the count of calls from 1, so init answers as
        // WebviewRenderer1; true with status 1 is Cordova's OK.
        assertEquals("callback cordova.callbackFromNative('WebviewRenderer1',true,1,[\"OK\"],false);", phone.last());

        phone.call("WebviewRenderer", "setModeSw", "[]");
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        assertEquals("callback cordova.callbackFromNative('WebviewRenderer2',true,1,[\"OK\"],false);", phone.last());

        phone.call("WebviewRenderer", "SETMODEHW", "[]");
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());

        phone.call("WebviewRenderer", "setmodenone", "[]");
        assertEquals(View.LAYER_TYPE_NONE, webView.getLayerType());
        assertEquals("callback cordova.callbackFromNative('WebviewRenderer4',true,1,[\"OK\"],false);", phone.last());
    }

    @Test
    public void modeBeforeInitAnswersNothing() throws Exception {
        phone.start();
        int printed = phone.printed.size();

        phone.call("WebviewRenderer", "setModeSw", "[]");

        assertEquals(View.LAYER_TYPE_NONE, phone.appView.getView().getLayerType());
        assertEquals(printed, phone.printed.size());
    }
}
