// Stand-in for the app's backend server (commons/api/getTk, update and feedback), which can't be
// had here. A small NanoHTTPD server on 127.0.0.1 at the port that R.string.server_url names: it
// hands out tokens, answers the update check from update.json beside this file, and keeps the
// feedback it receives in its log and in memory.
package backend;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class BackendServer extends NanoHTTPD {

    public static final int PORT = 18080;
    public static final String UPDATE_FILE = "stubs/backend/update.json";

    private static final Logger LOG = Logger.getLogger("backend");
    private static BackendServer running;

    /** The latest version's details; a test may point it at another file. */
    public volatile File updateFile;
    /** Feedback texts received, oldest first. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(int port, File updateFile) {
        super("127.0.0.1", port);
        this.updateFile = updateFile;
    }

    /**
     * Starts the server on PORT with the data file in stubs/backend, once per JVM.
     */
    public static synchronized BackendServer startDefault() throws IOException {
        if (running == null) {
            running = new BackendServer(PORT, new File(UPDATE_FILE));
            running.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        return running;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> params;
        try {
            if (Method.POST.equals(session.getMethod())) {
                session.parseBody(new HashMap<String, String>());
            }
            params = session.getParms();
            String uri = session.getUri();
            JSONObject answer;
            if (uri.endsWith("/commons/api/getTk")) {
                answer = token();
            } else if (uri.endsWith("/commons/api/update")) {
                answer = update(params.get("v"));
            } else if (uri.endsWith("/commons/api/feedback")) {
                answer = feedback(params.get("o"), params.get("tk"));
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
            LOG.info(uri + " " + params + " -> " + answer);
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private JSONObject token() throws JSONException {
        return new JSONObject().put("result", 0)
                .put("data", new JSONObject().put("tk", UUID.randomUUID().toString()));
    }

    /**
     * Result 0 with the latest version's details when it is newer than the app's version, else
     * result 1 with a message.
     */
    private JSONObject update(String appVersion) throws IOException, JSONException {
        JSONObject latest = new JSONObject(new String(Files.readAllBytes(updateFile.toPath()), StandardCharsets.UTF_8));
        if (appVersion == null || compareVersions(latest.getString("version"), appVersion) <= 0) {
            return new JSONObject().put("result", 1).put("message", "no update");
        }
        long time = latest.getLong("time");
        latest.remove("time");
        return new JSONObject().put("result", 0).put("time", time).put("data", latest);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private JSONObject feedback(String text, String token) throws JSONException {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject().put("result", 2).put("message", "no content");
        }
        feedback.add(text);
        LOG.info("feedback from " + token + ": " + text);
        return new JSONObject().put("result", 0).put("message", "thanks");
    }
}
