/*
 * Stand-in for the Norvonor backend, which cannot be had here: the in-memory state behind
 * BackendServer. Businesses, jobs, categories and promos come from backend-stub.json; the signed-in
 * person from the Facebook stand-in's facebook-stub.json. Answers use the JSON field names of the
 * app's own classes (NorvonorTokens, DbJobs, DbChat, DbChatHistory, UserAttrs, ...).
 */
package net.norvonor.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

class Store {
    static final int JOBS_PAGE = 5;
    static final int CHATS_PAGE = 10;
    /** DbChatHistory.direction values, as ChatDetailActivity reads them. */
    static final int OUTGOING = 1;
    static final int INCOMING = 2;

    /** An error answer: the status code and the plain-text body. */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    static class User {
        String id;
        JsonObject person;
        /** The UserAttrs fields, as the app sends and reads them. */
        JsonObject attrs = new JsonObject();
        /** juuid -> "accept" or "reject". */
        Map<String, String> selects = new HashMap<>();
        Map<String, Chat> chats = new LinkedHashMap<>();
        /** device_id -> the PushRegistrationEvent fields. */
        Map<String, JsonObject> devices = new HashMap<>();
        Set<String> usedPromos = new HashSet<>();
        int points;
    }

    static class Chat {
        String juuid;
        /** Epoch milliseconds of the last change, for the mdate filter of the accepts calls. */
        long changed;
        List<Row> rows = new ArrayList<>();
    }

    /** One history row, with DbChatHistory's field names. */
    static class Row {
        String muuid;
        int direction;
        String msg;
        String jobref;
        boolean readflag;
        long mdate;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed = load("/backend-stub.json");
    private final JsonObject person;
    private final Map<String, JsonObject> businesses = new HashMap<>();
    private final TreeMap<Long, JsonObject> jobs = new TreeMap<>();
    private final Map<String, JsonObject> jobsByJuuid = new HashMap<>();
    private final Map<String, User> usersByFbId = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> promoOwners = new HashMap<>();

    Store() {
        JsonObject facebook = load("/facebook-stub.json");
        person = facebook == null ? null : facebook.getAsJsonObject("person");
        if (seed == null) throw new IllegalStateException("backend-stub.json is not on the class path");
        for (JsonElement e : seed.getAsJsonArray("businesses")) {
            JsonObject biz = e.getAsJsonObject();
            businesses.put(str(biz, "bizid"), biz);
        }
        for (JsonElement e : seed.getAsJsonArray("jobs")) {
            JsonObject job = e.getAsJsonObject();
            jobs.put(job.get("jobid").getAsLong(), job);
            jobsByJuuid.put(str(job, "juuid"), job);
        }
    }

    private JsonObject load(String name) {
        InputStream in = Store.class.getResourceAsStream(name);
        if (in == null) return null;
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
    }

    // --- session

    Object register(String fbtoken) {
        if (fbtoken == null || fbtoken.isEmpty()) throw new Failure(400, "no fbaccess_token");
        if (person == null) throw new Failure(503, "no Facebook person: facebook-stub.json is not on the class path");
        User u = usersByFbId.get(str(person, "id"));
        if (u == null) {
            u = newUser(person);
            usersByFbId.put(str(person, "id"), u);
        }
        return tokens(u);
    }

    Object login(String fbid, String fbtoken) {
        User u = usersByFbId.get(fbid);
        if (u == null || fbtoken == null || fbtoken.isEmpty()) throw new Failure(401, "pls register");
        return tokens(u);
    }

    User user(String authToken) {
        User u = authToken == null ? null : sessions.get(authToken);
        if (u == null) throw new Failure(401, "pls register");
        return u;
    }

    private Object tokens(User u) {
        String auth = randomString();
        sessions.put(auth, u);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("access_token", randomString());
        t.put("auth_token", auth);
        t.put("expires", System.currentTimeMillis() / 1000 + 60L * 24 * 3600);
        return t;
    }

    private User newUser(JsonObject p) {
        User u = new User();
        u.id = "u" + randomString().substring(0, 12);
        u.person = p;
        u.attrs.addProperty("fname", str(p, "first_name"));
        u.attrs.addProperty("lname", str(p, "last_name"));
        u.attrs.addProperty("photo", str(p, "picture"));
        u.attrs.addProperty("edu", currentEdu(p));
        u.attrs.addProperty("work", currentWork(p));
        u.attrs.addProperty("sradius", 0);
        u.attrs.addProperty("radiusu", "mi");
        u.attrs.addProperty("jobsNotif", true);
        u.attrs.addProperty("msgsNotif", true);
        u.attrs.addProperty("archivedChats", false);
        return u;
    }

    /** The school of the last education entry. */
    private static String currentEdu(JsonObject p) {
        JsonArray edu = p.getAsJsonArray("education");
        if (edu == null || edu.size() == 0) return null;
        return str(edu.get(edu.size() - 1).getAsJsonObject().getAsJsonObject("school"), "name");
    }

    /** The employer of the first work entry that has not ended. */
    private static String currentWork(JsonObject p) {
        JsonArray work = p.getAsJsonArray("work");
        if (work == null) return null;
        for (JsonElement e : work) {
            String end = str(e.getAsJsonObject(), "end_date");
            if (end == null || end.startsWith("0000")) return str(e.getAsJsonObject().getAsJsonObject("employer"), "name");
        }
        return null;
    }

    // --- user

    Object myid(User u) {
        return Collections.singletonMap("id", u.id);
    }

    Object jobcats() {
        return Collections.singletonMap("cats", seed.get("jobcats"));
    }

    Object uinfo(User u) {
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("firstname", str(u.attrs, "fname"));
        i.put("lastname", str(u.attrs, "lname"));
        i.put("email", str(u.person, "email"));
        i.put("photofile", str(u.attrs, "photo"));
        i.put("usertype", "seeker");
        i.put("workhistory", str(u.attrs, "work"));
        i.put("eduhistory", str(u.attrs, "edu"));
        i.put("about", str(u.attrs, "about"));
        return i;
    }

    Object uprops(User u) {
        return u.attrs;
    }

    /** Sets each field present in the body; the app's Gson leaves out null fields. */
    void updUprops(User u, JsonObject attrs) {
        for (Map.Entry<String, JsonElement> e : attrs.entrySet()) u.attrs.add(e.getKey(), e.getValue());
    }

    Object eduworkhist(User u) {
        JsonArray edu = new JsonArray();
        JsonArray work = new JsonArray();
        for (JsonElement e : array(u.person, "education")) edu.add(pick(e.getAsJsonObject(), "school", "type"));
        for (JsonElement e : array(u.person, "work")) {
            work.add(pick(e.getAsJsonObject(), "start_date", "position", "end_date", "employer", "description"));
        }
        JsonObject h = new JsonObject();
        h.add("workhist", work);
        h.add("eduhist", edu);
        h.addProperty("curWork", str(u.attrs, "work"));
        h.addProperty("curEdu", str(u.attrs, "edu"));
        h.addProperty("result", true);
        return h;
    }

    void pushRegister(User u, JsonObject registration) {
        u.devices.put(str(registration, "device_id"), registration);
    }

    // --- jobs

    /**
     * The user's categories within the search radius of the position, not yet selected, in jobid
     * order after rnext. next is the last jobid sent, or rnext when none is left.
     */
    Object jobs(User u, JsonObject req) {
        double lat = req.get("latitude").getAsDouble();
        double lon = req.get("longitude").getAsDouble();
        long next = req.has("rnext") ? req.get("rnext").getAsLong() : 0;
        String jobcat = str(u.attrs, "jobcat");
        int sradius = u.attrs.has("sradius") ? u.attrs.get("sradius").getAsInt() : 0;
        Set<String> cats = new HashSet<>();
        if (jobcat != null) {
            for (String c : jobcat.split(",")) cats.add(c.trim().toLowerCase());
        }
        JsonArray page = new JsonArray();
        for (JsonObject job : jobs.tailMap(next, false).values()) {
            if (page.size() == JOBS_PAGE) break;
            if (closed(job) || u.selects.containsKey(str(job, "juuid"))
                    || !cats.contains(str(job, "category").toLowerCase())) continue;
            double d = distance(u, lat, lon, job);
            if (d > sradius) continue;
            page.add(jobView(job, d));
            next = job.get("jobid").getAsLong();
        }
        JsonObject r = new JsonObject();
        r.add("jobs", page);
        r.addProperty("next", next);
        return r;
    }

    /** An unknown job gives a OneJob without a job. */
    Object oneJob(User u, JsonObject req) {
        JsonObject r = new JsonObject();
        JsonObject job = jobsByJuuid.get(str(req, "juuid"));
        if (job != null) {
            r.add("job", jobView(job, distance(u, req.get("latitude").getAsDouble(), req.get("longitude").getAsDouble(), job)));
        }
        return r;
    }

    /** A DbJobs: the job with its business's name and picture and the distance. */
    private JsonObject jobView(JsonObject job, double distance) {
        JsonObject v = job.deepCopy();
        v.remove("closed");
        JsonObject biz = businesses.get(str(job, "bizid"));
        v.addProperty("name", str(biz, "name"));
        v.addProperty("pictureurl", str(biz, "picture"));
        v.addProperty("distance", Math.round(distance * 100) / 100.0);
        return v;
    }

    Object bizinfo(String bizid) {
        JsonObject biz = businesses.get(bizid);
        if (biz == null) throw new Failure(404, "no such business: " + bizid);
        JsonObject b = pick(biz, "bizid", "name", "about", "general_info", "website", "link");
        b.addProperty("location", biz.get("location").toString());
        return Collections.singletonMap("biz", b);
    }

    /** Haversine distance from the position to the job's business, in the user's unit. */
    private double distance(User u, double lat, double lon, JsonObject job) {
        JsonObject loc = businesses.get(str(job, "bizid")).getAsJsonObject("location");
        double radius = "km".equalsIgnoreCase(str(u.attrs, "radiusu")) ? 6371.0 : 3958.8;
        double lat2 = loc.get("latitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(loc.get("longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * radius * Math.asin(Math.sqrt(a));
    }

    private static boolean closed(JsonObject job) {
        return job.has("closed") && job.get("closed").getAsBoolean();
    }

    /**
     * Stores each known job's accept or reject and answers what it stored. The business side takes
     * every applicant: an accept opens the chat at once, with a greeting from the business.
     */
    Object selects(User u, JsonObject sel) {
        String type = str(sel, "type");
        if (!"accept".equalsIgnoreCase(type) && !"reject".equalsIgnoreCase(type)) {
            throw new Failure(400, "unknown select type: " + type);
        }
        JsonArray stored = new JsonArray();
        for (JsonElement e : array(sel, "ids")) {
            String juuid = e.getAsString();
            JsonObject job = jobsByJuuid.get(juuid);
            if (job == null) continue;
            u.selects.put(juuid, type.toLowerCase());
            if ("accept".equalsIgnoreCase(type) && !u.chats.containsKey(juuid)) {
                Chat c = new Chat();
                c.juuid = juuid;
                c.changed = System.currentTimeMillis();
                c.rows.add(row(UUID.randomUUID().toString(), INCOMING, String.format("Hi %s, thanks for applying for %s. When can you come by for a talk?",
                        str(u.attrs, "fname"), str(job, "title")), juuid, c.changed));
                u.chats.put(juuid, c);
            }
            stored.add(juuid);
        }
        JsonObject jobsSel = new JsonObject();
        jobsSel.addProperty("type", type);
        jobsSel.add("ids", stored);
        JsonObject r = new JsonObject();
        r.add("jobs", jobsSel);
        return r;
    }

    // --- chats

    /**
     * The user's chats (archived ones, those of closed jobs, apart), only those changed after
     * mdate when it is given.
     */
    Object accepts(User u, String mdate, boolean archived) {
        long after = mdate == null ? Long.MIN_VALUE : Long.parseLong(mdate);
        List<JsonObject> list = new ArrayList<>();
        for (Chat c : u.chats.values()) {
            if (closed(jobsByJuuid.get(c.juuid)) == archived && c.changed > after) list.add(chatView(c));
        }
        return Collections.singletonMap("accepts", list);
    }

    Object jobinfo(User u, String juuid) {
        Chat c = u.chats.get(juuid);
        if (c == null) throw new Failure(404, "no chat for job: " + juuid);
        return chatView(c);
    }

    /** A DbChat: the chat's header. */
    private JsonObject chatView(Chat c) {
        JsonObject job = jobsByJuuid.get(c.juuid);
        JsonObject biz = businesses.get(str(job, "bizid"));
        boolean hasnew = false;
        for (Row r : c.rows) hasnew |= !r.readflag;
        JsonObject v = new JsonObject();
        v.addProperty("hasnew", hasnew);
        v.addProperty("juuid", c.juuid);
        v.addProperty("bizname", str(biz, "name"));
        v.addProperty("bizid", str(biz, "bizid"));
        v.addProperty("title", str(job, "title"));
        v.addProperty("pictureurl", str(biz, "picture"));
        v.addProperty("replydate", c.rows.isEmpty() ? c.changed : c.rows.get(c.rows.size() - 1).mdate);
        v.addProperty("archive", closed(job));
        return v;
    }

    /**
     * Stores each message [muuid, juuid, msg, msgdate] of a chat the user has as outgoing
     * history (once per muuid) and answers the msgdates of those it holds.
     */
    Object userChat(User u, JsonObject messages) {
        List<String> mdates = new ArrayList<>();
        for (JsonElement e : array(messages, "messages")) {
            JsonArray m = e.getAsJsonArray();
            String muuid = m.get(0).getAsString();
            Chat c = u.chats.get(m.get(1).getAsString());
            if (c == null) continue;
            boolean known = false;
            for (Row r : c.rows) known |= r.muuid.equals(muuid);
            if (!known) {
                c.rows.add(row(muuid, OUTGOING, m.get(2).getAsString(), c.juuid, Long.parseLong(m.get(3).getAsString())));
                c.rows.get(c.rows.size() - 1).readflag = true;
                Collections.sort(c.rows, new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        return Long.compare(a.mdate, b.mdate);
                    }
                });
                c.changed = System.currentTimeMillis();
            }
            mdates.add(m.get(3).getAsString());
        }
        return Collections.singletonMap("mdates", mdates);
    }

    /**
     * The chat's history rows, oldest first, a page at a time: start is "init" or the next value
     * of the page before. d 1 pages forward; any other value pages back from start. next is null
     * when no more rows are left that way.
     */
    Object chatarchive(User u, String juuid, String usrid, String start, int d) {
        if (!jobsByJuuid.containsKey(juuid)) throw new Failure(404, "no such job: " + juuid);
        if (!usrid.equals("all") && !usrid.equals(u.id)) throw new Failure(403, "not your chat");
        Chat c = u.chats.get(juuid);
        List<Row> rows = c == null ? new ArrayList<Row>() : c.rows;
        int from, to;
        String next;
        if (d == 1) {
            from = Math.min(start.equals("init") ? 0 : Integer.parseInt(start), rows.size());
            to = Math.min(from + CHATS_PAGE, rows.size());
            next = to < rows.size() ? Integer.toString(to) : null;
        } else {
            to = Math.min(start.equals("init") ? rows.size() : Integer.parseInt(start), rows.size());
            from = Math.max(to - CHATS_PAGE, 0);
            next = from > 0 ? Integer.toString(from) : null;
        }
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("juuid", juuid);
        h.put("next", next);
        h.put("chats", rows.subList(from, to));
        return h;
    }

    void chatRead(User u, String juuid) {
        Chat c = u.chats.get(juuid);
        if (c == null) throw new Failure(404, "no chat for job: " + juuid);
        for (Row r : c.rows) r.readflag = true;
        c.changed = System.currentTimeMillis();
    }

    /** The juuids of the user's chats without unread rows. */
    Object readChats(User u) {
        List<String> read = new ArrayList<>();
        for (Chat c : u.chats.values()) {
            if (!chatView(c).get("hasnew").getAsBoolean()) read.add(c.juuid);
        }
        return Collections.singletonMap("readChats", read);
    }

    private static Row row(String muuid, int direction, String msg, String juuid, long mdate) {
        Row r = new Row();
        r.muuid = muuid;
        r.direction = direction;
        r.msg = msg;
        r.jobref = shortly(juuid);
        r.mdate = mdate;
        return r;
    }

    /** The job reference of history rows, in the form of NorvonorUtils.shortly: no dashes. */
    static String shortly(String juuid) {
        return juuid.replace("-", "");
    }

    // --- promos

    /** Always a promo; dates [start, end] in epoch seconds only while the state's promo runs. */
    Object promos(JsonObject req) {
        JsonObject promo = new JsonObject();
        promo.addProperty("city", str(req, "city"));
        promo.addProperty("state", str(req, "state"));
        String state = str(req, "state");
        JsonObject p = state == null ? null : seed.getAsJsonObject("promos").getAsJsonObject(state.toUpperCase());
        long now = System.currentTimeMillis() / 1000;
        if (p != null && p.get("start").getAsLong() <= now && now < p.get("end").getAsLong()) {
            JsonArray dates = new JsonArray();
            dates.add(p.get("start"));
            dates.add(p.get("end"));
            promo.add("dates", dates);
        }
        return Collections.singletonMap("promo", promo);
    }

    void storePromo(User u, JsonObject req) {
        String code = str(req, "promoCode");
        if (code == null || code.isEmpty()) throw new Failure(400, "no promoCode");
        promoOwners.put(code, u);
    }

    /** A code stored by another user counts one point for that user, once per using user. */
    void usePromo(User u, JsonObject req) {
        String code = str(req, "promoCode");
        User owner = code == null ? null : promoOwners.get(code);
        if (owner != null && owner != u && u.usedPromos.add(code)) owner.points++;
    }

    Object promoCount(User u) {
        return Collections.singletonMap("pcount", u.points);
    }

    // --- helpers

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        return o.get(key).getAsString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o == null || !o.has(key) || !o.get(key).isJsonArray() ? new JsonArray() : o.getAsJsonArray(key);
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject p = new JsonObject();
        for (String k : keys) {
            if (o.has(k)) p.add(k, o.get(k));
        }
        return p;
    }

    private String randomString() {
        return new java.math.BigInteger(130, random).toString(32);
    }
}
