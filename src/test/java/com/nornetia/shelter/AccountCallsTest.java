/*
 * Tests of MainActivity's account calls beyond plain login and pay: QR scans, the agreement links,
 * phone binding, kick-off, area tickets, the area and product lists, an unreachable platform and
 * SDK teardown. Each test starts from AppHarness.launch, which drops any kept login and clears
 * UnityPlayer.messages. The game's answers are then read back by method name with awaitMessage,
 * which idles the main looper until the message arrives. An answer is one string whose fields are
 * joined by "&", so the tests split it and check fields by index.
 */
package com.nornetia.shelter;

import static com.nornetia.shelter.AppHarness.awaitMessage;
import static com.nornetia.shelter.AppHarness.idle;
import static com.nornetia.shelter.AppHarness.launch;
import static com.nornetia.shelter.AppHarness.login;
import static com.nornetia.shelter.AppHarness.message;
import static com.nornetia.shelter.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ghomesdk.gameplus.dialog.AgreementDialog;
import com.unity3d.player.UnityPlayer;
import com.velrizo.sdk.common.DomainSettings;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.PlatformServer;
import standin.QRScanActivity;

@RunWith(AppTestRunner.class)
public class AccountCallsTest {

    /** The scan as Android runs it: the scanner activity started for a result, its result handed back. */
    private static void scan(MainActivity activity, String cameraSees) {
        // The static cameraSees is what the scanner reports. The null used by the cancelled-scan
        // test makes it end without a scan.
        QRScanActivity.cameraSees = cameraSees;
        activity.ScanQRCode();
        // ScanQRCode must have started an activity for a result. If it started none, this is null
        // and the next line fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only create() is run on the scanner; its result code and intent are read straight after
        // it.
        Activity scanner = Robolectric.buildActivity(QRScanActivity.class, started.intent).create().get();
        // Hands the scanner's result back to MainActivity, as Android would after the scanner
        // finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * The dialog's page is taken as the first child of its content view, cast to WebView. Its
     * shadow reports the last URL it loaded.
     */
    private static String webPageOf(Dialog dialog) {
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void scannedLoginAndPayCodesReachTheGame() throws Exception {
        MainActivity activity = launch();
        // In a login answer, field 3 is the user id.
        String userId = login(activity).split("&")[3];
        scan(activity, "login:pc-session-1");
        String[] answer = awaitMessage("loginresultcallback").split("&");
        assertEquals("-10869637", answer[0]);
        // Field 2 of the scan-login answer is a 32-character ticket, and field 3 must match the
        // user id of the login made first.
        assertEquals(32, answer[2].length());
        assertEquals(userId, answer[3]);

        // The order is placed first so that order-9 is known before its code is scanned. Its own
        // pay answer is then awaited and cleared, because message returns the first match and
        // would otherwise return the earlier answer.
        activity.GHomePay("order-9", "1", "gem_60", "", "");
        awaitMessage("payresultcallback");
        UnityPlayer.messages.clear();
        scan(activity, "pay:order-9");
        assertEquals("-10869638&扫码支付&order-9&1", awaitMessage("payresultcallback"));
    }

    @Test
    public void otherScannedTextAndCancelledScansAreOnlyLogged() throws Exception {
        MainActivity activity = launch();
        login(activity);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured because these scans send the game nothing and only print. The finally
        // block puts System.out back even if an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            scan(activity, "pay:no-such-order");
            // Polls the captured output, for up to the harness's 20 seconds, until the scanned
            // text is printed.
            waitFor(() -> printed.toString().contains("qrdata=pay:no-such-order"));
            scan(activity, null);
            idle();
            assertTrue(printed.toString().contains("QR scan canceled"));
        } finally {
            System.setOut(out);
        }
        // Neither the unknown order nor the cancelled scan may send any message to the game.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void agreementLinksInTheLoginDialogOpenTheirPages() throws Exception {
        MainActivity activity = launch();
        Dialog login = AppHarness.openLoginDialog(activity);
        TextView agreement = login.findViewById(R.id.tv_agreement);
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.getText().length(), ClickableSpan.class);
        // The agreement text must carry exactly two links: the first opens the service page, the
        // second the privacy page.
        assertEquals(2, links.length);
        links[0].onClick(agreement);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        assertEquals("https://agreement.example/agreement/service.html", webPageOf(ShadowDialog.getLatestDialog()));
        links[1].onClick(agreement);
        assertEquals("https://agreement.example/agreement/privacy.html", webPageOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void bindPhoneOpensThePlatformPageAndReportsWhenClosed() throws Exception {
        MainActivity activity = launch();
        activity.BindPhone();
        // Before any login, BindPhone answers with the same code that GetProductConfig gives when
        // no one is logged in.
        assertEquals("-10869602", awaitMessage("BindPhoneCallback"));

        UnityPlayer.messages.clear();
        String userId = login(activity).split("&")[3];
        activity.BindPhone();
        Dialog page = ShadowDialog.getLatestDialog();
        String url = webPageOf(page);
        // Once logged in, BindPhone opens the bindphone path on the platform's URL, with the user
        // id in the query.
        assertTrue(url.startsWith(AppHarness.platformUrl + "/v1/gchannel/account/bindphone?"));
        assertTrue(url.contains("user_id=" + userId));
        // No answer is sent while the page is showing; dismissing it sends "0".
        assertNull(message("BindPhoneCallback"));
        page.dismiss();
        assertEquals("0", awaitMessage("BindPhoneCallback"));
    }

    @Test
    public void kickOffLogsOutAndAsksForALogin() throws Exception {
        MainActivity activity = launch();
        login(activity);
        activity.KickOff();
        // KickOff sends "1" on the init callback, where launch sent "0". The refused product
        // request then shows that the login is gone.
        assertEquals("1", awaitMessage("initresultcallback"));
        activity.GetProductConfig();
        assertTrue(awaitMessage("getproductcallback").startsWith("-10869602&"));
    }

    @Test
    public void ticketForAnAreaAndAreaLogin() throws Exception {
        MainActivity activity = launch();
        String[] login = login(activity).split("&");
        activity.GetTicket(AppHarness.GAME_ID, "2");
        String ticket = awaitMessage("getticketcallback");
        // The area ticket is 32 characters long and differs from the ticket of the login itself.
        assertEquals(32, ticket.length());
        assertNotEquals(login[2], ticket);

        activity.LoginArea("2");
        // LoginArea reaches the platform server, which records area "2" for this user; the test
        // polls until it does.
        waitFor(() -> "2".equals(AppHarness.platform.areaOf(login[3])));
    }

    @Test
    public void areaAndProductListsComeFromThePlatform() throws Exception {
        MainActivity activity = launch();
        activity.GetProductConfig();
        // Before login, the answer's fields are the refusal code, its message and an empty JSON
        // array.
        assertEquals("-10869602&用户未登录，请先登录&[]", awaitMessage("getproductcallback"));

        login(activity);
        activity.GetAreaConfig();
        assertEquals(2, new JSONArray(awaitMessage("getareacallback")).length());
        activity.GetProductConfig();
        String[] products = awaitMessage("getproductcallback").split("&");
        assertEquals("0", products[0]);
        // After login, field 2 is a JSON array of products, and the first product is gem_60.
        assertEquals("gem_60", new JSONArray(products[2]).getJSONObject(0).getString("productId"));
    }

    @Test
    public void unreachablePlatformAnswersANetworkError() throws Exception {
        MainActivity activity = launch();
        login(activity);
        // A server is started and at once stopped, to get an address that nothing listens on.
        PlatformServer stopped = new PlatformServer("YOUR_CHANNEL_KEY");
        String closedAddress = stopped.start();
        stopped.stop();
        try {
            DomainSettings.setGHomeDomainNormal(closedAddress);
            // Sets up a second MainActivity after the domain change, so its start-up runs with the
            // closed address.
            Robolectric.buildActivity(MainActivity.class).setup();
            activity.GetProductConfig();
            assertTrue(awaitMessage("getproductcallback").startsWith("-10869601&"));
        } finally {
            // Must be restored, because startServers sets the domain only once per run and later
            // tests would otherwise keep the closed address.
            DomainSettings.setGHomeDomainNormal(AppHarness.platformUrl);
        }
    }

    @Test
    public void destroyDropsTheLogin() throws Exception {
        MainActivity activity = launch();
        login(activity);
        activity.DestroyGHomeSDK();
        activity.GetProductConfig();
        assertTrue(awaitMessage("getproductcallback").startsWith("-10869602&"));
    }
}
