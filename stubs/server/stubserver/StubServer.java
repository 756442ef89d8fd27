// A small working replacement of the app's server (test code), on the JDK's com.sun.net.httpserver.
// Written from the app's callers (src/main/java), not from any real server. It routes by path only:
// the hosts in the app's URLs are placeholders that MyHurlStack rewrites to System property
// "solrevel.server".
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final int POINT_SPOT = 10, POINT_IMAGE = 5, POINT_COMMENT = 1;

    public final Store store;
    /** While set, every request fails with 503 (the server out of reach), and nothing is stored. */
    public volatile boolean down;
    private final HttpServer server;
    private final ExecutorService pool;

    private StubServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        store = new Store();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        store.base = url();
    }

    /** 127.0.0.1 の空いたポートで起動し、solrevel.server を url() にする */
    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.server.start();
            System.setProperty("solrevel.server", s.url());
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        System.clearProperty("solrevel.server");
    }

    /** 一つのリクエスト: パス (先頭の / なし)、クエリとフォームの値、firebase_id のユーザー */
    static class Req {
        String path;
        String[] seg;
        final Map<String, String> p = new HashMap<>();
        Store.User user;

        String s(String k) {
            return p.get(k);
        }

        int i(String k) {
            try {
                return Integer.parseInt(p.get(k).trim());
            } catch (RuntimeException e) {
                return -1;
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(p.get(k).trim());
            } catch (RuntimeException e) {
                return Double.NaN;
            }
        }
    }

    record Reply(int code, String type, byte[] body) {
    }

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String s) {
        return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound() {
        return new Reply(404, "application/json; charset=UTF-8", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
    }

    static void parse(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int q = kv.indexOf('=');
            String k = q < 0 ? kv : kv.substring(0, q), v = q < 0 ? "" : kv.substring(q + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (down) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        Reply reply;
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            r.seg = r.path.split("/");
            parse(ex.getRequestURI().getRawQuery(), r.p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.p);
            synchronized (store) {
                r.user = store.user(r.s("firebase_id"));
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null) reply = notFound();
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body());
        }
    }

    static int num(String seg) {
        try {
            return Integer.parseInt(seg.replaceFirst("\\.json$", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Reply route(Req r) throws Exception {
        String[] s = r.seg;
        switch (s[0]) {
            case "users":
                return s.length == 2 ? users(r, s[1]) : null;
            case "spots":
                return spots(r, s);
            case "spot_images":
                return s[1].equals("add_from_app.json") ? addImages(r) : null;
            case "comments":
                return comments(r, s);
            case "onetap_comments.json":
                return onetap(r);
            case "questions":
                return s[1].equals("add.json") ? question(r) : null;
            case "notifications":
                return s[1].equals("index.json") ? notifications(r) : null;
            case "places":
                return places(r, s[1]);
            case "img":
                return image(s);
            case "station":
            case "area":
            case "restaurant":
            case "products":
            case "pages":
                String page = Pages.page(store, r);
                return page == null ? null : html(page);
        }
        return null;
    }

    // ---- users ----

    /** data[User][id] のユーザー (なければ firebase_id のユーザー) */
    private Store.User actor(Req r) {
        Store.User u = store.userById(r.i("data[User][id]"));
        return u != null ? u : r.user;
    }

    private JSONObject result(boolean success, Store.User u) throws Exception {
        return new JSONObject().put("success", success).put("user", store.userJson(u));
    }

    private Reply users(Req r, String action) throws Exception {
        Store.User u = action.equals("view.json") ? r.user : actor(r);
        if (u == null) return notFound();
        switch (action) {
            case "view.json": {
                JSONObject o = store.userJson(u);
                JSONObject c = store.seed.optJSONObject("campaign");
                if (c != null && u.shown.add("campaign" + c.getInt("id"))) {
                    o.put("campaign", new JSONObject().put("title", c.getString("title")).put("url", c.getString("url"))
                            .put("link_title", c.getString("link_title")).put("image_url", store.base + "/img/" + c.getString("image")));
                }
                JSONObject p = store.seed.optJSONObject("user_property");
                if (p != null && u.shown.add("property" + p.getString("name"))) o.put("user_property", p);
                return json(o);
            }
            case "change_name.json": {
                String name = r.s("data[User][name]");
                boolean ok = !Store.blank(name);
                if (ok) u.name = name.trim();
                return json(result(ok, u));
            }
            case "change_face.json": {
                int face = r.i("data[User][face]");
                boolean ok = face >= 1 && face <= 200;
                if (ok) u.face = face;
                return json(result(ok, u));
            }
            case "change_birth.json": {
                String birth = r.s("data[User][birth]");
                boolean ok = birth != null && birth.matches("\\d{4}-\\d{2}-\\d{2}");
                if (ok) u.birth = birth;
                return json(result(ok, u));
            }
            case "update_setting.json":
                if (r.s("data[User][is_good]") != null) u.isGood = r.s("data[User][is_good]").equals("1");
                if (r.s("data[User][is_comment]") != null) u.isComment = r.s("data[User][is_comment]").equals("1");
                return json(result(true, u));
            case "leave_member.json": {
                boolean ok = !Store.blank(u.phone);
                u.phone = null;
                u.sns = null;
                return json(result(ok, u));
            }
            case "regist_member.json": {
                String phone = r.s("data[User][phone]"), sns = r.s("data[User][sns]");
                JSONObject o = new JSONObject();
                if (Store.blank(phone) || Store.blank(sns)) return json(o.put("status", 0));
                if (!Store.blank(u.phone)) return json(o.put("status", 2));
                Store.User other = member(sns, phone);
                if (other != null) return json(o.put("status", 3).put("sns", other.sns));
                u.phone = phone;
                u.sns = sns;
                String fid = r.s("data[User][firebase_id]");
                if (!Store.blank(fid)) {
                    u.fid = fid;
                    store.users.put(fid, u);
                }
                return json(o.put("status", 1).put("user", store.userJson(u)));
            }
            case "change_member.json": {
                // 同じ SNS と番号で登録済みの会員を、このユーザーが引き継ぐ
                Store.User old = member(r.s("data[User][sns]"), r.s("data[User][phone]"));
                if (old == null || old == u) return json(result(false, u));
                u.name = old.name;
                u.face = old.face;
                u.point = old.point;
                u.birth = old.birth;
                u.phone = old.phone;
                u.sns = old.sns;
                old.phone = null;
                old.sns = null;
                old.point = 0;
                return json(result(true, u));
            }
        }
        return null;
    }

    private Store.User member(String sns, String phone) {
        if (Store.blank(phone)) return null;
        for (Store.User o : store.users.values()) {
            if (phone.equals(o.phone) && (sns == null || sns.equals(o.sns))) return o;
        }
        return null;
    }

    // ---- spots ----

    private Reply spots(Req r, String[] s) throws Exception {
        if (s.length == 2) {
            switch (s[1]) {
                case "map.json":
                    return json(map(r));
                case "near_spot.json": {
                    // 500 m 以内でいちばん近いスポット (なければ 404)
                    List<Store.Spot> l = store.near(r.d("lat"), r.d("lng"));
                    if (l.isEmpty() || Store.dist(r.d("lat"), r.d("lng"), l.get(0).lat, l.get(0).lng) > 500) return notFound();
                    return json(store.spotJson(l.get(0)));
                }
                case "near_spots.json": {
                    JSONArray a = new JSONArray();
                    for (Store.Spot sp : store.near(r.d("lat"), r.d("lng"))) {
                        if (a.length() < 20 && Store.dist(r.d("lat"), r.d("lng"), sp.lat, sp.lng) <= 1000) a.put(store.spotJson(sp));
                    }
                    return json(a);
                }
                case "near.json": {
                    // option は seed の options でアイコン番号に
                    int icon = store.seed.getJSONObject("options").optInt(String.valueOf(r.i("option")), -1);
                    JSONArray a = new JSONArray();
                    for (Store.Spot sp : store.near(r.d("lat"), r.d("lng"))) {
                        if (a.length() < 50 && sp.icons.contains(icon)) a.put(store.spotJson(sp));
                    }
                    return json(new JSONObject().put("option", r.i("option")).put("spots", a));
                }
                case "add_form.json":
                    return json(addSpot(r));
                case "good_spot_image.json": {
                    Store.Image im = store.images.get(r.i("data[Like][spot_image_id]"));
                    if (im == null || r.user == null) return notFound();
                    boolean ok = im.likes.add(r.user.id);
                    return json(new JSONObject().put("success", ok).put("like_count", im.likeBase + im.likes.size()));
                }
            }
            Store.Spot sp = store.spots.get(num(s[1]));
            if (sp == null || !s[1].endsWith(".json")) return notFound();
            return json(detail(r, sp));
        }
        if (s.length != 3) return null;
        Store.Spot sp = store.spots.get(num(s[2]));
        if (sp == null) return notFound();
        switch (s[1]) {
            case "get_spot":
                return json(new JSONObject().put("spot", store.spotJson(sp)));
            case "revise":
                return json(revise(r, sp));
            case "good":
            case "bad": {
                Store.User u = store.userById(r.i("user_id"));
                if (u == null) u = r.user;
                if (u == null) return notFound();
                sp.votes.put(u.id, s[1].equals("good"));
                return json(new JSONObject().put("success", true).put("like_count", store.likes(sp)).put("hate_count", store.hates(sp)));
            }
            case "duplicate":
            case "close": {
                String kind = s[1], what = kind.equals("close") ? "閉鎖" : "重複";
                int uid = r.user == null ? 0 : r.user.id;
                for (Store.Report rp : store.reports) {
                    if (rp.kind.equals(kind) && rp.spotId == sp.id && rp.userId == uid) {
                        return json(new JSONObject().put("success", false).put("message", "「" + sp.name + "」の" + what + "はすでに報告済みです"));
                    }
                }
                report(kind, sp.id, uid, r.s("data[Spot][comment]"));
                return json(new JSONObject().put("success", true).put("message", "「" + sp.name + "」の" + what + "の報告を受け付けました"));
            }
            case "revise_photo":
                if (!s[2].endsWith(".json")) return html(Pages.revisePhoto(store, sp, r));
                return json(revisePhoto(r, sp));
        }
        return null;
    }

    private void report(String kind, int spotId, int userId, String body) {
        Store.Report rp = new Store.Report();
        rp.kind = kind;
        rp.spotId = spotId;
        rp.userId = userId;
        rp.body = body;
        store.reports.add(rp);
    }

    private JSONObject map(Req r) throws Exception {
        double la1 = Math.min(r.d("lat1"), r.d("lat2")), la2 = Math.max(r.d("lat1"), r.d("lat2"));
        double lo1 = Math.min(r.d("lng1"), r.d("lng2")), lo2 = Math.max(r.d("lng1"), r.d("lng2"));
        double lat = r.d("lat"), lng = r.d("lng");
        if (Double.isNaN(lat)) {
            lat = (la1 + la2) / 2;
            lng = (lo1 + lo2) / 2;
        }
        List<Store.Spot> in = new ArrayList<>();
        for (Store.Spot sp : store.near(lat, lng)) {
            if (in.size() < 100 && sp.lat >= la1 && sp.lat <= la2 && sp.lng >= lo1 && sp.lng <= lo2) in.add(sp);
        }
        JSONArray spots = new JSONArray(), markers = new JSONArray(), recommends = new JSONArray(), sponsors = new JSONArray(), milks = new JSONArray();
        for (Store.Spot sp : in) {
            spots.put(store.spotJson(sp));
            markers.put(store.markerJson(sp).put("lat", sp.lat).put("lng", sp.lng));
        }
        // おすすめ: 範囲内で (いいね - よくない) の多い順、同じなら近い順に 5 件
        List<Store.Spot> rec = new ArrayList<>(in);
        rec.sort((a, b) -> (store.likes(b) - store.hates(b)) - (store.likes(a) - store.hates(a)));
        for (Store.Spot sp : rec.subList(0, Math.min(5, rec.size()))) recommends.put(store.spotJson(sp));
        for (JSONObject o : store.list("sponsors")) {
            Store.Spot sp = store.spots.get(o.getInt("spot"));
            if (!in.contains(sp)) continue;
            sponsors.put(new JSONObject().put("id", sp.id).put("title", o.getString("title"))
                    .put("status", o.getString("status")).put("urls", urls(o.getJSONArray("urls")))
                    .put("focus_urls", urls(o.getJSONArray("focus_urls"))));
        }
        for (JSONObject o : store.list("milks")) {
            double mlat = o.getDouble("lat"), mlng = o.getDouble("lng");
            if (mlat >= la1 && mlat <= la2 && mlng >= lo1 && mlng <= lo2) milks.put(o);
        }
        return new JSONObject().put("spots", spots).put("markers", markers).put("recommends", recommends)
                .put("sponsors", sponsors).put("milks", milks);
    }

    private JSONArray urls(JSONArray rel) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < rel.length(); i++) a.put(store.base + "/img/" + rel.getString(i));
        return a;
    }

    /** spots/<id>.json: SpotDetailActivity が読むもの */
    private JSONObject detail(Req r, Store.Spot sp) throws Exception {
        JSONArray images = new JSONArray();
        for (Store.Image im : store.imagesOf(sp.id)) {
            images.put(new JSONObject().put("id", im.id).put("imageUrl", store.imageUrl(im)).put("comment", im.comment)
                    .put("like_count", im.likeBase + im.likes.size()));
        }
        boolean answered = false;
        for (Store.Report rp : store.reports) {
            answered |= rp.kind.equals("question") && rp.spotId == sp.id && r.user != null && rp.userId == r.user.id;
        }
        JSONArray questions = store.seed.getJSONArray("questions");
        JSONObject markers = new JSONObject();
        JSONArray spots = new JSONArray();
        List<Store.Spot> near = store.near(sp.lat, sp.lng);
        for (Store.Spot n : near.subList(0, Math.min(10, near.size()))) {
            markers.put(n.lng + " " + n.lat, store.markerJson(n));
            spots.put(store.spotJson(n));
        }
        return new JSONObject().put("html", Pages.spot(store, sp, r)).put("sponsor_id", sp.sponsorId)
                .put("class", Store.cls(sp)).put("SpotImage", images.length() == 0 ? JSONObject.NULL : images)
                .put("questions", answered || questions.length() == 0 ? JSONObject.NULL : questions)
                .put("is_liked", r.user != null && sp.votes.containsKey(r.user.id) ? 1 : 0)
                .put("lat", sp.lat).put("lng", sp.lng).put("markers", markers).put("spot_name", sp.name)
                .put("spots", spots).put("comment_count", store.commentsOf(sp.id).size());
    }

    private static List<Integer> icons(Req r) {
        List<Integer> l = new ArrayList<>();
        for (int i = 1; i <= 21; i++) {
            if (String.valueOf(i).equals(r.s("data[Icon][" + (i - 1) + "]"))) l.add(i);
        }
        return l;
    }

    private static byte[] decode(String b64) {
        if (Store.blank(b64)) return null;
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JSONObject addSpot(Req r) throws Exception {
        String name = r.s("data[Spot][name]");
        double lat = r.d("data[Spot][_lat]"), lng = r.d("data[Spot][_lng]");
        if (r.user == null || Store.blank(name) || Double.isNaN(lat) || Double.isNaN(lng)) {
            return new JSONObject().put("spot_id", JSONObject.NULL);
        }
        Store.Spot sp = new Store.Spot();
        sp.id = store.nextSpot++;
        sp.userId = r.user.id;
        store.edit(sp, name.trim(), r.s("data[Spot][place]"), r.s("data[Spot][nroom_count]"), r.s("data[Spot][cstation_count]"),
                r.s("data[Spot][address]"), r.s("data[Spot][tel]"), null, icons(r));
        sp.lat = lat;
        sp.lng = lng;
        store.spots.put(sp.id, sp);
        int point = POINT_SPOT;
        byte[] jpeg = decode(r.s("data[Image][data]"));
        if (jpeg != null) {
            store.addImage(sp.id, r.user.id, r.s("data[Image][comment]"), jpeg);
            point += POINT_IMAGE;
        }
        if ("1".equals(r.s("data[Spot][isSpotComment]")) && !Store.blank(r.s("data[Spot][comment]"))) {
            store.addComment(sp.id, r.user.id, r.s("data[Spot][comment]").trim(), 0, -1);
            point += POINT_COMMENT;
        }
        r.user.point += point;
        store.addNotice(r.user.id, sp.id, "「" + sp.name + "」を登録しました (+" + point + "pt)", null);
        return new JSONObject().put("success", true).put("spot_id", sp.id);
    }

    private JSONObject revise(Req r, Store.Spot sp) throws Exception {
        String name = r.s("data[Spot][name]");
        if (Store.blank(name)) return new JSONObject().put("success", false).put("message", JSONObject.NULL);
        store.edit(sp, name.trim(), r.s("data[Spot][place]"), r.s("data[Spot][nroom_count]"), r.s("data[Spot][cstation_count]"),
                r.s("data[Spot][address]"), r.s("data[Spot][tel]"), r.s("data[Spot][open_hours]"), icons(r));
        if (!Double.isNaN(r.d("data[Spot][_lat]")) && !Double.isNaN(r.d("data[Spot][_lng]"))) {
            sp.lat = r.d("data[Spot][_lat]");
            sp.lng = r.d("data[Spot][_lng]");
        }
        report("revise", sp.id, r.user == null ? 0 : r.user.id, null);
        return new JSONObject().put("success", true).put("message", "「" + sp.name + "」の情報を修正しました");
    }

    private JSONObject revisePhoto(Req r, Store.Spot sp) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String> e : r.p.entrySet()) {
            if (!e.getKey().startsWith("data[SpotImage][")) continue;
            Store.Image im = store.images.get(num(e.getValue()));
            if (im != null && im.spotId == sp.id) ids.add(e.getValue());
        }
        if (ids.isEmpty()) return new JSONObject().put("success", false).put("message", "削除する写真を選んでください");
        report("photo", sp.id, r.user == null ? 0 : r.user.id, String.join(",", ids) + " " + r.s("data[Spot][comment]"));
        return new JSONObject().put("success", true).put("message", "写真" + ids.size() + "枚の削除依頼を受け付けました");
    }

    private Reply addImages(Req r) throws Exception {
        Store.Spot sp = store.spots.get(r.i("spot_id"));
        if (sp == null || r.user == null) return notFound();
        int n = 0;
        for (int i = 1; r.s("image_data_" + i) != null; i++) {
            byte[] jpeg = decode(r.s("image_data_" + i));
            if (jpeg == null) continue;
            store.addImage(sp.id, r.user.id, r.s("comment_" + i), jpeg);
            n++;
        }
        r.user.point += n * POINT_IMAGE;
        return json(new JSONObject().put("success", n > 0).put("count", n));
    }

    // ---- comments ----

    private Reply comments(Req r, String[] s) throws Exception {
        if (s.length == 2 && s[1].equals("delete.json")) {
            Store.Comment c = store.comments.get(r.i("data[id]"));
            boolean ok = c != null && r.user != null && c.userId == r.user.id;
            if (ok) store.comments.remove(c.id);
            return json(new JSONObject().put("success", ok));
        }
        if (s.length != 3) return null;
        int id = num(s[2]);
        if (s[1].equals("add") || s[1].equals("index")) {
            Store.Spot sp = store.spots.get(id);
            if (sp == null) return notFound();
            if (s[1].equals("index")) {
                JSONArray a = new JSONArray();
                for (Store.Comment c : store.commentsOf(sp.id)) a.put(store.commentJson(c, r.user));
                return json(new JSONObject().put("comments", a));
            }
            String body = r.s("data[Comment][body]");
            boolean ok = r.user != null && !Store.blank(body);
            if (ok) {
                store.addComment(sp.id, r.user.id, body.trim(), Math.max(0, r.i("data[Comment][status]")), r.i("data[Comment][month]"));
                r.user.point += POINT_COMMENT;
            }
            return json(new JSONObject().put("success", ok));
        }
        Store.Comment c = store.comments.get(id);
        if (c == null) return notFound();
        switch (s[1]) {
            case "view":
                return json(store.commentJson(c, r.user));
            case "edit": {
                String body = r.s("data[Comment][body]");
                boolean ok = r.user != null && c.userId == r.user.id && !Store.blank(body);
                if (ok) c.body = body.trim();
                return json(new JSONObject().put("success", ok));
            }
            case "good": {
                Store.User u = store.userById(r.i("user_id"));
                if (u == null) u = r.user;
                boolean ok = u != null && c.likes.add(u.id);
                return json(new JSONObject().put("success", ok).put("like_count", c.likeBase + c.likes.size()));
            }
        }
        return null;
    }

    private Reply onetap(Req r) throws Exception {
        int category = Math.max(0, r.i("category"));
        JSONArray a = new JSONArray();
        List<JSONObject> l = store.list("onetap");
        for (int i = 0; i < l.size(); i++) {
            int c = l.get(i).getInt("category");
            if (c == category || c == 0) a.put(new JSONObject().put("id", i + 1).put("body", l.get(i).getString("body")));
        }
        return json(new JSONObject().put("category", category).put("comments", a));
    }

    private Reply question(Req r) throws Exception {
        String body = r.s("data[Question][body]");
        Store.Spot sp = store.spots.get(r.i("data[Question][spot_id]"));
        boolean ok = r.user != null && sp != null && !Store.blank(body);
        if (ok) report("question", sp.id, r.user.id, body);
        return json(new JSONObject().put("success", ok));
    }

    /** お知らせの一覧を返し、既読にする (返す user の notification_count は既読後) */
    private Reply notifications(Req r) throws Exception {
        if (r.user == null) return notFound();
        JSONArray a = new JSONArray();
        for (Store.Notice n : store.noticesOf(r.user)) {
            a.put(new JSONObject().put("Notification", new JSONObject().put("id", n.id).put("spot_id", n.spotId)
                    .put("is_unread", !r.user.read.contains(n.id)).put("subject", n.subject)
                    .put("body", Store.nz(n.body)).put("created", n.created)));
            r.user.read.add(n.id);
        }
        return json(new JSONObject().put("notifications", a).put("user", store.userJson(r.user)));
    }

    private Reply places(Req r, String action) throws Exception {
        if (action.equals("add.json")) {
            String id = r.s("data[Place][place_id]");
            double lat = r.d("data[Place][_lat]"), lng = r.d("data[Place][_lng]");
            boolean ok = !Store.blank(id) && !Double.isNaN(lat) && !Double.isNaN(lng);
            if (ok) store.places.put(id, new double[]{lat, lng});
            return json(new JSONObject().put("success", ok));
        }
        if (!action.equals("view.json")) return null;
        double[] ll = store.places.get(r.s("place_id"));
        Object place = ll == null ? JSONObject.NULL : new JSONObject().put("Place",
                new JSONObject().put("place_id", r.s("place_id")).put("lat", ll[0]).put("lng", ll[1]));
        return json(new JSONObject().put("place", place));
    }

    // ---- images ----

    /** 写真は投稿された JPEG、ほかは色つきの無地の画像をその場で作る */
    private Reply image(String[] s) throws Exception {
        String name = s[s.length - 1];
        if (s.length == 3 && s[1].equals("spot_images")) {
            Store.Image im = store.images.get(num(name.replace(".jpg", "")));
            if (im == null) return notFound();
            if (im.jpeg != null) return new Reply(200, "image/jpeg", im.jpeg);
            return solid(320, 240, Color.decode(im.color), "jpg");
        }
        if (s.length == 2 && name.equals("noimage.png")) return solid(120, 90, Color.LIGHT_GRAY, "png");
        if (s.length != 3 || !name.endsWith(".png")) return null;
        switch (s[1]) {
            case "icon_app": {
                int n = num(name.replace(".png", ""));
                return n < 0 || n > 200 ? null : solid(64, 64, Color.getHSBColor(n * 37 % 360 / 360f, 0.4f, 0.95f), "png");
            }
            case "option": {
                int n = num(name.replace(".png", ""));
                return n < 1 || n > 21 ? null : solid(32, 32, Color.getHSBColor(n * 17 % 360 / 360f, 0.6f, 0.85f), "png");
            }
            case "sponsor":
            case "campaign":
                return solid(s[1].equals("sponsor") ? 74 : 300, s[1].equals("sponsor") ? 54 : 200,
                        Color.getHSBColor((name.hashCode() & 0xffff) % 360 / 360f, 0.7f, 0.9f), "png");
        }
        return null;
    }

    private static Reply solid(int w, int h, Color c, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, format, bo);
        return new Reply(200, format.equals("png") ? "image/png" : "image/jpeg", bo.toByteArray());
    }
}
