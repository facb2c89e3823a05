// Stand-in for the app's server: recharges (client_prices.php, client_recharge_new.php, client_moreinfo.php,
// client_recharge_payment.php, client_misrecargas.php) and for the payment gateway page at the tpv URL (tpv.php),
// which returns to tpv_return.php with r=OK only for an order a test marked paid, else with r=KO.
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.server.StandInServer.error;
import static standin.server.StandInServer.map;

class Recharges {

    private final StandInServer s;
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();

    static class Order {
        String id;
        StandInServer.Device device;
        Seed.Price price;
        float amount;
        String name;
        String mobile;
        String cupon;
        long created;
        String result = "0";
        boolean moreinfo;
        boolean needsCode;
        boolean moreinfoDone;
        String code;
        String titular;
        String email;
        byte[] cardImage;
        Seed.Method method;
    }

    Recharges(StandInServer s) {
        this.s = s;
    }

    Object prices(StandInServer.Req r) {
        List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
        for (Seed.Method m : s.seed.methods) {
            methods.add(map("id", m.id, "type", m.type, "fee", m.fee, "description", m.description));
        }
        Map<String, String> info = new LinkedHashMap<String, String>(s.seed.info);
        info.put("progress", "" + r.device.progress);
        return map("prices", s.seed.prices, "methods", methods, "info", info);
    }

    Object create(StandInServer.Req r) {
        StandInServer.Device d = r.device;
        Seed.Price price = null;
        for (Seed.Price p : s.seed.prices) {
            if (p.id.equals(r.param("top_up_value"))) price = p;
        }
        String name = r.param("name");
        String mobile = r.param("mobile");
        if (price == null) return error("Elige el importe de la recarga.");
        if (name.isEmpty() || mobile.isEmpty()) return error("Escribe el nombre y la cuenta Nauta.");
        if (mobile.contains(" ") || !mobile.endsWith("@nauta.com.cu")) return error("La cuenta Nauta debe terminar en @nauta.com.cu.");

        Order o = new Order();
        o.device = d;
        o.price = price;
        o.amount = price.retail_price;
        o.name = name;
        o.mobile = mobile;
        o.created = System.currentTimeMillis();
        if ("1".equals(r.param("is_promo"))) {
            if (price.free != 1) return error("Este importe no se puede recargar gratis.");
            if (d.progress < 100) return error("Todavía no has completado tu recarga gratis: llevas un " + d.progress + "%.");
            d.progress = 0;
            o.amount = 0;
            o.result = "1";
            add(o);
            Map<String, Object> answer = describe(o);
            answer.put("is_free", "1");
            return answer;
        }

        String msg = null;
        if (!r.param("cupon").isEmpty()) {
            for (Seed.Cupon c : s.seed.cupones) {
                if (c.code.equalsIgnoreCase(r.param("cupon"))) {
                    o.cupon = c.code;
                    o.amount = Math.round(o.amount * (100 - c.discount)) / 100f;
                }
            }
            if (o.cupon == null) msg = "El cupón " + r.param("cupon") + " no es válido. La recarga sigue sin cupón.";
        }
        o.moreinfo = o.amount >= s.seed.moreinfo_from;
        o.needsCode = o.amount >= s.seed.code_from;
        add(o);
        Map<String, Object> answer = describe(o);
        if (msg != null) answer.put("msg", msg);
        if (o.moreinfo) answer.put("moreinfo", "1");
        if (o.needsCode) answer.put("card-image", "1");
        return answer;
    }

    Object moreinfo(StandInServer.Req r) {
        Order o = order(r);
        String titular = r.param("titular");
        String email = r.param("email");
        if (o == null) return error("Este pedido no existe.");
        if (titular.isEmpty() || email.isEmpty()) return error("Escribe el titular de la tarjeta y tu email.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) return error("El email no es válido.");
        if (o.needsCode) {
            if (!r.params.containsKey("code")) {
                o.code = String.format(Locale.US, "%04d", s.random.nextInt(10000));
                return map("code", "1", "msg", "Te hemos enviado un código a " + email + ". Escríbelo para continuar.");
            }
            if (!r.param("code").equals(o.code)) return error("El código no es correcto.");
            if (r.files.get("card_image") == null || r.files.get("card_image").length == 0) {
                return error("Necesitamos la foto de la tarjeta con la que vas a pagar.");
            }
            o.cardImage = r.files.get("card_image");
        }
        o.titular = titular;
        o.email = email;
        o.moreinfoDone = true;
        Map<String, Object> answer = map("tpv", s.url() + "tpv.php");
        if (o.cupon != null) answer.put("cupon", o.cupon);
        return answer;
    }

    Object payment(StandInServer.Req r) {
        Order o = order(r);
        Seed.Method method = null;
        for (Seed.Method m : s.seed.methods) {
            if (("" + m.id).equals(r.param("payment_method"))) method = m;
        }
        if (o == null) return error("Este pedido no existe.");
        if (o.amount == 0) return error("Esta recarga es gratis y ya está hecha.");
        if (o.moreinfo && !o.moreinfoDone) return error("Faltan los datos del titular de la tarjeta.");
        if (method == null) return error("Elige la forma de pago.");
        o.method = method;
        float total = o.amount + (method.type == 1 ? method.fee * o.amount : method.fee);
        String ok = s.url() + "tpv_return.php?r=OK&id=" + o.id;
        String ko = s.url() + "tpv_return.php?r=KO&id=" + o.id;
        Map<String, Object> answer = map("tpv", s.url() + "tpv.php");
        if (method.paypal) {
            answer.putAll(map("paypal", "1", "business", "pagos@recargasnauta.example", "currency", "EUR",
                    "item_name", o.price.received() + " " + o.price.top_up_currency + " a " + o.mobile, "custom", o.id,
                    "amount", String.format(Locale.US, "%.2f", total), "ok_url", ok, "cancel_url", ko));
        } else {
            answer.putAll(map("Ds_Merchant_Order", o.id, "Ds_Merchant_Amount", "" + Math.round(total * 100),
                    "Ds_Merchant_Currency", "978", "Ds_Merchant_UrlOK", ok, "Ds_Merchant_UrlKO", ko));
        }
        return answer;
    }

    Object list(StandInServer.Req r) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Order o : orders.values()) {
            if (o.device != r.device) continue;
            // retail_price is the price's (what recharging again selects by), not the amount after a coupon
            Map<String, Object> item = map("tid", o.id, "value", (float) o.price.top_up_value, "retail_price", o.price.retail_price,
                    "currency", o.price.top_up_currency, "creation_date", StandInServer.date(o.created), "number", o.mobile,
                    "name", o.name, "cupon", o.cupon, "result", o.result, "promotion", o.price.promotion > 0 ? "1" : "0",
                    "promotion_extra", o.price.promotion_extra > 0 ? o.price.promo_extra : 0, "horas", 0);
            list.add(0, item);
        }
        return list;
    }

    /** The gateway: an order marked paid returns with r=OK, any other with r=KO. */
    StandInServer.Reply gateway(StandInServer.Req r) throws IOException {
        String id = r.params.containsKey("Ds_Merchant_Order") ? r.param("Ds_Merchant_Order") : r.param("custom");
        Order o = orders.get(id);
        boolean paid = o != null && "1".equals(o.result);
        StandInServer.Reply reply = new StandInServer.Reply(303, "text/html; charset=utf-8", new byte[0]);
        reply.location = s.url() + "tpv_return.php?r=" + (paid ? "OK" : "KO") + "&id=" + id;
        return reply;
    }

    /** The page the gateway returns to; it names its own URL, with r=OK or r=KO. */
    StandInServer.Reply back(StandInServer.Req r) throws IOException {
        boolean ok = "OK".equals(r.param("r"));
        String self = s.url() + "tpv_return.php?r=" + (ok ? "OK" : "KO") + "&amp;id=" + r.param("id");
        return StandInServer.html("<!DOCTYPE html><html><head><meta charset='utf-8'></head><body><h1>"
                + (ok ? "Pago realizado" : "Pago no realizado") + "</h1><p><a href='" + self + "'>Volver</a></p></body></html>");
    }

    void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || "1".equals(o.result)) return;
        o.result = "1";
        o.device.saldo += s.sms("re");
    }

    String codeOf(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.code;
    }

    private void add(Order o) {
        o.id = "" + s.nextId();
        orders.put(o.id, o);
    }

    private Order order(StandInServer.Req r) {
        Order o = orders.get(r.param("id"));
        return o != null && o.device == r.device ? o : null;
    }

    private Map<String, Object> describe(Order o) {
        Map<String, Object> answer = map("id", o.id, "retail_price_description", String.format(Locale.US, "%.2f€", o.amount),
                "top_up_value", o.price.id, "top_up_value_description", o.price.received() + " " + o.price.top_up_currency,
                "name", o.name, "mobile", o.mobile);
        if (o.cupon != null) answer.put("cupon", o.cupon);
        return answer;
    }
}
