// Stand-in for the app's server: games (the zip at a game promotion's data.url, built from game.html beside this
// file; game_init.php, game_score.php, game_ranking.php, game_share_request.php, game_share.php).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.server.StandInServer.error;
import static standin.server.StandInServer.map;

class Games {

    private final StandInServer s;
    private final Map<String, Map<String, Score>> scores = new HashMap<String, Map<String, Score>>();

    static class Score {
        String player;
        String name;
        StandInServer.Device device;
        int score;
    }

    Games(StandInServer s) {
        this.s = s;
        for (Seed.Score seeded : s.seed.scores) {
            Score score = new Score();
            score.player = seeded.player;
            score.name = seeded.name;
            score.score = seeded.score;
            of(seeded.game).put(score.player, score);
        }
    }

    /** The game as a zip with index.html at its root, for "<name>.zip". */
    StandInServer.Reply zip(String file) throws IOException {
        String name = file.endsWith(".zip") ? file.substring(0, file.length() - 4) : "";
        if (!s.seed.games.contains(name)) return StandInServer.notFound();
        InputStream in = Games.class.getResourceAsStream("game.html");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) page.write(buffer, 0, count);
        in.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(page.toString("UTF-8").replace("{name}", name).getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return new StandInServer.Reply(200, "application/zip", bytes.toByteArray());
    }

    Object init(StandInServer.Req r) {
        if (!s.seed.games.contains(r.param("game"))) return error("Este juego no existe.");
        Score mine = of(r.param("game")).get(r.device.id);
        return map("js", map("best", mine == null ? 0 : mine.score));
    }

    Object score(StandInServer.Req r) {
        String game = r.param("game");
        int points;
        try {
            points = (int) Double.parseDouble(r.param("score"));
        } catch (NumberFormatException e) {
            return error("La puntuación no es válida.");
        }
        if (!s.seed.games.contains(game)) return error("Este juego no existe.");
        Score mine = of(game).get(r.device.id);
        if (mine != null && points <= mine.score) return map("js", map("score", points, "best", mine.score));
        if (mine == null) {
            mine = new Score();
            mine.player = r.device.id;
            mine.device = r.device;
            of(game).put(mine.player, mine);
        }
        mine.score = points;
        return map("title", "¡Oooo yeah!", "msg", "¡Nuevo récord: " + points + " puntos!", "js", map("score", points, "best", points, "record", 1));
    }

    Object ranking(StandInServer.Req r) {
        List<Score> list = new ArrayList<Score>(of(r.param("game")).values());
        Collections.sort(list, new Comparator<Score>() {
            @Override
            public int compare(Score a, Score b) {
                return b.score - a.score;
            }
        });
        List<Map<String, Object>> players = new ArrayList<Map<String, Object>>();
        for (Score score : list) {
            Map<String, Object> player = new LinkedHashMap<String, Object>();
            if (score.device == null) player.put("user_name", score.name);
            else if (!score.device.name.isEmpty()) player.put("user_name", score.device.name);
            else player.put("name", score.device.shownName());
            player.put("score", score.score);
            player.put("player", score.player);
            players.add(player);
        }
        return map("players", players);
    }

    Object shareRequest(StandInServer.Req r) {
        if ("fb".equals(r.param("type"))) return map("url", r.param("url"));
        if ("ad".equals(r.param("type"))) return map("url", r.param("url"), "msg", "Mira el video completo para compartir el juego.");
        return error("No se puede compartir de esa forma.");
    }

    Object share(StandInServer.Req r) {
        String type = r.param("type");
        if (!"fb".equals(type) && !"ad".equals(type)) return error("No se puede compartir de esa forma.");
        s.bump(r.device, "game:" + r.param("game") + ":" + type);
        return map("msg", "¡Gracias por compartir!", "js", map("shared", type));
    }

    private Map<String, Score> of(String game) {
        Map<String, Score> map = scores.get(game);
        if (map == null) {
            map = new HashMap<String, Score>();
            scores.put(game, map);
        }
        return map;
    }
}
