/*
 * Part of the stand-in for the app's web service (see StubServer.java): the service's state
 * (accounts, sessions, panoramas, votes, favourites, follows, reports, feeds), loaded from the seed
 * file, and its endpoints php/auth.php, php/upload.php, php/getimage.php, api/browse, api/vote,
 * api/details and api/edit; every reply is computed from the state.
 */
package stubserver;

import static stubserver.StubServer.Json.obj;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.StubServer.Req;

final class Service {
    static final class User {
        String id, name, pass, ppeid, bio;
        BufferedImage avatar;
    }

    static final class Pano {
        String id, owner, name, desc;
        List<String> tags;
        boolean pub;
        double lat, lon, alt, dir;
        long ctime;
        int views;
        BufferedImage image;
    }

    /** type fav_pan / upl_pan: target is a panorama id; fav_usr: target is a user id. */
    static final class Event {
        final int id;
        final String type, actor, target;

        Event(int id, String type, String actor, String target) {
            this.id = id;
            this.type = type;
            this.actor = actor;
            this.target = target;
        }
    }

    static final class Report {
        final String kind, pano, reporter, details;

        Report(String kind, String pano, String reporter, String details) {
            this.kind = kind;
            this.pano = pano;
            this.reporter = reporter;
            this.details = details;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Pano> panos = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> votes = new LinkedHashMap<>(); // voter|p or u|target -> value
    private final Set<String> favs = new LinkedHashSet<>();            // user|pano
    private final Set<String> follows = new LinkedHashSet<>();         // user|followed user
    private final List<Event> events = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextEvent = 1, nextPano = 1, nextPpe = 100, nextUser = 200;

    // ---------------------------------------------------------------- seed

    /**
     * Seed lines, '|' separated, '#' starts a comment:
     * user|publicid|username|password|ppeid|bio ;
     * pano|publicid|owner|public 1/0|name|tags,..|description|lat|lon|alt|direction|ctime s|views ;
     * vote|voter|p|panoid|value or vote|voter|u|username|value ; fav|user|panoid ; follow|user|followed user
     */
    void load(String file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "user": {
                        User u = new User();
                        u.id = f[1];
                        u.name = f[2];
                        u.pass = f[3];
                        u.ppeid = f[4];
                        u.bio = f[5];
                        users.put(u.id, u);
                        break;
                    }
                    case "pano": {
                        Pano p = new Pano();
                        p.id = f[1];
                        p.owner = need(byName(f[2])).id;
                        p.pub = f[3].equals("1");
                        p.name = f[4];
                        p.tags = tags(f[5]);
                        p.desc = f[6];
                        p.lat = Double.parseDouble(f[7]);
                        p.lon = Double.parseDouble(f[8]);
                        p.alt = Double.parseDouble(f[9]);
                        p.dir = Double.parseDouble(f[10]);
                        p.ctime = Long.parseLong(f[11]);
                        p.views = Integer.parseInt(f[12]);
                        panos.put(p.id, p);
                        event("upl_pan", p.owner, p.id);
                        break;
                    }
                    case "vote":
                        votes.put(need(byName(f[1])).id + "|" + f[2] + "|"
                                + (f[2].equals("u") ? need(byName(f[3])).id : need(panos.get(f[3])).id), Integer.parseInt(f[4]));
                        break;
                    case "fav": {
                        String u = need(byName(f[1])).id, p = need(panos.get(f[2])).id;
                        if (favs.add(u + "|" + p))
                            event("fav_pan", u, p);
                        break;
                    }
                    case "follow": {
                        String u = need(byName(f[1])).id, t = need(byName(f[2])).id;
                        if (follows.add(u + "|" + t))
                            event("fav_usr", u, t);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
    }

    private static <T> T need(T t) {
        if (t == null)
            throw new IllegalArgumentException("unknown reference");
        return t;
    }

    // ---------------------------------------------------------------- dispatch

    synchronized void handle(Req r) {
        User me = r.token == null ? null : users.get(sessions.get(r.token));
        String a = r.seg(0), b = r.seg(1);
        if ("php".equals(a) && "auth.php".equals(b))
            auth(r, me);
        else if ("php".equals(a) && "upload.php".equals(b))
            upload(r, me);
        else if ("php".equals(a) && "getimage.php".equals(b))
            image(r);
        else if ("api".equals(a) && "browse".equals(b))
            browse(r, me);
        else if ("api".equals(a) && "vote".equals(b))
            vote(r, me);
        else if ("api".equals(a) && "details".equals(b))
            details(r, me);
        else if ("api".equals(a) && "edit".equals(b))
            edit(r, me);
        else
            r.notFound();
    }

    private static void fail(Req r, String code) {
        r.json(obj("success", false, "error", code));
    }

    // ---------------------------------------------------------------- php/auth.php

    private void auth(Req r, User me) {
        String action = String.valueOf(r.get("action"));
        Map<String, String> prm = inner(r.get("params"));
        switch (action) {
            case "login": {
                User u = byName(prm.get("username"));
                if (u == null || !u.pass.equals(prm.get("password"))) {
                    r.json(obj("account", null));
                    return;
                }
                signIn(r, u);
                break;
            }
            case "signup": {
                String name = prm.get("username"), pass = prm.get("password");
                if (name == null || !name.matches("[A-Za-z0-9_.-]{3,30}") || byName(name) != null) {
                    r.json(obj("account", null, "message", "USERNAME_TAKEN"));
                    return;
                }
                if (pass == null || pass.length() < 6) {
                    r.json(obj("account", null, "message", "BAD_PASSWORD"));
                    return;
                }
                User u = new User();
                do {
                    u.id = "usr" + (nextUser++);
                } while (users.containsKey(u.id));
                u.name = name;
                u.pass = pass;
                u.ppeid = "";
                u.bio = "";
                users.put(u.id, u);
                signIn(r, u);
                break;
            }
            case "authenticate":
                r.json(obj("account", me == null ? null : account(me)));
                break;
            case "logout":
                if (r.token != null)
                    sessions.remove(r.token);
                r.json(obj("error", 0));
                break;
            case "update_user_info": {
                if (me == null) {
                    fail(r, "NO_AUTH");
                    return;
                }
                List<byte[]> pic = r.files.get("profilepic");
                String bio = r.get("bio");
                if (pic == null && bio == null) {
                    fail(r, "INCOMPLETE_REQUEST");
                    return;
                }
                if (pic != null) {
                    BufferedImage img = Images.decodeJoined(pic.subList(0, 1));
                    if (img == null) {
                        fail(r, "BAD_UPLOAD");
                        return;
                    }
                    me.avatar = img;
                    me.ppeid = String.valueOf(nextPpe++);
                }
                if (bio != null)
                    me.bio = bio;
                r.json(obj("success", true, "account", account(me)));
                break;
            }
            case "check_username": {
                String name = prm.get("username");
                if (name == null || name.isEmpty()) {
                    r.json(obj("error", 1, "message", "INCOMPLETE_REQUEST"));
                    return;
                }
                boolean valid = name.matches("[A-Za-z0-9_.-]{3,30}") && byName(name) == null;
                List<String> suggestions = new ArrayList<>();
                if (!valid) {
                    String base = name.replaceAll("[^A-Za-z0-9_]", "");
                    if (base.length() < 3)
                        base = base + "user";
                    int want = parseInt(prm.get("suggestions"), 3);
                    for (int i = 1; suggestions.size() < want; i++) {
                        if (byName(base + i) == null)
                            suggestions.add(base + i);
                    }
                }
                r.json(obj("error", 0, "valid", valid, "suggestions", suggestions));
                break;
            }
            default:
                r.json(obj("error", 1, "message", "BAD_REQUEST"));
                break;
        }
    }

    private void signIn(Req r, User u) {
        byte[] t = new byte[16];
        random.nextBytes(t);
        String token = String.format("%032x", new java.math.BigInteger(1, t));
        sessions.put(token, u.id);
        r.setCookie = StubServer.COOKIE + "=" + token + "; Path=/";
        r.json(obj("account", account(u)));
    }

    /** The params field carries "k=v&k2=v2" (already URL-decoded once); each value is URL-decoded again. */
    private static Map<String, String> inner(String params) {
        Map<String, String> m = new HashMap<>();
        if (params != null) {
            for (String kv : params.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    m.put(kv.substring(0, i), Req.dec(kv.substring(i + 1)));
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- php/upload.php

    private void upload(Req r, User me) {
        if (me == null && blank(r.get("api_key"))) {
            uploadError(r, "NO_AUTH");
            return;
        }
        List<byte[]> data = r.files.get("data"), parts = r.files.get("uploaded_file[]");
        if (data == null) {
            uploadError(r, "INCOMPLETE_REQUEST");
            return;
        }
        if (data.get(0).length == 0) {
            uploadError(r, "BAD_DATA");
            return;
        }
        if (parts == null || parts.isEmpty()) {
            uploadError(r, "NO_UPLOADS");
            return;
        }
        for (String k : new String[] {"pano", "pub", "lat", "lon"}) {
            if (r.get(k) == null) {
                uploadError(r, "INCOMPLETE_REQUEST");
                return;
            }
        }
        Pano p = new Pano();
        try {
            p.lat = Double.parseDouble(r.get("lat"));
            p.lon = Double.parseDouble(r.get("lon"));
            p.alt = blank(r.get("altitude")) ? 0 : Double.parseDouble(r.get("altitude"));
            p.dir = blank(r.get("direction")) ? -1 : Double.parseDouble(r.get("direction"));
            p.ctime = blank(r.get("ctime")) ? 0 : Long.parseLong(r.get("ctime"));
        } catch (NumberFormatException e) {
            uploadError(r, "BAD_REQUEST");
            return;
        }
        if (Math.abs(p.lat) > 90 || Math.abs(p.lon) > 180 || Double.isNaN(p.lat) || Double.isNaN(p.lon)) {
            uploadError(r, "IMPOSSIBLE_VALUES");
            return;
        }
        p.image = Images.decodeJoined(parts);
        if (p.image == null) {
            uploadError(r, "BAD_UPLOAD");
            return;
        }
        if (p.ctime > 100_000_000_000L)
            p.ctime /= 1000; // milliseconds were sent
        if (p.ctime <= 0)
            p.ctime = System.currentTimeMillis() / 1000;
        do {
            p.id = "up" + (nextPano++);
        } while (panos.containsKey(p.id));
        p.owner = me == null ? null : me.id;
        p.pub = me == null || !"0".equals(r.get("pub"));
        p.name = r.get("pano");
        p.tags = tags(r.get("tags"));
        p.desc = r.get("description") == null ? "" : r.get("description");
        // The metadata is not kept, but it is still decoded: Base64 that does not decode is a BAD_REQUEST.
        try {
            if (!blank(r.get("meta")))
                Base64.getMimeDecoder().decode(r.get("meta"));
        } catch (IllegalArgumentException e) {
            uploadError(r, "BAD_REQUEST");
            return;
        }
        panos.put(p.id, p);
        if (p.owner != null)
            event("upl_pan", p.owner, p.id);
        r.json(obj("status", "ok", "epid", p.id));
    }

    private static void uploadError(Req r, String code) {
        r.json(obj("status", "error", "error", code));
    }

    // ---------------------------------------------------------------- php/getimage.php

    private void image(Req r) {
        if (r.get("epid") != null) {
            Pano p = panos.get(r.get("epid"));
            if (p == null) {
                r.notFound();
                return;
            }
            p.views++;
            if (p.image == null)
                p.image = Images.panorama(p.id);
            r.jpeg(Images.jpeg(p.image, parseInt(r.get("w"), 0), parseInt(r.get("h"), 0)));
        } else {
            User u = users.get(String.valueOf(r.get("euid")));
            if (u == null || u.ppeid.isEmpty() || !u.ppeid.equals(r.get("ppeid"))) {
                r.notFound();
                return;
            }
            if (u.avatar == null)
                u.avatar = Images.avatar(u.name);
            int h = parseInt(r.get("h"), 0);
            r.jpeg(Images.jpeg(u.avatar, h, h));
        }
    }

    // ---------------------------------------------------------------- api/browse

    private void browse(Req r, User me) {
        String kind = String.valueOf(r.seg(2));
        try {
            switch (kind) {
                case "feed2":
                case "private_feed2": {
                    List<Map<String, Object>> feed = feed(me, kind.startsWith("private"), 0);
                    r.json(obj("max_results", feed.size(), "feed", feed));
                    break;
                }
                case "check_feed2": {
                    int after = Integer.parseInt(r.seg(3));
                    r.json(obj("public_feed", updates(feed(me, false, after).size()),
                            "private_feed", updates(feed(me, true, after).size())));
                    break;
                }
                case "trending":
                    panoList(r, me, visible(me, p -> true, Comparator.comparingInt((Pano p) -> sum("p", p.id)).reversed()
                            .thenComparing(Comparator.comparingInt((Pano p) -> p.views).reversed()).thenComparing(NEWEST)), 3, null);
                    break;
                case "nearby": {
                    double lat = Double.parseDouble(r.seg(3)), lon = Double.parseDouble(r.seg(4));
                    panoList(r, me, visible(me, p -> true, Comparator.comparingDouble((Pano p) -> distance(lat, lon, p.lat, p.lon))), 5, null);
                    break;
                }
                case "explore": {
                    String q = r.seg(6) == null ? "" : r.seg(6).toLowerCase();
                    panoList(r, me, visible(me, p -> (p.name + " " + p.desc + " " + String.join(" ", p.tags)).toLowerCase().contains(q), NEWEST), 4, null);
                    break;
                }
                case "user_search": {
                    String q = String.valueOf(r.seg(3)).toLowerCase();
                    List<User> found = users.values().stream().filter(u -> u.name.toLowerCase().contains(q)).collect(Collectors.toList());
                    List<User> page = page(found, Integer.parseInt(r.seg(4)), Integer.parseInt(r.seg(5)));
                    r.json(obj("max_results", found.size(), "users", page.stream().map(u -> profile(u, me)).collect(Collectors.toList())));
                    break;
                }
                case "user": {
                    User u = byName(r.seg(3));
                    if (u == null) {
                        r.json(obj("error", "NO_USER"));
                        return;
                    }
                    String sub = String.valueOf(r.seg(4));
                    if (sub.equals("fans") || sub.equals("favorite_users")) {
                        List<Map<String, Object>> list = follows.stream().map(s -> s.split("\\|"))
                                .filter(f -> (sub.equals("fans") ? f[1] : f[0]).equals(u.id))
                                .map(f -> profile(users.get(sub.equals("fans") ? f[0] : f[1]), me)).collect(Collectors.toList());
                        r.json(obj("max_results", list.size(), "users", r.seg(5) == null ? list
                                : page(list, Integer.parseInt(r.seg(5)), Integer.parseInt(r.seg(6)))));
                    } else if (sub.equals("favorite_panoramas")) {
                        List<Pano> list = new ArrayList<>();
                        for (String s : favs) {
                            String[] f = s.split("\\|");
                            if (f[0].equals(u.id) && visible(panos.get(f[1]), me))
                                list.add(0, panos.get(f[1]));
                        }
                        panoList(r, me, list, 5, u);
                    } else {
                        panoList(r, me, visible(me, p -> u.id.equals(p.owner), NEWEST), 4, u);
                    }
                    break;
                }
                default:
                    r.notFound();
                    break;
            }
        } catch (NumberFormatException | NullPointerException e) {
            r.json(obj("error", "BAD_REQUEST"));
        }
    }

    private static final Comparator<Pano> NEWEST = Comparator.comparingLong((Pano p) -> p.ctime).reversed();

    private List<Pano> visible(User me, Predicate<Pano> filter, Comparator<Pano> order) {
        return panos.values().stream().filter(p -> visible(p, me) && filter.test(p)).sorted(order).collect(Collectors.toList());
    }

    private static boolean visible(Pano p, User me) {
        return p != null && (p.pub || (me != null && me.id.equals(p.owner)));
    }

    /** Replies {max_results, panos, user?} for the page [seg(at), seg(at+1)). */
    private void panoList(Req r, User me, List<Pano> all, int at, User user) {
        List<Pano> page = page(all, Integer.parseInt(r.seg(at)), Integer.parseInt(r.seg(at + 1)));
        Map<String, Object> o = obj("max_results", all.size(), "panos", page.stream().map(p -> pano(p, me)).collect(Collectors.toList()));
        if (user != null)
            o.put("user", profile(user, me));
        r.json(o);
    }

    private static <T> List<T> page(List<T> all, int start, int end) {
        start = Math.max(0, Math.min(start, all.size()));
        return all.subList(start, Math.max(start, Math.min(end, all.size())));
    }

    private static Map<String, Object> updates(int n) {
        return obj("available_update", n > 0, "number_of_updates", n);
    }

    /**
     * Feed items, newest first: the actions on one panorama (upl_pan, fav_pan) or on one user
     * (fav_usr) are grouped into one item whose id is its newest event's id. The private feed holds
     * what the caller's followed users did and what was done to the caller or the caller's panoramas.
     */
    private List<Map<String, Object>> feed(User me, boolean priv, int after) {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        if (priv && me == null)
            return new ArrayList<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            boolean onUser = e.type.equals("fav_usr");
            Pano p = onUser ? null : panos.get(e.target);
            User target = users.get(onUser ? e.target : p == null ? null : p.owner);
            if (!onUser && !visible(p, me) || onUser && target == null)
                continue;
            if (priv && !follows.contains(me.id + "|" + e.actor) && (target == null || !target.id.equals(me.id)))
                continue;
            Map<String, Object> item = items.get(e.type.substring(4) + e.target);
            if (item == null) {
                if (e.id <= after)
                    continue;
                item = obj("id", e.id, "actions", new ArrayList<>());
                if (target != null)
                    item.put("trgtuser", profile(target, me));
                if (p != null)
                    item.put("panorama", pano(p, me));
                items.put(e.type.substring(4) + e.target, item);
            }
            @SuppressWarnings("unchecked")
            List<Object> actions = (List<Object>) item.get("actions");
            actions.add(obj("type", e.type, "user", profile(users.get(e.actor), me)));
        }
        return new ArrayList<>(items.values());
    }

    private void event(String type, String actor, String target) {
        events.add(new Event(nextEvent++, type, actor, target));
    }

    private void unEvent(String type, String actor, String target) {
        events.removeIf(e -> e.type.equals(type) && e.actor.equals(actor) && e.target.equals(target));
    }

    // ---------------------------------------------------------------- api/vote

    private void vote(Req r, User me) {
        String id = r.get("publicid"), on = r.get("on");
        boolean onUser = "u".equals(on);
        boolean known = onUser ? users.containsKey(id) : "p".equals(on) && visible(panos.get(id), me);
        if (r.method.equals("GET")) {
            if (!known) {
                r.json(obj("error", "NOT_FOUND"));
                return;
            }
            List<Object> list = new ArrayList<>();
            votes.forEach((k, v) -> {
                String[] f = k.split("\\|");
                if (f[1].equals(on) && f[2].equals(id) && v != 0)
                    list.add(obj("voter", profile(users.get(f[0]), me), "value", v));
            });
            r.json(list);
            return;
        }
        if (me == null) {
            fail(r, "NO_AUTH");
            return;
        }
        if (id == null || on == null || r.get("value") == null) {
            fail(r, "INCOMPLETE_REQUEST");
            return;
        }
        if (!known) {
            fail(r, "NOT_FOUND");
            return;
        }
        int value = parseInt(r.get("value"), -99);
        if (value != 0 && value != 1) {
            fail(r, "IMPOSSIBLE_VALUES");
            return;
        }
        if (value == 0)
            votes.remove(me.id + "|" + on + "|" + id);
        else
            votes.put(me.id + "|" + on + "|" + id, value);
        r.json(obj("success", true));
    }

    // ---------------------------------------------------------------- api/details

    private void details(Req r, User me) {
        Pano p = panos.get(String.valueOf(r.seg(3)));
        if (!visible(p, me)) {
            r.json(obj("error", "NOT_FOUND"));
            return;
        }
        switch (String.valueOf(r.seg(2))) {
            case "users_who_favorited":
                r.json(favs.stream().map(s -> s.split("\\|")).filter(f -> f[1].equals(p.id))
                        .map(f -> profile(users.get(f[0]), me)).collect(Collectors.toList()));
                break;
            case "embed_code": {
                int w = parseInt(r.seg(4), 0), h = parseInt(r.seg(5), 0), layout = parseInt(r.seg(6), 0);
                if (w <= 0 || h <= 0) {
                    r.json(obj("error", "IMPOSSIBLE_VALUES"));
                    return;
                }
                r.json(obj("embed_code", "<iframe width=\"" + w + "\" height=\"" + h + "\" src=\"https://" + r.host + "/embed/" + p.id
                        + "?layout=" + layout + "\" title=\"" + p.name.replace("\"", "&quot;") + "\" frameborder=\"0\" allowfullscreen></iframe>"));
                break;
            }
            default:
                r.notFound();
                break;
        }
    }

    // ---------------------------------------------------------------- api/edit

    private void edit(Req r, User me) {
        String what = String.valueOf(r.seg(2)), id = r.get("publicid");
        if (what.equals("report")) {
            String kind = String.valueOf(r.seg(3));
            if (!kind.equals("abuse") && !kind.equals("copyright")) {
                fail(r, "BAD_REQUEST");
                return;
            }
            if (!visible(panos.get(id), me)) {
                fail(r, "NOT_FOUND");
                return;
            }
            if (blank(r.get("details"))) {
                fail(r, "INCOMPLETE_REQUEST");
                return;
            }
            reports.add(new Report(kind, id, me == null ? null : me.id, r.get("details")));
            r.json(obj("success", true));
            return;
        }
        if (me == null) {
            fail(r, "NO_AUTH");
            return;
        }
        if (id == null) {
            fail(r, "INCOMPLETE_REQUEST");
            return;
        }
        switch (what) {
            case "addfav":
            case "remfav":
                if (!visible(panos.get(id), me)) {
                    fail(r, "NOT_FOUND");
                    return;
                }
                if (what.equals("addfav")) {
                    if (favs.add(me.id + "|" + id))
                        event("fav_pan", me.id, id);
                } else if (favs.remove(me.id + "|" + id)) {
                    unEvent("fav_pan", me.id, id);
                }
                r.json(obj("success", true));
                break;
            case "addfavuser":
            case "remfavuser":
                if (!users.containsKey(id)) {
                    fail(r, "NOT_FOUND");
                    return;
                }
                if (id.equals(me.id)) {
                    fail(r, "IMPOSSIBLE_VALUES");
                    return;
                }
                if (what.equals("addfavuser")) {
                    if (follows.add(me.id + "|" + id))
                        event("fav_usr", me.id, id);
                } else if (follows.remove(me.id + "|" + id)) {
                    unEvent("fav_usr", me.id, id);
                }
                r.json(obj("success", true));
                break;
            case "update": {
                Pano p = panos.get(id);
                if (!visible(p, me)) {
                    fail(r, "NOT_FOUND");
                    return;
                }
                if (!me.id.equals(p.owner)) {
                    fail(r, "NO_AUTH");
                    return;
                }
                String pub = r.get("public");
                if (!"0".equals(pub) && !"1".equals(pub)) {
                    fail(r, "IMPOSSIBLE_VALUES");
                    return;
                }
                double lat, lon, alt;
                try {
                    lat = r.get("latitude") == null ? p.lat : Double.parseDouble(r.get("latitude"));
                    lon = r.get("longitude") == null ? p.lon : Double.parseDouble(r.get("longitude"));
                    alt = r.get("altitude") == null ? p.alt : Double.parseDouble(r.get("altitude"));
                } catch (NumberFormatException e) {
                    fail(r, "BAD_REQUEST");
                    return;
                }
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || Double.isNaN(lat) || Double.isNaN(lon)) {
                    fail(r, "IMPOSSIBLE_VALUES");
                    return;
                }
                p.pub = pub.equals("1");
                p.lat = lat;
                p.lon = lon;
                p.alt = alt;
                if (r.get("name") != null)
                    p.name = r.get("name");
                if (r.get("description") != null)
                    p.desc = r.get("description");
                if (r.get("tags") != null)
                    p.tags = tags(r.get("tags"));
                r.json(obj("success", true));
                break;
            }
            case "delete": {
                Pano p = panos.get(id);
                if (!visible(p, me)) {
                    fail(r, "NOT_FOUND");
                    return;
                }
                if (!me.id.equals(p.owner)) {
                    fail(r, "NO_AUTH");
                    return;
                }
                panos.remove(id);
                events.removeIf(e -> !e.type.equals("fav_usr") && e.target.equals(id));
                favs.removeIf(s -> s.endsWith("|" + id));
                votes.keySet().removeIf(k -> k.endsWith("|p|" + id));
                r.json(obj("success", true));
                break;
            }
            default:
                r.notFound();
                break;
        }
    }

    // ---------------------------------------------------------------- JSON views

    private Map<String, Object> account(User u) {
        return obj("publicid", u.id, "username", u.name, "ppeid", u.ppeid, "bio", u.bio,
                "num_fav_panos", count(favs, u.id + "|", true), "num_fav_users", count(follows, u.id + "|", true),
                "num_pub_panos", panos.values().stream().filter(p -> p.pub && u.id.equals(p.owner)).count(),
                "num_fans", count(follows, "|" + u.id, false), "sum_votes", sum("u", u.id));
    }

    private Map<String, Object> profile(User u, User me) {
        Map<String, Object> o = account(u);
        o.put("current_vote", me == null ? 0 : votes.getOrDefault(me.id + "|u|" + u.id, 0));
        o.put("is_user_favorite", me != null && follows.contains(me.id + "|" + u.id));
        return o;
    }

    private Map<String, Object> pano(Pano p, User me) {
        User o = p.owner == null ? null : users.get(p.owner);
        return obj("publicid", p.id, "name", p.name, "description", p.desc, "tags", p.tags,
                "latitude", p.lat, "longitude", p.lon, "altitude", p.alt, "direction", p.dir,
                "creation_time", p.ctime, "views", p.views, "sum_votes", sum("p", p.id),
                "current_vote", me == null ? 0 : votes.getOrDefault(me.id + "|p|" + p.id, 0),
                "is_user_favorite", me != null && favs.contains(me.id + "|" + p.id), "public", p.pub ? 1 : 0,
                "owner_publicid", o == null ? "" : o.id, "owner_username", o == null ? "" : o.name, "owner_ppeid", o == null ? "" : o.ppeid);
    }

    private int sum(String on, String id) {
        int s = 0;
        for (Map.Entry<String, Integer> e : votes.entrySet()) {
            if (e.getKey().endsWith("|" + on + "|" + id))
                s += e.getValue();
        }
        return s;
    }

    private static long count(Set<String> pairs, String part, boolean prefix) {
        return pairs.stream().filter(s -> prefix ? s.startsWith(part) : s.endsWith(part)).count();
    }

    // ---------------------------------------------------------------- helpers

    private User byName(String name) {
        if (name == null)
            return null;
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name))
                return u;
        }
        return null;
    }

    private static List<String> tags(String s) {
        List<String> t = new ArrayList<>();
        if (s != null) {
            for (String x : s.split(",")) {
                if (!x.isBlank())
                    t.add(x.trim());
            }
        }
        return t;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
