/*
 * Builds query URLs from key/value maps and fetches a URL's response body as a string.
 * createRESTUrl percent-encodes each value into "base?k=v&...". readUrl, which posts by default,
 * splits such a URL back at its first "?", decodes each pair and sends the pairs as a form body;
 * any other type is fetched with a plain GET. POST failures inside the request are logged and give
 * an empty string, while GET failures reach the caller.
 */
package talrevo.premieraccess;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class RESTHandler {

    public String readUrl(String urlString) throws Exception {
        return readUrl(urlString, "POST");
    }

    public String readUrl(String urlString, String Type) throws Exception {
        //post handling
        String s = "";
        if (Type.equalsIgnoreCase("POST")) {
            String[] queryString;
            String Value, Key, serverURL;

            // split into server URL and query string, which is sent as the form body
            queryString = urlString.split("\\?", 2);
            serverURL = queryString[0];
            Logger.getLogger(RESTHandler.class.getName()).log(Level.SEVERE, "URL = " + serverURL);
            // A URL with no "?" throws here, before the try, so the exception reaches the caller.
            queryString = queryString[1].split("&");
            HttpPost httppost = new HttpPost(serverURL);
            HttpClient httpclient = new DefaultHttpClient();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            for (int i = 0; i < queryString.length; i++) {
                // Values come percent-encoded from createRESTUrl; an empty value stays empty.
                Key = queryString[i].split("=", 2)[0];
                // A pair with no "=" throws here; "a=b=c" gives key "a" and value "b=c", and
                // "q=a%20b" gives value "a b".
                Value = Uri.decode(queryString[i].split("=", 2)[1]);
                nameValuePairs.add(new BasicNameValuePair(Key, Value));
            }
            try {
                // Keys and values are form-encoded again here for the body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                org.apache.http.HttpResponse response = httpclient.execute(httppost);
                InputStream is = response.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                // The initial capacity of 20 grows as bytes are appended one at a time.
                ByteArrayBuffer baf = new ByteArrayBuffer(20);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                // Bytes are decoded with the platform default charset.
                s = new String(baf.toByteArray());
            } catch (Exception ex) {
                Logger.getLogger(RESTHandler.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Runs on success and failure alike, so the connection manager is released either
                // way.
                httpclient.getConnectionManager().shutdown();
            }
        } else { //handles as GET
            URL url;
            BufferedReader reader = null;
            try {
                url = new URL(urlString);
                reader = new BufferedReader(
                        new InputStreamReader(url.openStream()));
                StringBuilder buffer = new StringBuilder();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1) {
                    buffer.append(chars, 0, read);
                }
                s = buffer.toString();
            } finally {
                // The reader is still null if the URL is malformed or opening the stream failed.
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return s;
    }

    public String createRESTUrl(String baseURL, Map<String, String> mp) {
        String key, value;
        String URL = baseURL + "?";
        Set<Entry<String, String>> s = mp.entrySet();
        Iterator<Entry<String, String>> it = s.iterator();
        while (it.hasNext()) {
            Entry<String, String> m = it.next();
            key = m.getKey();
            value = m.getValue();
            // Only values are encoded, so {"q":"a b"} appends "q=a%20b&".
            URL += key + "=" + Uri.encode(value) + "&";
        }
        Logger.getLogger(RESTHandler.class.getName()).log(Level.SEVERE, baseURL);
        // Strips the trailing "&"; with an empty map it strips the "?" instead, returning baseURL
        // unchanged.
        return URL.substring(0, URL.length() - 1);
    }
}
