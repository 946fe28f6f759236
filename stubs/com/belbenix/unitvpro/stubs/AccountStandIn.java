/*
 * Each handle() call reads the request parameters, answers only paths ending in /api.php through
 * the action switch, and passes anything unanswered to the next handler. The session, outbox and
 * payment maps and the id counter are static, so every instance shares them; nothing is ever
 * removed from them, and a confirmed session stays confirmed for the life of the JVM. A code flow
 * runs start, then optionally resend, then confirm, and for a login over the device limit
 * otp_device_limit_info afterwards. Each step after start finds its session by session_id or
 * trial_id, and only when the request carries the MAC that started it. Session ids and PIX payment
 * ids draw on the same counter.
 */
package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the panels' account actions, {@code api.php?action=…} with the parameters in the query, a form or a
 * JSON body (panel.example api.php, app/api.php and unitv/api.php; renewal-panel.example and api.example
 * unitv/api.php), answered from data/account.json: the panel's record of the Xtream stand-in's account (its linked
 * contacts and devices, MACs over its device limit, recharge codes, renewal plans and PIX key).
 * <ul>
 * <li>check_subscription: the account is always expired; a MAC of over_limit_macs gets the device limit, a listed one
 * is tracked. An account it doesn't hold has no subscription: success false, nothing marked expired.
 * client_device_unlink: success for a device id the account lists (the list is not changed).</li>
 * <li>start_login_otp, start_link_account, start_free_trial send a six-digit code (random, kept with the session and
 * in an outbox read by {@link StandIns#sentCode}); resend_login_otp / resend_free_trial send a new one after 60 s;
 * confirm_login_otp, confirm_link_account, confirm_free_trial check it. A login gives the Xtream account (expired)
 * or, for an over-limit MAC, the device limit, whose details otp_device_limit_info gives; a free trial is never
 * approved (it stays pending). check_pending_free_trial reports a MAC's unconfirmed trial.</li>
 * <li>redeem_recharge_code never redeems: a known code is unpaid or used, any other is invalid.</li>
 * <li>get_renewal_plans; create_renewal_pix makes a PIX charge ("copia e cola" code, no QR image), which
 * check_renewal_pix always reports pending.</li>
 * </ul>
 * Input errors are answered with success false and a message. Other actions go to the next handler (404 when none).
 */
final class AccountStandIn implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String LIMIT = "Limite de aparelhos atingido. Desvincule um aparelho para continuar.";
    private static final JsonObject DATA = StandIns.json("data/account.json");
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> PAYMENTS = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger(1000);
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpHandler next;

    /** A one-time-code session of a login, link or free-trial request. */
    private static final class Session {
        final String purpose;
        final String contact;
        final String channel;
        final String mac;
        volatile String code;
        volatile long sentAt;
        volatile boolean confirmed;

        Session(String purpose, String contact, String channel, String mac) {
            this.purpose = purpose;
            this.contact = contact;
            this.channel = channel;
            this.mac = mac;
        }
    }

    AccountStandIn(HttpHandler next) {
        this.next = next;
    }

    static String sentCode(String contact) {
        return contact == null ? null : OUTBOX.get(contact.contains("@") ? contact.trim().toLowerCase(Locale.ROOT) : phone(contact));
    }

    /** A phone's digits, without Brazil's 55 before DDD + number. */
    private static String phone(String raw) {
        return raw.replaceAll("\\D", "").replaceFirst("^55(?=\\d{10,11}$)", "");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StandIns.params(ex);
        JsonObject out = ex.getRequestURI().getPath().endsWith("/api.php") ? answer(p.getOrDefault("action", ""), p) : null;
        if (out != null) StandIns.send(ex, 200, JSON, out.toString());
        else if (next != null) next.handle(ex);
        else StandIns.send(ex, 404, JSON, "{\"error\":\"unknown action\"}");
    }

    private static JsonObject answer(String action, Map<String, String> p) {
        String mac = p.getOrDefault("mac", "").trim();
        switch (action) {
            case "check_subscription": return subscription(p, mac);
            case "client_device_unlink": return unlink(p);
            case "start_login_otp": return start("login", p, mac);
            case "start_link_account": return start("link", p, mac);
            case "start_free_trial": return start("trial", p, mac);
            case "resend_login_otp":
            case "resend_free_trial": return resend(p, mac);
            case "confirm_login_otp": return confirm("login", p, mac);
            case "confirm_link_account": return confirm("link", p, mac);
            case "confirm_free_trial": return confirm("trial", p, mac);
            case "otp_device_limit_info": return limitInfo(p, mac);
            case "check_pending_free_trial": return pendingTrial(mac);
            case "redeem_recharge_code": return redeem(p, mac);
            case "get_renewal_plans": return DATA.getAsJsonObject("renewal").deepCopy();
            case "create_renewal_pix": return createPix(p);
            case "check_renewal_pix": return checkPix(p);
            default: return null;
        }
    }

    private static JsonObject reply(boolean success, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        out.addProperty("message", message);
        return out;
    }

    private static boolean account(Map<String, String> p) {
        return StandIns.user().equals(p.get("username")) && StandIns.pass().equals(p.get("password"));
    }

    private static boolean overLimit(String mac) {
        return DATA.getAsJsonArray("over_limit_macs").contains(new JsonPrimitive(mac.toUpperCase(Locale.ROOT)));
    }

    /** The device-limit fields: the MAC's verdict, the account's devices and their maximum. */
    private static JsonObject devices(JsonObject out, String mac) {
        boolean over = overLimit(mac);
        boolean listed = false;
        for (JsonElement d : DATA.getAsJsonArray("devices")) {
            listed |= d.getAsJsonObject().get("mac").getAsString().equalsIgnoreCase(mac);
        }
        out.addProperty("device_limit", over);
        out.addProperty("device_blocked", over);
        if (over) out.addProperty("reason", "device_limit");
        out.addProperty("tracked", over || listed);
        out.addProperty("current_mac", mac);
        out.add("max_devices", DATA.get("max_devices"));
        out.add("devices", DATA.get("devices"));
        return out;
    }

    private static JsonObject credentials(JsonObject out) {
        out.addProperty("dns", StandIns.xtreamUrl());
        out.addProperty("username", StandIns.user());
        out.addProperty("password", StandIns.pass());
        out.add("client_id", DATA.get("client_id"));
        return out;
    }

    private static JsonObject subscription(Map<String, String> p, String mac) {
        if (!account(p)) return reply(false, "Usuario ou senha invalidos.");
        JsonObject out = reply(true, overLimit(mac) ? LIMIT : "Assinatura vencida");
        out.addProperty("expired", true);
        out.addProperty("renew_state", "expired");
        out.addProperty("status", "expired");
        out.addProperty("portal_url", "");
        return devices(out, mac);
    }

    private static JsonObject unlink(Map<String, String> p) {
        if (!account(p)) return reply(false, "Usuario ou senha invalidos.");
        JsonArray left = new JsonArray();
        for (JsonElement d : DATA.getAsJsonArray("devices")) {
            if (!d.getAsJsonObject().get("id").getAsString().equals(p.getOrDefault("device_id", "").trim())) left.add(d);
        }
        if (left.size() == DATA.getAsJsonArray("devices").size()) return reply(false, "Aparelho nao encontrado nesta conta.");
        JsonObject out = reply(true, "Aparelho desvinculado.");
        out.addProperty("device_limit", false);
        out.add("devices", left);
        return out;
    }

    private static JsonObject start(String purpose, Map<String, String> p, String mac) {
        String rawPhone = p.getOrDefault("phone", "").trim();
        String phone = phone(rawPhone);
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        if (mac.isEmpty()) return reply(false, "MAC do aparelho nao informado.");
        if (purpose.equals("trial") && (rawPhone.isEmpty() || email.isEmpty())) return reply(false, "Informe o celular com DDD e o e-mail.");
        if (rawPhone.isEmpty() && email.isEmpty()) return reply(false, "Informe o celular ou o e-mail.");
        if (!rawPhone.isEmpty() && !phone.matches("\\d{10,11}")) return reply(false, "Celular invalido. Informe DDD + numero.");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return reply(false, "E-mail invalido.");
        JsonArray contacts = DATA.getAsJsonArray("contacts");
        boolean linked = contacts.contains(new JsonPrimitive(phone)) || contacts.contains(new JsonPrimitive(email));
        if (purpose.equals("login") && !linked) return reply(false, "Nenhuma conta vinculada a este contato.");
        if (!purpose.equals("login") && linked) return reply(false, "Este contato ja esta vinculado a uma conta.");
        if (purpose.equals("trial")) {
            for (Map.Entry<Integer, Session> e : SESSIONS.entrySet()) {
                Session s = e.getValue();
                if (!s.purpose.equals("trial") || !s.mac.equalsIgnoreCase(mac)) continue;
                if (s.confirmed) return reply(false, "Seu pedido de teste ja foi recebido e aguarda liberacao.");
                JsonObject out = sessionReply(e.getKey(), s, "Voce ja solicitou teste gratis. Digite o codigo recebido.");
                out.addProperty("resumed", true);
                return out;
            }
        }
        boolean byEmail = purpose.equals("trial") || phone.isEmpty();
        Session s = new Session(purpose, byEmail ? email : phone, byEmail ? "email" : "sms", mac);
        int id = IDS.incrementAndGet();
        SESSIONS.put(id, s);
        send(s);
        return sessionReply(id, s, byEmail ? "Codigo enviado para o seu e-mail." : "Codigo enviado por SMS.");
    }

    private static void send(Session s) {
        s.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        s.sentAt = System.currentTimeMillis();
        OUTBOX.put(s.contact, s.code);
    }

    private static JsonObject sessionReply(int id, Session s, String message) {
        JsonObject out = reply(true, message);
        out.addProperty("session_id", id);
        if (s.purpose.equals("trial")) out.addProperty("trial_id", id);
        out.addProperty("channel", s.channel);
        out.addProperty("expires_in_sec", 600);
        return out;
    }

    private static int sessionId(Map<String, String> p) {
        String id = p.getOrDefault("session_id", p.getOrDefault("trial_id", "")).trim();
        return id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
    }

    /** The session named by session_id (or trial_id) if the same MAC started it, or null. */
    private static Session session(Map<String, String> p, String mac) {
        Session s = SESSIONS.get(sessionId(p));
        return s != null && s.mac.equalsIgnoreCase(mac) ? s : null;
    }

    private static JsonObject resend(Map<String, String> p, String mac) {
        Session s = session(p, mac);
        if (s == null || s.confirmed) return reply(false, "Sessao invalida. Solicite um novo codigo.");
        long wait = 60 - (System.currentTimeMillis() - s.sentAt) / 1000;
        if (wait > 0) {
            JsonObject out = reply(false, "Aguarde " + wait + "s para reenviar.");
            out.addProperty("retry_after_sec", wait);
            return out;
        }
        send(s);
        return sessionReply(sessionId(p), s, "Codigo reenviado.");
    }

    private static JsonObject confirm(String purpose, Map<String, String> p, String mac) {
        Session s = session(p, mac);
        String otp = p.getOrDefault("otp", "").trim();
        if (s == null || s.confirmed || !s.purpose.equals(purpose)) return reply(false, "Sessao invalida. Solicite um novo codigo.");
        if (otp.isEmpty()) return reply(false, "Informe o codigo.");
        if (!otp.equals(s.code)) return reply(false, "Codigo invalido.");
        s.confirmed = true;
        if (purpose.equals("link")) return reply(true, "Conta vinculada. Na proxima vez entre com este contato.");
        if (purpose.equals("trial")) {
            JsonObject out = reply(false, "Pedido de teste recebido. Aguarde a liberacao.");
            out.addProperty("status", "pending");
            return out;
        }
        if (overLimit(mac)) return devices(reply(false, LIMIT), mac);
        return credentials(reply(true, "Login confirmado."));
    }

    /** Details of the device limit that a confirmed login session met: the account and its devices. */
    private static JsonObject limitInfo(Map<String, String> p, String mac) {
        Session s = session(p, mac);
        if (s == null || !s.confirmed || !s.purpose.equals("login")) {
            JsonObject out = reply(false, "Sessao invalida.");
            out.addProperty("error", "Sessao invalida");
            return out;
        }
        if (!overLimit(mac)) return reply(false, "Este aparelho nao atingiu o limite de aparelhos.");
        return credentials(devices(reply(false, LIMIT), mac));
    }

    private static JsonObject pendingTrial(String mac) {
        if (mac.isEmpty()) return reply(false, "MAC do aparelho nao informado.");
        for (Map.Entry<Integer, Session> e : SESSIONS.entrySet()) {
            Session s = e.getValue();
            if (s.purpose.equals("trial") && !s.confirmed && s.mac.equalsIgnoreCase(mac)) {
                JsonObject out = sessionReply(e.getKey(), s, "Voce ja solicitou teste gratis.");
                out.addProperty("has_pending", true);
                return out;
            }
        }
        JsonObject out = reply(true, "Nenhum teste pendente.");
        out.addProperty("has_pending", false);
        return out;
    }

    private static JsonObject redeem(Map<String, String> p, String mac) {
        String code = p.getOrDefault("code", "").replaceAll("\\D", "");
        if (mac.isEmpty()) return reply(false, "MAC do aparelho nao informado.");
        if (code.isEmpty()) return reply(false, "Informe o codigo de recarga.");
        if (code.length() != 12) return reply(false, "O codigo de recarga tem 12 digitos.");
        JsonElement state = DATA.getAsJsonObject("recharge_codes").get(code);
        if (state == null) return reply(false, "Codigo invalido.");
        return reply(false, state.getAsString().equals("used") ? "Codigo ja utilizado."
                : "Codigo ainda nao pago. Conclua o pagamento com o revendedor.");
    }

    private static JsonObject ok(boolean ok, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", ok);
        out.addProperty("message", message);
        return out;
    }

    private static JsonObject createPix(Map<String, String> p) {
        if (!account(p)) return ok(false, "Usuario ou senha invalidos.");
        JsonObject plan = null;
        for (JsonElement e : DATA.getAsJsonObject("renewal").getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(p.getOrDefault("plan_id", "").trim())) plan = e.getAsJsonObject();
        }
        if (plan == null) return ok(false, "Plano invalido.");
        String id = "PIX" + IDS.incrementAndGet();
        PAYMENTS.put(id, plan);
        JsonObject out = ok(true, "PIX gerado. Aguardando pagamento.");
        out.addProperty("payment_id", id);
        out.addProperty("pix_code", pixCode(String.format(Locale.ROOT, "%.2f", plan.get("price_brl").getAsDouble()), id));
        out.addProperty("qr_code_base64", "");
        out.add("amount", plan.get("price_brl"));
        out.add("plan_title", plan.get("title"));
        return out;
    }

    private static JsonObject checkPix(Map<String, String> p) {
        boolean known = PAYMENTS.containsKey(p.getOrDefault("payment_id", ""));
        JsonObject out = ok(known, known ? "Aguardando pagamento." : "Pagamento nao encontrado.");
        out.addProperty("success", false);
        out.addProperty("status", known ? "pending" : "not_found");
        return out;
    }

    /** A PIX "copia e cola" code (EMV fields, CRC16-CCITT at the end) for the amount, with the payment as its txid. */
    private static String pixCode(String amount, String txid) {
        String s = field("00", "01") + field("26", field("00", "BR.GOV.BCB.PIX") + field("01", DATA.get("pix_key").getAsString()))
                + field("52", "0000") + field("53", "986") + field("54", amount) + field("58", "BR")
                + field("59", "UNITV PRO") + field("60", "SAO PAULO") + field("62", field("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return s + String.format("%04X", crc & 0xFFFF);
    }

    private static String field(String id, String value) {
        return id + String.format(Locale.ROOT, "%02d", value.length()) + value;
    }
}
