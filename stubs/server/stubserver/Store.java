// A small working replacement of the app's server (test code): its in-memory state.
// Written from the app's callers (src/main/java), not from any real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** ユーザー・スポット・写真・コメント・お知らせなど (seed.json から作る) */
public class Store {

    public static class User {
        public int id, face, point;
        public String fid, name, birth, phone, sns;
        public boolean isGood = true, isComment = true;
        final Set<Integer> read = new HashSet<>();
        final Set<String> shown = new HashSet<>();
    }

    public static class Spot {
        public int id, userId, sponsorId, likeBase, hateBase;
        public String name, place, address, tel, openHours, nroom, cstation;
        public double lat, lng;
        public List<Integer> icons = new ArrayList<>();
        public final Map<Integer, Boolean> votes = new HashMap<>();
    }

    public static class Image {
        public int id, spotId, userId, likeBase;
        public String comment, color;
        public byte[] jpeg;
        public final Set<Integer> likes = new HashSet<>();
    }

    public static class Comment {
        public int id, spotId, userId, status, month, likeBase;
        public String body, created;
        public final Set<Integer> likes = new HashSet<>();
    }

    public static class Notice {
        public int id, userId, spotId;
        public String subject, body, created;
    }

    /** 修正・重複・閉鎖・写真削除の依頼とアンケート回答 */
    public static class Report {
        public String kind, body;
        public int spotId, userId;
    }

    public final JSONObject seed;
    public final Map<String, User> users = new HashMap<>();
    public final Map<Integer, Spot> spots = new LinkedHashMap<>();
    public final Map<Integer, Image> images = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, double[]> places = new LinkedHashMap<>();
    final Map<Integer, User> usersById = new HashMap<>();
    int nextUser = 1, nextSpot = 1, nextImage = 1, nextComment = 1, nextNotice = 1;
    String base = "";

    Store() throws IOException, JSONException {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            seed = new JSONObject(bo.toString(StandardCharsets.UTF_8));
        }
        for (JSONObject o : list("users")) {
            User u = user(o.getString("firebase_id"));
            u.name = str(o, "name");
            u.face = o.getInt("face");
            u.point = o.getInt("point");
            u.birth = str(o, "birth");
            u.phone = str(o, "phone");
            u.sns = str(o, "sns");
        }
        for (JSONObject o : list("spots")) {
            Spot s = new Spot();
            s.id = nextSpot++;
            s.userId = o.getInt("user");
            s.sponsorId = o.optInt("sponsor");
            s.likeBase = o.getInt("like");
            s.hateBase = o.getInt("hate");
            edit(s, o.getString("name"), o.getString("place"), str(o, "nroom"), str(o, "cstation"),
                    o.getString("address"), o.getString("tel"), str(o, "open_hours"), null);
            s.lat = o.getDouble("lat");
            s.lng = o.getDouble("lng");
            JSONArray ic = o.getJSONArray("icons");
            for (int i = 0; i < ic.length(); i++) s.icons.add(ic.getInt(i));
            spots.put(s.id, s);
        }
        for (JSONObject o : list("images")) {
            Image im = addImage(o.getInt("spot"), o.getInt("user"), o.getString("comment"), null);
            im.color = o.getString("color");
            im.likeBase = o.getInt("like");
        }
        for (JSONObject o : list("comments")) {
            Comment c = addComment(o.getInt("spot"), o.getInt("user"), o.getString("body"), o.getInt("status"), -1);
            c.created = o.getString("created");
            c.likeBase = o.getInt("like");
        }
        for (JSONObject o : list("notices")) {
            addNotice(0, o.getInt("spot_id"), o.getString("subject"), str(o, "body")).created = o.getString("created");
        }
        for (JSONObject o : list("places")) {
            places.put(o.getString("place_id"), new double[]{o.getDouble("lat"), o.getDouble("lng")});
        }
    }

    List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    static Object nz(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- users ----

    /** firebase_id ごとに一人。初めて見た id なら作る */
    User user(String fid) {
        if (blank(fid)) return null;
        User u = users.get(fid);
        if (u == null) {
            u = new User();
            u.id = nextUser++;
            u.fid = fid;
            users.put(fid, u);
            usersById.put(u.id, u);
        }
        return u;
    }

    User userById(int id) {
        return usersById.get(id);
    }

    List<Notice> noticesOf(User u) {
        List<Notice> l = new ArrayList<>();
        for (Notice n : notices) if (n.userId == 0 || n.userId == u.id) l.add(0, n);
        return l;
    }

    int unread(User u) {
        int c = 0;
        for (Notice n : noticesOf(u)) if (!u.read.contains(n.id)) c++;
        return c;
    }

    Notice addNotice(int userId, int spotId, String subject, String body) {
        Notice n = new Notice();
        n.id = nextNotice++;
        n.userId = userId;
        n.spotId = spotId;
        n.subject = subject;
        n.body = body;
        n.created = now();
        notices.add(n);
        return n;
    }

    JSONObject userJson(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id).put("firebase_id", u.fid).put("name", nz(u.name)).put("face", u.face)
                .put("point", u.point).put("notification_count", unread(u)).put("birth", nz(u.birth))
                .put("phone", nz(u.phone)).put("sns", nz(u.sns)).put("is_good", u.isGood)
                .put("is_comment", u.isComment);
        return new JSONObject().put("User", o);
    }

    // ---- spots ----

    void edit(Spot s, String name, String place, String nroom, String cstation, String address, String tel,
              String openHours, List<Integer> icons) {
        s.name = name;
        s.place = place;
        s.nroom = blank(nroom) ? null : nroom.trim();
        s.cstation = blank(cstation) ? null : cstation.trim();
        s.address = address == null ? "" : address;
        s.tel = tel == null ? "" : tel;
        s.openHours = openHours;
        if (icons != null) s.icons = icons;
    }

    static boolean has(String count) {
        try {
            return count != null && Integer.parseInt(count) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 授乳室 (アイコン1 か室数) とおむつ替え台 (アイコン2 か台数) から */
    static String cls(Spot s) {
        boolean n = s.icons.contains(1) || has(s.nroom);
        boolean d = s.icons.contains(2) || has(s.cstation);
        return n && d ? "statusW" : n ? "status1" : d ? "status2" : "plain";
    }

    int likes(Spot s) {
        int c = s.likeBase;
        for (boolean g : s.votes.values()) if (g) c++;
        return c;
    }

    int hates(Spot s) {
        int c = s.hateBase;
        for (boolean g : s.votes.values()) if (!g) c++;
        return c;
    }

    /** ピンの大きさはいいねの数から: l 10以上, m 3以上, s */
    String size(Spot s) {
        int l = likes(s);
        return l >= 10 ? "l" : l >= 3 ? "m" : "s";
    }

    List<Image> imagesOf(int spotId) {
        List<Image> l = new ArrayList<>();
        for (Image im : images.values()) if (im.spotId == spotId) l.add(im);
        return l;
    }

    List<Comment> commentsOf(int spotId) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments.values()) if (c.spotId == spotId) l.add(0, c);
        return l;
    }

    String imageUrl(Image im) {
        return base + "/img/spot_images/" + im.id + ".jpg";
    }

    String thumb(Spot s) {
        List<Image> l = imagesOf(s.id);
        return l.isEmpty() ? base + "/img/noimage.png" : imageUrl(l.get(0));
    }

    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lng2 - lng1) * r / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b));
    }

    List<Spot> near(double lat, double lng) {
        List<Spot> l = new ArrayList<>(spots.values());
        l.sort(Comparator.comparingDouble(s -> dist(lat, lng, s.lat, s.lng)));
        return l;
    }

    /** SpotTable / TopSwipeAdapter / spots/<id>.json の spots が読む形 */
    JSONObject spotJson(Spot s) throws JSONException {
        JSONArray icons = new JSONArray();
        for (int i : s.icons) icons.put(new JSONObject().put("id", i));
        JSONObject o = new JSONObject();
        o.put("id", s.id).put("name", s.name).put("place", s.place).put("address", s.address).put("tel", s.tel)
                .put("open_hours", nz(s.openHours)).put("lat", s.lat).put("lng", s.lng)
                .put("nroom_count", nz(s.nroom)).put("cstation_count", nz(s.cstation))
                .put("spot_image_count", imagesOf(s.id).size()).put("comment_count", commentsOf(s.id).size())
                .put("like_count", likes(s)).put("hate_count", hates(s)).put("sponsor_id", s.sponsorId);
        return new JSONObject().put("class", cls(s)).put("img", thumb(s)).put("Icon", icons)
                .put("Marker", new JSONObject().put("id", s.id)).put("Spot", o);
    }

    /** ピン: class, size (s/m/l), image_1 (写真があれば URL), scale_x/scale_y (dp: 選択中のピン、ピン画像の約 1.5 倍) */
    JSONObject markerJson(Spot s) throws JSONException {
        List<Image> l = imagesOf(s.id);
        String size = size(s);
        int w = size.equals("l") ? 60 : size.equals("m") ? 48 : 36;
        return new JSONObject().put("id", s.id).put("class", cls(s)).put("size", size)
                .put("image_1", l.isEmpty() ? "" : imageUrl(l.get(0))).put("scale_x", w).put("scale_y", w * 4 / 3);
    }

    Image addImage(int spotId, int userId, String comment, byte[] jpeg) {
        Image im = new Image();
        im.id = nextImage++;
        im.spotId = spotId;
        im.userId = userId;
        im.comment = comment == null ? "" : comment;
        im.jpeg = jpeg;
        images.put(im.id, im);
        return im;
    }

    Comment addComment(int spotId, int userId, String body, int status, int month) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.spotId = spotId;
        c.userId = userId;
        c.body = body;
        c.status = status;
        c.month = month;
        c.created = now();
        comments.put(c.id, c);
        return c;
    }

    JSONObject commentJson(Comment c, User me) throws JSONException {
        User u = userById(c.userId);
        JSONObject o = new JSONObject().put("id", c.id).put("spot_id", c.spotId).put("comment", c.body)
                .put("status", c.status).put("created", c.created).put("like_count", c.likeBase + c.likes.size())
                .put("is_mine", me != null && me.id == c.userId);
        JSONObject uo = new JSONObject().put("name", nz(u == null ? null : u.name)).put("face", u == null ? 0 : u.face);
        return new JSONObject().put("Comment", o).put("User", uo);
    }
}
