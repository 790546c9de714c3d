// Stand-in for the VoIP operator's HTTP API (sign-in and billing), plain HTTP on loopback, for tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in for the operator's HTTP API (sign-in and billing), plain HTTP on loopback. */
public final class HttpStandIn {
    public static int port;

    /** Phone numbers (country code + number) the sign-in knows; any other is answered 501. */
    public static final Set<String> knownNumbers = Set.of("919800000001", "919800000002");
    /** Voucher pins and their values; each works once. */
    public static final Map<String, Double> pins = new ConcurrentHashMap<>(Map.of("1111222233334444", 10.0));
    static final Map<String, String> transactionIds = new ConcurrentHashMap<>();
    static final String[][] operators = {
            {"MOBILE", "Mobile One", "M1"}, {"MOBILE", "Mobile Two", "M2"},
            {"DTH", "Dish One", "D1"}, {"DTH", "Dish Two", "D2"},
            {"DATA CARD", "Data One", "C1"}, {"DATA CARD", "Data Two", "C2"}};
    private static final Random random = new Random();

    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpStandIn::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** The balance URL the account config hands to the app (POST or GET subscriberId, subscriberPwd). */
    public static String balanceUrl() {
        return "http://127.0.0.1:" + port + "/VOIPAPI/rest/v1/subscriber/balance";
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // the call's name follows "subscriber/"; the account config fetch names its opcode after it
            String[] call = exchange.getRequestURI().getPath().replaceFirst(".*/subscriber/", "").split("/");
            if (call.length > 1)
                form.put("uniqueId", call[1]);
            JSONObject answer = answer(call[0], form);
            byte[] body = (answer == null ? "{\"code\":404,\"message\":\"Not found\"}" : answer.toString())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject answer(String call, Map<String, String> form) throws Exception {
        String number = form.get("mn");
        switch (call) {
            case "gti":
                if (!knownNumbers.contains(number))
                    return reply(501, "Number " + number + " is not registered, log in with your user id");
                String id = Integer.toString(100000 + random.nextInt(900000));
                transactionIds.put(number, id);
                return reply(200, "Number found").put("data", new JSONObject().put("id", id));
            case "or":
                if (!knownNumbers.contains(number))
                    return reply(501, "Number " + number + " is not registered, log in with your user id");
                if (form.get("tid") == null || !form.get("tid").equals(transactionIds.get(number)))
                    return reply(400, "Invalid transaction id");
                String otp = Integer.toString(100000 + random.nextInt(900000));
                Accounts.Account user = Accounts.get("OTP" + number);
                if (user == null)
                    Accounts.put("OTP" + number, otp, 0);
                else
                    user.password = otp;
                // Nothing is sent to the number, although the reply says it was. The OTP is only
                // printed here and stored as the password of the account "OTP" + number, so a
                // later sign-in has to use that password.
                System.out.println("stand-in: OTP for " + number + " is " + otp);
                return reply(200, "OTP sent to " + number);
            case "getrcode":
                JSONObject data = new JSONObject();
                for (String[] operator : operators) {
                    if (!data.has(operator[0]))
                        data.put(operator[0], new JSONArray());
                    data.getJSONArray(operator[0]).put(new JSONObject().put("description", operator[1]).put("rechargeCode", operator[2]));
                }
                return reply(200, "Operators").put("data", data);
            case "fetchuniqueid":
                if (!Accounts.opcodes.containsKey(String.valueOf(form.get("uniqueId"))))
                    return reply(500, "Invalid Opcode");
                if (!Accounts.opcodes.get(form.get("uniqueId")))
                    return reply(200, "Account config"); // no data: a malformed answer
                return reply(200, "Account config").put("data", new JSONObject()
                        .put("ouI", "127.0.0.1").put("ouP", String.valueOf(SipStandIn.port))
                        .put("i", "127.0.0.1").put("p", String.valueOf(SipStandIn.port))
                        .put("b", balanceUrl()).put("h", "null").put("f", "null").put("ptimeString", SipStandIn.mediaSettings));
        }
        Accounts.Account account = Accounts.check(form.get("subscriberId"), form.get("subscriberPwd"));
        if (account == null)
            return reply(401, "Invalid subscriber id or password");
        switch (call) {
            case "balance":
                return reply(200, "Balance " + money(account.balance)).put("balance", money(account.balance));
            case "rechargepin":
                Double value = pins.remove(String.valueOf(form.get("pin")));
                if (value == null)
                    return reply(404, "Invalid or used pin " + form.get("pin"));
                synchronized (account) {
                    account.balance += value;
                }
                return reply(200, "Pin of " + money(value) + " added, balance " + money(account.balance));
            case "rechargemobile":
                return charge(account, "MOBILE", form, form.get("countryCode") + form.get("mobile"), null);
            case "rechargedth":
                return charge(account, "DTH", form, "customer " + form.get("customerId"), null);
            case "rechargedatacard":
                return charge(account, "DATA CARD", form, form.get("mobile"), null);
            case "transferamount":
                Accounts.Account receiver = Accounts.get(form.get("to"));
                if (receiver == null)
                    return reply(404, "Unknown receiver " + form.get("to"));
                return charge(account, null, form, form.get("to"), receiver);
        }
        return null;
    }

    /** Takes the amount from the account (for the operator's category, or into the receiver's account). */
    private static JSONObject charge(Accounts.Account account, String category, Map<String, String> form,
                                     String target, Accounts.Account receiver) throws Exception {
        if (category != null && !isOperator(category, form.get("operator")))
            return reply(404, "Unknown operator " + form.get("operator"));
        double amount;
        try {
            amount = Double.parseDouble(form.get("amount"));
        } catch (RuntimeException e) {
            return reply(400, "Invalid amount " + form.get("amount"));
        }
        if (amount <= 0)
            return reply(400, "Invalid amount " + form.get("amount"));
        synchronized (account) {
            if (amount > account.balance)
                return reply(402, "Insufficient balance " + money(account.balance));
            account.balance -= amount;
        }
        if (receiver != null) {
            synchronized (receiver) {
                receiver.balance += amount;
            }
            return reply(200, "Transfer of " + money(amount) + " to " + target + " done, balance " + money(account.balance));
        }
        return reply(200, "Recharge of " + money(amount) + " to " + target + " done, balance " + money(account.balance));
    }

    private static boolean isOperator(String category, String code) {
        for (String[] operator : operators)
            if (operator[0].equals(category) && operator[2].equals(code))
                return true;
        return false;
    }

    private static JSONObject reply(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static Map<String, String> parse(String encoded) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                values.put(URLDecoder.decode(name, "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        return values;
    }
}
