/*
 * Robolectric tests of the rules below the screens: receipt JSON built from store prices, purchase
 * statuses mapped to page codes, receipt replies, product list filtering, the HTTP tasks, the
 * account APIs, user-info parsing, the local data file and the script strings sent to the page.
 * Cases the shared Harness.SERVER handles go to it; any status or body it would not give comes
 * from fake, a throwaway local server that is stopped in a finally block. Asynchronous callbacks
 * store into Got or one-element arrays, and Harness.waitFor polls until a value appears.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.http.HttpGetTask;
import app.http.ProductQueryTask;
import app.http.UrlListTask;
import app.webbridge.JsCallbacks;

import billing.ProductListLoader;
import billing.PurchaseData;
import billing.PurchaseDataBuilder;
import billing.ReceiptSender;

import billing2.PurchaseInfo;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.SgpResource;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sgp.api.ApiListener;
import sgp.api.CreateApi;
import sgp.api.GetOnlyFbApi;
import sgp.api.GetWithFbApi;
import sgp.api.LinkApi;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    // ---------------------------------------------------------------- small helpers

    /** A tiny local server answering every request with the given status and body. */
    private static HttpServer fake(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, so parallel or repeated
        // servers never clash.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            // The request body is read fully before answering, so the client's write of a receipt
            // or form body can complete.
            ex.getRequestBody().readAllBytes();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // In the JDK server a length of -1 means no body, while 0 would mean chunked, so an
            // empty body is sent as -1.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(b);
                }
            }
            // Closing the exchange ends the response even when no body stream was opened.
            ex.close();
        });
        s.start();
        return s;
    }

    private static String url(HttpServer s) {
        // The context "/" answers every path, so "/x" is just a valid path on the chosen port.
        return "http://localhost:" + s.getAddress().getPort() + "/x";
    }

    private static GsUrlBuilder urls(Context c) {
        return new GsUrlBuilder(new SgpResource(c));
    }

    /** Records what an ApiListener got: "finished:STATUS" or "error:STATUS", and the info. */
    private static final class Got implements ApiListener {
        /**
         * Stays null until one of the callbacks runs; await polls for that.
         */
        String what;
        TermUserInfo info;

        @Override
        public void onFinished(int status, TermUserInfo termInfo) {
            what = "finished:" + status;
            info = termInfo;
        }

        @Override
        public void onError(int status) {
            // onError leaves info as it was, which is null for a fresh Got.
            what = "error:" + status;
        }
    }

    private static Got await(Got got) {
        Harness.waitFor("the API's answer", () -> got.what != null);
        return got;
    }

    private static String[] receipt(Context c, String url, String data) {
        String[] got = new String[1];
        // The sender gets fixed auth and term codes; its callback receives the code, the success
        // flag and the data.
        new ReceiptSender(c, "AUTH1", "TERM1", null, "order")
                .sendReceipt((code, ok, d) -> got[0] = code + "/" + ok + "/" + d, url, data);
        Harness.waitFor("the receipt's answer", () -> got[0] != null);
        // A limit of 3 keeps any "/" inside the data in the third part; a null data value arrives
        // as the text "null" through string concatenation.
        return got[0].split("/", 3);
    }

    // ---------------------------------------------------------------- billing rules

    @Test
    public void receiptDataReadsStorePrices() throws Exception {
        Harness.device();
        Purchase p = TestStore.addOwnedPurchase("coin_100");
        PurchaseData data = new PurchaseData("inapp", p);

        // makeData returns JSON text; the display price goes in as the second argument.
        JSONObject json = new JSONObject(PurchaseDataBuilder.makeData(data, "¥120"));
        // The numeric part becomes currency_price, while currency_unit holds the whole display
        // price URL-encoded.
        assertEquals("120", json.getString("currency_price"));
        assertEquals(URLEncoder.encode("¥120", "UTF-8"), json.getString("currency_unit"));
        assertEquals("1", json.getString("quantity"));
        // the signed purchase JSON goes in as an object, not as a quoted string
        assertEquals(new JSONObject(p.getOriginalJson()).toString(), json.getJSONObject("signature_items").toString());
        assertEquals(p.getSignature(), json.getString("signature"));
        assertEquals("coin_100", json.getString("product_id"));

        // Grouping commas and currency signs are dropped: "¥1,200" gives "1200" and "1,234.56 €"
        // gives "1234.56".
        assertEquals("1200", price(data, "¥1,200"));
        assertEquals("1234.56", price(data, "1,234.56 €"));
        assertEquals("0.99", price(data, "$0.99"));
        // A null price gives "0" for both fields; "abc" gives price "0" but keeps "abc" as the
        // unit.
        assertEquals("0", price(data, null));
        assertEquals("0", new JSONObject(PurchaseDataBuilder.makeData(data, null)).getString("currency_unit"));
        assertEquals("0", price(data, "abc"));
        assertEquals("abc", new JSONObject(PurchaseDataBuilder.makeData(data, "abc")).getString("currency_unit"));
    }

    private static String price(PurchaseData data, String price) throws JSONException {
        return new JSONObject(PurchaseDataBuilder.makeData(data, price)).getString("currency_price");
    }

    @Test
    public void purchaseStatusesMapToPageCodes() {
        Harness.device();
        // create() alone is enough to call callbackReturnStatus; the screen is not resumed.
        SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).create().get();
        // Each pair is {incoming status, page code}: 200 and 201 both give 100, 430 and 446 both
        // give 902, 500 and 999 give 903, and 404 and 0 give 900.
        int[][] cases = {{200, 100}, {201, 100}, {447, 905}, {437, 904}, {446, 902}, {430, 902},
                {905, 905}, {500, 903}, {999, 903}, {-1005, 200}, {404, 900}, {0, 900}};
        for (int[] c : cases) {
            assertEquals("status " + c[0], c[1], activity.callbackReturnStatus(c[0]));
        }
    }

    @Test
    public void receiptRepliesMapToSuccess() throws Exception {
        Context c = Harness.device();
        String receiptUrl = urls(c).getPurchaseUrl();
        String data = PurchaseDataBuilder.makeData(
                new PurchaseData("inapp", TestStore.addOwnedPurchase("coin_500")), "¥480");

        // The first send of a new purchase is accepted with 201 and data of the form
        // "TX<n>:coin_500:<count>", where the count is positive.
        String[] first = receipt(c, receiptUrl, data);
        assertEquals("201", first[0]);
        assertEquals("true", first[1]);
        assertTrue(first[2], first[2].matches("TX\\d+:coin_500:[1-9]\\d*"));
        // the same order again: already granted, still OK but no data
        assertEquals("437/true/null", String.join("/", receipt(c, receiptUrl, data)));

        // Each row is {status, body, expected "code/ok/data"}: 446 and 430 count as success
        // without data, while 200 with a data body does not.
        String[][] others = {{"446", "", "446/true/null"}, {"430", "", "430/true/null"},
                {"200", "{\"data\":\"x\"}", "200/false/null"}, {"500", "", "500/false/null"},
                // a 201 without data can't be read: the task reports -1
                {"201", "{}", "-1/false/null"}};
        for (String[] o : others) {
            HttpServer s = fake(Integer.parseInt(o[0]), o[1]);
            try {
                assertEquals(o[0], o[2], String.join("/", receipt(c, url(s), data)));
            } finally {
                s.stop(0);
            }
        }
        // no server at all
        HttpServer gone = fake(200, "");
        String goneUrl = url(gone);
        gone.stop(0);
        assertEquals("-1/false/null", String.join("/", receipt(c, goneUrl, data)));
    }

    @Test
    public void productListKeepsOnlyOpenProducts() throws Exception {
        Context c = Harness.device();
        // The server's list has three entries; the task drops "b", whose status is 1, and keeps
        // the others in order.
        HttpServer s = fake(200, "{\"entry\":[{\"productId\":\"a\",\"status\":0},"
                + "{\"productId\":\"b\",\"status\":1},{\"productId\":\"c\",\"status\":0}]}");
        JSONObject[] got = new JSONObject[1];
        int[] status = {0};
        try {
            ProductQueryTask task = new ProductQueryTask(url(s), "101", "ua");
            task.setListener((st, j) -> {
                status[0] = st;
                got[0] = j;
            });
            task.execute();
            Harness.waitFor("the product list", () -> got[0] != null);
        } finally {
            s.stop(0);
        }
        assertEquals(200, status[0]);
        JSONArray entry = got[0].getJSONArray("entry");
        assertEquals(2, entry.length());
        assertEquals("a", entry.getJSONObject(0).getString("productId"));
        assertEquals("c", entry.getJSONObject(1).getString("productId"));

        ProductListLoader loader = new ProductListLoader(c);
        // The second entry has no productId and is dropped; the string price "120" and status "0"
        // are read as the integers 120 and 0.
        Map<?, ?> map = loader.parseProductList(new JSONObject("{\"status\":200,\"entry\":["
                + "{\"productId\":\"coin_100\",\"price\":\"120\",\"coin\":100,\"status\":\"0\"},{\"price\":\"1\"}]}"));
        assertEquals(1, map.size());
        PurchaseInfo info = (PurchaseInfo) map.get("coin_100");
        assertEquals("coin_100", info.sku);
        assertEquals(120, info.price);
        assertEquals(100, info.coin);
        assertEquals(0, info.status);
        // any other status offers nothing (the loader answers null there, not an empty map)
        assertNoProducts(new ProductListLoader(c).parseProductList(new JSONObject(
                "{\"status\":404,\"entry\":[{\"productId\":\"coin_100\"}]}")));
        assertNoProducts(new ProductListLoader(c).parseProductList(new JSONObject(
                "{\"status\":500,\"entry\":[{\"productId\":\"coin_100\"}]}")));
        assertNoProducts(new ProductListLoader(c).parseProductList(null));
    }

    private static void assertNoProducts(Map<?, ?> map) {
        // Accepts both null and an empty map, so either outcome counts as no products.
        assertTrue(String.valueOf(map), map == null || map.isEmpty());
    }

    // ---------------------------------------------------------------- http task rules

    @Test
    public void httpTasksTakeSeparateArgumentsAndReportBadUrls() throws Exception {
        Context c = Harness.device();
        // The shared server answers the top path with JSON whose status is 200.
        assertEquals(200, get(urls(c).getGsUrl() + "top?x=1").getInt("status"));
        // a plain GET: the server gets the query and no body after it
        assertTrue(Harness.SERVER.received().contains("/SGPAPP/top?x=1&"));
        // A URL with no scheme raises no exception: the callback gets JSON with status 0.
        assertEquals(0, get("no-scheme").getInt("status"));

        // The server returns a JSON array of URLs; the task takes the URL and the body as separate
        // arguments and hands back a String array in the same order.
        HttpServer s = fake(200, "[\"http://vm-a/\",\"http://vm-b/\"]");
        String[][] list = new String[1][];
        try {
            UrlListTask task = new UrlListTask("ua");
            task.setListener(u -> list[0] = u);
            task.execute(url(s), "body");
            Harness.waitFor("the URL list", () -> list[0] != null);
        } finally {
            s.stop(0);
        }
        assertArrayEquals(new String[] {"http://vm-a/", "http://vm-b/"}, list[0]);
    }

    private static JSONObject get(String url) {
        JSONObject[] got = new JSONObject[1];
        HttpGetTask task = new HttpGetTask("ua");
        task.setCallback(j -> got[0] = j);
        // The URL is passed as a one-element array, the form the task's execute expects.
        task.execute(new String[] {url});
        Harness.waitFor("the GET's answer", () -> got[0] != null);
        return got[0];
    }

    // ---------------------------------------------------------------- account API rules

    @Test
    public void accountApisMapServerStatuses() throws Exception {
        Context c = Harness.device();
        GsUrlBuilder urls = urls(c);

        // Steps run in order against the shared server: create gives 201 with alphanumeric codes,
        // lookups by unknown Facebook ids give 404, linking gives 201, and the lookup after
        // linking gives 200.
        Got created = new Got();
        new CreateApi(urls.getCreateApiUrl(), "ua", "dev").create(created, new TermUserInfo(null, null, null, null));
        assertEquals("finished:201", await(created).what);
        String auth = created.info.getAuthCode();
        assertTrue(auth, auth.matches("[0-9A-Za-z]+"));
        assertTrue(created.info.getTermId().matches("[0-9A-Za-z]+"));

        // The nanoTime suffix makes a Facebook id the server has never seen, even across repeated
        // runs against the same server.
        TermUserInfo unknownFb = new TermUserInfo(null, null, null, "fb-none-" + System.nanoTime());
        Got onlyFb = new Got();
        new GetOnlyFbApi(urls.getGetApiUrl(), "ua", "dev").getOnlyFb(onlyFb, unknownFb);
        assertEquals("finished:404", await(onlyFb).what);
        // On 404 the listener receives the very object that was passed in.
        assertSame(unknownFb, onlyFb.info);

        TermUserInfo withFb = new TermUserInfo(created.info.getTermId(), auth, null, "fb-new-" + System.nanoTime());
        Got getWithFb = new Got();
        new GetWithFbApi(urls.getGetApiUrl(), "ua", "dev").getWithFb(getWithFb, withFb);
        assertEquals("finished:404", await(getWithFb).what);
        assertSame(withFb, getWithFb.info);

        Got link = new Got();
        new LinkApi(urls.getLinkApiUrl(), "ua", null).link(link, withFb);
        assertEquals("finished:201", await(link).what);
        assertSame(withFb, link.info);
        Got linked = new Got();
        new GetWithFbApi(urls.getGetApiUrl(), "ua", "dev").getWithFb(linked, withFb);
        assertEquals("finished:200", await(linked).what);
        // After linking, the lookup returns the created account's auth code together with the
        // linked Facebook id.
        assertEquals(auth, linked.info.getAuthCode());
        assertEquals(withFb.getFacebookId(), linked.info.getFacebookId());

        assertEquals("error:500", createAgainst(500, "{}"));
        // a 201 whose entry lacks a term id can't be read
        assertEquals("error:424", createAgainst(201, "{\"entry\":{\"termId\":\"\",\"authCode\":\"A1\"}}"));
    }

    private static String createAgainst(int status, String body) throws Exception {
        HttpServer s = fake(status, body);
        try {
            Got got = new Got();
            new CreateApi(url(s), "ua", "dev").create(got, new TermUserInfo(null, null, null, null));
            return await(got).what;
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void userInfoParsingRefusesBadEntries() throws Exception {
        // JSON null for googleId becomes an empty string, and the status is taken from the second
        // argument.
        DeviceUserInfo d = new DeviceUserInfo(new JSONObject(
                "{\"androidId\":\"and1\",\"appId\":\"101\",\"termId\":\"T1\",\"authCode\":\"A1\",\"googleId\":null,\"facebookId\":\"fb1\"}"), 200);
        assertEquals("and1", d.getAndroidId());
        assertEquals("T1", d.getTermId());
        assertEquals("A1", d.getAuthCode());
        assertEquals("", d.getGoogleId());
        assertEquals("fb1", d.getFacebookId());
        assertEquals(200, (int) d.getStatus());
        // keys the server sends as JSON null stay empty
        DeviceUserInfo nulls = new DeviceUserInfo(new JSONObject("{\"androidId\":\"and1\",\"appId\":null,"
                + "\"termId\":null,\"authCode\":null,\"facebookId\":null}"), 200);
        assertEquals("", nulls.getAuthCode());
        assertEquals("", nulls.getFacebookId());
        // A missing or empty androidId is refused with JSONException; the other constructors also
        // refuse an empty or null androidId.
        refused(() -> new DeviceUserInfo(new JSONObject("{\"termId\":\"T1\"}"), 200), JSONException.class);
        refused(() -> new DeviceUserInfo(new JSONObject("{\"androidId\":\"\"}"), 200), JSONException.class);
        refused(() -> new DeviceUserInfo("", "101", "T1", "A1", null, null, 0), Exception.class);
        refused(() -> new DeviceUserInfo(null, "101", new TermUserInfo("T1", "A1", null, null), 0), Exception.class);

        // The Facebook id is read from "facebook_id", not "facebookId"; numeric fields sent as
        // strings are parsed, so "3600" gives 3600L and "3" gives 3.
        TermUserInfo t = new TermUserInfo(new JSONObject("{\"termId\":\"T1\",\"authCode\":\"A1\",\"facebook_id\":\"fb1\","
                + "\"facebookId\":\"wrong\",\"invitationCode\":\"INV\",\"userType\":\"2\",\"status\":\"3\",\"playLimit\":\"3600\"}"));
        assertEquals("T1", t.getTermId());
        assertEquals("A1", t.getAuthCode());
        assertEquals("fb1", t.getFacebookId());
        assertEquals("INV", t.getInvitationCode());
        assertEquals(3600L, t.getPlayLimit());
        assertEquals(3, t.getStatus());
        assertTrue(t.toString().contains("mUserType :2"));
        // Unlike DeviceUserInfo, JSON null ids stay null here, and the invitation code is kept as
        // sent, so "IN%41" is not decoded.
        TermUserInfo plain = new TermUserInfo(new JSONObject("{\"termId\":\"T1\",\"authCode\":\"A1\",\"googleId\":null,"
                + "\"facebook_id\":null,\"invitationCode\":\"IN%41\",\"status\":null}"));
        assertNull(plain.getGoogleId());
        assertNull(plain.getFacebookId());
        assertTrue(plain.toString().contains("invitationId : IN%41"));
        // A missing termId, a missing authCode or an empty authCode is refused with JSONException.
        refused(() -> new TermUserInfo(new JSONObject("{\"authCode\":\"A1\"}")), JSONException.class);
        refused(() -> new TermUserInfo(new JSONObject("{\"termId\":\"T1\"}")), JSONException.class);
        refused(() -> new TermUserInfo(new JSONObject("{\"termId\":\"T1\",\"authCode\":\"\"}")), JSONException.class);
    }

    private interface Failing {
        /**
         * Like Runnable, but it may throw checked exceptions, so the constructors under test can
         * be passed as lambdas.
         */
        void run() throws Exception;
    }

    /**
     * Passes only when f throws an instance of type; an exception of another type fails with its
     * own text, and no exception at all fails with "not refused".
     */
    private static void refused(Failing f, Class<? extends Exception> type) {
        try {
            f.run();
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e));
            return;
        }
        fail("not refused");
    }

    // ---------------------------------------------------------------- data file rules

    @Test
    public void dataFileKeepsTermAndAccountLines() throws Exception {
        Context c = Harness.device();
        String pkg = c.getPackageName();
        // Starts from no data file, so the first checks see a missing file.
        SgpUtility.deleteDataFile(c, null, false);

        // An account code cannot be stored before a term line exists, and the refusal leaves no
        // file behind.
        refused(() -> SgpUtility.setAuthCode(c, "A1"), Exception.class);
        assertNull(SgpUtility.loadData(c, null, false));

        // The first line holds the term id; account lines read "package=auth\tgoogle\tfb".
        SgpUtility.setTermId(c, "T1");
        assertEquals("T1\n", SgpUtility.loadData(c, null, false));
        // no account line yet: an empty account code
        assertEquals("", SgpUtility.getAuthCode(c)[0]);
        SgpUtility.setAuthCode(c, "A1", "g1", "fb1");
        assertEquals("T1\n" + pkg + "=A1\tg1\tfb1\n", SgpUtility.loadData(c, null, false));
        // A null Google id is stored as an empty field between the tabs, and the new term id
        // replaces the first line without touching the account line.
        SgpUtility.setAuthCode(c, "A2", null, "fb2");
        SgpUtility.setTermId(c, "T2");
        assertEquals("T2\n" + pkg + "=A2\t\tfb2\n", SgpUtility.loadData(c, null, false));
        assertEquals("T2", SgpUtility.getTermId(c));
        String[] id = SgpUtility.getAuthCode(c);
        assertEquals("A2", id[0]);
        assertEquals("", id[1]);
        assertEquals("fb2", id[2]);

        // Term ids containing '-' or spaces and account codes containing spaces are refused, and
        // the file stays as it was.
        refused(() -> SgpUtility.setTermId(c, "T-3"), IllegalArgumentException.class);
        refused(() -> SgpUtility.setTermId(c, " "), IllegalArgumentException.class);
        refused(() -> SgpUtility.setAuthCode(c, "A 3"), IllegalArgumentException.class);
        assertEquals("T2\n" + pkg + "=A2\t\tfb2\n", SgpUtility.loadData(c, null, false));

        // a damaged term line is emptied by getAuthCode, the account line kept
        SgpUtility.saveData(c, null, false, "T#9\nother\n" + pkg + "=A4\n");
        assertNull(SgpUtility.getTermId(c));
        assertEquals("A4", SgpUtility.getAuthCode(c)[0]);
        assertEquals("\nother\n" + pkg + "=A4\n", SgpUtility.loadData(c, null, false));
        // Removes the file so that no later test starts with this one's data.
        SgpUtility.deleteDataFile(c, null, false);
    }

    // ---------------------------------------------------------------- page scripts

    @Test
    public void pageCallbackScripts() throws Exception {
        // A quote inside the product id is escaped with a backslash, the status is passed as a
        // quoted string, and null values become the text "null".
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"coin_\\\"1\",\"100\", \"TX1:coin_100:100\");",
                JsCallbacks.purchaseCallbackScript("coin_\"1", 100, "TX1:coin_100:100"));
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"null\",\"900\", \"null\");",
                JsCallbacks.purchaseCallbackScript(null, 900, null));
        // The list callback single-quotes its argument, so an apostrophe inside it is escaped as
        // \' and a null list gives ''.
        assertEquals("$solmare.nativeUtils.getPurchaseListCb('')", JsCallbacks.purchaseListCallbackScript(null));
        JSONObject list = new JSONObject().put("list", new JSONArray().put("Coin's 100"));
        assertEquals("$solmare.nativeUtils.getPurchaseListCb('{\"list\": \"Coin\\'s 100\" }')",
                JsCallbacks.purchaseListCallbackScript(list));
        // tapjoyCallbackScript wraps its argument in double quotes, and null becomes the text
        // "null".
        assertEquals("$solmare.nativeUtils.execTapjoyCb(\"null\");", JsCallbacks.tapjoyCallbackScript(null));
        assertEquals("$solmare.nativeUtils.execTapjoyCb(\"u1\");", JsCallbacks.tapjoyCallbackScript("u1"));
        // The flag picks the second argument: true gives 'show' and false gives ''.
        assertEquals("$solmare.nativeUtils.callFanCb(\"p1\",'show')", JsCallbacks.fanCallbackScript("p1", true));
        assertEquals("$solmare.nativeUtils.callFanCb(\"p1\",'')", JsCallbacks.fanCallbackScript("p1", false));
    }
}
