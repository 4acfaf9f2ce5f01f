// Stand-in for the district's server, the school search and Google's sign-in: for the app's tests and the start command only.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the district's server (tests and the start command only): the school
 * search service at https://schools-api.example/api/v1/schools/search. By searchString it lists
 * the districts whose name, city or state, or one of whose schools' names, holds the text; by
 * latitude and longitude the districts within "radiusKm" of the point, nearest first. Each
 * district row carries name, city, state, virtualHost (none = not subscribed) and its children;
 * past "limit" rows a last {"moreRow": true} row says there were more.
 */
final class SchoolSearch {

    private SchoolSearch() {
    }

    @SuppressWarnings("unchecked")
    static StandIn.Response search(Map<String, Object> seed, StandIn.Request r) {
        List<Object> districts = (List<Object>) seed.get("districts");
        int limit = District.toLong(seed.get("limit")).intValue();
        List<Map<String, Object>> found = new ArrayList<>();
        String text = r.param("searchString");
        if (text != null) {
            String q = text.trim().toLowerCase(Locale.US);
            if (q.isEmpty()) {
                return StandIn.Response.json(new ArrayList<>());
            }
            for (Object o : districts) {
                Map<String, Object> d = (Map<String, Object>) o;
                boolean match = matches(d, q);
                List<Object> children = (List<Object>) d.get("children");
                if (children != null) {
                    for (Object c : children) {
                        match |= matches((Map<String, Object>) c, q);
                    }
                }
                if (match) {
                    found.add(d);
                }
            }
        } else if (r.param("latitude") != null && r.param("longitude") != null) {
            final double lat;
            final double lng;
            try {
                lat = Double.parseDouble(r.param("latitude"));
                lng = Double.parseDouble(r.param("longitude"));
            } catch (NumberFormatException e) {
                return StandIn.Response.error(400, "latitude and longitude must be numbers");
            }
            double radius = ((Number) seed.get("radiusKm")).doubleValue();
            final Map<Map<String, Object>, Double> distance = new LinkedHashMap<>();
            for (Object o : districts) {
                Map<String, Object> d = (Map<String, Object>) o;
                double km = km(lat, lng, ((Number) d.get("latitude")).doubleValue(), ((Number) d.get("longitude")).doubleValue());
                if (km <= radius) {
                    distance.put(d, km);
                    found.add(d);
                }
            }
            found.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        } else {
            return StandIn.Response.error(400, "searchString, or latitude and longitude, required");
        }
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < found.size() && i < limit; i++) {
            rows.add(found.get(i));
        }
        if (found.size() > limit) {
            Map<String, Object> more = new LinkedHashMap<>();
            more.put("moreRow", true);
            rows.add(more);
        }
        return StandIn.Response.json(rows);
    }

    private static boolean matches(Map<String, Object> org, String q) {
        for (String key : new String[] { "name", "city", "state" }) {
            Object v = org.get(key);
            if (v != null && v.toString().toLowerCase(Locale.US).contains(q)) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
