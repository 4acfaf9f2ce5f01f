// Stand-in for the district's server, the school search and Google's sign-in: for the app's tests and the start command only.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in for the district's server (tests and the start command only): Google's
 * sign-in at https://accounts.google.com. GET /o/oauth2/auth shows a sign-in form; posting a seeded
 * Google account's email and password to it gives a page titled "Success code=..." (the code
 * GoogleLoginWebView reads). POST /o/oauth2/token exchanges a code (one issued by that page, used
 * once, or an account's seeded "code", which stays valid) for an access token; a district's
 * /login/google then accepts that token for the district account linked to the email.
 */
final class Google {

    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final Map<String, String> seededCodes = new LinkedHashMap<>();
    private final Map<String, String> issuedCodes = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Google(Map<String, Object> seed) {
        for (Object o : (List<Object>) seed.get("accounts")) {
            Map<String, Object> account = (Map<String, Object>) o;
            accounts.put((String) account.get("email"), account);
            if (account.get("code") != null) {
                seededCodes.put((String) account.get("code"), (String) account.get("email"));
            }
        }
    }

    /** The email a live access token was issued for, or null. */
    String emailFor(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    StandIn.Response handle(StandIn.Request r) {
        if (r.path.equals("/o/oauth2/auth")) {
            if (r.param("client_id") == null || r.param("client_id").isEmpty() || !"code".equals(r.param("response_type"))) {
                return page("Error", "<p>invalid_request: client_id and response_type=code are required.</p>");
            }
            if ("POST".equals(r.method)) {
                Map<String, Object> account = accounts.get(r.param("email"));
                if (account != null && account.get("password").equals(r.param("password"))) {
                    String code = "4/" + UUID.randomUUID().toString().replace("-", "");
                    issuedCodes.put(code, (String) account.get("email"));
                    return page("Success code=" + code, "<p>Please copy this code, switch to your application and paste it there:</p><p>" + code + "</p>");
                }
                return page("Sign in", "<p>Wrong email or password.</p>" + form(r));
            }
            return page("Sign in", form(r));
        }
        if (r.path.equals("/o/oauth2/token") && "POST".equals(r.method)) {
            // Only presence is checked: any client, secret or redirect_uri passes, where Google
            // rejects unknown or mismatched ones.
            if (!"authorization_code".equals(r.param("grant_type")) || isEmpty(r.param("client_id"))
                    || isEmpty(r.param("client_secret")) || isEmpty(r.param("redirect_uri"))) {
                return tokenError("invalid_request", "grant_type=authorization_code, client_id, client_secret and redirect_uri are required");
            }
            String code = r.param("code");
            // Issued codes are single-use, as at Google, but never expire here, while Google's
            // lapse after a short time.
            String email = code == null ? null : issuedCodes.remove(code);
            if (email == null && code != null) {
                email = seededCodes.get(code);
            }
            if (email == null) {
                return tokenError("invalid_grant", "Invalid code.");
            }
            // Tokens never expire here, despite expires_in; Google's stop working once it has
            // passed.
            String token = "ya29.standin-" + UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(token, email);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("access_token", token);
            out.put("token_type", "Bearer");
            out.put("expires_in", 3600L);
            return StandIn.Response.json(out);
        }
        return StandIn.Response.error(404, "no such path");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static StandIn.Response tokenError(String error, String description) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("error", error);
        out.put("error_description", description);
        return StandIn.Response.json(400, out);
    }

    private static String form(StandIn.Request r) {
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[] { "response_type", "client_id", "redirect_uri", "scope" }) {
            if (r.param(key) != null) {
                hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                        .append(r.param(key).replace("\"", "&quot;")).append("\">");
            }
        }
        return "<form method=\"post\" action=\"/o/oauth2/auth\">" + hidden
                + "<p>Email <input name=\"email\" type=\"email\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>";
    }

    private static StandIn.Response page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>Google</h1>" + body + "</body></html>";
        return new StandIn.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
