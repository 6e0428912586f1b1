package stub.legacy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stub.StubServer;

/**
 * Stand-in for the ad server and the usage-report server at the fixed http hosts that the older
 * app's ResourceTaker names. The app reaches it as the JVM's HTTP proxy (useAsProxy), so requests
 * arrive with their full URL and are told apart by path:
 * - /java/mtelad/appsadss.api: the ad source of an app id (adkey ADMOB, MTELAD, PIXELAD or NOAD, and adparam);
 * - /java/mtelad/adlist.api: the in-house banners of an app id, in the language asked;
 * - /java/mtelad/logfig.api (impressions, counted), /java/mtelad/banner/&lt;id&gt;.png, /java/mtelad/click.api;
 * - /java/mtelreport/uareportdaily.api and uatransaction.api: usage logs whose query is AES/ECB
 *   encrypted with the app id's key and Base64-encoded; their items are decrypted and recorded.
 */
public class AdReportStub extends StubServer {

    /** Ad source of each app id: adkey and adparam. */
    final Map<String, String[]> adSources = new HashMap<>();
    /** Log key of each app id. */
    final Map<String, String> logKeys = Map.of("APP_ID_PLACEHOLDER", "ENC_KEY_16_BYTES");
    /** In-house ads: id, English title, Chinese title, seconds shown, how a click opens, banner colour. */
    final String[][] ads = {{"1", "Harbour Lights now showing", "港灣燈火 熱映中", "5", "BROWSER", "0d47a1"},
            {"2", "Members' Tuesday offer", "會員星期二優惠", "5", "WEBVIEW", "b71c1c"}};
    final Map<String, Integer> impressions = new HashMap<>();
    final List<Map<String, String>> logItems = new ArrayList<>();

    public AdReportStub() {
        super(false);
        adSources.put("APP_ID_PLACEHOLDER", new String[] {"MTELAD", "APP_ID_PLACEHOLDER"});
        adSources.put("PIXEL_APP_ID_PLACEHOLDER", new String[] {"PIXELAD", "SPLASH_SID_PLACEHOLDER"});
        server.createContext("/java/", this::handle);
    }

    /** Makes the JVM's plain-HTTP traffic go through this server (loopback stays direct). */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Sets the ad source that an app id is told: ADMOB, MTELAD, PIXELAD or NOAD, with its parameter. */
    public synchronized void setAdSource(String appId, String adKey, String adParam) {
        adSources.put(appId, new String[] {adKey, adParam});
    }

    public synchronized int impressions(String adId) {
        return impressions.getOrDefault(adId, 0);
    }

    /** @return the log items received: api (uareportdaily or uatransaction), appid, cat, item, period, lang, UDID */
    public synchronized List<Map<String, String>> logItems() {
        return new ArrayList<>(logItems);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(exchange);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/java/mtelad/";
        String[] ad = null;
        for (String[] a : ads) {
            if (a[0].equals(q.get("id")) || name.equals(a[0] + ".png")) ad = a;
        }
        String[] source = adSources.get(q.get("appid"));
        if (name.equals("appsadss.api") && source != null) {
            send(exchange, 200, "text/xml", "<adsource><itemsInfo><adkey>" + source[0] + "</adkey><adparam>" + source[1] + "</adparam></itemsInfo></adsource>");
        } else if (name.equals("adlist.api") && source != null) {
            StringBuilder sb = new StringBuilder("<adlist><items>");
            for (String[] a : ads) {
                sb.append("<item><id>").append(a[0]).append("</id><banner>").append(host).append("banner/").append(a[0]).append(".png</banner><title>")
                        .append("en_US".equals(q.get("lang")) ? a[1] : a[2]).append("</title><url>").append(host).append("click.api?id=").append(a[0])
                        .append("</url><timing>").append(a[3]).append("</timing><urlmode>").append(a[4]).append("</urlmode><logfig>").append(host)
                        .append("logfig.api?id=").append(a[0]).append("</logfig></item>");
            }
            send(exchange, 200, "text/xml", sb.append("</items></adlist>").toString());
        } else if (name.equals("logfig.api") && ad != null) {
            impressions.merge(ad[0], 1, Integer::sum);
            send(exchange, 200, "text/plain", "OK");
        } else if (name.endsWith(".png") && ad != null) {
            png(exchange, 320, 50, Integer.parseInt(ad[5], 16));
        } else if (name.equals("click.api") && ad != null) {
            send(exchange, 200, "text/html", "<html><body><h1>" + ad[1] + "</h1><p>" + ad[2] + "</p></body></html>");
        } else if (name.equals("uareportdaily.api") || name.equals("uatransaction.api")) {
            report(exchange, name.replace(".api", ""), q);
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    void report(HttpExchange exchange, String api, Map<String, String> q) throws IOException {
        Map<String, String> log;
        int items;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(logKeys.get(q.get("appid")).getBytes(StandardCharsets.UTF_8), "AES"));
            log = params(new String(cipher.doFinal(Base64.getDecoder().decode(q.get("encryptedlog"))), StandardCharsets.UTF_8));
            items = Integer.parseInt(log.get("items"));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", "Log not readable");
            return;
        }
        for (int i = 1; i <= items; i++) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("api", api);
            item.put("appid", q.get("appid"));
            item.put("cat", log.get("cat" + i));
            item.put("item", log.get("item" + i));
            item.put("period", log.get("period" + i));
            item.put("lang", log.get("lang"));
            item.put("UDID", log.get("UDID"));
            logItems.add(item);
        }
        send(exchange, 200, "text/xml", "<report><items>" + items + "</items></report>");
    }
}
