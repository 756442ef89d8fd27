// A small working replacement of the app's server (test code): the HTML pages its WebViews load.
// Written from the app's callers (src/main/java), not from any real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Links the app handles: solrevel://move?lat=&lng=&zoom=&title= (station and area, for
 * MainActivity.moveDestination), and in the spot page solrevel://tooltip, tooltip-usericon, add_good,
 * request_change, more_comments, no_raiting, no_comments, tel, edit_delete; in the product page
 * solrevel://mailto?title= and solrevel://regist.
 */
class Pages {

    // jQuery の代わりの小さな $ (offset と serialize だけ) とツールチップのリンク
    static final String JS = "function $(s){var e=document.querySelector(s);return{offset:function(){var r=e.getBoundingClientRect();"
            + "return{top:r.top+window.scrollY,left:r.left+window.scrollX}},serialize:function(){var a=[];for(var i=0;i<e.elements.length;i++){"
            + "var f=e.elements[i];if(!f.name||f.type=='submit'||((f.type=='checkbox'||f.type=='radio')&&!f.checked))continue;"
            + "a.push(encodeURIComponent(f.name)+'='+encodeURIComponent(f.value))}return a.join('&').replace(/%20/g,'+')}}}"
            + "function tip(a,i){var r=a.getBoundingClientRect();location.href='solrevel://tooltip?left='+Math.round(r.left)+'&top='"
            + "+Math.round(r.top+window.scrollY)+'&title='+encodeURIComponent(a.title)+'&index='+i;return false}";

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>")
                .append(esc(title)).append("</title><style>body{font-family:sans-serif;margin:8px}a{color:#d0606a}td{padding:4px;border-bottom:1px solid #ddd}</style><script>")
                .append(JS).append("</script></head><body>");
    }

    static String move(double lat, double lng, int zoom, String title) {
        return "solrevel://move?lat=" + lat + "&lng=" + lng + "&zoom=" + zoom + "&title=" + enc(title);
    }

    static void row(StringBuilder b, String label, String html) {
        b.append("<tr><td>").append(label).append("</td><td>").append(html).append("</td></tr>");
    }

    static int count(Store st, double lat, double lng, double meters) {
        int n = 0;
        for (Store.Spot s : st.spots.values()) if (Store.dist(lat, lng, s.lat, s.lng) <= meters) n++;
        return n;
    }

    /** spots/<id>.json の html */
    static String spot(Store st, Store.Spot sp, StubServer.Req r) throws JSONException {
        StringBuilder b = head(sp.name);
        String cls = Store.cls(sp);
        b.append("<div id=\"spotData\"><h1>").append(esc(sp.name)).append("</h1><p>")
                .append(cls.equals("statusW") ? "授乳室・おむつ替え" : cls.equals("status1") ? "授乳室" : cls.equals("status2") ? "おむつ替え" : "その他").append("</p>");
        int like = st.likes(sp), hate = st.hates(sp);
        if (like + hate == 0) {
            b.append("<p><a href=\"solrevel://no_raiting\">まだ評価がありません。評価する</a></p>");
        } else {
            b.append("<p>良い ").append(like).append(" / 悪い ").append(hate).append(" (").append(like * 100 / (like + hate)).append("%)</p>");
        }
        JSONArray names = st.seed.getJSONArray("icons");
        b.append("<div>");
        for (int k = 0; k < sp.icons.size(); k++) {
            int id = sp.icons.get(k);
            String t = names.getString(id - 1);
            b.append("<a title=\"").append(esc(t)).append("\" href=\"solrevel://tooltip?left=").append(8 + k % 7 * 44).append("&top=")
                    .append(90 + k / 7 * 44).append("&title=").append(enc(t)).append("&index=").append(k + 1).append("\" onclick=\"return tip(this,")
                    .append(k + 1).append(")\"><img src=\"").append(st.base).append("/img/option/").append(id).append(".png\" width=\"36\" height=\"36\"></a>");
        }
        b.append("</div><table>");
        row(b, "場所", esc(sp.place));
        row(b, "授乳室", sp.nroom == null ? "-" : esc(sp.nroom) + "室");
        row(b, "おむつ替え台", sp.cstation == null ? "-" : esc(sp.cstation) + "台");
        String ll = sp.lat + "," + sp.lng;
        row(b, "住所", esc(sp.address) + " <a href=\"comgooglemaps://?q=" + ll + "&center=" + ll + "\">地図</a>");
        if (!Store.blank(sp.tel)) row(b, "電話", "<a href=\"solrevel://tel?q=" + enc(sp.tel) + "\">" + esc(sp.tel) + "</a>");
        if (!Store.blank(sp.openHours)) row(b, "営業時間", esc(sp.openHours));
        JSONObject station = null;
        for (JSONObject o : st.list("stations")) {
            if (station == null || Store.dist(sp.lat, sp.lng, o.getDouble("lat"), o.getDouble("lng"))
                    < Store.dist(sp.lat, sp.lng, station.getDouble("lat"), station.getDouble("lng"))) station = o;
        }
        if (station != null) {
            double d = Store.dist(sp.lat, sp.lng, station.getDouble("lat"), station.getDouble("lng"));
            row(b, "最寄り駅", "<a href=\"" + move(station.getDouble("lat"), station.getDouble("lng"), 16, station.getString("name")) + "\">"
                    + esc(station.getString("name")) + "</a> 徒歩" + (int) Math.ceil(d / 80) + "分");
        }
        b.append("</table><p><a href=\"solrevel://request_change\">情報の追加・修正を依頼する</a></p></div>");

        List<Store.Comment> cs = st.commentsOf(sp.id);
        b.append("<div id=\"userComment\"><h2>コメント (").append(cs.size()).append(")</h2>");
        if (cs.isEmpty()) b.append("<p><a href=\"solrevel://no_comments\">最初のコメントを書く</a></p>");
        for (Store.Comment c : cs.subList(0, Math.min(3, cs.size()))) {
            Store.User u = st.userById(c.userId);
            String name = u == null || Store.blank(u.name) ? "名無しママ" : u.name;
            b.append("<div><a href=\"solrevel://tooltip-usericon?title=").append(enc(name)).append("\"><img src=\"").append(st.base)
                    .append("/img/icon_app/").append(u == null ? 0 : u.face).append(".png\" width=\"32\" height=\"32\"></a> <b>").append(esc(name))
                    .append("</b> ").append(c.created).append("<p>").append(esc(c.body)).append("</p><a href=\"solrevel://add_good?url=")
                    .append(enc("https://spotguide.example/comments/good/" + c.id + ".json")).append("\">いいね ").append(c.likeBase + c.likes.size()).append("</a>");
            if ("1".equals(r.s("edit")) && r.user != null && r.user.id == c.userId) {
                b.append(" <a href=\"solrevel://edit_delete?id=").append(c.id).append("\">編集・削除</a>");
            }
            b.append("</div>");
        }
        if (cs.size() > 3) b.append("<p><a href=\"solrevel://more_comments\">コメントをもっと見る</a></p>");
        b.append("</div><div id=\"listSpot\"><h2>周辺のスポット</h2><ul>");
        List<Store.Spot> near = st.near(sp.lat, sp.lng);
        for (Store.Spot n : near.subList(1, Math.min(6, near.size()))) {
            b.append("<li>").append(esc(n.name)).append(" (").append(Math.round(Store.dist(sp.lat, sp.lng, n.lat, n.lng))).append("m)</li>");
        }
        return b.append("</ul></div></body></html>").toString();
    }

    /** spots/revise_photo/<id>: 写真の削除依頼フォーム (アプリが onsubmit を MYOBJECT.processHTML に差し替える) */
    static String revisePhoto(Store st, Store.Spot sp, StubServer.Req r) {
        StringBuilder b = head("写真の削除依頼").append("<h1>").append(esc(sp.name)).append("</h1><form method=\"post\" action=\"/spots/revise_photo/")
                .append(sp.id).append(".json?firebase_id=").append(enc(r.user == null ? "" : r.user.fid)).append("\">");
        List<Store.Image> l = st.imagesOf(sp.id);
        if (l.isEmpty()) b.append("<p>写真がありません</p>");
        for (Store.Image im : l) {
            b.append("<p><label><input type=\"checkbox\" name=\"data[SpotImage][]\" value=\"").append(im.id).append("\"><img src=\"")
                    .append(st.imageUrl(im)).append("\" width=\"120\"> ").append(esc(im.comment)).append("</label></p>");
        }
        return b.append("<p>理由<br><textarea name=\"data[Spot][comment]\"></textarea></p><input type=\"submit\" value=\"削除を依頼する\"></form></body></html>").toString();
    }

    /** station, area, restaurant, products, products/view/<id>, pages/<name> */
    static String page(Store st, StubServer.Req r) throws JSONException {
        String[] s = r.seg;
        StringBuilder b;
        switch (s[0] + (s.length > 1 ? "/" + s[1] : "")) {
            case "station":
            case "area": {
                boolean station = s[0].equals("station");
                b = head(station ? "駅から探す" : "エリアから探す").append("<ul>");
                for (JSONObject o : st.list(station ? "stations" : "areas")) {
                    double lat = o.getDouble("lat"), lng = o.getDouble("lng");
                    b.append("<li><a href=\"").append(move(lat, lng, station ? 16 : o.getInt("zoom"), o.getString("name"))).append("\">")
                            .append(esc(o.getString("name"))).append("</a> (").append(count(st, lat, lng, station ? 1000 : 2000)).append("件)</li>");
                }
                return b.append("</ul></body></html>").toString();
            }
            case "restaurant": {
                // ベビーチェア (アイコン7) のあるスポット
                b = head("ベビーチェアのあるお店").append("<ul>");
                for (Store.Spot sp : st.spots.values()) {
                    if (sp.icons.contains(7)) b.append("<li>").append(esc(sp.name)).append("<br>").append(esc(sp.address)).append("</li>");
                }
                return b.append("</ul></body></html>").toString();
            }
            case "products": {
                Store.User u = r.user;
                if (u == null) return null;
                b = head("会員ページ").append("<p>保有ポイント: ").append(u.point).append("pt</p><p>")
                        .append(Store.blank(u.phone) ? "会員登録がまだです" : "会員").append("</p><ul>");
                for (JSONObject o : st.list("products")) {
                    b.append("<li><a href=\"https://service.example/products/view/").append(o.getInt("id")).append("?time_zone=")
                            .append(enc(r.s("time_zone") == null ? "" : r.s("time_zone"))).append("\">").append(esc(o.getString("title")))
                            .append(" (").append(o.getInt("point")).append("pt)</a></li>");
                }
                return b.append("</ul></body></html>").toString();
            }
            case "products/view": {
                Store.User u = r.user;
                JSONObject p = null;
                for (JSONObject o : st.list("products")) if (s.length == 3 && o.getInt("id") == StubServer.num(s[2])) p = o;
                if (u == null || p == null) return null;
                b = head(p.getString("title")).append("<h1>").append(esc(p.getString("title"))).append("</h1><p>").append(esc(p.getString("body")))
                        .append("</p><p>").append(p.getInt("point")).append("pt / 保有 ").append(u.point).append("pt</p><p>");
                if (Store.blank(u.phone)) {
                    b.append("<a href=\"solrevel://regist\">会員登録してポイントを交換する</a>");
                } else if (u.point >= p.getInt("point")) {
                    b.append("<a href=\"solrevel://mailto?title=").append(enc(p.getString("title"))).append("\">ポイント交換を申し込む</a>");
                } else {
                    b.append("ポイントが足りません (あと").append(p.getInt("point") - u.point).append("pt)");
                }
                return b.append("</p></body></html>").toString();
            }
            case "pages/term":
            case "pages/privacypolicy":
            case "pages/howto": {
                JSONObject o = st.seed.getJSONObject("pages").getJSONObject(s[1]);
                b = head(o.getString("title")).append("<h1>").append(esc(o.getString("title"))).append("</h1>");
                JSONArray a = o.getJSONArray("body");
                for (int i = 0; i < a.length(); i++) b.append("<p>").append(esc(a.getString(i))).append("</p>");
                if (s[1].equals("howto")) b.append("<p>登録スポット数: ").append(st.spots.size()).append("件</p>");
                return b.append("</body></html>").toString();
            }
        }
        return null;
    }
}
