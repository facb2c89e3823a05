// Stand-in for the app's server: SMS (client_missms.php, client_new_sms.php for text and multipart voice/photo,
// client_delete_sms.php, client_file.php) and the ways to earn SMS (client_share_request.php, client_share_fb.php,
// client_share_video.php without is_promo).
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.server.StandInServer.error;
import static standin.server.StandInServer.map;

class Sms {

    // Message types as the app's Mensaje model reads them
    static final int TEXT = 0;
    static final int AUDIO = 1;
    static final int IMAGE = 2;

    private final StandInServer s;
    private final Map<Long, Message> messages = new LinkedHashMap<Long, Message>();
    private long lastId;

    static class Message {
        long id;
        int type;
        String text;
        long created;
        String name;
        String mobile;
        String nameFrom;
        String mobileFrom;
        StandInServer.Device from;
        byte[] file;
        Set<String> hidden = new HashSet<String>();
    }

    Sms(StandInServer s) {
        this.s = s;
    }

    Object list(StandInServer.Req r) {
        StandInServer.Device d = r.device;
        Map<String, Object> answer = map("saldo", d.saldo, "state", d.mobile.isEmpty() ? "0" : "1");
        for (String key : new String[]{"re", "fb", "fb_max", "wu", "wu_max", "ad", "ad_max"}) answer.put(key, s.sms(key));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (!d.mobile.isEmpty()) {
            for (Message m : messages.values()) {
                if (!visible(m, d)) continue;
                list.add(0, map("id", m.id, "type", m.type, "text", m.text, "creation_date", StandInServer.date(m.created),
                        "name", m.name, "mobile", m.mobile, "name_from", m.nameFrom, "mobile_from", m.mobileFrom, "result", "1"));
            }
        }
        answer.put("list", list);
        return answer;
    }

    Object send(StandInServer.Req r) {
        StandInServer.Device d = r.device;
        boolean audio = "1".equals(r.param("sms_audio"));
        boolean image = "1".equals(r.param("sms_image"));
        byte[] file = r.files.get(audio ? "sms_audio_file" : "sms_image_file");
        String mobile = StandInServer.phone(r.param("mobile"));
        if (d.mobile.isEmpty()) return error("Activa tu celular desde AJUSTES para enviar SMS.");
        if (d.likeRequired) return error("Para continuar enviando SMS dale a ME GUSTA desde AJUSTES.");
        if (d.saldo < 1) return error("No tienes saldo de SMS. Toca \"Consigue + SMS\" para conseguir más.");
        if (r.param("name").isEmpty()) return error("Escribe el nombre del destinatario.");
        if (!mobile.matches("\\+535\\d{7}")) return error("Sólo se pueden enviar SMS a celulares de Cuba: +535 y 11 dígitos.");
        if ((audio || image) && (file == null || file.length == 0)) return error("No ha llegado el fichero del mensaje.");
        if (!audio && !image && r.param("sms_text").isEmpty()) return error("Escribe el texto del SMS.");

        Message m = new Message();
        m.type = audio ? AUDIO : image ? IMAGE : TEXT;
        m.text = audio || image ? "" : r.param("sms_text");
        m.name = r.param("name");
        m.mobile = mobile;
        m.nameFrom = d.shownName();
        m.mobileFrom = d.mobile;
        m.from = d;
        m.file = audio || image ? file : null;
        add(m);
        d.saldo--;
        return map("last_id", "" + m.id, "saldo", d.saldo);
    }

    String receive(String fromName, String fromMobile, String toMobile, String text) {
        Message m = new Message();
        m.type = TEXT;
        m.text = text;
        m.name = "";
        m.mobile = toMobile;
        m.nameFrom = fromName;
        m.mobileFrom = fromMobile;
        add(m);
        return "" + m.id;
    }

    Object delete(StandInServer.Req r) {
        Message m = find(r);
        if (m == null) return error("Este mensaje no existe.");
        m.hidden.add(r.device.id);
        return map("id", "" + m.id);
    }

    /** Serves a voice or photo message's file to a device that has the message among its own. */
    StandInServer.Reply file(StandInServer.Req r) throws IOException {
        Message m = find(r);
        if (m == null || m.file == null || m.file.length == 0) return StandInServer.notFound();
        return new StandInServer.Reply(200, m.type == AUDIO ? "audio/mp4" : "image/jpeg", m.file);
    }

    Object shareRequest(StandInServer.Req r) {
        StandInServer.Device d = r.device;
        String type = r.param("type");
        String url = r.param("url").isEmpty() ? s.url() + "app.php?p=" + type : r.param("url");
        if ("fb".equals(type)) {
            if (s.count(d, "fb") >= s.sms("fb_max")) {
                return map("url", url, "msg", "Ya conseguiste el máximo de SMS por compartir en Facebook. Puedes compartir igualmente.");
            }
            return map("url", url, "msg", "Obtienes " + s.sms("fb") + " SMS si compartes esta aplicación en Facebook.");
        }
        if ("wu".equals(type)) {
            return map("url", url, "msg", "Obtienes " + s.sms("wu") + " SMS por cada contacto con el que compartas esta app.");
        }
        if ("ad".equals(type)) {
            if (s.count(d, "ad:" + StandInServer.today()) >= s.sms("ad_max")) {
                return error("Hoy ya viste el máximo de " + s.sms("ad_max") + " videos. Vuelve mañana.");
            }
            return map("url", url, "msg", "Obtienes " + s.sms("ad") + " SMS si ves el video completo.");
        }
        return error("No se puede compartir de esa forma.");
    }

    Object shareFb(StandInServer.Req r) {
        StandInServer.Device d = r.device;
        if (s.count(d, "fb") >= s.sms("fb_max")) {
            return map("title", "Gracias", "msg", "Gracias por compartir. Ya conseguiste el máximo de SMS por Facebook.");
        }
        s.bump(d, "fb");
        d.saldo += s.sms("fb");
        return map("title", "¡Enhorabuena!", "msg", "Has conseguido " + s.sms("fb") + " SMS. Ya dispones de " + d.saldo + " SMS.");
    }

    Object videoSeen(StandInServer.Req r) {
        StandInServer.Device d = r.device;
        String key = "ad:" + StandInServer.today();
        if (s.count(d, key) >= s.sms("ad_max")) {
            return map("title", "Gracias", "msg", "Hoy ya conseguiste el máximo de SMS por ver videos.");
        }
        s.bump(d, key);
        d.saldo += s.sms("ad");
        return map("title", "¡Enhorabuena!", "msg", "Has conseguido " + s.sms("ad") + " SMS. Ya dispones de " + d.saldo + " SMS.");
    }

    private void add(Message m) {
        m.id = ++lastId;
        m.created = System.currentTimeMillis();
        messages.put(m.id, m);
    }

    private Message find(StandInServer.Req r) {
        try {
            Message m = messages.get(Long.valueOf(r.param("id")));
            return m != null && visible(m, r.device) ? m : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean visible(Message m, StandInServer.Device d) {
        if (m.hidden.contains(d.id)) return false;
        return m.from == d || (!d.mobile.isEmpty() && d.mobile.equals(m.mobile));
    }
}
