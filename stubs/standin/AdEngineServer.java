/*
 * Stand-in for the ad-engine server, an outside service that is not rebuilt here: a small HTTP
 * server on 127.0.0.1 at a free port, reached through ApiCall.setDefaultURL(getURL()).
 * It reads the form fields v and p ({"c":[{"m":"adEngine.<method>","al":{...}}],"t":...}) and answers
 * each call in the envelope that ApiResult reads, doing the plain work from its input:
 * setAttributes stores attributes per clientId, getAttributes returns the stored values asked for,
 * report keeps the events, selectAds returns the ad slots its caller loaded (an error entry for any
 * other slot) with the client-storage updates its caller gave; any other method gets a call error.
 */
package standin;

import com.meldelix.sdk.zap.network.SimpleHttpResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdEngineServer implements HttpHandler {

    /** Seconds a client is told to wait before asking again for a slot that had no ad. */
    public static final int BACKOFF_SECONDS = 60;

    private final HttpServer mServer;
    private final Map<String, JSONObject> mAdSlots = new HashMap<String, JSONObject>();
    private final Map<Integer, JSONObject> mAttributes = new HashMap<Integer, JSONObject>();
    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();
    private final List<JSONObject> mCalls = new ArrayList<JSONObject>();
    private JSONObject mClientStorageUpdates;

    public AdEngineServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Makes selectAds answer with this ad slot for its name. */
    public synchronized void loadAdSlot(JSONObject adSlot) throws JSONException {
        mAdSlots.put(adSlot.getString("name"), adSlot);
    }

    /** Makes later answers carry these client-storage updates ({"set":{...},"incrBy":{...}}). */
    public synchronized void setClientStorageUpdates(JSONObject updates) {
        mClientStorageUpdates = updates;
    }

    /** The events reported so far, in the order they arrived. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(mEvents);
    }

    /** Every call received so far: {"m": method, "al": arguments}. */
    public synchronized List<JSONObject> getCalls() {
        return new ArrayList<JSONObject>(mCalls);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> form = readForm(exchange.getRequestBody());
            JSONArray calls = new JSONObject(form.get("p")).getJSONArray("c");
            JSONArray answers = new JSONArray();
            for (int i = 0; i < calls.length(); i++) {
                answers.put(answer(calls.getJSONObject(i)));
            }
            body = new JSONObject().put("calls", answers).toString();
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":{\"type\":\"BadRequest\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(JSONObject call) throws JSONException {
        mCalls.add(call);
        String method = call.getString("m");
        JSONObject args = call.optJSONObject("al");
        int clientId = args == null ? 0 : args.getJSONObject("misc").optInt("clientId");
        JSONObject data = new JSONObject();
        if ("adEngine.setAttributes".equals(method)) {
            JSONObject stored = mAttributes.get(clientId);
            if (stored == null) {
                mAttributes.put(clientId, stored = new JSONObject());
            }
            JSONObject given = args.getJSONObject("attributes");
            for (java.util.Iterator<String> keys = given.keys(); keys.hasNext();) {
                String key = keys.next();
                stored.put(key, given.get(key));
            }
        } else if ("adEngine.getAttributes".equals(method)) {
            JSONObject stored = mAttributes.get(clientId);
            JSONObject found = new JSONObject();
            JSONArray names = args.getJSONArray("attributes");
            for (int i = 0; i < names.length(); i++) {
                if (stored != null && stored.has(names.getString(i))) {
                    found.put(names.getString(i), stored.get(names.getString(i)));
                }
            }
            data.put("attributes", found);
        } else if ("adEngine.report".equals(method)) {
            JSONArray events = args.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                mEvents.add(events.getJSONObject(i));
            }
        } else if ("adEngine.selectAds".equals(method)) {
            JSONArray slots = new JSONArray();
            JSONArray errors = new JSONArray();
            JSONArray names = args.getJSONArray("adSlotNames");
            for (int i = 0; i < names.length(); i++) {
                JSONObject slot = mAdSlots.get(names.getString(i));
                if (slot != null) {
                    slots.put(slot);
                } else {
                    errors.put(new JSONObject().put("adSlotName", names.getString(i))
                            .put("backoffSeconds", BACKOFF_SECONDS)
                            .put("description", "No ad for slot " + names.getString(i)));
                }
            }
            data.put("adSlots", slots);
            data.put("errors", errors);
        } else {
            return new JSONObject().put("error", new JSONObject()
                    .put("type", "UnknownMethod").put("message", "Unknown method " + method));
        }
        if (mClientStorageUpdates != null) {
            data.put("clientStorage", mClientStorageUpdates);
        }
        return new JSONObject().put("data", data);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(SimpleHttpResponse.readInputStream(in), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
