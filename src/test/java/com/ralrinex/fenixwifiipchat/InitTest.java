/*
 * Checks the launcher activity Init and its tabs under Robolectric. start resolves the launch
 * intent from the package manager and builds Init from it; fragment reads whichever fragment fills
 * R.id.frame_layout; tab clicks a menu item and idles the main looper so the fragment transaction
 * has run. The tests use these helpers to check the first fragment, the Wi-Fi-off alert, tab
 * switching across recreation, the more-apps page, and the input checks that guard the intents to
 * HomeScreenClient and HomeScreen.
 */
package com.ralrinex.fenixwifiipchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5: the launcher, its options menu and the client and server tabs. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * Asserts that the manifest's launcher is Init before building it, so a change of launcher
     * activity fails here first; the idle lets posted work such as the first fragment commit
     * finish.
     */
    private Init start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Init.class.getName(), launch.getComponent().getClassName());
        Init init = Robolectric.buildActivity(Init.class, launch).setup().get();
        shadowOf(init.getMainLooper()).idle();
        return init;
    }

    /**
     * Uses the platform getFragmentManager, so the tabs must be added through that manager for
     * these checks to find them.
     */
    private Object fragment(Init init) {
        return init.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private Init tab(int item) {
        Init init = start();
        shadowOf(init).clickMenuItem(item);
        shadowOf(init.getMainLooper()).idle();
        return init;
    }

    @Test
    public void startShowsFragInitWithoutAlert() {
        // A null latest dialog shows that no alert appears in the default Wi-Fi state.
        assertTrue(fragment(start()) instanceof FragInit);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wifiOffShowsAlertAndMenuStillWorks() {
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Init init = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The alert is the AndroidX AlertDialog titled "Atenção", and FragInit still loads beneath
        // it.
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing());
        assertEquals("Atenção", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(fragment(init) instanceof FragInit);
        // After the alert is cancelled the menu must still switch tabs.
        dialog.cancel();
        shadowOf(init).clickMenuItem(R.id.menu_server);
        shadowOf(init.getMainLooper()).idle();
        assertTrue(fragment(init) instanceof FragServer);
    }

    @Test
    public void menuSwitchesTabs() {
        Init init = tab(R.id.menu_client);
        assertTrue(fragment(init) instanceof FragClient);
        shadowOf(init).clickMenuItem(R.id.menu_server);
        shadowOf(init.getMainLooper()).idle();
        assertTrue(fragment(init) instanceof FragServer);
    }

    @Test
    public void chosenTabSurvivesRecreate() {
        ActivityController<Init> controller = Robolectric.buildActivity(Init.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_server);
        shadowOf(controller.get().getMainLooper()).idle();
        // recreate destroys and rebuilds the activity with its saved state; FragServer afterwards
        // means the chosen tab is restored instead of falling back to FragInit.
        controller.recreate();
        shadowOf(controller.get().getMainLooper()).idle();
        assertTrue(fragment(controller.get()) instanceof FragServer);
    }

    @Test
    public void moreAppsOpensPage() {
        Intent page = shadowOf(tab(R.id.menu_more_apps)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://apps.example/aplicativos", page.getDataString());
    }

    /**
     * Resets toasts first so the asserted text comes from this click, then asserts that no chat
     * activity was started.
     */
    private static void assertClientRefused(Init init, String ip, String port) {
        ((EditText) init.findViewById(R.id.edit_client_ip)).setText(ip);
        ((EditText) init.findViewById(R.id.edit_client_port)).setText(port);
        ShadowToast.reset();
        init.findViewById(R.id.button_connect_client).performClick();
        assertEquals("O ip e a porta não podem estar vazios", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(init).getNextStartedActivity());
    }

    @Test
    public void clientTabNeedsIpAndPortThenOpensChat() {
        Init init = tab(R.id.menu_client);
        assertClientRefused(init, "10.0.0.5", "");
        assertClientRefused(init, "", "5000");
        // A port too large for an int is refused with the same message instead of crashing.
        assertClientRefused(init, "10.0.0.5", "99999999999");

        ((EditText) init.findViewById(R.id.edit_client_port)).setText("5000");
        init.findViewById(R.id.button_connect_client).performClick();
        Intent chat = shadowOf(init).getNextStartedActivity();
        assertEquals(HomeScreenClient.class.getName(), chat.getComponent().getClassName());
        assertEquals("10.0.0.5", chat.getStringExtra("ip"));
        // The port travels as an int extra and the ip as a string extra.
        assertEquals(5000, chat.getIntExtra("port", 0));
        // Init finishes itself once the chat starts.
        assertTrue(init.isFinishing());
    }

    @Test
    public void serverTabOpensChatOnPort() {
        Init init = tab(R.id.menu_server);
        // An empty server port gets its own message, different from the client tab's.
        init.findViewById(R.id.button_server_up).performClick();
        assertEquals("Informe uma porta válida", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(init).getNextStartedActivity());
        ((EditText) init.findViewById(R.id.edit_server_port)).setText("5000");
        init.findViewById(R.id.button_server_up).performClick();
        Intent chat = shadowOf(init).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(5000, chat.getIntExtra("port", 0));
        assertTrue(init.isFinishing());
    }
}
