package talrevo.premieraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

public class RESTHandlerTest extends AppTest {

    @Test
    public void postNeedsAQueryAndAFailedPostGivesNothingWhileAFailedGetThrows() throws Exception {
        RESTHandler rest = new RESTHandler();
        String url = rest.createRESTUrl(app.getString(R.string.rest_url) + "Authentication", new HashMap<String, String>());
        assertEquals(app.getString(R.string.rest_url) + "Authentication", url);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> rest.readUrl(url));
        assertEquals("", rest.readUrl("http://127.0.0.1:1/rest?Username=alice"));
        assertThrows(IOException.class, () -> rest.readUrl("http://127.0.0.1:1/rest?Username=alice", "GET"));
    }
}
