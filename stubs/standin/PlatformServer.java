/*
 * Serves a signed form API on a loopback port from in-memory tables. Each request must carry a
 * sign equal to SignUtil.paySign over its other fields with the channel key. Login maps
 * "platform:openId" to a numbered user id and issues a ticket. The account calls need a user_id
 * that owns the ticket sent with it. Pay notify marks an order paid only when its user, game order
 * and product all match. Every reply is JSON with code, msg and optional data, sent with HTTP
 * status 200, and requests are handled one at a time under the object's lock.
 */
package standin;

import com.ghomesdk.gameplus.utils.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the channel platform's server (a sign-in and billing service, not rebuilt here): a
 * small HTTP server on this machine. It checks each request's signature with the channel key and
 * answers login, order, pay notify and the account calls from its own tables.
 */
public class PlatformServer {
    private static final String[][] PRODUCTS = {
            // product id, money, quantity
            {"gem_60", "6.00", "60"},
            {"gem_300", "30.00", "300"},
            {"gem_980", "98.00", "980"},
    };
    private static final String[][] AREAS = {{"1", "一区"}, {"2", "二区"}};

    private final String channelKey;
    private HttpServer server;
    /** platform account ("platform:openId") -> user id */
    private final Map<String, String> userIds = new HashMap<String, String>();
    /** user id -> login ticket */
    private final Map<String, String> tickets = new HashMap<String, String>();
    /** user id -> area entered */
    private final Map<String, String> areas = new HashMap<String, String>();
    /** platform order id -> order fields */
    private final Map<String, Map<String, String>> orders = new HashMap<String, Map<String, String>>();
    private int nextUserId = 10000001;
    private int nextOrderId = 1;

    public PlatformServer(String channelKey) {
        this.channelKey = channelKey;
    }

    /** Starts on a free port of this machine and gives the base address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> fields = Exchanges.fields(exchange);
        String path = exchange.getRequestURI().getPath();
        try {
            if (!signed(fields)) {
                reply(exchange, 1001, "签名错误", null);
            } else if (path.equals("/v1/gchannel/third/account/tencent/user")) {
                login(exchange, fields);
            } else if (path.equals("/v1/gchannel/third/pay/tencent/notify")) {
                notifyPaid(exchange, fields);
            } else if (!fields.containsKey("user_id") || !fields.get("user_id").equals(userOf(fields.get("ticket")))) {
                reply(exchange, 1002, "用户未登录或登录已失效", null);
            } else {
                account(exchange, path, fields.get("user_id"), fields);
            }
        } catch (JSONException e) {
            reply(exchange, 1005, e.getMessage(), null);
        }
    }

    private boolean signed(Map<String, String> fields) {
        Map<String, String> signedFields = new HashMap<String, String>(fields);
        String sign = signedFields.remove("sign");
        return SignUtil.paySign(signedFields, channelKey).equals(sign);
    }

    private String userOf(String ticket) {
        for (Map.Entry<String, String> entry : tickets.entrySet()) {
            if (entry.getValue().equals(ticket)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void login(HttpExchange exchange, Map<String, String> fields) throws IOException, JSONException {
        String openId = fields.get("openId");
        if (openId == null || openId.isEmpty() || fields.get("accessToken") == null) {
            reply(exchange, 1005, "缺少登录参数", null);
            return;
        }
        String account = fields.get("platform") + ":" + openId;
        String userId = userIds.get(account);
        if (userId == null) {
            userId = String.valueOf(nextUserId++);
            userIds.put(account, userId);
        }
        String ticket = newToken();
        tickets.put(userId, ticket);
        reply(exchange, 0, "登录成功", new JSONObject().put("user_id", userId).put("ticket", ticket));
    }

    private void notifyPaid(HttpExchange exchange, Map<String, String> fields) throws IOException, JSONException {
        Map<String, String> order = orders.get(fields.get("payOrderNo"));
        if (order == null || !order.get("user_id").equals(fields.get("mid"))
                || !order.get("gworder_id").equals(fields.get("gwOrderNo"))
                || !order.get("productId").equals(fields.get("productId"))) {
            reply(exchange, 1004, "订单不存在", null);
            return;
        }
        order.put("paid", "1");
        reply(exchange, 0, "支付成功", null);
    }

    private void account(HttpExchange exchange, String path, String userId, Map<String, String> fields)
            throws IOException, JSONException {
        if (path.equals("/v1/gchannel/third/pay/tencent/order")) {
            String[] product = product(fields.get("product_id"));
            if (product == null) {
                reply(exchange, 1003, "商品不存在", null);
                return;
            }
            Map<String, String> order = new HashMap<String, String>();
            order.put("user_id", userId);
            order.put("order_id", fields.get("order_id"));
            order.put("productId", product[0]);
            order.put("money", product[1]);
            order.put("yybquantity", product[2]);
            order.put("gorder_id", "G" + nextOrderId);
            order.put("gworder_id", "GW" + nextOrderId++);
            orders.put(order.get("gorder_id"), order);
            JSONObject data = new JSONObject();
            for (String name : new String[]{"money", "yybquantity", "productId", "gorder_id", "gworder_id"}) {
                data.put(name, order.get(name));
            }
            reply(exchange, 0, "下单成功", data);
        } else if (path.equals("/v1/gchannel/account/ticket")) {
            reply(exchange, 0, "ok", new JSONObject().put("ticket", newToken()));
        } else if (path.equals("/v1/gchannel/account/area/login")) {
            areas.put(userId, fields.get("area_id"));
            reply(exchange, 0, "ok", null);
        } else if (path.equals("/v1/gchannel/config/area")) {
            JSONArray list = new JSONArray();
            for (String[] area : AREAS) {
                list.put(new JSONObject().put("areaId", area[0]).put("name", area[1]));
            }
            reply(exchange, 0, "ok", list);
        } else if (path.equals("/v1/gchannel/config/product")) {
            JSONArray list = new JSONArray();
            for (String[] product : PRODUCTS) {
                list.put(new JSONObject().put("productId", product[0]).put("money", product[1]).put("quantity", product[2]));
            }
            reply(exchange, 0, "ok", list);
        } else if (path.equals("/v1/gchannel/account/writtenoff")) {
            userIds.values().remove(userId);
            tickets.remove(userId);
            reply(exchange, 0, "账号已注销", null);
        } else if (path.equals("/v1/gchannel/account/qrcode")) {
            reply(exchange, 0, "ok", qrCode(userId, fields.get("qrdata")));
        } else if (path.equals("/v1/gchannel/account/bindphone")) {
            Exchanges.send(exchange, 200, "text/html", "<html><body><h3>绑定手机</h3><p>用户 " + userId
                    + "</p><form method=\"post\"><input name=\"phone\"/></form></body></html>");
        } else {
            reply(exchange, 404, "not found", null);
        }
    }

    /** Its own rule: "login:<code>" signs that code in as the user; "pay:<game order id>" names an order it holds. */
    private JSONObject qrCode(String userId, String text) throws JSONException {
        if (text.startsWith("login:")) {
            return new JSONObject().put("type", "login").put("userid", userId).put("ticket", newToken());
        }
        for (Map<String, String> order : orders.values()) {
            if (text.equals("pay:" + order.get("order_id"))) {
                return new JSONObject().put("type", "pay").put("orderid", order.get("order_id"));
            }
        }
        return new JSONObject().put("type", "other").put("qrdata", text);
    }

    /** The area that the user last entered. */
    public synchronized String areaOf(String userId) {
        return areas.get(userId);
    }

    private static String[] product(String productId) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void reply(HttpExchange exchange, int code, String msg, Object data) throws IOException {
        try {
            JSONObject answer = new JSONObject().put("code", code).put("msg", msg);
            if (data != null) {
                answer.put("data", data);
            }
            Exchanges.send(exchange, 200, "application/json", answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
