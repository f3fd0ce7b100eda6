// Stands in for the C-more REST server: the endpoints that csir.cmore.lib.network calls, served on 127.0.0.1
// from data held in memory, loaded from stubs/csir/cmore/server/data.json.
package csir.cmore.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small C-more server. Base URL: http://127.0.0.1:PORT/cmore. Paths are matched case-insensitively;
 * lists take OData-style $filter (gt/ge/lt/le/eq/ne joined by "and", navigation paths), $orderby and $top.
 */
public class CmoreServer {

    public static final String DATA_FILE = "stubs/csir/cmore/server/data.json";
    private static final String PREFIX = "/cmore";
    private static final String NO_CONTENT = "<204>";
    private static final String UNAUTHORIZED = "<401>";

    /** Collection path (lower case, after /api/) to the entity that holds its items. */
    private static final Map<String, String> ROUTES = new HashMap<>();
    /** Entity to the name of its key property (default "id"). */
    private static final Map<String, String> KEYS = new HashMap<>();
    /** Navigation property to the entity it points at, through the property name + "Id". */
    private static final Map<String, String> NAV = new HashMap<>();

    static {
        String[] routes = {"incident", "incidents", "message", "incidents", "comment", "comments",
                "message/tag", "messageTags", "message/tagvalue", "tagValues", "message/step", "messageSteps",
                "tag/domain", "tagDomains", "tag", "tags", "tag/field", "tagFields", "tag/field/lookup", "lookups",
                "sharegroup/tagshort", "tagShorts", "workflow", "workflows", "workflow/state", "states",
                "workflow/step", "steps", "usergroup", "userGroups", "usergroup/getchatgroups/minimal", "userGroups",
                "chat", "chats", "user/publicprofile", "users", "client", "clients", "interest", "interests",
                "clientproperty", "clientProperties", "clientservicetask", "serviceTasks",
                "clientservicetaskresult", "serviceTaskResults", "client/action/designation", "clientActions"};
        for (int i = 0; i < routes.length; i += 2) {
            ROUTES.put(routes[i], routes[i + 1]);
        }
        KEYS.put("incidents", "messageId");
        KEYS.put("comments", "messageId");
        KEYS.put("interests", "messageId");
        KEYS.put("tags", "tagId");
        KEYS.put("users", "userId");
        KEYS.put("clients", "clientId");
        NAV.put("currentMsgStep", "messageSteps");
        NAV.put("step", "steps");
        NAV.put("currentState", "states");
        NAV.put("rootMessage", "incidents");
    }

    private final JSONObject mData;
    private HttpServer mServer;
    private long mNextId;

    /**
     * Loads the data file.
     */
    public CmoreServer() {
        try {
            mData = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()),
                    StandardCharsets.UTF_8));
            Iterator<String> names = mData.keys();
            while (names.hasNext()) {
                String entity = names.next();
                JSONArray items = mData.getJSONArray(entity);
                for (int i = 0; i < items.length(); i++) {
                    mNextId = Math.max(mNextId, items.getJSONObject(i).optLong(key(entity)) + 1);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    /**
     * Starts listening on 127.0.0.1 on a free port.
     *
     * @return the base URL for the account's serverAddress, without a trailing slash
     */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * @param entity a top-level name of the data file, e.g. "incidents", "comments", "media", "logins"
     * @return a copy of what the server holds under that name
     */
    public synchronized JSONArray list(String entity) throws JSONException {
        return new JSONArray(all(entity).toString());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        JSONObject media = null;
        try {
            Object reply;
            synchronized (this) {
                reply = answer(ex);
            }
            media = reply instanceof JSONObject ? (JSONObject) reply : null;
            body = media != null ? "" : (String) reply;
            if (body == null) {
                code = 404;
                body = "";
            } else if (body.equals(NO_CONTENT)) {
                code = 204;
            } else if (body.equals(UNAUTHORIZED)) {
                code = 401;
                body = "Unknown user, password or token";
            }
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = media != null ? Base64.getDecoder().decode(media.optString("data"))
                : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", media != null ? media.optString("contentType")
                : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(code == 204 ? new byte[0] : bytes);
        }
    }

    /** Returns the reply body, or a media item; null means 404. */
    private Object answer(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Map<String, String> query = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        byte[] raw = readAll(ex.getRequestBody());
        String text = new String(raw, StandardCharsets.UTF_8);
        if (!path.startsWith(PREFIX + "/")) {
            return null;
        }
        path = path.substring(PREFIX.length() + 1);
        if (method.equals("POST") && path.equals("api/token/login")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            JSONObject login = find("logins", form.get("username"));
            if (login == null || !login.getString("password").equals(form.get("password"))) {
                return UNAUTHORIZED;
            }
            return new JSONObject().put("securityToken", login.getString("token")).toString();
        }
        JSONObject me = caller(ex.getRequestHeaders().getFirst("Authorization"));
        if (me == null) {
            return UNAUTHORIZED;
        }
        long myId = me.getLong("userId");
        JSONObject myClient = null;
        for (JSONObject c : items("clients")) {
            if (c.optLong("userId") == myId) {
                myClient = c;
            }
        }
        if (path.startsWith("media/")) {
            return find("media", Long.parseLong(path.substring(6)));
        }
        if (!path.startsWith("api/")) {
            return null;
        }
        // OData keys in parentheses become arguments: usergroup(5)/adduser(7) is usergroup/adduser [5, 7]
        String route = path.substring(4);
        List<Long> args = new ArrayList<>();
        Matcher m = Pattern.compile("\\((\\d+)\\)").matcher(route);
        while (m.find()) {
            args.add(Long.parseLong(m.group(1)));
        }
        route = route.replaceAll("\\(\\d+\\)", "");
        Long id = null;
        m = Pattern.compile("^(.*)/(\\d+)$").matcher(route);
        if (m.matches()) {
            route = m.group(1);
            id = Long.parseLong(m.group(2));
        }
        switch (method + " " + route) {
            case "GET token/ping":
                return myClient == null ? null : String.valueOf(myClient.getLong("clientId"));
            case "GET mobileclient/battery":
                myClient.put("batteryLevel", Integer.parseInt(query.get("level")));
                return String.valueOf(myClient.getInt("batteryLevel"));
            case "GET client/spatial":
                return nearby(myClient, Double.parseDouble(query.get("radius"))).toString();
            case "GET region/find":
                for (JSONObject region : items("regions")) {
                    if (inside(region.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0),
                            Double.parseDouble(query.get("longitude")), Double.parseDouble(query.get("latitude")))) {
                        return new JSONObject().put("name", region.getString("name")).toString();
                    }
                }
                return "null";
            case "POST incident/updategeometry":
                find("incidents", args.get(0)).put("geometry", new JSONTokener(text).nextValue());
                return "";
            case "POST workflow/addmessagestep":
                JSONObject step = new JSONObject(text);
                return String.valueOf(addStep(step.getLong("messageId"), step.getLong("stepId"), myId));
            case "POST comment":
                return String.valueOf(postComment(ex, raw, me));
            case "POST media/attach":
                Map<String, Object> parts = multipart(ex, raw);
                long mediaId = addMedia(parts);
                JSONObject group = "UserGroup".equals(parts.get("objectType"))
                        ? find("userGroups", Long.parseLong((String) parts.get("objectId"))) : null;
                if (group != null) {
                    group.put("iconId", mediaId);
                }
                return String.valueOf(mediaId);
            case "GET usergroup/openuserchat":
                for (JSONObject g : items("userGroups")) {
                    if (g.getString("groupType").equals("Chat") && isMember(g, myId) && isMember(g, args.get(0))) {
                        return String.valueOf(g.getLong("id"));
                    }
                }
                JSONObject other = find("users", args.get(0));
                return String.valueOf(addGroup(other == null ? "Chat" : fullName(other), "Chat", myId,
                        new JSONArray().put(args.get(0))));
            case "POST usergroup/adduser":
                if (!isMember(find("userGroups", args.get(0)), args.get(1))) {
                    addMember(find("userGroups", args.get(0)), args.get(1));
                }
                return "";
            case "DELETE usergroup/removeuser":
                JSONArray members = find("userGroups", args.get(0)).getJSONArray("users");
                for (int i = members.length() - 1; i >= 0; i--) {
                    if (members.getJSONObject(i).getLong("userId") == args.get(1)) {
                        members.remove(i);
                    }
                }
                return "";
            case "GET usergroup/archive":
                find("userGroups", args.get(0)).put("archived", true);
                return "";
            case "POST usergroup/chatacknowledge":
                for (JSONObject member : objects(find("userGroups", args.get(0)).getJSONArray("users"))) {
                    if (member.getLong("userId") == myId) {
                        member.put("lastChatMessageId", args.get(1));
                    }
                }
                return "";
            case "POST clientserviceprovider/updateprovider":
                JSONObject sent = new JSONObject(text);
                JSONObject provider = null;
                for (JSONObject p : items("serviceProviders")) {
                    if (p.getLong("clientId") == myClient.getLong("clientId")
                            && p.getString("typeName").equals(sent.getString("typeName"))) {
                        provider = p;
                    }
                }
                if (provider == null) {
                    provider = add("serviceProviders", sent.put("clientId", myClient.getLong("clientId")));
                }
                return String.valueOf(provider.put("serviceState", sent.get("serviceState")).getLong("id"));
            case "GET clientservicetask/trackingprovider":
                for (JSONObject p : items("serviceProviders")) {
                    if (p.getLong("clientId") == myClient.getLong("clientId") && p.getString("typeName").equals("Tracking")) {
                        return String.valueOf(p.getLong("id"));
                    }
                }
                return null;
            default:
                break;
        }
        String entity = ROUTES.get(route);
        if (entity == null) {
            return null;
        }
        switch (method) {
            case "GET":
                if (id != null || query.containsKey("id")) {
                    JSONObject item = find(entity, id != null ? id : Long.valueOf(query.get("id")));
                    return item == null || !visible(entity, item, myId) ? null : view(entity, item).toString();
                }
                return select(entity, query, myId).toString();
            case "POST":
                return String.valueOf(create(entity, new JSONObject(text), myId, me));
            case "PATCH":
                JSONObject item = find(entity, id);
                if (item == null) {
                    return null;
                }
                JSONObject changes = new JSONObject(text);
                for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
                    String name = it.next();
                    item.put(name, changes.get(name));
                }
                return NO_CONTENT;
            case "DELETE":
                return find(entity, id) == null ? null : all(entity).remove(indexOf(entity, id)).toString();
            default:
                return null;
        }
    }

    /** The user whose token is in the Authorization header, or null. */
    private JSONObject caller(String authorization) throws Exception {
        for (JSONObject login : items("logins")) {
            if (("Token " + login.getString("token")).equals(authorization)) {
                for (JSONObject user : items("users")) {
                    if (user.getString("username").equals(login.getString("username"))) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    /** Creates an item from a JSON body, as the server's own rules for that entity require. */
    private long create(String entity, JSONObject o, long myId, JSONObject me) throws Exception {
        if (entity.equals("incidents")) {
            o.remove("syncStatus");
            o.remove("picUrl");
            o.put("userId", myId);
            if (!o.has("messageType")) {
                o.put("messageType", "Incident");
            }
            if (o.opt("geometry") instanceof String) {
                o.put("geometry", new JSONObject(o.getString("geometry")));
            }
            if (!o.has("dateOccurred")) {
                o.put("dateOccurred", now());
            }
            long messageId = add(entity, o).getLong("messageId");
            // a new message starts at its workflow's first step (the one with no previous state)
            for (JSONObject workflow : items("workflows")) {
                for (JSONObject step : items("steps")) {
                    if (workflow.getString("messageType").equals(o.getString("messageType"))
                            && step.getLong("workflowId") == workflow.getLong("id") && !step.has("previousStateId")) {
                        addStep(messageId, step.getLong("id"), myId);
                    }
                }
            }
            return messageId;
        } else if (entity.equals("chats")) {
            o.put("userId", myId).put("timestamp", now()).put("status", "Uploaded");
        } else if (entity.equals("userGroups")) {
            return addGroup(o.optString("title"), o.getString("groupType"), myId, o.getJSONArray("userIds"));
        }
        return add(entity, o).getLong(key(entity));
    }

    private long postComment(HttpExchange ex, byte[] raw, JSONObject me) throws Exception {
        Map<String, Object> parts = multipart(ex, raw);
        JSONObject comment = new JSONObject()
                .put("rootMessageId", Long.parseLong((String) parts.get("rootMessageId")))
                .put("userId", me.getLong("userId"))
                .put("username", me.getString("username"))
                .put("messageType", "Comment")
                .put("dateOccurred", now());
        if (find("incidents", comment.getLong("rootMessageId")) == null) {
            throw new IllegalArgumentException("No message " + comment.get("rootMessageId"));
        }
        for (String name : new String[]{"description", "latitude", "longitude", "altitude", "accuracy"}) {
            if (parts.get(name) != null) {
                comment.put(name, parts.get(name));
            }
        }
        if (parts.get("file") != null) {
            String type = (String) parts.get("contentType");
            String major = type.substring(0, type.indexOf('/'));
            comment.put("mediaItem", new JSONObject()
                    .put("mediaItemId", addMedia(parts))
                    .put("mediaType", major.equals("image") ? "Image" : major.equals("video") ? "Video" : "File")
                    .put("mediaSubType", type.substring(type.indexOf('/') + 1))
                    .put("filePath", "/App_Data/Media/Upload/" + parts.get("fileName")));
        }
        return add("comments", comment).getLong("messageId");
    }

    private long addMedia(Map<String, Object> parts) throws Exception {
        return add("media", new JSONObject()
                .put("fileName", parts.get("fileName"))
                .put("contentType", parts.get("contentType"))
                .put("data", Base64.getEncoder().encodeToString((byte[]) parts.get("file")))).getLong("id");
    }

    private long addStep(long messageId, long stepId, long userId) throws Exception {
        JSONObject message = find("incidents", messageId);
        JSONObject step = add("messageSteps", new JSONObject().put("messageId", messageId).put("stepId", stepId)
                .put("userId", userId).put("timestamp", now()));
        message.put("currentMsgStepId", step.getLong("id"));
        return step.getLong("id");
    }

    private long addGroup(String title, String groupType, long adminId, JSONArray userIds) throws Exception {
        JSONObject group = add("userGroups", new JSONObject().put("title", title).put("groupType", groupType)
                .put("groupAdminUserId", adminId).put("archived", false).put("created", now())
                .put("users", new JSONArray()));
        addMember(group, adminId);
        for (int i = 0; i < userIds.length(); i++) {
            if (!isMember(group, userIds.getLong(i))) {
                addMember(group, userIds.getLong(i));
            }
        }
        return group.getLong("id");
    }

    private void addMember(JSONObject group, long userId) throws Exception {
        JSONObject user = find("users", userId);
        group.getJSONArray("users").put(new JSONObject().put("id", mNextId++).put("userId", userId)
                .put("userGroupId", group.getLong("id")).put("fullName", user == null ? "" : fullName(user)));
    }

    private static boolean isMember(JSONObject group, long userId) throws Exception {
        for (JSONObject member : objects(group.getJSONArray("users"))) {
            if (member.getLong("userId") == userId) {
                return true;
            }
        }
        return false;
    }

    private static String fullName(JSONObject user) {
        return user.optString("firstName") + " " + user.optString("lastName");
    }

    /** Chat groups and their messages are seen by members only. */
    private boolean visible(String entity, JSONObject o, long myId) throws Exception {
        if (entity.equals("userGroups")) {
            return isMember(o, myId);
        } else if (entity.equals("chats")) {
            JSONObject group = find("userGroups", o.getLong("userGroupId"));
            return group != null && isMember(group, myId);
        }
        return true;
    }

    /** What a GET returns for an item: incidents carry their tags and comments. */
    private JSONObject view(String entity, JSONObject o) throws Exception {
        if (!entity.equals("incidents")) {
            return o;
        }
        JSONObject copy = new JSONObject(o.toString());
        JSONArray tags = new JSONArray();
        for (JSONObject messageTag : items("messageTags")) {
            JSONObject tag = find("tags", messageTag.getLong("tagId"));
            if (messageTag.getLong("messageId") == o.getLong("messageId") && tag != null) {
                tags.put(new JSONObject().put("tagId", tag.getLong("tagId")).put("name", tag.getString("name")));
            }
        }
        JSONArray comments = new JSONArray();
        for (JSONObject comment : items("comments")) {
            if (comment.getLong("rootMessageId") == o.getLong("messageId")) {
                comments.put(comment);
            }
        }
        return copy.put("tags", tags).put("comments", comments);
    }

    private JSONArray select(String entity, Map<String, String> query, long myId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : items(entity)) {
            if (visible(entity, o, myId) && matches(entity, o, query.get("$filter"))) {
                found.add(o);
            }
        }
        String order = query.get("$orderby");
        if (order != null) {
            final String[] by = order.trim().split(" ");
            found.sort((a, b) -> {
                int c = compare(resolve(entity, a, by[0]), String.valueOf(resolve(entity, b, by[0])));
                return by.length > 1 && by[1].equals("desc") ? -c : c;
            });
        }
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : found.size();
        JSONArray result = new JSONArray();
        for (int i = 0; i < Math.min(top, found.size()); i++) {
            result.put(view(entity, found.get(i)));
        }
        return result;
    }

    /** Evaluates clauses like "messageId gt 5 and rootMessage/messageType eq 'Incident'". */
    private boolean matches(String entity, JSONObject o, String filter) {
        if (filter == null) {
            return true;
        }
        for (String clause : filter.trim().split(" and ")) {
            String[] t = clause.trim().split(" ", 3);
            Object value = resolve(entity, o, t[0]);
            if (value == null) {
                return false;
            }
            String literal = t[2].startsWith("'") ? t[2].substring(1, t[2].length() - 1) : t[2];
            int c = compare(value, literal);
            boolean ok = t[1].equals("eq") ? c == 0 : t[1].equals("ne") ? c != 0 : t[1].equals("gt") ? c > 0
                    : t[1].equals("ge") ? c >= 0 : t[1].equals("lt") ? c < 0 : t[1].equals("le") && c <= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Object value, String literal) {
        if (value instanceof Number && literal.matches("-?[0-9.]+")) {
            return Double.compare(((Number) value).doubleValue(), Double.parseDouble(literal));
        }
        return String.valueOf(value).compareTo(literal);
    }

    /** Follows a property path; a navigation property X is the item whose key is the property XId. */
    private Object resolve(String entity, JSONObject o, String path) {
        Object value = null;
        for (String name : path.split("/")) {
            if (o == null) {
                return null;
            }
            if (name.equals("id") && !o.has("id")) {
                name = key(entity);
            }
            if (o.has(name)) {
                value = o.opt(name);
                o = value instanceof JSONObject ? (JSONObject) value : null;
            } else if (NAV.containsKey(name) && o.has(name + "Id")) {
                entity = NAV.get(name);
                value = o = find(entity, o.optLong(name + "Id"));
            } else {
                return null;
            }
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Clients other than the caller's own within radius metres of it. */
    private JSONArray nearby(JSONObject mine, double radius) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray here = mine.getJSONObject("geometry").getJSONArray("coordinates");
        for (JSONObject c : items("clients")) {
            if (c != mine && !c.isNull("geometry")) {
                JSONArray there = c.getJSONObject("geometry").getJSONArray("coordinates");
                double dLat = Math.toRadians(there.getDouble(1) - here.getDouble(1));
                double dLon = Math.toRadians(there.getDouble(0) - here.getDouble(0));
                double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(here.getDouble(1)))
                        * Math.cos(Math.toRadians(there.getDouble(1))) * Math.pow(Math.sin(dLon / 2), 2);
                if (2 * 6371000 * Math.asin(Math.sqrt(a)) <= radius) {
                    result.put(c);
                }
            }
        }
        return result;
    }

    /** Ray casting over a ring of [lon, lat] points. */
    private static boolean inside(JSONArray ring, double x, double y) throws Exception {
        boolean in = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /** Splits a multipart/form-data body: text fields by name; the file as "file", "fileName", "contentType". */
    private static Map<String, Object> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Object> parts = new HashMap<>();
        int pos = all.indexOf(boundary);
        int next;
        while (pos >= 0 && (next = all.indexOf(boundary, pos + boundary.length())) > 0) {
            int start = pos + boundary.length() + 2;
            int split = all.indexOf("\r\n\r\n", start);
            String headers = all.substring(start, split);
            byte[] content = all.substring(split + 4, next - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
            Matcher contentType = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
            boolean named = name.find();
            if (named && name.group(3) != null) {
                parts.put("file", content);
                parts.put("fileName", name.group(3));
                parts.put("contentType", contentType.find() ? contentType.group(1) : "application/octet-stream");
            } else if (named) {
                parts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return parts;
    }

    private JSONObject add(String entity, JSONObject o) throws Exception {
        o.put(key(entity), mNextId++);
        all(entity).put(o);
        return o;
    }

    private JSONObject find(String entity, Object id) {
        int i = indexOf(entity, id);
        return i < 0 ? null : all(entity).optJSONObject(i);
    }

    private int indexOf(String entity, Object id) {
        JSONArray items = all(entity);
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.optJSONObject(i).opt(key(entity))).equals(String.valueOf(id))) {
                return i;
            }
        }
        return -1;
    }

    private JSONArray all(String entity) {
        if (mData.optJSONArray(entity) == null) {
            try {
                mData.put(entity, new JSONArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return mData.optJSONArray(entity);
    }

    private List<JSONObject> items(String entity) throws Exception {
        return objects(all(entity));
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    private static String key(String entity) {
        return entity.equals("logins") ? "username" : entity.equals("regions") ? "name"
                : KEYS.getOrDefault(entity, "id");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
