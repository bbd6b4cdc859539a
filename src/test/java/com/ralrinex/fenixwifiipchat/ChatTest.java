/*
 * Drives a server activity and a client activity through a real socket chat inside Robolectric,
 * reaching each one as a user would: through Init's server or client tab, whose started intent is
 * then handed to the chat activity. setUp fakes the Wi-Fi DHCP address and picks one free port
 * that both sides of every test share. await polls a condition while draining the main looper, so
 * work posted from socket threads reaches the views. The other helpers build on await to wait for
 * status text, chat rows, cleared inputs and the disconnected state. The tests combine them to
 * check sending both ways, refusal of blank messages, the exit word, freeing of sockets, refused
 * connections and the Wi-Fi-off alert.
 */
package com.ralrinex.fenixwifiipchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

/** Jobs 6-8: a HomeScreen and a HomeScreenClient chatting over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Shadowed Wi-Fi service; wifiOffShowsAlertAndOpensNothing turns it off before any activity is
     * built.
     */
    private WifiManager wifi;
    /**
     * Picked fresh in setUp; every tab intent, every status prefix and the final rebind in
     * leavingOrDroppingFreesSocketsAndPort use this same number.
     */
    private int port;

    /**
     * Runs before each test, so every test starts with new DHCP info and a new port.
     */
    @Before
    public void setUp() throws Exception {
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Binding port 0 lets the OS pick a free port, and the try closes the socket at once so
        // the server activity can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so runnables posted by socket
     * threads run on the UI thread, and the 10 ms sleep gives those threads time to work. The
     * final assert checks once more, so a timeout fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Matches by prefix because status texts go on past the part the test knows, such as the
     * address after "Conectado ao servidor: ".
     */
    private static void awaitText(Activity a, int id, String prefix) throws InterruptedException {
        TextView view = a.findViewById(id);
        await(() -> view.getText().toString().startsWith(prefix));
    }

    /** The intent that a tab of Init builds: the client tab when ip is given, else the server tab. */
    private Intent fromTab(String ip) {
        // A new Init on every call, so the tab choice and fields of one call never carry into the
        // next.
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        // A non-null ip opens the client tab and null opens the server tab. The idle lets the
        // fragment transaction finish so the tab's views exist before findViewById.
        shadowOf(init).clickMenuItem(ip != null ? R.id.menu_client : R.id.menu_server);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the client tab has an ip field; both tabs get the shared port.
        if (ip != null) ((EditText) init.findViewById(R.id.edit_client_ip)).setText(ip);
        ((EditText) init.findViewById(ip != null ? R.id.edit_client_port : R.id.edit_server_port))
                .setText(String.valueOf(port));
        init.findViewById(ip != null ? R.id.button_connect_client : R.id.button_server_up).performClick();
        // The shadow records the intent instead of starting anything; server() and client() pass
        // it to buildActivity, so the activities read the extras Init put there.
        return shadowOf(init).getNextStartedActivity();
    }

    private HomeScreen server() {
        return Robolectric.buildActivity(HomeScreen.class, fromTab(null)).setup().get();
    }

    private HomeScreenClient client() {
        return Robolectric.buildActivity(HomeScreenClient.class, fromTab("127.0.0.1")).setup().get();
    }

    /**
     * Order matters: the client is built only after the server reports it is listening, otherwise
     * the connection is refused as in refusedConnectionShowsDisconnected. Both sides must then
     * report the connection before any message is sent.
     */
    private HomeScreenClient connect(HomeScreen server) throws InterruptedException {
        awaitText(server, R.id.text_status, "Aguardando conexão na porta " + port);
        HomeScreenClient client = client();
        awaitText(client, R.id.text_status_cli, "Status: Conectado ao servidor: ");
        awaitText(server, R.id.text_status, "Status: Conectado com o cliente: ");
        return client;
    }

    /**
     * Only fills the field and clicks; it does not wait, so callers follow it with awaitRow or
     * awaitCleared.
     */
    private static void send(Activity a, int edit, int button, String text) {
        ((EditText) a.findViewById(edit)).setText(text);
        a.findViewById(button).performClick();
    }

    /** Waits for the newest row and checks it: avatar, name and text (AdapterChat). */
    private static void awaitRow(Activity a, int list, String name, String text)
            throws InterruptedException {
        ListView listView = a.findViewById(list);
        // Only the newest row is checked because each send appends one row; n == 0 returns false
        // rather than asking for row -1.
        await(() -> {
            int n = listView.getAdapter().getCount();
            if (n == 0) return false;
            // A null convertView makes the adapter build a fresh row, so the check does not depend
            // on views the ListView recycles.
            View row = listView.getAdapter().getView(n - 1, null, listView);
            return name.equals(((TextView) row.findViewById(R.id.text_name)).getText().toString())
                    && text.equals(((TextView) row.findViewById(R.id.text_msg_content)).getText().toString());
        });
        // Fetches the newest row again after the wait so the avatar is asserted once rather than
        // polled.
        View row = listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
        ImageView avatar = row.findViewById(R.id.image_avatar);
        // getCreatedFromResId gives the drawable resource the image was built from, so every row,
        // the sender's own or the peer's, must use R.drawable.avatar.
        assertEquals(R.drawable.avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    private static void awaitCleared(Activity a, int edit) throws InterruptedException {
        EditText field = a.findViewById(edit);
        // The input empties only once a send has gone through, so this marks the end of the send.
        await(() -> field.getText().length() == 0);
    }

    /**
     * Ended means the status reads "Desconectado" and the chat list is empty; the list is checked
     * only after the status.
     */
    private static void awaitEnded(Activity a, int status, int list) throws InterruptedException {
        awaitText(a, status, "Status: Desconectado");
        await(() -> ((ListView) a.findViewById(list)).getAdapter().getCount() == 0);
    }

    @Test
    public void chatBothWaysEndedByServer() throws Exception {
        HomeScreen server = server();
        assertEquals("Seu IP é 127.0.0.1",
                ((TextView) server.findViewById(R.id.text_your_ip)).getText().toString());
        HomeScreenClient client = connect(server);

        // Accented text checks that non-ASCII characters survive the trip over the socket.
        send(client, R.id.edit_message_cli, R.id.button_msg_send_cli, "Olá, servidor! ação");
        // The rows' lists change only on the UI thread, in step with the ListView.
        Thread.sleep(300);
        // Zero rows on both sides, the sender's own included, shows that rows appear only once
        // awaitRow idles the looper.
        assertEquals(0, ((ListView) server.findViewById(R.id.list_chat)).getAdapter().getCount());
        assertEquals(0, ((ListView) client.findViewById(R.id.list_chat_cli)).getAdapter().getCount());
        // One message gets a label for each side: "Parceiro" on the receiving side and "Você" on
        // the sending side.
        awaitRow(server, R.id.list_chat, "Parceiro", "Olá, servidor! ação");
        awaitRow(client, R.id.list_chat_cli, "Você", "Olá, servidor! ação");
        awaitCleared(client, R.id.edit_message_cli);

        // The em dash checks non-ASCII text in the server-to-client direction.
        send(server, R.id.edit_message, R.id.button_msg_send, "Oi, cliente — tudo bem?");
        awaitRow(client, R.id.list_chat_cli, "Parceiro", "Oi, cliente — tudo bem?");
        awaitRow(server, R.id.list_chat, "Você", "Oi, cliente — tudo bem?");
        awaitCleared(server, R.id.edit_message);
        // A second client message after the server's reply checks that the connection stays usable
        // in both directions.
        send(client, R.id.edit_message_cli, R.id.button_msg_send_cli, "Segunda linha");
        awaitRow(server, R.id.list_chat, "Parceiro", "Segunda linha");

        // "Exit" from the server ends both sides; the next test sends "EXIT" from the client, so
        // the word is matched in both cases.
        send(server, R.id.edit_message, R.id.button_msg_send, "Exit");
        awaitEnded(server, R.id.text_status, R.id.list_chat);
        awaitEnded(client, R.id.text_status_cli, R.id.list_chat_cli);
    }

    @Test
    public void clientExitEndsBothAndEmptyMessageIsNotSent() throws Exception {
        HomeScreen server = server();
        HomeScreenClient client = connect(server);

        // Reset before each blank send so the awaited toast can only come from that send.
        ShadowToast.reset();
        send(client, R.id.edit_message_cli, R.id.button_msg_send_cli, "");
        await(() -> "Você não pode enviar mensagem em branco".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        send(server, R.id.edit_message, R.id.button_msg_send, "");
        await(() -> "Você não pode enviar mensagem em branco".equals(ShadowToast.getTextOfLatestToast()));

        // The blank sends crossed nothing: the next line is the only row on either side.
        send(client, R.id.edit_message_cli, R.id.button_msg_send_cli, "depois");
        awaitRow(server, R.id.list_chat, "Parceiro", "depois");
        awaitCleared(client, R.id.edit_message_cli);
        // Exactly one row each: the blank sends added nothing locally and delivered nothing to the
        // peer.
        assertEquals(1, ((ListView) server.findViewById(R.id.list_chat)).getAdapter().getCount());
        assertEquals(1, ((ListView) client.findViewById(R.id.list_chat_cli)).getAdapter().getCount());

        // Here the client quits, so it is checked first and the server must follow.
        send(client, R.id.edit_message_cli, R.id.button_msg_send_cli, "EXIT");
        awaitEnded(client, R.id.text_status_cli, R.id.list_chat_cli);
        awaitEnded(server, R.id.text_status, R.id.list_chat);
    }

    @Test
    public void leavingOrDroppingFreesSocketsAndPort() throws Exception {
        // A controller is kept so the activity can be destroyed. Destroying it must release the
        // listening socket, or the second server could not listen on the same port and would never
        // show "Aguardando".
        ActivityController<HomeScreen> first = Robolectric.buildActivity(HomeScreen.class, fromTab(null)).setup();
        awaitText(first.get(), R.id.text_status, "Aguardando conexão na porta " + port);
        first.destroy();
        HomeScreen server = server();
        awaitText(server, R.id.text_status, "Aguardando conexão na porta " + port);
        ActivityController<HomeScreenClient> client =
                Robolectric.buildActivity(HomeScreenClient.class, fromTab("127.0.0.1")).setup();
        awaitText(server, R.id.text_status, "Status: Conectado com o cliente: ");
        // Destroying the client must close its socket so the server sees the drop and reports
        // "Desconectado".
        client.destroy();
        awaitText(server, R.id.text_status, "Status: Desconectado");
        // Throws if the server activity still holds the port after its client dropped.
        new ServerSocket(port).close();
    }

    @Test
    public void refusedConnectionShowsDisconnected() throws Exception {
        // No server is started, so the connect to the free port is refused and the client shows
        // "Desconectado".
        HomeScreenClient client = client();
        awaitText(client, R.id.text_status_cli, "Status: Desconectado");
    }

    @Test
    public void wifiOffShowsAlertAndOpensNothing() throws Exception {
        wifi.setWifiEnabled(false);
        // The test holds the port itself: a listening server could not bind it, and a connecting
        // client would show up as an accepted connection on peer.
        try (ServerSocket peer = new ServerSocket(port)) {
            // HomeScreen could not bind this port if it listened: with Wi-Fi off it doesn't try.
            HomeScreen server = server();
            assertAlert();
            HomeScreenClient client = client();
            assertAlert();
            // A 300 ms accept timeout; SocketTimeoutException is the passing outcome, meaning no
            // client connected.
            peer.setSoTimeout(300);
            try {
                peer.accept().close();
                throw new AssertionError("the client connected with Wi-Fi off");
            } catch (SocketTimeoutException expected) {
            }
            // Idling runs any posted status update; both status texts must stay empty, so neither
            // activity touched the network.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", ((TextView) server.findViewById(R.id.text_status)).getText().toString());
            assertEquals("", ((TextView) client.findViewById(R.id.text_status_cli)).getText().toString());
        }
    }

    /**
     * Checks and dismisses the newest dialog; this title is "Alerta", unlike the "Atenção" alert
     * that Init shows in InitTest.
     */
    private static void assertAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Alerta", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.dismiss();
    }
}
