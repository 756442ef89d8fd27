/*
 * Lets a system property send each Volley connection to another server before HurlStack opens it.
 */
package jp.solrevel.app;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * アプリの全てのVolleyキューが使うHurlStack。
 * System property "solrevel.server" (例: http://127.0.0.1:8123) があれば、各リクエストの
 * scheme・host・portをそこに差し替える (パスとクエリはそのまま)。なければURLは書いたとおり。
 */
public class MyHurlStack extends HurlStack {

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        String server = System.getProperty("solrevel.server");
        if (server != null) {
            // getFile keeps the path and query but not the fragment, and resolving that absolute
            // path takes only the scheme, host and port from the property.
            url = new URL(new URL(server), url.getFile());
        }
        return super.createConnection(url);
    }
}
