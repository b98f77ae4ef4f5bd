/*
 * Starts the app through Phone as the launcher would, then checks three things: MainActivity
 * opens, its Cordova web view is on the bundled index page, and each plugin is found under its
 * service name as the expected class.
 */
package com.evnorix.topfest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnorix.webviewrenderer.WebviewRenderer;
import com.sellerio.cordova.FaceSwapPlugin;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsTheAppWithItsPluginsAndLaunchPage() throws Exception {
        Phone phone = new Phone();
        phone.start();

        assertTrue(phone.main instanceof MainActivity);
        assertEquals("file:///android_asset/www/index.html", phone.appView.getUrl());
        assertTrue(phone.appView.getPluginManager().getPlugin("FaceSwapPlugin") instanceof FaceSwapPlugin);
        assertTrue(phone.appView.getPluginManager().getPlugin("WebviewRenderer") instanceof WebviewRenderer);
    }
}
