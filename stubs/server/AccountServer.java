/*
 * Stand-in for the SDK maker's account and pay server, which can't be had here. It listens on
 * 127.0.0.1 and keeps its accounts and orders in memory. It answers the form posts that
 * AccountManager and BillingManager send (user/register, user/login, user/sendEmailCode,
 * user/checkEmailCode, user/resetPasswd and googleplay/getReceipt.php) in the JSON shape that
 * ResponseParser reads, after checking skey the way ApiClient.sign builds it. E-mail codes are
 * printed to standard output in place of a mail.
 *
 * Run by itself: java -cp target/classes server.AccountServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each request's form body is parsed, then, under a lock on the server, the method and signature
 * are checked before the path suffix picks a handler. Accounts live in two maps, by name and by
 * uid, which create fills together; a Facebook login gets an account named with an "fb:" prefix on
 * first use. Every registration and reset, and every login but type 2, issues a fresh random
 * 128-bit hex token, while a type 2 login by uid and token keeps the current one. A repeated order
 * id gets the trade id it was given the first time, so a receipt is counted once.
 */
public class AccountServer {

    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    private static class Account {
        int uid;
        String name, passwd, email, token, code;
    }

    private final HttpServer httpServer;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<Integer, Account> accountsByUid = new HashMap<>();
    private final Map<String, Integer> tradeIds = new HashMap<>();
    private int nextUid = 10001;
    private int nextTradeId = 1;

    public AccountServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("account server on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(body);
        String path = exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        synchronized (this) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = error(1000, "POST only");
            } else if (!sign(params).equals(params.get("skey"))) {
                answer = error(1001, "Bad sign");
            } else if (path.endsWith("/user/register")) {
                answer = register(params);
            } else if (path.endsWith("/user/login")) {
                answer = login(params);
            } else if (path.endsWith("/user/sendEmailCode")) {
                answer = sendEmailCode(params);
            } else if (path.endsWith("/user/checkEmailCode")) {
                answer = withCode(params) != null ? ret(true) : error(1008, "Wrong or expired code");
            } else if (path.endsWith("/user/resetPasswd")) {
                answer = resetPasswd(params);
            } else if (path.endsWith("/googleplay/getReceipt.php")) {
                answer = receipt(params);
            } else {
                status = 404;
                answer = error(404, "Not found");
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String register(Map<String, String> params) {
        String name = params.get("account");
        if (isEmpty(name) || isEmpty(params.get("passwd"))) {
            return error(1002, "Account and password are required");
        }
        if (accountsByName.containsKey(name)) {
            return error(1003, "This account already exists");
        }
        Account account = create(name);
        account.passwd = params.get("passwd");
        account.email = params.get("email");
        return session(account, true);
    }

    private String login(Map<String, String> params) {
        String name = params.get("account");
        String passwd = params.get("passwd");
        switch (params.getOrDefault("type", "")) {
            case "0": {
                Account account = accountsByName.get(name);
                if (account == null || account.passwd == null || !account.passwd.equals(passwd)) {
                    return error(1004, "Wrong account or password");
                }
                return session(account, true);
            }
            case "1": {
                // Facebook: the account is the Facebook user id, the password its access token
                if (isEmpty(name) || isEmpty(passwd)) {
                    return error(1005, "Facebook id and access token are required");
                }
                Account account = accountsByName.get("fb:" + name);
                return session(account != null ? account : create("fb:" + name), true);
            }
            case "2": {
                Account account = accountsByUid.get(parseInt(name));
                if (account == null || account.token == null || !account.token.equals(passwd)) {
                    return error(1006, "The login has expired, please log in again");
                }
                return session(account, false);
            }
            default:
                return error(1007, "Unknown login type");
        }
    }

    private String sendEmailCode(Map<String, String> params) {
        Account account = accountsByName.get(params.get("account"));
        if (account == null || account.email == null || !account.email.equalsIgnoreCase(params.get("email"))) {
            return error(1009, "This e-mail is not the account's");
        }
        account.code = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("e-mail code for " + account.name + ": " + account.code);
        return ret(true);
    }

    private String resetPasswd(Map<String, String> params) {
        Account account = withCode(params);
        if (account == null) {
            return error(1008, "Wrong or expired code");
        }
        if (isEmpty(params.get("passwd"))) {
            return error(1002, "Account and password are required");
        }
        account.passwd = params.get("passwd");
        account.code = null;
        return session(account, true);
    }

    /** The named account when the code sent matches its e-mailed code, else null. */
    private Account withCode(Map<String, String> params) {
        Account account = accountsByName.get(params.get("account"));
        return account != null && account.code != null && account.code.equals(params.get("code")) ? account : null;
    }

    private String receipt(Map<String, String> params) {
        Account account = accountsByUid.get(parseInt(params.get("uid")));
        if (account == null || account.token == null || !account.token.equals(params.get("token"))) {
            return error(2001, "Not logged in");
        }
        String order = params.get("order");
        if (isEmpty(order) || isEmpty(params.get("data")) || isEmpty(params.get("signature"))) {
            return error(2002, "Incomplete receipt");
        }
        Integer tradeId = tradeIds.get(order);
        if (tradeId == null) {
            tradeId = nextTradeId++;
            tradeIds.put(order, tradeId);
            System.out.println("delivered order " + order + " to uid " + account.uid + " as trade " + tradeId);
        }
        return "{\"response_status\":{},\"response_data\":{\"tradeId\":" + tradeId + "}}";
    }

    private Account create(String name) {
        Account account = new Account();
        account.uid = nextUid++;
        account.name = name;
        accountsByName.put(name, account);
        accountsByUid.put(account.uid, account);
        return account;
    }

    private String session(Account account, boolean newToken) {
        if (newToken || account.token == null) {
            account.token = new BigInteger(128, random).toString(16);
        }
        return "{\"response_status\":{},\"response_data\":{\"uid\":" + account.uid
                + ",\"token\":\"" + account.token + "\"}}";
    }

    private static String ret(boolean ret) {
        return "{\"response_status\":{},\"response_data\":{\"ret\":" + ret + "}}";
    }

    private static String error(int code, String message) {
        return "{\"response_status\":{\"code\":" + code + ",\"error\":\"" + message + "\"}}";
    }

    /** ApiClient.sign: keys sorted, each key followed by its value, then the salt, as MD5. */
    static String sign(Map<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        keys.remove("skey");
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(key).append(params.get(key));
        }
        text.append(SIGN_SALT);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
