// Stand-in for the app's server: promotions (client_mispromociones.php, client_promo_join.php, promo.php) and the
// free recharge earned by watching videos (client_progress.php, client_share_request.php and
// client_share_video.php with is_promo=1).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.server.StandInServer.error;
import static standin.server.StandInServer.map;

class Promos {

    private final StandInServer s;

    Promos(StandInServer s) {
        this.s = s;
    }

    List<Map<String, Object>> list() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Seed.Promo p : s.seed.promotions) {
            Map<String, Object> item = map("id", p.id, "title", p.title, "description", p.description, "code", p.code,
                    "logo_android", p.logo_android, "action_button", p.action_button, "call2action", p.call2action,
                    "start_date", StandInServer.date(p.start), "end_date", StandInServer.date(p.end),
                    "share_text", p.share_text, "share_image", s.withBase(p.share_image), "share_url", s.withBase(p.share_url));
            if (p.data != null) {
                Map<String, String> data = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> e : p.data.entrySet()) data.put(e.getKey(), s.withBase(e.getValue()));
                item.put("data", StandInServer.GSON.toJson(data));
            }
            list.add(item);
        }
        return list;
    }

    Object join(StandInServer.Req r) {
        Seed.Promo p = find(r.param("promo"));
        long now = System.currentTimeMillis();
        if (p == null) return error("Esta promoción no existe.");
        if (now < p.start) return error("La promoción \"" + p.title + "\" todavía no ha comenzado.");
        if (now > p.end) return error("La promoción \"" + p.title + "\" ha finalizado.");
        if ("1".equals(r.param("c"))) {
            if (r.device.joined.add(p.id)) return map();
            return map("title", "¡Ya participas!", "msg", "Ya estabas participando en \"" + p.title + "\". ¡Mucha suerte!");
        }
        Map<String, Object> step = map(p.kind, "url".equals(p.kind) ? s.withBase(p.url) : "1");
        if (p.msg != null) step.put("msg", p.msg);
        return step;
    }

    Object progress(StandInServer.Req r) {
        return map("progress", r.device.progress);
    }

    Object videoRequest(StandInServer.Req r) {
        if (!"ad".equals(r.param("type"))) return error("Tipo de video desconocido.");
        if (r.device.progress >= 100) return error("Ya completaste tu recarga gratis. ¡Úsala en Nueva recarga!");
        return map("msg", "Mira el video completo y suma un " + s.seed.video_step + "% a tu recarga gratis.");
    }

    Object videoSeen(StandInServer.Req r) {
        StandInServer.Device d = r.device;
        d.progress = Math.min(100, d.progress + s.seed.video_step);
        if (d.progress >= 100) {
            return map("progress", "" + d.progress, "title", "¡Enhorabuena!", "msg", "Has completado tu recarga gratis. Ya puedes hacerla desde Nueva recarga.");
        }
        return map("progress", "" + d.progress, "title", "¡Bien hecho!", "msg", "Llevas un " + d.progress + "% de tu recarga gratis.");
    }

    /** The page a promotion of kind url opens. */
    StandInServer.Reply page(StandInServer.Req r) throws java.io.IOException {
        Seed.Promo p = find(r.param("id"));
        if (p == null) return StandInServer.notFound();
        return StandInServer.html("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + p.title + "</title></head><body><h1>"
                + p.title + "</h1><p>" + p.description + "</p></body></html>");
    }

    private Seed.Promo find(String id) {
        for (Seed.Promo p : s.seed.promotions) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }
}
