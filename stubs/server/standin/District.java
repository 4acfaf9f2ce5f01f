// Stand-in for the district's server, the school search and Google's sign-in: for the app's tests and the start command only.
package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIn.Request;
import standin.StandIn.Response;

/**
 * Part of the stand-in for the district's server (tests and the start command only): one
 * district's API below http://HOST/api/v1, one method per PLUtil.Resource. Its records come from
 * the district's part of stubs/server/seed.json and live in memory; every answer is computed from
 * the request and these records, and writes (logins, updates, deletes, mark-read, tracking) change
 * them for later reads.
 * <p>
 * Seed dates are written relative to today so the data stays current: "@D+2d 09:00" is that day and
 * time in the district's time zone as "yyyy-MM-dd HH:mm:ss", "@D-3h" three hours ago; "@Z..." gives
 * the same instant as "yyyy-MM-dd HH:mm:ss +0000" and "@U..." as "yyyy-MM-dd HH:mm:ss" in UTC.
 */
final class District {

    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    private static final Pattern RELATIVE = Pattern.compile("@([DZU])([+-]\\d+)(d (\\d{1,2}):(\\d{2})(?::(\\d{2}))?|h)");
    private static final int STREAM_PAGE = 20;

    final String host;
    private final ZoneId zone;
    private final Map<String, Object> seed;

    /** auth token → account id */
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    /** device token → device record (GCM registrations and their anonymous alert triggers) */
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    /** viewer ("account-ID", or "anonymous") → message ids read / deleted */
    private final Map<String, Set<Long>> readMessages = new LinkedHashMap<>();
    private final Map<String, Set<Long>> deletedMessages = new LinkedHashMap<>();
    /** uploaded profile pictures, by file name below /files/profile/ */
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private long nextID = 90000;

    @SuppressWarnings("unchecked")
    District(Map<String, Object> seed) {
        this.host = (String) seed.get("host");
        this.zone = ZoneId.of((String) seed.get("timezone"));
        this.seed = (Map<String, Object>) resolveDates(seed);
        expandRepeats();
    }

    // ================================================================== small helpers

    static Long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof String) {
            try {
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    private static long num(Map<String, Object> m, String key) {
        Long v = toLong(m.get(key));
        return v == null ? 0 : v;
    }

    private static boolean bool(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        Object v = seed.get(key);
        if (v == null) {
            v = new ArrayList<>();
            seed.put(key, v);
        }
        return (List<Map<String, Object>>) v;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> array(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<>();
            m.put(key, v);
        }
        return (List<Object>) v;
    }

    private Map<String, Object> find(String listKey, String idKey, Object id) {
        Long wanted = toLong(id);
        for (Map<String, Object> m : list(listKey)) {
            Object v = m.get(idKey);
            if (wanted != null ? wanted.equals(toLong(v)) : String.valueOf(id).equals(String.valueOf(v))) {
                return m;
            }
        }
        return null;
    }

    private static boolean containsId(Collection<?> ids, Object id) {
        Long n = toLong(id);
        for (Object o : ids) {
            if (n != null ? n.equals(toLong(o)) : String.valueOf(o).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static boolean matches(String text, String query) {
        return query == null || query.isEmpty() || text.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
    }

    // ================================================================== dates

    @SuppressWarnings("unchecked")
    private Object resolveDates(Object value) {
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                e.setValue(resolveDates(e.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> l = (List<Object>) value;
            for (int i = 0; i < l.size(); i++) {
                l.set(i, resolveDates(l.get(i)));
            }
        } else if (value instanceof String && ((String) value).startsWith("@")) {
            Matcher m = RELATIVE.matcher((String) value);
            if (m.matches()) {
                int n = Integer.parseInt(m.group(2));
                ZonedDateTime t;
                if ("h".equals(m.group(3))) {
                    t = ZonedDateTime.now(zone).withSecond(0).withNano(0).plusHours(n);
                } else {
                    LocalTime time = LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                            m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
                    t = LocalDate.now(zone).plusDays(n).atTime(time).atZone(zone);
                }
                return formatAs(m.group(1), t.toInstant());
            }
        }
        return value;
    }

    private String formatAs(String kind, Instant instant) {
        switch (kind) {
            case "Z":
                return ZONED.format(instant.atZone(ZoneOffset.UTC));
            case "U":
                return LOCAL.format(instant.atZone(ZoneOffset.UTC));
            default:
                return LOCAL.format(instant.atZone(zone));
        }
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" (district time) or "yyyy-MM-dd HH:mm:ss +0000"; null if neither. */
    private Instant time(String text) {
        try {
            if (text.length() > 19) {
                return ZonedDateTime.parse(text, ZONED).toInstant();
            }
            return LocalDateTime.parse(text, LOCAL).atZone(zone).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Instant utcTime(String text) {
        try {
            return LocalDateTime.parse(text, LOCAL).atZone(ZoneOffset.UTC).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String zoned(Instant instant) {
        return ZONED.format(instant.atZone(ZoneOffset.UTC));
    }

    private Instant startOfToday() {
        return LocalDate.now(zone).atStartOfDay(zone).toInstant();
    }

    /** An event's start: all-day events are written in UTC, the others in district time. */
    private Instant eventStart(Map<String, Object> event) {
        return bool(event, "allDay") ? utcTime(str(event, "startDateTime")) : time(str(event, "startDateTime"));
    }

    /** Events with "_repeatWeeks": n become n weekly instances "ID-1".."ID-n" (rrule kept). */
    @SuppressWarnings("unchecked")
    private void expandRepeats() {
        List<Map<String, Object>> expanded = new ArrayList<>();
        for (Map<String, Object> event : list("events")) {
            long weeks = num(event, "_repeatWeeks");
            if (weeks == 0) {
                expanded.add(event);
                continue;
            }
            for (int k = 0; k < weeks; k++) {
                Map<String, Object> one = (Map<String, Object>) Json.copy(event);
                one.put("eventInstanceID", str(event, "eventInstanceID") + "-" + (k + 1));
                for (String key : new String[] { "startDateTime", "endDateTime" }) {
                    LocalDateTime t = LocalDateTime.parse(str(event, key), LOCAL).plusWeeks(k);
                    one.put(key, LOCAL.format(t));
                }
                expanded.add(one);
            }
        }
        seed.put("events", expanded);
    }

    // ================================================================== answers

    /** A deep copy for an answer, with "_translations" for the request's language applied. */
    @SuppressWarnings("unchecked")
    private Object out(Object record, String language) {
        if (record instanceof Map) {
            Map<String, Object> in = (Map<String, Object>) record;
            Map<String, Object> o = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : in.entrySet()) {
                o.put(e.getKey(), out(e.getValue(), language));
            }
            Object translations = in.get("_translations");
            if (language != null && translations instanceof Map && ((Map<String, Object>) translations).get(language) instanceof Map) {
                o.putAll((Map<String, Object>) ((Map<String, Object>) translations).get(language));
            }
            return o;
        }
        if (record instanceof List) {
            List<Object> o = new ArrayList<>();
            for (Object item : (List<Object>) record) {
                o.add(out(item, language));
            }
            return o;
        }
        return record;
    }

    private String language(Request r) {
        String lang = r.header("PL_TRANSLATION_LANGUAGE");
        return lang == null || lang.isEmpty() ? null : lang;
    }

    /** Resources that answer only with a valid AUTH_TOKEN (401 otherwise). */
    private static final Set<String> LOGIN_REQUIRED = new HashSet<>(java.util.Arrays.asList(
            "ACCOUNT_ASSIGNMENTS", "ACCOUNT_ATTENDANCE", "ACCOUNT_CLASS", "ACCOUNT_CLASSES",
            "ACCOUNT_DELIVERY_ADDRESS_CREATE", "ACCOUNT_DELIVERY_ADDRESS_DELETE", "ACCOUNT_DELIVERY_ADDRESS_UPDATE",
            "ACCOUNT_LIBRARY", "ACCOUNT_PROFILE_PICTURE_DELETE", "ACCOUNT_PROFILE_PICTURE_UPDATE", "ACCOUNT_UPDATE",
            "ALERTS", "ALERTS_COUNT", "ALERTS_DELETE", "ALERTS_MARK_READ", "ALERT_TRIGGERS",
            "SOCIABILITY_ACCOUNTS", "STANDARDS_GRADES_RATINGS", "USER_DELIVERY_PREFS", "USER_DELIVERY_PREFS_UPDATE"));

    Response answer(String resource, Request r, Google google) {
        Map<String, Object> me = account(r);
        if (me == null && LOGIN_REQUIRED.contains(resource)) {
            return Response.error(401, "Please log in.");
        }
        String lang = language(r);
        switch (resource) {
            case "LOGIN": return login(r, me);
            case "LOGIN_GOOGLE": return loginGoogle(r, google);
            case "LOGIN_FACEBOOK": return Response.error(401, "Facebook sign-in is not offered by this district.");
            case "SCHOOL_INFO": return Response.json(out(seed.get("schoolInfo"), lang));
            case "DEPRECATED": return deprecated(r);
            case "HOME_SCREEN": return homeScreen(r, me, lang);
            case "TRANSLATION_LANGUAGES": return Response.json(out(list("languages"), lang));
            case "SCHOOLS": return organizations(r, me, lang);
            case "ORG_SOURCES": return orgSources(r, lang);
            case "ORG_MAP_SEARCH": return orgMapSearch(r, lang);
            case "DIRECTORY": return directory(r, lang);
            case "ACCOUNT": return accountGet(r, me, lang);
            case "ACCOUNTS": return accounts(r, me);
            case "ACCOUNTS_SEARCH": return accountsSearch(r, me);
            case "ACCOUNT_UPDATE": return accountUpdate(r, me);
            case "ACCOUNT_CLASSES": return classes(r, me, lang);
            case "ACCOUNT_CLASS": return classGet(r, me, lang);
            case "ACCOUNT_ASSIGNMENTS": return assignments(r, me, lang);
            case "ACCOUNT_ATTENDANCE": return attendance(r, me, lang);
            case "ACCOUNT_LIBRARY": return library(r, me, lang);
            case "ACCOUNT_DELIVERY_ADDRESS_CREATE":
            case "ACCOUNT_DELIVERY_ADDRESS_UPDATE": return addressSave(r, me);
            case "ACCOUNT_DELIVERY_ADDRESS_DELETE": return addressDelete(r, me);
            case "ACCOUNT_PROFILE_PICTURE_UPDATE": return pictureUpdate(r, me);
            case "ACCOUNT_PROFILE_PICTURE_DELETE": return pictureDelete(r, me);
            case "USER_DELIVERY_PREFS": return deliveryPrefs(me, lang);
            case "USER_DELIVERY_PREFS_UPDATE": return deliveryPrefsUpdate(r, me);
            case "STANDARDS_GRADES_RATINGS": return Response.json(out(seed.get("ratings"), lang));
            case "SOCIABILITY_ACCOUNTS": return sociability(me);
            case "SUPER_BIO": return Response.json(out(seed.get("superBio"), lang));
            case "ADVERTISEMENTS": return advertisements(lang);
            case "ADVERTISEMENT_UPDATE": return advertisementTrack(r);
            case "FEEDS": return feeds(r, lang);
            case "FEEDS_ORGS": return orgsHaving("feeds", "mashID", r.param("mashID"), lang);
            case "FEEDS_VALIDITY": return validity("feeds", "feedID", r.idList("feedIDs"));
            case "FEED_ENTRIES": return feedEntries(r, lang);
            case "FEED_ENTRY_IDS": return feedEntryIDs(r);
            case "TOP_STORIES": return topStories(r, lang);
            case "CALENDARS": return calendars(r, lang);
            case "CALENDARS_VALIDITY": return validity("calendars", "calendarID", r.idList("calendarIDs"));
            case "CALENDAR_ORGS": return orgsHaving("calendars", "category", r.param("category"), lang);
            case "CALENDAR_EVENTS": return calendarEvents(r, lang);
            case "CALENDAR_TRACKS_EVENTS": return trackEvents(r, lang);
            case "COMMUNITY_MEDIA": return media(r, lang);
            case "COMMUNITY_MEDIA_ORGS": return Response.json(obj("organizations", orgsWith("mediaSources", null, null, lang)));
            case "COMMUNITY_MEDIA_SOURCES": return mediaSources(r, lang);
            case "FLYERS": return flyers(r, lang);
            case "MARKETPLACE_ITEMS": return marketplace(r, lang);
            case "INBOX": return inbox(r, me, lang);
            case "INBOX_MESSAGE": return inboxMessage(r, me, lang);
            case "INBOX_MESSAGE_AUDIO":
            case "MESSAGE_AUDIO": return messageAudio(r, me);
            case "INBOX_MESSAGE_DELETE": return messageMark(r, me, deletedMessages);
            case "INBOX_MESSAGE_MARK_READ": return messageMark(r, me, readMessages);
            case "ALERTS_COUNT": return alertsCount(me);
            case "ALERTS": return alerts(r, me, lang);
            case "ALERTS_MARK_READ": return alertsMarkRead(r, me);
            case "ALERTS_DELETE": return alertsDelete(r, me);
            case "ALERT_TRIGGERS": return Response.json(out(triggers(me), lang));
            case "ALERT_TRIGGERS_PUT": return triggersPut(r, me);
            case "ALERT_TRIGGERS_DELETE": return triggersDelete(r, me);
            case "DEVICE_TOKEN_POST":
            case "DEVICE_TOKEN_PUT": return deviceToken(r, me);
            case "DEVICE_TOKEN_DELETE": return deviceTokenDelete(r);
            case "BUSINESS": return business(r, lang);
            case "BUSINESSES": return businesses(r, lang);
            case "BUSINESSES_SEARCH": return businessSearch(r, lang);
            case "BUSINESSES_TAGS": return businessTags(r);
            case "BUSINESSES_TYPES": return businessTypes(r, lang);
            case "LINKS": return links(r, lang);
            case "LINKS_ORGS": return linksOrgs(r, lang);
            case "LINKS_VALIDITY": return validity("links", "customLinkID", r.idList("customLinkIDs"));
            case "STREAM_PAGED": return stream(r, me, lang);
            default: return Response.error(404, "not served: " + resource);
        }
    }

    // ================================================================== login and accounts

    /** The account the request's AUTH_TOKEN was issued for, or null. */
    private Map<String, Object> account(Request r) {
        String token = r.header("AUTH_TOKEN");
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : find("accounts", "id", id);
    }

    private Response login(Request r, Map<String, Object> me) {
        String authorization = r.header("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return Response.error(401, "Invalid username or password.");
            }
            int colon = pair.indexOf(':');
            String user = colon < 0 ? pair : pair.substring(0, colon);
            String password = colon < 0 ? "" : pair.substring(colon + 1);
            for (Map<String, Object> a : list("accounts")) {
                if (user.equalsIgnoreCase(str(a, "_username")) && password.equals(str(a, "_password"))) {
                    return loggedIn(a, newToken(a), r);
                }
            }
            return Response.error(401, "Invalid username or password.");
        }
        if (me == null) {
            return Response.error(401, "Please log in.");
        }
        return loggedIn(me, r.header("AUTH_TOKEN"), r);
    }

    private Response loginGoogle(Request r, Google google) {
        String email = google.emailFor(r.param("accessToken"));
        if (email == null) {
            return Response.error(401, "Google did not accept this sign-in. Please try again.");
        }
        for (Map<String, Object> a : list("accounts")) {
            if (email.equalsIgnoreCase(str(a, "_google"))) {
                return loggedIn(a, newToken(a), r);
            }
        }
        return Response.error(401, "The Google account " + email + " is not linked to an account in this district.");
    }

    private String newToken(Map<String, Object> account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, num(account, "id"));
        return token;
    }

    private Response loggedIn(Map<String, Object> account, String token, Request r) {
        return Response.json(obj(
                "token", token,
                "loginID", str(account, "_username"),
                "loginOrganizationID", num(account, "_loginOrgID"),
                "timezone", zone.getId(),
                "permissions", out(account.get("_permissions") != null ? account.get("_permissions") : obj(), null),
                "schoolInfo", out(seed.get("schoolInfo"), language(r)),
                "account", accountJson(account, account, language(r))));
    }

    private Response deprecated(Request r) {
        return Response.text(200, String.valueOf(r.intParam("build", Integer.MAX_VALUE) < num(seed, "minBuild")));
    }

    private boolean related(Map<String, Object> me, Map<String, Object> other) {
        if (me == null) {
            return false;
        }
        if (num(me, "id") == num(other, "id")) {
            return true;
        }
        Object rel = me.get("relationships");
        if (rel instanceof Map) {
            for (Object group : ((Map<?, ?>) rel).values()) {
                for (Object o : (List<?>) group) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> link = (Map<String, Object>) o;
                    if (num(link, "id") == num(other, "id") && bool(link, "canViewAccount")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A permission of the login (the "permissions" the login answer carries). */
    @SuppressWarnings("unchecked")
    private boolean permitted(Map<String, Object> me, String permission) {
        return me.get("_permissions") instanceof Map && bool((Map<String, Object>) me.get("_permissions"), permission);
    }

    private boolean isStaff(Map<String, Object> account) {
        return "STAFF".equals(str(account, "_roleType"));
    }

    private static final String[][] ADDRESS_GROUPS = {
            { "PhoneNumber", "Phone Numbers" }, { "SMSPhoneNumber", "Text Messages" },
            { "EmailAddress", "Email Addresses" }, { "Address", "Addresses" } };

    /**
     * An account as the app's Account model reads it. Its owner and related accounts see all of
     * it; others see the staff profile only.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> accountJson(Map<String, Object> account, Map<String, Object> me, String lang) {
        Map<String, Object> a = (Map<String, Object>) out(account, lang);
        boolean self = me != null && num(me, "id") == num(account, "id");
        if (!related(me, account)) {
            for (String key : new String[] { "relationships", "cafeteriaInfo", "libraryInfo", "busRoutes", "studentIDs" }) {
                a.remove(key);
            }
            a.put("canViewAttendance", false);
            a.put("canViewAssignments", false);
            a.put("canViewClasses", false);
            a.put("canEditProfilePicture", false);
            a.put("canConfigureAlerts", false);
        } else {
            Map<String, Object> groups = new LinkedHashMap<>();
            for (String[] g : ADDRESS_GROUPS) {
                List<Object> items = new ArrayList<>();
                for (Object o : array(account, "_addresses")) {
                    if (g[0].equals(str((Map<String, Object>) o, "addressType"))) {
                        items.add(out(o, lang));
                    }
                }
                if (!items.isEmpty()) {
                    groups.put(g[1], items);
                }
            }
            a.put("deliveryAddresses", groups);
        }
        if (self) {
            Map<String, Object> valid = (Map<String, Object>) seed.get("validLocations");
            a.put("validPhoneNumberLocations", valid.get("phone"));
            a.put("validEmailAddressLocations", valid.get("email"));
            a.put("validAddressLocations", valid.get("address"));
        }
        if (!a.containsKey("organizations")) {
            a.put("organizations", new ArrayList<>());
        }
        return a;
    }

    private Map<String, Object> accountById(String id) {
        return find("accounts", "id", id);
    }

    private Response accountGet(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> account = accountById(r.ids.get(0));
        if (account == null || !(isStaff(account) || related(me, account))) {
            if (me == null && account != null) {
                return Response.error(401, "Please log in.");
            }
            return Response.json(404, obj("RecordNotFound", "No such account."));
        }
        return Response.json(accountJson(account, me, lang));
    }

    /** Short account rows for searches. */
    private Map<String, Object> accountRow(Map<String, Object> a) {
        Map<String, Object> org = find("organizations", "id", a.get("_orgID"));
        return obj("accountID", num(a, "id"), "name", str(a, "name"), "sortName", str(a, "_sortName"),
                "title", str(a, "title"), "orgName", org == null ? "" : str(org, "name"),
                "externalID", str(a, "_externalID"), "thumbnail", str(a, "profilePicURL"));
    }

    /** Without a login only the staff directory's accounts are listed (OrganizationAccountList). */
    private Response accounts(Request r, Map<String, Object> me) {
        List<Object> rows = new ArrayList<>();
        List<Long> roleIDs = r.idList("roleIDs");
        String roleType = r.param("roleType");
        String q = r.param("searchString");
        Long org = toLong(r.param("organizationID"));
        for (Map<String, Object> a : list("accounts")) {
            if ((org == null || org == num(a, "_orgID"))
                    && (roleIDs.isEmpty() || roleIDs.contains(num(a, "_roleID")))
                    && (roleType == null || roleType.equalsIgnoreCase(str(a, "_roleType")))
                    && (!(r.flag("directory") || me == null) || bool(a, "_directory"))
                    && matches(str(a, "name") + " " + str(a, "title"), q)) {
                rows.add(accountRow(a));
            }
        }
        return Response.json(rows);
    }

    private Response accountsSearch(Request r, Map<String, Object> me) {
        String q = r.param("q");
        if (r.flag("forDirectory")) {
            // the staff directory, open to everybody: accounts by role, grouped by role name
            List<Long> roleIDs = r.idList("roleIDs");
            List<Long> orgIDs = r.idList("orgIDs");
            int limit = r.intParam("limit", 25);
            int page = Math.max(r.intParam("page", 1), 1);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> a : list("accounts")) {
                if (bool(a, "_directory") && (roleIDs.isEmpty() || roleIDs.contains(num(a, "_roleID")))
                        && (orgIDs.isEmpty() || orgIDs.contains(num(a, "_orgID")))
                        && matches(str(a, "name") + " " + str(a, "title"), q)) {
                    found.add(a);
                }
            }
            found.sort(Comparator.comparing(a -> str(a, "_sortName")));
            Map<String, List<Object>> groups = new LinkedHashMap<>();
            for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
                Map<String, Object> role = find("roles", "id", found.get(i).get("_roleID"));
                String roleName = role == null ? "Staff" : str(role, "name");
                groups.computeIfAbsent(roleName, k -> new ArrayList<>()).add(accountRow(found.get(i)));
            }
            List<Object> roleGroups = new ArrayList<>();
            for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
                roleGroups.add(obj("roleName", g.getKey(), "accounts", g.getValue()));
            }
            return Response.json(obj("roleGroups", roleGroups, "nextPage", found.size() > page * limit ? page + 1 : 0));
        }
        if (me == null) {
            return Response.error(401, "Please log in.");
        }
        // account pickers: by role type, grouped by organization name
        List<String> roleTypes = new ArrayList<>();
        Object types = r.jsonParam("roleTypes");
        if (types instanceof List) {
            for (Object t : (List<?>) types) {
                roleTypes.add(String.valueOf(t).toUpperCase(Locale.US));
            }
        }
        List<Long> orgIDs = r.idList("orgIDs");
        Map<String, List<Object>> byOrg = new LinkedHashMap<>();
        for (Map<String, Object> a : list("accounts")) {
            if ((roleTypes.isEmpty() || roleTypes.contains(str(a, "_roleType")))
                    && (orgIDs.isEmpty() || orgIDs.contains(num(a, "_orgID")))
                    && matches(str(a, "name") + " " + str(a, "title"), q)) {
                Map<String, Object> row = accountRow(a);
                byOrg.computeIfAbsent((String) row.get("orgName"), k -> new ArrayList<>()).add(row);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("organizationNames", new ArrayList<>(byOrg.keySet()));
        result.putAll(byOrg);
        return Response.json(result);
    }

    private Response accountUpdate(Request r, Map<String, Object> me) {
        Map<String, Object> account = accountById(r.ids.get(0));
        if (account == null || num(account, "id") != num(me, "id")) {
            return Response.json(obj("error", list1(obj("msg", "You can only change your own account."))));
        }
        if (r.param("password") != null) {
            if (!permitted(me, "editMyPassword")) {
                return Response.json(obj("error", list1(obj("msg", "You may not change your password here."))));
            }
            if (!str(account, "_password").equals(r.param("currentPassword"))) {
                return Response.json(obj("error", list1(obj("msg", "The current password is not correct."))));
            }
            if (r.param("password").length() < 6) {
                return Response.json(obj("error", list1(obj("msg", "The new password must have at least 6 characters."))));
            }
            account.put("_password", r.param("password"));
        }
        return Response.json(obj("id", num(account, "id"), "updated", true));
    }

    private static List<Object> list1(Object o) {
        List<Object> l = new ArrayList<>();
        l.add(o);
        return l;
    }

    /** The account named by the first id of the path, when the caller may see its records. */
    private Map<String, Object> viewable(Request r, Map<String, Object> me) {
        Map<String, Object> account = accountById(r.ids.get(0));
        return account != null && related(me, account) ? account : null;
    }

    private List<Map<String, Object>> recordsOf(String listKey, Map<String, Object> account) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list(listKey)) {
            if (num(m, "_accountID") == num(account, "id")) {
                out.add(m);
            }
        }
        return out;
    }

    private Response classes(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> account = viewable(r, me);
        if (account == null) {
            return Response.json(404, obj("RecordNotFound", "No such account."));
        }
        List<Object> terms = new ArrayList<>();
        Map<String, Object> byTerm = new LinkedHashMap<>();
        for (Map<String, Object> term : list("terms")) {
            List<Object> inTerm = new ArrayList<>();
            for (Map<String, Object> c : recordsOf("classes", account)) {
                if (num(c, "termID") == num(term, "id")) {
                    inTerm.add(out(c, lang));
                }
            }
            if (!inTerm.isEmpty()) {
                terms.add(out(term, lang));
                byTerm.put(String.valueOf(num(term, "id")), inTerm);
            }
        }
        return Response.json(obj("terms", terms, "classes", byTerm));
    }

    private Response classGet(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> account = viewable(r, me);
        long classID = toLong(r.ids.get(1)) == null ? -1 : toLong(r.ids.get(1));
        long termID = r.intParam("termID", 0);
        if (account != null) {
            for (Map<String, Object> c : recordsOf("classes", account)) {
                if (num(c, "classID") == classID && (termID == 0 || num(c, "termID") == termID)) {
                    return Response.json(out(c, lang));
                }
            }
        }
        return Response.json(obj("RecordNotFound", "No such class."));
    }

    @SuppressWarnings("unchecked")
    private Response assignments(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> account = viewable(r, me);
        if (account == null) {
            return Response.json(404, obj("RecordNotFound", "No such account."));
        }
        long classID = r.intParam("classID", 0);
        long termID = r.intParam("termID", 0);
        Instant today = startOfToday();
        List<Map<String, Object>> all = new ArrayList<>();
        List<Map<String, Object>> upcoming = new ArrayList<>();
        List<Map<String, Object>> missing = new ArrayList<>();
        for (Map<String, Object> a : recordsOf("assignments", account)) {
            if ((classID != 0 && num(a, "_classID") != classID) || (termID != 0 && num(a, "_termID") != termID)) {
                continue;
            }
            all.add(a);
            Instant due = time(str(a, "dueDate"));
            if (bool(a, "_missing")) {
                missing.add(a);
            } else if (due != null && !due.isBefore(today)) {
                upcoming.add(a);
            }
        }
        Comparator<Map<String, Object>> byDue = Comparator.comparing(a -> str(a, "dueDate"));
        all.sort(byDue.reversed());
        upcoming.sort(byDue);
        missing.sort(byDue);
        if (classID != 0 && !r.flag("upcoming") && !r.flag("missing")) {
            return Response.json(obj("all", out(all, lang), "upcoming", out(upcoming, lang), "missing", out(missing, lang)));
        }
        List<Map<String, Object>> chosen = r.flag("upcoming") ? upcoming : r.flag("missing") ? missing : all;
        List<Object> order = new ArrayList<>();
        Map<String, Object> byDay = new LinkedHashMap<>();
        for (Map<String, Object> a : chosen) {
            String day = str(a, "dueDate").substring(0, 10) + " 00:00:00";
            if (!byDay.containsKey(day)) {
                order.add(day);
                byDay.put(day, new ArrayList<>());
            }
            ((List<Object>) byDay.get(day)).add(out(a, lang));
        }
        return Response.json(obj("order", order, "assignments", byDay));
    }

    private Response attendance(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> account = viewable(r, me);
        if (account == null) {
            return Response.json(404, obj("RecordNotFound", "No such account."));
        }
        long classID = r.intParam("classID", 0);
        long termID = r.intParam("termID", 0);
        Map<String, Map<String, Object>> summary = new LinkedHashMap<>();
        Map<String, List<Object>> days = new java.util.TreeMap<>(Comparator.reverseOrder());
        for (Map<String, Object> a : recordsOf("attendance", account)) {
            if ((classID != 0 && num(a, "_classID") != classID) || (termID != 0 && num(a, "_termID") != termID)) {
                continue;
            }
            Map<String, Object> s = summary.computeIfAbsent(str(a, "code"),
                    k -> obj("description", str(a, "description"), "code", str(a, "code"), "count", 0L));
            s.put("count", num(s, "count") + 1);
            days.computeIfAbsent(str(a, "date").substring(0, 10), k -> new ArrayList<>()).add(out(a, lang));
        }
        return Response.json(obj("summary", new ArrayList<>(summary.values()), "details", new ArrayList<>(days.values())));
    }

    @SuppressWarnings("unchecked")
    private Response library(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> account = viewable(r, me);
        if (account == null) {
            return Response.json(404, obj("RecordNotFound", "No such account."));
        }
        Long org = toLong(r.param("organizationID"));
        List<Object> books = new ArrayList<>();
        double fines = 0;
        for (Map<String, Object> b : recordsOf("library", account)) {
            if (org == null || org == num(b, "organizationID")) {
                Map<String, Object> book = (Map<String, Object>) out(b, lang);
                Instant due = time(str(b, "dueDate"));
                book.put("overdue", due != null && due.isBefore(Instant.now()));
                books.add(book);
                fines += b.get("fine") instanceof Number ? ((Number) b.get("fine")).doubleValue() : 0;
            }
        }
        return Response.json(obj("organizationID", org == null ? 0L : org, "bookCount", (long) books.size(),
                "balance", String.format(Locale.US, "%.2f", fines), "books", books));
    }

    @SuppressWarnings("unchecked")
    private Response addressSave(Request r, Map<String, Object> me) {
        Map<String, Object> account = accountById(r.ids.get(0));
        if (account == null || !related(me, account)) {
            return Response.json(404, obj("RecordNotFound", "No such account."));
        }
        if (!permitted(me, "addEditRemoveMyAddresses")) {
            return Response.json(obj("errors", list1("You may not change delivery addresses.")));
        }
        Map<String, Object> address;
        if (r.ids.size() > 1) {
            address = null;
            for (Object o : array(account, "_addresses")) {
                if (String.valueOf(num((Map<String, Object>) o, "id")).equals(r.ids.get(1))) {
                    address = (Map<String, Object>) o;
                }
            }
            if (address == null) {
                return Response.json(404, obj("RecordNotFound", "No such delivery address."));
            }
        } else {
            address = null;
        }
        String type = r.param("addressType") != null ? r.param("addressType") : address == null ? "" : str(address, "addressType");
        List<Object> errors = new ArrayList<>();
        Map<String, Object> values = new LinkedHashMap<>();
        switch (type) {
            case "PhoneNumber":
            case "SMSPhoneNumber": {
                String phone = r.param("phoneNumber") == null ? "" : r.param("phoneNumber");
                if (phone.replaceAll("\\D", "").length() < 10) {
                    errors.add("The phone number must have 10 digits.");
                }
                values.put("phoneNumber", phone);
                break;
            }
            case "EmailAddress": {
                String email = r.param("emailAddress") == null ? "" : r.param("emailAddress");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    errors.add("The email address is not valid.");
                }
                values.put("emailAddress", email);
                break;
            }
            case "Address":
                for (String key : new String[] { "addressLine1", "addressLine2", "city", "state", "postCode" }) {
                    String v = r.param(key) == null ? "" : r.param(key);
                    if (v.isEmpty() && !key.equals("addressLine2")) {
                        errors.add("Please enter the " + (key.equals("addressLine1") ? "street address" : key.equals("postCode") ? "ZIP code" : key) + ".");
                    }
                    values.put(key, v);
                }
                values.put("address", values.get("addressLine1") + (str(values, "addressLine2").isEmpty() ? "" : "\n" + values.get("addressLine2"))
                        + "\n" + values.get("city") + ", " + values.get("state") + " " + values.get("postCode"));
                break;
            default:
                errors.add("Unknown address type.");
        }
        if (!errors.isEmpty()) {
            return Response.json(obj("errors", errors));
        }
        if (address == null) {
            address = obj("id", nextID++, "addressType", type, "location", r.param("location") == null ? "Other" : r.param("location"),
                    "enable", true, "permissions", obj("enable", true, "remove", true), "labels", new ArrayList<>());
            array(account, "_addresses").add(address);
        } else if (r.param("location") != null) {
            address.put("location", r.param("location"));
        }
        address.putAll(values);
        return Response.json(obj("deliveryAddressID", num(address, "id")));
    }

    @SuppressWarnings("unchecked")
    private Response addressDelete(Request r, Map<String, Object> me) {
        Map<String, Object> account = accountById(r.ids.get(0));
        if (account != null && related(me, account) && !permitted(me, "addEditRemoveMyAddresses")) {
            return Response.error(400, "You may not change delivery addresses.");
        }
        if (account != null && related(me, account)) {
            for (Object o : array(account, "_addresses")) {
                Map<String, Object> a = (Map<String, Object>) o;
                if (String.valueOf(num(a, "id")).equals(r.ids.get(1))) {
                    if (!bool((Map<String, Object>) a.get("permissions"), "remove")) {
                        return Response.error(400, "This address can't be removed.");
                    }
                    array(account, "_addresses").remove(a);
                    return Response.text(200, "deleted");
                }
            }
        }
        return Response.error(404, "No such delivery address.");
    }

    private Response pictureUpdate(Request r, Map<String, Object> me) {
        Map<String, Object> account = accountById(r.ids.get(0));
        if (account == null || !related(me, account) || !bool(account, "canEditProfilePicture")) {
            return Response.error(400, "The picture of this account can't be changed.");
        }
        byte[] picture = r.files.get("profilePicture");
        if (picture == null || picture.length == 0) {
            return Response.error(400, "No picture was sent.");
        }
        String name = num(account, "id") + "-" + (nextID++) + ".jpg";
        uploads.put(name, picture);
        String url = "http://" + host + "/files/profile/" + name;
        account.put("profilePicURL", url);
        return Response.json(obj("profilePicURL", url));
    }

    private Response pictureDelete(Request r, Map<String, Object> me) {
        Map<String, Object> account = accountById(r.ids.get(0));
        if (account == null || !related(me, account) || !bool(account, "canEditProfilePicture")) {
            return Response.error(400, "The picture of this account can't be changed.");
        }
        account.put("profilePicURL", "");
        return Response.text(200, "deleted");
    }

    // ---------------------------------------------------------------- delivery preferences

    private static final String[][] PREF_KINDS = { { "phone", "PhoneNumber" }, { "sms", "SMSPhoneNumber" }, { "email", "EmailAddress" } };

    @SuppressWarnings("unchecked")
    private Response deliveryPrefs(Map<String, Object> me, String lang) {
        Map<String, Object> addresses = new LinkedHashMap<>();
        for (Object o : array(me, "_addresses")) {
            Map<String, Object> a = (Map<String, Object>) o;
            String value = a.containsKey("phoneNumber") ? str(a, "phoneNumber") : a.containsKey("emailAddress") ? str(a, "emailAddress") : str(a, "address");
            addresses.put(String.valueOf(num(a, "id")), str(a, "location") + ": " + value);
        }
        Map<String, Object> saved = (Map<String, Object>) me.computeIfAbsent("_preferences", k -> new LinkedHashMap<>());
        List<Object> preferences = new ArrayList<>();
        for (Map<String, Object> category : list("messageCategories")) {
            String key = String.valueOf(num(category, "messageCategoryID"));
            Map<String, Object> mine = (Map<String, Object>) saved.get(key);
            Map<String, Object> p = (Map<String, Object>) out(category, lang);
            p.put("pushNotification", mine == null || bool(mine, "pushNotification"));
            for (String[] kind : PREF_KINDS) {
                List<Object> rows = new ArrayList<>();
                for (Object o : array(me, "_addresses")) {
                    Map<String, Object> a = (Map<String, Object>) o;
                    if (kind[1].equals(str(a, "addressType"))) {
                        boolean enabled = mine == null ? bool(a, "enable") : containsId(array(mine, kind[0]), a.get("id"));
                        rows.add(obj("id", num(a, "id"), "enabled", enabled));
                    }
                }
                p.put(kind[0], rows);
            }
            preferences.add(p);
        }
        return Response.json(obj("addresses", addresses, "preferences", preferences));
    }

    @SuppressWarnings("unchecked")
    private Response deliveryPrefsUpdate(Request r, Map<String, Object> me) {
        if (!permitted(me, "editMyDeliveryPreferences")) {
            return Response.error(400, "You may not change delivery preferences.");
        }
        Object body = r.jsonBody;
        if (!(body instanceof Map) || !(((Map<String, Object>) body).get("preferences") instanceof List)) {
            return Response.error(400, "A JSON body with \"preferences\" is required.");
        }
        Map<String, Object> saved = (Map<String, Object>) me.computeIfAbsent("_preferences", k -> new LinkedHashMap<>());
        for (Object o : (List<Object>) ((Map<String, Object>) body).get("preferences")) {
            Map<String, Object> p = (Map<String, Object>) o;
            Map<String, Object> category = find("messageCategories", "messageCategoryID", p.get("messageCategoryID"));
            if (category == null) {
                continue;
            }
            Map<String, Object> mine = obj("pushNotification", !Boolean.FALSE.equals(p.get("pushNotification")));
            for (String[] kind : PREF_KINDS) {
                mine.put(kind[0], p.get(kind[0]) instanceof List ? p.get(kind[0]) : new ArrayList<>());
            }
            saved.put(String.valueOf(num(category, "messageCategoryID")), mine);
        }
        return Response.text(200, "saved");
    }

    private Response sociability(Map<String, Object> me) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> a : list("accounts")) {
            if (related(me, a)) {
                rows.add(accountRow(a));
            }
        }
        return Response.json(obj("accounts", rows));
    }

    // ================================================================== organizations and directory

    @SuppressWarnings("unchecked")
    private Map<String, Object> orgJson(Map<String, Object> org, boolean directoryInfo, String lang) {
        Map<String, Object> o = (Map<String, Object>) out(org, lang);
        if (!directoryInfo) {
            o.remove("directoryInfo");
        }
        // Organization.getStatusText reads a status description or start time only when present.
        for (String key : new String[] { "statusDescription", "statusStartTime" }) {
            if (str(o, key).isEmpty()) {
                o.remove(key);
            }
        }
        return o;
    }

    private Response organizations(Request r, Map<String, Object> me, String lang) {
        boolean withDirectory = r.flag("includeDirectoryInfo");
        if (r.flag("loginOrg")) {
            Object id = me != null ? me.get("_loginOrgID") : seed.get("districtOrgID");
            return Response.json(orgJson(find("organizations", "id", id), withDirectory, lang));
        }
        List<Object> orgs = new ArrayList<>();
        for (Map<String, Object> org : list("organizations")) {
            orgs.add(orgJson(org, withDirectory, lang));
        }
        return Response.json(orgs);
    }

    private Response orgMapSearch(Request r, String lang) {
        final double lat;
        final double lng;
        try {
            lat = Double.parseDouble(r.param("latitude"));
            lng = Double.parseDouble(r.param("longitude"));
        } catch (RuntimeException e) {
            return Response.error(400, "latitude and longitude are required.");
        }
        List<Map<String, Object>> orgs = new ArrayList<>(list("organizations"));
        orgs.sort(Comparator.comparingDouble(o -> SchoolSearch.km(lat, lng,
                Double.parseDouble(str(o, "latitude")), Double.parseDouble(str(o, "longitude")))));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> o : orgs) {
            rows.add(orgJson(o, false, lang));
        }
        return Response.json(obj("organizations", rows));
    }

    private Response orgSources(Request r, String lang) {
        Object orgID = r.ids.get(0);
        if (find("organizations", "id", orgID) == null) {
            return Response.json(404, obj("RecordNotFound", "No such organization."));
        }
        List<Object> feeds = new ArrayList<>();
        for (Map<String, Object> f : list("feeds")) {
            if (containsId(list1(orgID), f.get("organizationID"))) {
                feeds.add(out(f, lang));
            }
        }
        List<Object> media = new ArrayList<>();
        for (Map<String, Object> s : list("mediaSources")) {
            if (containsId(list1(orgID), s.get("organizationID"))) {
                media.add(out(s, lang));
            }
        }
        List<Object> calendars = new ArrayList<>();
        for (Map<String, Object> c : list("calendars")) {
            if (containsId(list1(orgID), c.get("organizationID"))) {
                calendars.add(out(c, lang));
            }
        }
        return Response.json(obj("feeds", feeds, "media", media, "calendars", calendars));
    }

    @SuppressWarnings("unchecked")
    private Response directory(Request r, String lang) {
        Map<String, Object> dir = find("directories", "id", r.ids.get(0));
        if (dir == null) {
            return Response.json(404, obj("RecordNotFound", "No such directory."));
        }
        Map<String, Object> d = (Map<String, Object>) out(dir, lang);
        if (r.flag("includeOrgDetails")) {
            Map<String, Object> details = new LinkedHashMap<>();
            for (Object g : array(dir, "orgGroups")) {
                for (Object orgID : array((Map<String, Object>) g, "organizationIDs")) {
                    List<Object> has = new ArrayList<>();
                    for (Object rg : array(dir, "roleGroups")) {
                        List<Object> roleIDs = array((Map<String, Object>) rg, "roleIDs");
                        boolean any = false;
                        for (Map<String, Object> a : list("accounts")) {
                            any |= bool(a, "_directory") && num(a, "_orgID") == toLong(orgID) && containsId(roleIDs, a.get("_roleID"));
                        }
                        has.add(any);
                    }
                    details.put(String.valueOf(toLong(orgID)), obj("roleGroupHasAccounts", has));
                }
            }
            d.put("orgDetails", details);
        }
        if (r.flag("includeVIPDetails")) {
            Map<String, Object> vipDetails = new LinkedHashMap<>();
            Object vips = dir.get("vips");
            if (vips instanceof Map) {
                for (Object keys : ((Map<String, Object>) vips).values()) {
                    for (Object key : (List<Object>) keys) {
                        Map<String, Object> a = accountById(String.valueOf(key).replaceAll("\\D", ""));
                        if (a != null) {
                            vipDetails.put(String.valueOf(key), accountRow(a));
                        }
                    }
                }
            }
            d.put("vipDetails", vipDetails);
        }
        return Response.json(d);
    }

    /** Organizations that have a record in listKey (whose key equals value, when given). */
    private List<Object> orgsWith(String listKey, String key, String value, String lang) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> m : list(listKey)) {
            if (key == null || value == null || value.equalsIgnoreCase(str(m, key))) {
                ids.add(num(m, m.containsKey("organizationID") ? "organizationID" : "orgID"));
            }
        }
        List<Object> orgs = new ArrayList<>();
        for (Map<String, Object> org : list("organizations")) {
            if (ids.contains(num(org, "id"))) {
                orgs.add(orgJson(org, false, lang));
            }
        }
        return orgs;
    }

    private Response orgsHaving(String listKey, String key, String value, String lang) {
        return Response.json(orgsWith(listKey, key, value, lang));
    }

    /** The asked ids that still exist. */
    private Response validity(String listKey, String idKey, List<Long> asked) {
        List<Object> valid = new ArrayList<>();
        for (Long id : asked) {
            if (find(listKey, idKey, id) != null) {
                valid.add(id);
            }
        }
        return Response.json(valid);
    }

    // ================================================================== home info

    @SuppressWarnings("unchecked")
    private Response homeScreen(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> home = (Map<String, Object>) out(seed.get("home"), lang);
        home.put("timezone", zone.getId());
        home.put("orgName", str((Map<String, Object>) seed.get("schoolInfo"), "orgName"));
        List<Object> tracks = new ArrayList<>();
        for (Map<String, Object> t : list("tracks")) {
            tracks.add(obj("id", num(t, "id"), "name", str(t, "name"), "eventCount", (long) trackEventList(t).size()));
        }
        home.put("calendarTracks", tracks);
        Map<String, Object> directoryInfo = new LinkedHashMap<>();
        for (Map<String, Object> d : list("directories")) {
            long orgCount = 0;
            for (Object g : array(d, "orgGroups")) {
                orgCount += array((Map<String, Object>) g, "organizationIDs").size();
            }
            directoryInfo.put(String.valueOf(num(d, "id")), obj("name", str(d, "name"), "type", str(d, "type"),
                    "orgID", num(d, "orgID"), "hasMultipleOrgs", orgCount > 1));
        }
        home.put("directoryInfo", directoryInfo);
        List<Long> news = r.idList("selectedNewsFeedIDs");
        List<Long> sports = r.idList("selectedSportsFeedIDs");
        home.put("newsEntryIDs", entryIDs(1, news, false));
        home.put("sportsEntryIDs", entryIDs(2, sports, false));
        home.put("superEntryIDs", entryIDs(3, new ArrayList<>(), false));
        home.put("marqueeEntryIDs", entryIDs(1, news, true));
        if (r.flag("returnSelectedSources")) {
            Map<String, Object> selected = new LinkedHashMap<>();
            selected.put("NEWS", news.isEmpty() ? idsOf("feeds", "feedID", "mashID", 1L) : news);
            selected.put("SPORTS", sports.isEmpty() ? idsOf("feeds", "feedID", "mashID", 2L) : sports);
            List<Long> calendars = r.idList("selectedCalendarIDs");
            selected.put("CALENDAR", calendars.isEmpty() ? idsOf("calendars", "calendarID", "category", "DEFAULT") : calendars);
            List<Long> cafeteria = r.idList("selectedCafeteriaCalendarIDs");
            selected.put("CAFETERIA", cafeteria.isEmpty() ? idsOf("calendars", "calendarID", "category", "CAFETERIA") : cafeteria);
            List<Long> media = r.idList("selectedMediaSourceIDs");
            selected.put("MEDIA", media.isEmpty() ? idsOf("mediaSources", "id", null, null) : media);
            home.put("selectedSources", selected);
        }
        if (me != null && r.flag("includeMyOrgStuff")) {
            home.put("myOrganizationIDs", out(me.get("_orgIDs"), lang));
        }
        return Response.json(home);
    }

    private List<Object> idsOf(String listKey, String idKey, String key, Object value) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> m : list(listKey)) {
            if (key == null || String.valueOf(value).equals(String.valueOf(m.get(key)))) {
                ids.add(num(m, idKey));
            }
        }
        return ids;
    }

    /** Newest entry ids of a mash (of the given feeds when any), only those with a picture for the marquee. */
    private List<Object> entryIDs(long mashID, List<Long> feedIDs, boolean withPicture) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> e : list("entries")) {
            Map<String, Object> feed = find("feeds", "feedID", e.get("feedID"));
            if (feed != null && num(feed, "mashID") == mashID && (feedIDs.isEmpty() || feedIDs.contains(num(feed, "feedID")))
                    && (!withPicture || !str(e, "imgUrl").isEmpty())) {
                entries.add(e);
            }
        }
        entries.sort(Comparator.comparing((Map<String, Object> e) -> str(e, "dateTime")).reversed());
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < entries.size() && i < (withPicture ? 5 : 25); i++) {
            ids.add(num(entries.get(i), "feedEntryID"));
        }
        return ids;
    }

    // ================================================================== news

    private Response feeds(Request r, String lang) {
        String type = r.param("feedType");
        Long org = toLong(r.param("organizationID"));
        Long mash = toLong(r.param("mashID"));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> f : list("feeds")) {
            if ((type == null || type.equalsIgnoreCase(str(f, "type"))) && (org == null || org == num(f, "organizationID"))
                    && (mash == null || mash == num(f, "mashID"))) {
                rows.add(out(f, lang));
            }
        }
        return Response.json(rows);
    }

    @SuppressWarnings("unchecked")
    private Response feedEntries(Request r, String lang) {
        Object asked = r.jsonParam("feedEntryIDs");
        Collection<?> ids = asked instanceof Map ? ((Map<String, Object>) asked).keySet() : asked instanceof List ? (List<?>) asked : new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> e = find("entries", "feedEntryID", id);
            if (e != null) {
                Map<String, Object> entry = (Map<String, Object>) out(e, lang);
                if (!r.flag("complete") && str(entry, "summary").length() > 300) {
                    entry.put("summary", str(entry, "summary").substring(0, 300));
                }
                rows.add(entry);
            }
        }
        return Response.json(rows);
    }

    private List<Map<String, Object>> entriesOf(List<Long> feedIDs) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> e : list("entries")) {
            if (feedIDs.contains(num(e, "feedID"))) {
                entries.add(e);
            }
        }
        entries.sort(Comparator.comparing((Map<String, Object> e) -> str(e, "dateTime")).reversed());
        return entries;
    }

    private Response feedEntryIDs(Request r) {
        List<Object> ids = new ArrayList<>();
        String newest = "";
        for (Map<String, Object> e : entriesOf(r.idList("feedIDs"))) {
            ids.add(num(e, "feedEntryID"));
            newest = str(e, "lastModified").compareTo(newest) > 0 ? str(e, "lastModified") : newest;
        }
        Map<String, Object> answer = obj("feedEntryIDs", ids);
        if (r.flag("includeMaxAge")) {
            answer.put("maxAge", newest);
        }
        return Response.json(answer);
    }

    private Response topStories(Request r, String lang) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> e : entriesOf(r.idList("feedIDs"))) {
            if (rows.size() < 5) {
                rows.add(out(e, lang));
            }
        }
        return new Response(200, "application/json; charset=utf-8", Json.write(rows).getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================== calendars

    private Response calendars(Request r, String lang) {
        String type = r.param("calendarType");
        Long org = toLong(r.param("organizationID"));
        if (type == null && org == null) {
            type = "NATIVE";
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> c : list("calendars")) {
            if ((type == null || type.equalsIgnoreCase(str(c, "calendarType"))) && (org == null || org == num(c, "organizationID"))) {
                rows.add(out(c, lang));
            }
        }
        return Response.json(rows);
    }

    private Response calendarEvents(Request r, String lang) {
        Instant start = r.param("startDateTime") == null ? null : time(r.param("startDateTime"));
        Instant end = r.param("endDateTime") == null ? null : time(r.param("endDateTime"));
        if (start == null || end == null) {
            return Response.error(400, "startDateTime and endDateTime (yyyy-MM-dd HH:mm:ss) are required.");
        }
        Set<Long> calendarIDs = new LinkedHashSet<>(r.idList("newCalendarIDs"));
        calendarIDs.addAll(r.idList("modifiedCalendarIDs"));
        Map<String, Object> events = new LinkedHashMap<>();
        Map<String, Object> instanceIDs = new LinkedHashMap<>();
        for (Long id : calendarIDs) {
            instanceIDs.put(String.valueOf(id), new ArrayList<>());
        }
        for (Map<String, Object> e : list("events")) {
            long cal = num(e, "calendarID");
            Instant s = eventStart(e);
            if (!calendarIDs.contains(cal) || s == null || s.isBefore(start) || !s.isBefore(end)) {
                continue;
            }
            array(instanceIDs, String.valueOf(cal)).add(str(e, "eventInstanceID"));
            events.put(str(e, "eventInstanceID"), out(e, lang));
        }
        return Response.json(obj("events", events, "eventInstanceIDs", instanceIDs));
    }

    /** A track's events: those of its calendars from a week ago on, by start. */
    private List<Map<String, Object>> trackEventList(Map<String, Object> track) {
        Instant from = startOfToday().minusSeconds(7 * 86400L);
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> e : list("events")) {
            Instant s = eventStart(e);
            if (containsId(array(track, "_calendarIDs"), e.get("calendarID")) && s != null && !s.isBefore(from)) {
                events.add(e);
            }
        }
        events.sort(Comparator.comparing(this::eventStart));
        return events;
    }

    private Response trackEvents(Request r, String lang) {
        Map<String, Object> track = find("tracks", "id", r.ids.get(0));
        if (track == null) {
            return Response.json(404, obj("RecordNotFound", "No such track."));
        }
        Map<String, Object> calendars = new LinkedHashMap<>();
        for (Object id : array(track, "_calendarIDs")) {
            Map<String, Object> c = find("calendars", "calendarID", id);
            if (c != null) {
                calendars.put(String.valueOf(num(c, "calendarID")), out(c, lang));
            }
        }
        return Response.json(obj("calendars", calendars, "calendarEvents", out(trackEventList(track), lang)));
    }

    // ================================================================== media, flyers, marketplace

    @SuppressWarnings("unchecked")
    private Map<String, Object> mediaJson(Map<String, Object> item, String lang) {
        Map<String, Object> m = (Map<String, Object>) out(item, lang);
        Map<String, Object> source = find("mediaSources", "id", item.get("sourceID"));
        Map<String, Object> org = source == null ? null : find("organizations", "id", source.get("organizationID"));
        m.put("sourceType", source == null ? "" : str(source, "type"));
        m.put("orgName", org == null ? "" : str(org, "name"));
        m.put("orgThumbnail", org == null ? "" : str(org, "picThumbnailUrl"));
        return m;
    }

    private Response media(Request r, String lang) {
        List<Long> sources = r.idList("sourceIDs");
        int page = Math.max(r.intParam("page", 0), 0);
        int limit = r.intParam("limit", 50);
        String range = str(seed, "mediaMaxAge");
        Instant since = ZonedDateTime.now(zone).minus(1, ChronoUnit.valueOf(range.toUpperCase(Locale.ROOT) + "S")).toInstant();
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> m : list("media")) {
            if ((sources.isEmpty() || sources.contains(num(m, "sourceID"))) && time(str(m, "created")).isAfter(since)) {
                items.add(m);
            }
        }
        items.sort(Comparator.comparing((Map<String, Object> m) -> str(m, "created")).reversed());
        List<Object> order = new ArrayList<>();
        Map<String, Object> media = new LinkedHashMap<>();
        for (int i = page * limit; i < items.size() && i < (page + 1) * limit; i++) {
            String id = String.valueOf(num(items.get(i), "id"));
            order.add(id);
            media.put(id, mediaJson(items.get(i), lang));
        }
        return Response.json(obj("order", order, "media", media, "maxAge", range,
                "hasMoreMatches", items.size() > (page + 1) * limit));
    }

    private Response mediaSources(Request r, String lang) {
        Long org = toLong(r.param("organizationID"));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : list("mediaSources")) {
            if (org == null || org == num(s, "organizationID")) {
                rows.add(out(s, lang));
            }
        }
        return Response.json(obj("sources", rows));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> datedJson(Map<String, Object> item, String orgKey, String lang) {
        Map<String, Object> f = (Map<String, Object>) out(item, lang);
        Map<String, Object> org = find("organizations", "id", item.get(orgKey));
        f.put("orgName", org == null ? "" : str(org, "name"));
        Instant t = time(str(item, "_time"));
        f.put("dateString", t == null ? "" : DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).format(t.atZone(zone)));
        return f;
    }

    /** One page (0-based) of the records of listKey whose orgKey is in the "orgIDs" param, newest first. */
    private Response orgPage(Request r, String listKey, String orgKey, String resultKey, String lang) {
        List<Long> orgIDs = r.idList("orgIDs");
        int page = Math.max(r.intParam("page", 0), 0);
        int limit = r.intParam("limit", 10);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> f : list(listKey)) {
            if (orgIDs.isEmpty() || orgIDs.contains(num(f, orgKey))) {
                items.add(f);
            }
        }
        items.sort(Comparator.comparing((Map<String, Object> f) -> str(f, "_time")).reversed());
        List<Object> rows = new ArrayList<>();
        for (int i = page * limit; i < items.size() && i < (page + 1) * limit; i++) {
            rows.add(datedJson(items.get(i), orgKey, lang));
        }
        return Response.json(obj(resultKey, rows, "more", items.size() > (page + 1) * limit));
    }

    private Response flyers(Request r, String lang) {
        return orgPage(r, "flyers", "orgID", "flyers", lang);
    }

    private Response marketplace(Request r, String lang) {
        return orgPage(r, "marketplace", "organizationID", "items", lang);
    }

    // ================================================================== inbox and alerts

    private String viewer(Map<String, Object> me) {
        return me == null ? "anonymous" : "account-" + num(me, "id");
    }

    private boolean isPublic(Map<String, Object> message) {
        return message.containsKey("anonymous");
    }

    /** A private message reaches its "_to" accounts and the parents related to them. */
    private boolean addressedTo(Map<String, Object> message, Map<String, Object> me) {
        if (me == null) {
            return false;
        }
        for (Object to : array(message, "_to")) {
            Map<String, Object> a = accountById(String.valueOf(to));
            if (a != null && related(me, a)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> messageJson(Map<String, Object> message, Map<String, Object> me, String lang) {
        Map<String, Object> m = (Map<String, Object>) out(message, lang);
        long id = num(message, "messageID");
        m.put("new", !readMessages.getOrDefault(viewer(me), new HashSet<>()).contains(id));
        m.put("deleted", false);
        m.put("hasAttachment", !array(message, "attachments").isEmpty());
        return m;
    }

    private Map<String, Object> visibleMessage(String id, Map<String, Object> me) {
        Map<String, Object> message = find("messages", "messageID", id);
        if (message == null || deletedMessages.getOrDefault(viewer(me), new HashSet<>()).contains(num(message, "messageID"))) {
            return null;
        }
        return isPublic(message) || addressedTo(message, me) ? message : null;
    }

    private Response inbox(Request r, Map<String, Object> me, String lang) {
        List<Long> orgIDs = r.idList("anonymousMessageOrganizationIDs");
        Set<Long> deleted = deletedMessages.getOrDefault(viewer(me), new HashSet<>());
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : list("messages")) {
            if (!deleted.contains(num(m, "messageID"))
                    && ((isPublic(m) && orgIDs.contains(num(m, "organizationID"))) || addressedTo(m, me))) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((Map<String, Object> m) -> str(m, "date")).reversed());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> m : found) {
            rows.add(messageJson(m, me, lang));
        }
        return Response.json(rows);
    }

    private Response inboxMessage(Request r, Map<String, Object> me, String lang) {
        Map<String, Object> message = visibleMessage(r.ids.get(0), me);
        if (message == null) {
            return me == null && find("messages", "messageID", r.ids.get(0)) != null
                    ? Response.error(401, "Please log in.") : Response.json(404, obj("RecordNotFound", "No such message."));
        }
        return Response.json(messageJson(message, me, lang));
    }

    private Response messageAudio(Request r, Map<String, Object> me) {
        Map<String, Object> message = visibleMessage(r.ids.get(0), me);
        if (message == null || !message.containsKey("audioLength")) {
            return Response.error(404, "No audio for this message.");
        }
        return new Response(200, "audio/x-wav", Blobs.wav(((Number) message.get("audioLength")).doubleValue(), num(message, "messageID")));
    }

    private Response messageMark(Request r, Map<String, Object> me, Map<String, Set<Long>> marks) {
        Map<String, Object> message = visibleMessage(r.ids.get(0), me);
        if (message == null) {
            return Response.error(404, "No such message.");
        }
        marks.computeIfAbsent(viewer(me), k -> new HashSet<>()).add(num(message, "messageID"));
        return Response.text(200, "ok");
    }

    private List<Map<String, Object>> myAlerts(Map<String, Object> me, String type) {
        List<Map<String, Object>> alerts = new ArrayList<>();
        for (Map<String, Object> a : list("alerts")) {
            if (num(a, "_to") == num(me, "id") && !bool(a, "_deleted") && (type == null || type.equals(str(a, "alertType")))) {
                alerts.add(a);
            }
        }
        alerts.sort(Comparator.comparing((Map<String, Object> a) -> str(a, "_time")).reversed());
        return alerts;
    }

    @SuppressWarnings("unchecked")
    private Response alertsCount(Map<String, Object> me) {
        List<Object> detail = new ArrayList<>();
        Map<String, Object> descriptions = (Map<String, Object>) seed.get("alertTypes");
        for (String type : descriptions.keySet()) {
            List<Map<String, Object>> alerts = myAlerts(me, type);
            long unviewed = alerts.stream().filter(a -> !bool(a, "_viewed")).count();
            if (!alerts.isEmpty()) {
                detail.add(obj("alertType", type, "description", descriptions.get(type), "unviewedCount", unviewed,
                        "count", (long) alerts.size()));
            }
        }
        return Response.json(obj("alertDetail", detail));
    }

    private Response alerts(Request r, Map<String, Object> me, String lang) {
        String type = r.param("alertType");
        Map<String, Object> byType = new LinkedHashMap<>();
        for (Map<String, Object> a : myAlerts(me, type)) {
            array(byType, str(a, "alertType")).add(out(a, lang));
        }
        String cafeteria = "";
        for (Map<String, Object> c : list("calendars")) {
            if ("CAFETERIA".equals(str(c, "category")) && "WEB".equals(str(c, "calendarType")) && cafeteria.isEmpty()) {
                cafeteria = str(c, "url");
            }
        }
        return Response.json(obj("alerts", byType, "alertDetail", list1(obj("cafeteriaLink", cafeteria))));
    }

    private Response alertsMarkRead(Request r, Map<String, Object> me) {
        for (Map<String, Object> a : myAlerts(me, r.param("alertType"))) {
            a.put("_viewed", r.param("viewed") == null || r.flag("viewed"));
        }
        return Response.text(200, "ok");
    }

    private Response alertsDelete(Request r, Map<String, Object> me) {
        if (r.param("alertType") == null) {
            return Response.error(400, "alertType is required.");
        }
        for (Map<String, Object> a : myAlerts(me, r.param("alertType"))) {
            a.put("_deleted", true);
        }
        return Response.text(200, "ok");
    }

    /** The account's alert triggers: the district's defaults with its own changes. */
    @SuppressWarnings("unchecked")
    private List<Object> triggers(Map<String, Object> me) {
        Map<String, Object> mine = (Map<String, Object>) me.computeIfAbsent("_triggers", k -> new LinkedHashMap<>());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> t : list("alertTriggers")) {
            Map<String, Object> row = (Map<String, Object>) Json.copy(t);
            Object changed = mine.get(str(t, "alertType"));
            if (changed != null) {
                row.putAll((Map<String, Object>) changed);
            }
            rows.add(row);
        }
        return rows;
    }

    private static final Set<String> DEVICE_ALERTS = new HashSet<>(java.util.Arrays.asList("NewMessage", "OrgStatusChange"));

    @SuppressWarnings("unchecked")
    private Response triggersPut(Request r, Map<String, Object> me) {
        String type = r.param("alertType");
        if (type == null) {
            return Response.error(400, "alertType is required.");
        }
        if (DEVICE_ALERTS.contains(type)) {
            String token = r.param("token");
            if (token == null || token.isEmpty()) {
                return Response.error(400, "token is required.");
            }
            Map<String, Object> device = devices.computeIfAbsent(token, k -> obj("token", k));
            Map<String, Object> triggers = (Map<String, Object>) device.computeIfAbsent("triggers", k -> new LinkedHashMap<>());
            triggers.put(type, obj("mobile", r.flag("mobile"), "orgIDs", r.idList("orgIDs")));
            return Response.text(200, "ok");
        }
        if (me == null) {
            return Response.error(401, "Please log in.");
        }
        if (find("alertTriggers", "alertType", type) == null) {
            return Response.error(400, "Unknown alert type " + type + ".");
        }
        Map<String, Object> mine = (Map<String, Object>) me.computeIfAbsent("_triggers", k -> new LinkedHashMap<>());
        Map<String, Object> change = obj("mobile", r.flag("mobile"));
        if (r.param("threshold") != null) {
            change.put("threshold", r.param("threshold"));
        }
        mine.put(type, change);
        return Response.text(200, "ok");
    }

    @SuppressWarnings("unchecked")
    private Response triggersDelete(Request r, Map<String, Object> me) {
        String type = r.param("alertType");
        Map<String, Object> device = r.param("token") == null ? null : devices.get(r.param("token"));
        if (device != null && device.get("triggers") != null) {
            ((Map<String, Object>) device.get("triggers")).remove(type);
        } else if (me != null) {
            ((Map<String, Object>) me.computeIfAbsent("_triggers", k -> new LinkedHashMap<>())).put(type, obj("mobile", false));
        }
        return Response.text(200, "ok");
    }

    private Response deviceToken(Request r, Map<String, Object> me) {
        String token = r.param("token");
        if (token == null || token.isEmpty()) {
            return Response.error(400, "token is required.");
        }
        Map<String, Object> device = devices.computeIfAbsent(token, k -> obj("token", k));
        if (r.param("deviceType") != null) {
            device.put("deviceType", r.param("deviceType"));
        }
        device.put("accountID", r.flag("userLogout") || me == null ? 0L : num(me, "id"));
        return Response.text(200, "ok");
    }

    private Response deviceTokenDelete(Request r) {
        Map<String, Object> removed = r.param("token") == null ? null : devices.remove(r.param("token"));
        return removed == null ? Response.error(404, "No such device token.") : Response.text(200, "ok");
    }

    // ================================================================== advertisements

    private Response advertisements(String lang) {
        return Response.json(obj("ads", out(list("ads"), lang), "frequencies", out(seed.get("adFrequencies"), lang)));
    }

    private Response advertisementTrack(Request r) {
        Map<String, Object> ad = find("ads", "id", r.ids.get(0));
        if (ad == null) {
            return Response.error(404, "No such advertisement.");
        }
        for (String[] event : new String[][] { { "track_impression", "impressions" }, { "track_tap", "taps" }, { "track_conversion", "conversions" } }) {
            if (r.flag(event[0])) {
                ad.put(event[1], num(ad, event[1]) + 1);
            }
        }
        return Response.text(200, "ok");
    }

    // ================================================================== businesses and links

    private Response business(Request r, String lang) {
        Map<String, Object> b = find("businesses", "id", r.ids.get(0));
        return b == null ? Response.json(404, obj("RecordNotFound", "No such business.")) : Response.json(out(b, lang));
    }

    private Response businesses(Request r, String lang) {
        Long type = toLong(r.param("businessTypeID"));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> b : list("businesses")) {
            if ((type == null || type < 0 || type == num(b, "_typeID")) && (!r.flag("display") || !Boolean.FALSE.equals(b.get("_display")))) {
                rows.add(out(b, lang));
            }
        }
        return Response.json(obj("businesses", rows));
    }

    private Response businessSearch(Request r, String lang) {
        String q = r.param("searchString");
        int page = Math.max(r.intParam("page", 0), 0);
        int limit = 20;
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> b : list("businesses")) {
            if (matches(str(b, "name") + " " + String.join(" ", tagsOf(b)), q)) {
                found.add(out(b, lang));
            }
        }
        return Response.json(obj("businesses", found.subList(Math.min(page * limit, found.size()), Math.min((page + 1) * limit, found.size())),
                "more", found.size() > (page + 1) * limit));
    }

    private List<String> tagsOf(Map<String, Object> business) {
        List<String> tags = new ArrayList<>();
        for (Object t : array(business, "tags")) {
            tags.add(String.valueOf(t));
        }
        return tags;
    }

    private Response businessTags(Request r) {
        Long type = toLong(r.param("businessTypeID"));
        Map<String, Long> counts = new java.util.TreeMap<>();
        for (Map<String, Object> b : list("businesses")) {
            if (type == null || type < 0 || type == num(b, "_typeID")) {
                for (String tag : tagsOf(b)) {
                    counts.merge(tag, 1L, Long::sum);
                }
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            rows.add(obj("name", e.getKey(), "count", e.getValue()));
        }
        return Response.json(rows);
    }

    private Response businessTypes(Request r, String lang) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> t : list("businessTypes")) {
            long count = list("businesses").stream().filter(b -> num(b, "_typeID") == num(t, "id")).count();
            if (!r.flag("checkForBusiness") || count > 0) {
                @SuppressWarnings("unchecked")
                Map<String, Object> row = (Map<String, Object>) out(t, lang);
                row.put("businessCount", count);
                rows.add(row);
            }
        }
        return Response.json(obj("businessTypes", rows, "hasBusinesses", !list("businesses").isEmpty()));
    }

    private Response links(Request r, String lang) {
        String type = r.param("type");
        Long org = toLong(r.param("organizationID"));
        long parent = r.intParam("parentID", 0);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> l : list("links")) {
            if ((type == null || type.equalsIgnoreCase(str(l, "_kind"))) && (org == null || org == num(l, "orgID"))
                    && parent == num(l, "parentID")) {
                rows.add(out(l, lang));
            }
        }
        return Response.json(rows);
    }

    private Response linksOrgs(Request r, String lang) {
        return Response.json(orgsWith("links", "_kind", r.param("type"), lang));
    }

    // ================================================================== the community stream

    /** One stream card: a record with its group, key and time. */
    private static final class Card {
        final String group;
        final String key;
        final Instant time;
        final Map<String, Object> json;

        Card(String group, String key, Instant time, Map<String, Object> json) {
            this.group = group;
            this.key = key;
            this.time = time;
            this.json = json;
        }
    }

    @SuppressWarnings("unchecked")
    private Response stream(Request r, Map<String, Object> me, String lang) {
        Instant maxTime = null;
        if (r.param("maxTime") != null) {
            maxTime = utcTime(r.param("maxTime"));
            if (maxTime == null) {
                return Response.error(400, "maxTime must be yyyy-MM-dd HH:mm:ss (UTC).");
            }
        }
        Map<String, Object> tiebreakers = r.jsonParam("tiebreakerIDs") instanceof Map
                ? (Map<String, Object>) r.jsonParam("tiebreakerIDs") : new LinkedHashMap<>();

        List<Card> cards = new ArrayList<>();
        List<Long> calendarIDs = r.idList("calendarIDs");
        Instant now = Instant.now();
        for (Map<String, Object> e : list("events")) {
            Instant s = eventStart(e);
            if (calendarIDs.contains(num(e, "calendarID")) && s != null
                    && s.isAfter(now.minusSeconds(30 * 86400L)) && s.isBefore(now.plusSeconds(7 * 86400L))) {
                Map<String, Object> c = (Map<String, Object>) out(e, lang);
                Map<String, Object> cal = find("calendars", "calendarID", e.get("calendarID"));
                c.put("calendarName", cal == null ? "" : str(cal, "name"));
                cards.add(card("calendarEvents", str(e, "eventInstanceID"), s, c, cal == null ? null : cal.get("organizationID")));
            }
        }
        List<Long> feedIDs = r.idList("feedIDs");
        for (Map<String, Object> e : list("entries")) {
            Map<String, Object> feed = find("feeds", "feedID", e.get("feedID"));
            if (feed != null && feedIDs.contains(num(e, "feedID"))) {
                Map<String, Object> c = (Map<String, Object>) out(e, lang);
                c.put("id", num(e, "feedEntryID"));
                c.put("feedType", str(feed, "type"));
                c.put("mashID", num(feed, "mashID"));
                cards.add(card("feedEntries", String.valueOf(num(e, "feedEntryID")), time(str(e, "dateTime")), c, feed.get("organizationID")));
            }
        }
        List<Long> mediaIDs = r.idList("mediaSourceIDs");
        for (Map<String, Object> m : list("media")) {
            if (mediaIDs.contains(num(m, "sourceID"))) {
                Map<String, Object> c = mediaJson(m, lang);
                Map<String, Object> source = find("mediaSources", "id", m.get("sourceID"));
                cards.add(card("media", String.valueOf(num(m, "id")), time(str(m, "created")), c, source == null ? null : source.get("organizationID")));
            }
        }
        List<Long> messageOrgs = r.idList("messageOrgIDs");
        Set<Long> deleted = deletedMessages.getOrDefault(viewer(me), new HashSet<>());
        for (Map<String, Object> m : list("messages")) {
            if (!deleted.contains(num(m, "messageID"))
                    && ((isPublic(m) && messageOrgs.contains(num(m, "organizationID"))) || addressedTo(m, me))) {
                Map<String, Object> c = messageJson(m, me, lang);
                c.put("id", num(m, "messageID"));
                cards.add(card("messages", String.valueOf(num(m, "messageID")), time(str(m, "date")), c, m.get("organizationID")));
            }
        }
        if (me != null) {
            for (Map<String, Object> a : myAlerts(me, null)) {
                cards.add(card("alerts", String.valueOf(num(a, "id")), time(str(a, "_time")), (Map<String, Object>) out(a, lang), a.get("organizationID")));
            }
        }
        List<Long> flyerOrgs = r.idList("flyerOrgIDs");
        for (Map<String, Object> f : list("flyers")) {
            if (flyerOrgs.contains(num(f, "orgID"))) {
                cards.add(card("flyers", String.valueOf(num(f, "id")), time(str(f, "_time")), datedJson(f, "orgID", lang), f.get("orgID")));
            }
        }
        List<Long> marketOrgs = r.idList("marketplaceOrgIDs");
        for (Map<String, Object> m : list("marketplace")) {
            if (marketOrgs.contains(num(m, "organizationID"))) {
                cards.add(card("marketplace", String.valueOf(num(m, "id")), time(str(m, "_time")), datedJson(m, "organizationID", lang), m.get("organizationID")));
            }
        }

        cards.sort(Comparator.comparing((Card c) -> c.time).reversed().thenComparing(c -> c.group).thenComparing(c -> c.key));
        List<Object> items = new ArrayList<>();
        Map<String, Object> feeds = new LinkedHashMap<>();
        Map<String, Object> calendars = new LinkedHashMap<>();
        Map<String, Object> mediaSources = new LinkedHashMap<>();
        Instant last = null;
        for (Card c : cards) {
            if (items.size() == STREAM_PAGE) {
                break;
            }
            if (c.time == null || (maxTime != null && c.time.isAfter(maxTime))) {
                continue;
            }
            Object seen = tiebreakers.get(c.group);
            if (seen instanceof List && containsId((List<?>) seen, c.key)) {
                continue;
            }
            items.add(c.json);
            last = c.time;
            if (c.group.equals("feedEntries")) {
                feeds.put(String.valueOf(num(c.json, "feedID")), out(find("feeds", "feedID", c.json.get("feedID")), lang));
            } else if (c.group.equals("calendarEvents")) {
                calendars.put(String.valueOf(num(c.json, "calendarID")), out(find("calendars", "calendarID", c.json.get("calendarID")), lang));
            } else if (c.group.equals("media")) {
                mediaSources.put(String.valueOf(num(c.json, "sourceID")), out(find("mediaSources", "id", c.json.get("sourceID")), lang));
            }
        }

        List<Object> status = new ArrayList<>();
        for (Map<String, Object> org : list("organizations")) {
            Instant since = utcTime(str(org, "statusStartTime"));
            if (!str(org, "statusDescription").isEmpty() && since != null) {
                List<Object> orgIDs = new ArrayList<>();
                orgIDs.add(num(org, "id"));
                for (Map<String, Object> child : list("organizations")) {
                    if (num(child, "parentID") == num(org, "id") && str(child, "statusName").equals(str(org, "statusName"))) {
                        orgIDs.add(num(child, "id"));
                    }
                }
                status.add(obj("time", zoned(since), "displayOrgID", num(org, "id"), "name", str(org, "statusName"),
                        "description", str(org, "statusDescription"), "orgIDs", orgIDs,
                        "directoryID", num(seed, "directoryID"), "displayOrgThumbnail", str(org, "picThumbnailUrl")));
            }
        }

        Instant next = last != null ? last : maxTime != null ? maxTime : now;
        Map<String, Object> answer = obj("nextMaxTime", zoned(next), "status", status, "items", items);
        if (r.flag("includeSourceDetails")) {
            answer.put("sources", obj("feeds", feeds, "calendars", calendars, "mediaSources", mediaSources));
        }
        return Response.json(answer);
    }

    private Card card(String group, String key, Instant time, Map<String, Object> json, Object orgID) {
        json.put("group", group);
        json.put("time", time == null ? "" : zoned(time));
        Map<String, Object> org = find("organizations", "id", orgID);
        json.put("orgThumbnailUrl", org == null ? "" : str(org, "picThumbnailUrl"));
        return new Card(group, key, time, json);
    }

    // ================================================================== files

    Response file(String name) {
        if (name.startsWith("profile/") && uploads.containsKey(name.substring(8))) {
            return new Response(200, "image/jpeg", uploads.get(name.substring(8)));
        }
        return Blobs.serve(name, host);
    }
}
