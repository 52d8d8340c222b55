/*
 * Tests RESTHandler against the server named by the app's rest_url string: how a URL is built from
 * a parameter map, and how readUrl behaves when a request fails.
 */
package talrevo.premieraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

public class RESTHandlerTest extends AppTest {

    @Test
    public void postNeedsAQueryAndAFailedPostGivesNothingWhileAFailedGetThrows() throws Exception {
        RESTHandler rest = new RESTHandler();
        // With an empty map, the URL stays the bare endpoint with no query part.
        String url = rest.createRESTUrl(app.getString(R.string.rest_url) + "Authentication", new HashMap<String, String>());
        assertEquals(app.getString(R.string.rest_url) + "Authentication", url);
        // The one-argument readUrl throws this exception for a URL without a query, so that form
        // needs at least one parameter.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> rest.readUrl(url));
        // Nothing is expected to listen on port 1. The one-argument POST form then returns an
        // empty string, while the GET form lets the IOException through.
        assertEquals("", rest.readUrl("http://127.0.0.1:1/rest?Username=alice"));
        assertThrows(IOException.class, () -> rest.readUrl("http://127.0.0.1:1/rest?Username=alice", "GET"));
    }

    @Test
    public void anEmptyValueIsSent() throws Exception {
        HashMap<String, String> mp = new HashMap<String, String>();
        mp.put("Username", "alice");
        mp.put("Password", "");
        RESTHandler rest = new RESTHandler();
        // A key with an empty value must still be sent. The server then answers alice with an
        // empty password with a Failure status, not a transport error.
        assertTrue(rest.readUrl(rest.createRESTUrl(app.getString(R.string.rest_url) + "Authentication", mp)).contains("Failure"));
    }
}
