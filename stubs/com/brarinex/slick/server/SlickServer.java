// Stand-in for the app's own backend server (the HTTP/JSON API that ApiClient calls at slick_api_url): the JDK's
// HTTP server, started in the same JVM by the tests and the start example. Its state is read afresh from
// stubs/server-data.json on every start and kept in memory; the SMS and email messages that the real server sends
// go to an outbox that a run reads.
package com.brarinex.slick.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SlickServer implements HttpHandler {

    private static final String DATA_FILE = "stubs/server-data.json";
    private static final String LOGO_FILE = "stubs/server-logo.png";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private static final String[] USER_KEYS = {"ID", "LoginProvider", "Email", "FirstName", "LastName", "Mobile",
            "CountryCode", "MobileEnabled", "EmailEnabled", "CreateDate", "LastModifiedDate", "LastLogin",
            "EmailVerified", "IsActive", "MobileVerified"};
    private static final Map<String, String> DIAL_CODES = Map.of("AU", "61", "NZ", "64", "GB", "44", "US", "1", "CA", "1");
    private static final int STEP_MINUTES = 15;        // appointment options start every quarter hour
    private static final int SEARCH_DAYS = 30;         // enddate=nextavailableday looks this many days ahead
    private static final int MAX_GROUPS = 32;          // operator combinations tried for one request
    private static final double DEFAULT_RADIUS_KM = 50;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String baseUrl;
    private final String prefix;
    private final JSONObject data;
    private final byte[] logo;
    private final List<String[]> outbox = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();   // "userId/sms" or "userId/email" -> code sent
    private final SecureRandom random = new SecureRandom();
    private int lastCardId;                                      // a deleted card's id is never given again

    /** A refused request: Success false with this ErrorCode and ErrorMessage. */
    private static class Fail extends Exception {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }

        JSONObject toJson() {
            try {
                JSONObject error = new JSONObject().put("ErrorCode", code).put("ErrorMessage", getMessage());
                if (code.equals("ValidationError"))
                    error.put("ValidationErrors", new JSONArray().put(getMessage()));
                return new JSONObject().put("Success", false).put("Error", error);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts a server on the port and path of baseUrl, e.g. "http://localhost:8089/api". */
    public static SlickServer start(String baseUrl) {
        try {
            return new SlickServer(baseUrl);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("SlickServer could not start at " + baseUrl, e);
        }
    }

    private SlickServer(String baseUrl) throws IOException, JSONException {
        URI uri = URI.create(baseUrl);
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.prefix = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
        this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        this.logo = Files.readAllBytes(Paths.get(LOGO_FILE));
        this.lastCardId = nextId("PaymentOptions") - 1;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        http.createContext(prefix.isEmpty() ? "/" : prefix, this);
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live data the server answers from (a copy of the data file): a run may change it between requests. */
    public synchronized JSONObject data() {
        return data;
    }

    /** The messages that would have gone out by SMS or email, oldest first: {recipient, text}. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The devices registered for push messages: {user id, token, device type}. */
    public synchronized List<String[]> devices() {
        List<String[]> devices = new ArrayList<>();
        JSONArray all = data.optJSONArray("Devices");
        for (int i = 0; i < all.length(); i++)
            devices.add(new String[] {all.optJSONObject(i).optString("UserID"), all.optJSONObject(i).optString("DeviceToken"), all.optJSONObject(i).optString("DeviceType")});
        return devices;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = "application/json; charset=utf-8";
        byte[] reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(prefix.length());
            String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (seg.length == 2 && seg[0].equals("logo") && exchange.getRequestMethod().equals("GET")) {
                synchronized (this) {
                    location(seg[1].replaceAll("\\.png$", ""));
                }
                type = "image/png";
                reply = logo;
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = answer(exchange.getRequestMethod(), seg, query(exchange.getRequestURI().getRawQuery()), text);
                }
                reply = ascii(answer.toString()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            reply = f.toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            reply = new Fail("ServerError", String.valueOf(e)).toJson().toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject answer(String method, String[] seg, Map<String, String> q, String text) throws JSONException {
        try {
            JSONObject api = data.getJSONObject("Api");
            boolean mailLink = method.equals("GET") && seg.length == 5 && seg[2].equals("Verify") && seg[3].equals("email");   // opened from the mail, not by the app
            if (!mailLink && (!api.getString("User").equals(q.get("s_user")) || !api.getString("Pass").equals(q.get("s_pass"))))
                throw new Fail("AccessDenied", "The app's API user and password were not accepted");
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            return route(method + " /" + String.join("/", seg), seg, q, body);
        } catch (Fail f) {
            return f.toJson();
        }
    }

    private JSONObject route(String request, String[] seg, Map<String, String> q, JSONObject body) throws JSONException, Fail {
        if (is(request, "GET /AuthenticateUser")) return authenticate(q);
        if (is(request, "GET /RegisterUser")) return register(q);
        if (is(request, "GET /UpdateUser/*")) return updateUser(user(seg[1]), q);
        if (is(request, "GET /version")) return ok().put("MinVersion", data.getString("MinVersion"));
        if (is(request, "GET /Categories/Service")) return ok().put("Categories", data.getJSONArray("Categories"));
        if (is(request, "POST /GetLocations")) return locationsOfArea(q, body);
        if (is(request, "POST /GetLocationsForArea")) return locationsAround(q, body);
        if (is(request, "POST /GetMultiAppointmentOptions/*")) return appointmentOptions(location(seg[1]), body);
        if (is(request, "GET /Location/*")) return locationDetail(location(seg[1]), intOf(q.get("userID"), 0));
        if (is(request, "GET /Location/*/Services")) return services(location(seg[1]), q.getOrDefault("category", ""));
        if (is(request, "GET /Location/*/Reviews")) return reviews(location(seg[1]), intOf(q.get("max"), 10), intOf(q.get("offset"), 0));
        if (is(request, "GET /User/Reset")) return resetPassword(q.getOrDefault("email", ""));
        if (is(request, "GET /User/*")) return ok().put("User", userJson(user(seg[1])));
        if (is(request, "GET /User/*/Verify/*")) return sendCode(user(seg[1]), seg[3]);
        if (is(request, "GET /User/*/Verify/*/*")) return checkCode(user(seg[1]), seg[3], seg[4]);
        if (is(request, "POST /User/*/Device")) return device(user(seg[1]), body);
        if (is(request, "POST /User/*/Review")) return addReview(user(seg[1]), body);
        if (is(request, "PUT /User/*/Favourite/Location/*")) return favourite(user(seg[1]), location(seg[4]), true);
        if (is(request, "DELETE /User/*/Favourite/Location/*")) return favourite(user(seg[1]), location(seg[4]), false);
        if (is(request, "GET /User/*/Favourite/Locations")) return favourites(user(seg[1]));
        if (is(request, "GET /User/*/Payments")) return ok().put("PaymentOptions", new JSONArray(owned("PaymentOptions", user(seg[1]))));
        if (is(request, "PUT /User/*/Payment")) return addCard(user(seg[1]), q);
        if (is(request, "DELETE /User/*/Payment/*")) return deleteCard(user(seg[1]), seg[3]);
        if (is(request, "POST /User/*/BookMulti/*")) return book(user(seg[1]), seg[3], q.get("deposit"), body);
        if (is(request, "GET /User/*/Transactions")) return transactions(user(seg[1]));
        if (is(request, "GET /User/*/Transaction/*")) return transaction(user(seg[1]), seg[3]);
        if (is(request, "GET /User/*/MultiAppointments")) return multiAppointments(user(seg[1]));
        throw new Fail("UnknownRequest", "Unknown request: " + request);
    }

    /** Matches "METHOD /a/b/c" against a pattern in which "*" stands for one path segment. */
    private static boolean is(String request, String pattern) {
        String[] r = request.split("/", -1), p = pattern.split("/", -1);
        if (r.length != p.length) return false;
        for (int i = 0; i < r.length; i++)
            if (!p[i].equals("*") && !p[i].equals(r[i])) return false;
        return true;
    }

    // ---- users

    private JSONObject authenticate(Map<String, String> q) throws JSONException, Fail {
        String provider = q.getOrDefault("loginProvider", ""), email = q.getOrDefault("email", "").trim();
        String password = q.getOrDefault("password", "");
        if (email.isEmpty()) throw invalid("Please enter your email address");
        if (password.isEmpty()) throw invalid("Please enter your password");
        JSONObject user = userByEmail(email);
        if (user == null || !user.getString("LoginProvider").equals(provider) || !password.equals(user.optString("Password")))
            throw new Fail("InvalidLogin", "The email address or password is incorrect");
        if (!user.getBoolean("IsActive")) throw new Fail("InvalidLogin", "This account has been closed");
        user.put("LastLogin", now());
        return ok().put("User", userJson(user));
    }

    /** Email: a new account (email unique, password needed). Google/Facebook: log in, or register on first sight. */
    private JSONObject register(Map<String, String> q) throws JSONException, Fail {
        String provider = q.getOrDefault("loginProvider", ""), email = q.getOrDefault("email", "").trim();
        String password = q.getOrDefault("password", ""), providerId = q.getOrDefault("loginProviderID", "");
        JSONObject user;
        if (provider.equals("email")) {
            if (!validEmail(email)) throw invalid("Please enter a valid email address");
            if (password.isEmpty()) throw invalid("Please choose a password");
            if (userByEmail(email) != null) throw invalid("An account with this email address already exists");
            user = newUser(provider, "", email, password, q);
        } else if (provider.equals("google") || provider.equals("facebook")) {
            if (providerId.isEmpty()) throw invalid("The " + provider + " account could not be identified");
            user = null;
            for (JSONObject u : list("Users"))
                if (u.getString("LoginProvider").equals(provider) && u.optString("LoginProviderID").equals(providerId)) user = u;
            if (user == null) user = newUser(provider, providerId, email, "", q);
        } else {
            throw invalid("Unknown login provider: " + provider);
        }
        user.put("LastLogin", now());
        return ok().put("User", userJson(user));
    }

    private JSONObject newUser(String provider, String providerId, String email, String password, Map<String, String> q) throws JSONException {
        String stamp = now();
        JSONObject user = new JSONObject().put("ID", nextId("Users")).put("LoginProvider", provider)
                .put("LoginProviderID", providerId).put("Email", email).put("Password", password)
                .put("FirstName", q.getOrDefault("firstName", "")).put("LastName", q.getOrDefault("lastName", ""))
                .put("Mobile", "").put("CountryCode", "").put("MobileEnabled", true).put("EmailEnabled", true)
                .put("CreateDate", stamp).put("LastModifiedDate", stamp).put("LastLogin", "")
                .put("EmailVerified", !provider.equals("email")).put("IsActive", true).put("MobileVerified", false);
        data.getJSONArray("Users").put(user);
        return user;
    }

    /** Changes only the fields sent; a new mobile or email has to be verified again. */
    private JSONObject updateUser(JSONObject user, Map<String, String> q) throws JSONException, Fail {
        String email = q.getOrDefault("email", "").trim(), mobile = q.getOrDefault("mobile", "").trim();
        if (!email.isEmpty()) {
            if (!validEmail(email)) throw invalid("Please enter a valid email address");
            JSONObject other = userByEmail(email);
            if (other != null && other != user) throw invalid("An account with this email address already exists");
        }
        if (!mobile.isEmpty() && (!mobile.matches("[0-9 +()-]+") || mobile.replaceAll("[^0-9]", "").length() < 8))
            throw invalid("Please enter a valid mobile number");
        if (!email.isEmpty() && !email.equalsIgnoreCase(user.getString("Email")))
            user.put("Email", email).put("EmailVerified", false);
        if (!mobile.isEmpty() && !mobile.equals(user.getString("Mobile"))) {
            user.put("Mobile", mobile).put("MobileVerified", false);
            codes.remove(user.getInt("ID") + "/sms");
        }
        for (String[] field : new String[][] {{"password", "Password"}, {"firstName", "FirstName"}, {"lastName", "LastName"}, {"countryCode", "CountryCode"}})
            if (!q.getOrDefault(field[0], "").isEmpty()) user.put(field[1], q.get(field[0]));
        for (String[] field : new String[][] {{"mobileEnabled", "MobileEnabled"}, {"emailEnabled", "EmailEnabled"}})
            if (q.containsKey(field[0])) user.put(field[1], q.get(field[0]).equals("1") || q.get(field[0]).equals("true"));
        user.put("LastModifiedDate", now());
        return ok().put("User", userJson(user));
    }

    private JSONObject resetPassword(String email) throws JSONException, Fail {
        if (email.trim().isEmpty()) throw invalid("Please enter your email address");
        JSONObject user = userByEmail(email.trim());
        if (user == null) throw new Fail("NotFound", "No account uses this email address");
        if (!user.getString("LoginProvider").equals("email"))
            throw new Fail("NotFound", "This account signs in with " + user.getString("LoginProvider") + " and has no password");
        String password = code("abcdefghjkmnpqrstuvwxyz23456789", 8);
        user.put("Password", password).put("LastModifiedDate", now());
        send(user.getString("Email"), "Your new Slick password is " + password + " - please change it after you sign in.");
        return ok();
    }

    private JSONObject sendCode(JSONObject user, String type) throws JSONException, Fail {
        String id = String.valueOf(user.getInt("ID"));
        if (type.equals("sms")) {
            if (user.getString("Mobile").isEmpty()) throw invalid("Please add a mobile number first");
            String code = code("0123456789", 4);
            codes.put(id + "/sms", code);
            send(mobileFull(user), "Your Slick verification code is " + code);
            return ok().put("MobileFull", mobileFull(user));
        }
        if (type.equals("email")) {
            if (user.getString("Email").isEmpty()) throw invalid("Please add an email address first");
            String code = code("0123456789abcdef", 12);
            codes.put(id + "/email", code);
            send(user.getString("Email"), "Please confirm your email address for Slick: " + baseUrl + "/User/" + id + "/Verify/email/" + code);
            return ok().put("Email", user.getString("Email"));
        }
        throw invalid("Unknown verification type: " + type);
    }

    private JSONObject checkCode(JSONObject user, String type, String code) throws JSONException, Fail {
        String key = user.getInt("ID") + "/" + type;
        if (!codes.containsKey(key)) throw new Fail("InvalidCode", "No verification code has been sent - please request a new one");
        if (!codes.get(key).equals(code.trim())) throw new Fail("InvalidCode", "The verification code is not correct");
        codes.remove(key);
        user.put(type.equals("sms") ? "MobileVerified" : "EmailVerified", true).put("LastModifiedDate", now());
        return ok().put("User", userJson(user));
    }

    private JSONObject device(JSONObject user, JSONObject body) throws JSONException, Fail {
        String token = body.optString("DeviceToken");
        if (token.isEmpty()) throw invalid("The device token is missing");
        JSONArray devices = data.getJSONArray("Devices");
        for (int i = devices.length() - 1; i >= 0; i--)
            if (devices.getJSONObject(i).getString("DeviceToken").equals(token)) devices.remove(i);
        devices.put(new JSONObject().put("UserID", user.getInt("ID")).put("DeviceName", body.optString("DeviceName"))
                .put("DeviceType", body.optString("DeviceType")).put("DeviceToken", token).put("CreateDate", now()));
        return ok();
    }

    private JSONObject user(String id) throws JSONException, Fail {
        for (JSONObject u : list("Users"))
            if (String.valueOf(u.getInt("ID")).equals(id)) return u;
        throw new Fail("NotFound", "The user was not found");
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject u : list("Users"))
            if (!email.isEmpty() && u.getString("Email").equalsIgnoreCase(email)) return u;
        return null;
    }

    private static JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : USER_KEYS) json.put(key, user.get(key));
        return json;
    }

    private static String mobileFull(JSONObject user) throws JSONException {
        String number = user.getString("Mobile").replaceAll("[^0-9+]", ""), country = user.getString("CountryCode").toUpperCase();
        if (number.startsWith("+")) return number;
        String dial = country.matches("\\+?[0-9]+") ? country.replace("+", "") : DIAL_CODES.get(country);
        if (dial == null) return user.getString("Mobile");
        return "+" + dial + " " + (number.startsWith("0") ? number.substring(1) : number);
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---- salons

    /** A salon as Venue reads it; distance only when a point was given. */
    private JSONObject locationJson(JSONObject loc, Double distance, int userId) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : new String[] {"LocationID", "Address", "Address_Street", "Address_Suburb", "Address_State", "Address_Postcode", "CompanyName", "Currency"})
            json.put(key, loc.get(key));
        if (distance != null) json.put("DistanceInKm", round2(distance));
        json.put("IsFavourite", isFavourite(userId, loc.getInt("LocationID"))).put("IsReviewed", reviewer(loc, userId))
                .put("Latitude", loc.getDouble("Latitude")).put("Longitude", loc.getDouble("Longitude"))
                .put("LogoURL", baseUrl + "/logo/" + loc.getInt("LocationID") + ".png")
                .put("ReviewCount", loc.getJSONArray("Reviews").length()).put("ReviewStars", stars(loc))
                .put("Status", loc.getString("Status")).put("PaymentMode", loc.getString("PaymentMode"))
                .put("DepositAmount", loc.getDouble("DepositAmount"));
        return json;
    }

    private JSONObject locationDetail(JSONObject loc, int userId) throws JSONException {
        JSONObject json = locationJson(loc, null, userId);
        for (String key : new String[] {"Message", "CurrencyCode", "Phone", "Timezone", "Website"}) json.put(key, loc.get(key));
        Set<String> categories = new LinkedHashSet<>();
        for (JSONObject service : list(loc, "Services"))
            for (int i = 0; i < service.getJSONArray("Categories").length(); i++) categories.add(service.getJSONArray("Categories").getString(i));
        JSONArray reviews = new JSONArray();
        for (JSONObject review : sortedReviews(loc).subList(0, Math.min(3, loc.getJSONArray("Reviews").length())))
            reviews.put(reviewJson(loc, review));
        json.put("ServiceCategories", new JSONArray(categories)).put("Reviews", reviews);
        JSONArray operators = new JSONArray();
        for (JSONObject operator : list(loc, "Operators"))
            operators.put(new JSONObject().put("OperatorID", operator.getString("OperatorID")).put("OperatorName", operator.getString("OperatorName")));
        return ok().put("Location", json).put("Operators", operators).put("OpeningHours", loc.getJSONArray("OpeningHours"));
    }

    /** POST /GetLocations: the salons of one business area, nearest first, a page at a time. */
    private JSONObject locationsOfArea(Map<String, String> q, JSONObject body) throws JSONException, Fail {
        double lat = number(q, "latitude"), lng = number(q, "longitude");
        Set<String> areas = csv(body.optString("categories"));
        int page = Math.max(1, body.optInt("pageNum", 1)), perPage = body.optInt("numPerPage", 10);
        if (perPage <= 0) perPage = 10;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject loc : list("Locations"))
            if (areas.isEmpty() || areas.contains(loc.getString("BusinessArea"))) found.add(loc);
        found.sort(Comparator.comparingDouble(loc -> distance(loc, lat, lng)));
        int from = Math.min(found.size(), (page - 1) * perPage), to = Math.min(found.size(), from + perPage);
        JSONArray locations = new JSONArray();
        for (JSONObject loc : found.subList(from, to)) locations.put(locationJson(loc, distance(loc, lat, lng), 0));
        return ok().put("Locations", locations).put("HasMore", to < found.size());
    }

    /**
     * POST /GetLocationsForArea: the salons within the radius of the point (or in the country when there is no point)
     * that offer one of the search filter's categories, have its minimum rating and are open on its day at its times.
     */
    private JSONObject locationsAround(Map<String, String> q, JSONObject body) throws JSONException, Fail {
        boolean byPoint = q.containsKey("latitude") && q.containsKey("longitude");
        double lat = byPoint ? number(q, "latitude") : 0, lng = byPoint ? number(q, "longitude") : 0;
        double radius = q.containsKey("radius") && number(q, "radius") > 0 ? number(q, "radius") : DEFAULT_RADIUS_KM;
        String country = q.getOrDefault("countryCode", "");
        if (!byPoint && country.isEmpty()) throw invalid("A position or a country is needed");
        Set<String> categories = csv(body.optString("servicecategories"));
        List<int[]> windows = windows(csv(body.optString("time")));
        LocalDate day = body.has("date") ? day(body.optString("date")) : windows == null ? null : LocalDate.now();
        int minRating = body.optInt("minRating", 0), userId = body.optInt("userID", 0);
        List<JSONObject> inArea = new ArrayList<>(), found = new ArrayList<>();
        for (JSONObject loc : list("Locations"))
            if (byPoint ? distance(loc, lat, lng) <= radius : loc.getString("Country").equalsIgnoreCase(country)) inArea.add(loc);
        if (inArea.isEmpty()) throw new Fail("NoLocationsFound", "No salons were found in this area");
        for (JSONObject loc : inArea)
            if (offers(loc, categories) && stars(loc) >= minRating && (day == null || open(loc, day, windows))) found.add(loc);
        if (found.isEmpty()) throw new Fail("NoApptsWithCriteria", "No salons in this area match your search");
        found.sort(Comparator.comparingDouble(loc -> distance(loc, lat, lng)));
        JSONArray locations = new JSONArray();
        double latSum = 0, lngSum = 0;
        for (JSONObject loc : found) {
            locations.put(locationJson(loc, byPoint ? distance(loc, lat, lng) : null, userId));
            latSum += loc.getDouble("Latitude");
            lngSum += loc.getDouble("Longitude");
        }
        JSONObject reply = ok().put("Locations", locations);
        if (!byPoint) reply.put("Latitude", latSum / found.size()).put("Longitude", lngSum / found.size());
        return reply;
    }

    private boolean offers(JSONObject loc, Set<String> categories) throws JSONException {
        if (categories.isEmpty()) return true;
        for (JSONObject service : list(loc, "Services"))
            if (inCategories(service, categories)) return true;
        return false;
    }

    private static boolean inCategories(JSONObject service, Set<String> categories) throws JSONException {
        for (int i = 0; i < service.getJSONArray("Categories").length(); i++)
            if (categories.contains(service.getJSONArray("Categories").getString(i))) return true;
        return false;
    }

    /** Open on that day, for part of one of the time windows (null windows: any time). */
    private boolean open(JSONObject loc, LocalDate day, List<int[]> windows) throws JSONException {
        JSONObject hours = hours(loc, day);
        if (hours == null || hours.getBoolean("Closed")) return false;
        int open = minuteOfDay(LocalTime.parse(hours.getString("OpenTime"))), close = minuteOfDay(LocalTime.parse(hours.getString("CloseTime")));
        if (windows == null) return true;
        for (int[] window : windows)
            if (open < window[1] && window[0] < close) return true;
        return false;
    }

    private JSONObject services(JSONObject loc, String category) throws JSONException {
        JSONArray services = new JSONArray();
        for (JSONObject service : list(loc, "Services")) {
            if (!category.isEmpty() && !inCategories(service, Set.of(category))) continue;
            JSONArray options = new JSONArray();
            for (JSONObject option : list(service, "OperatorOptions"))
                options.put(new JSONObject().put("Cost", cost(option)).put("CostIncTax", option.getDouble("CostIncTax"))
                        .put("Duration", option.getInt("Duration")).put("OperatorID", option.getString("OperatorID"))
                        .put("ProcessingDuration", option.optInt("ProcessingDuration", 0)).put("ServiceID", service.getString("ServiceID")));
            JSONObject info = new JSONObject().put("ServiceID", service.getString("ServiceID"))
                    .put("ServiceName", service.getString("ServiceName")).put("Categories", service.getJSONArray("Categories"));
            services.put(new JSONObject().put("Service", info).put("OperatorOptions", options));
        }
        return ok().put("Services", services);
    }

    private JSONObject reviews(JSONObject loc, int max, int offset) throws JSONException, Fail {
        List<JSONObject> sorted = sortedReviews(loc);
        if (offset < 0 || offset >= sorted.size() || max <= 0) throw new Fail("NoApptsFound", "There are no more reviews");
        JSONArray reviews = new JSONArray();
        for (JSONObject review : sorted.subList(offset, Math.min(sorted.size(), offset + max))) reviews.put(reviewJson(loc, review));
        return ok().put("Reviews", reviews);
    }

    private JSONObject addReview(JSONObject user, JSONObject body) throws JSONException, Fail {
        double rating = body.optDouble("Rating", 0);
        if (rating < 1 || rating > 5) throw invalid("Please give a rating of 1 to 5 stars");
        JSONObject loc;
        try {
            loc = location(body.optString("CompanyID"));
        } catch (Fail f) {
            throw invalid("The salon to review was not found");
        }
        if (reviewer(loc, user.getInt("ID"))) throw invalid("You have already reviewed this salon");
        String name = (user.getString("FirstName") + " " + (user.getString("LastName").isEmpty() ? "" : user.getString("LastName").charAt(0) + ".")).trim();
        loc.getJSONArray("Reviews").put(new JSONObject().put("UserID", user.getInt("ID")).put("ReviewerName", name.isEmpty() ? "Slick user" : name)
                .put("Rating", rating).put("Title", body.optString("Title")).put("Comment", body.optString("Comment")).put("CreateDate", now()));
        return ok();
    }

    private JSONObject reviewJson(JSONObject loc, JSONObject review) throws JSONException {
        return new JSONObject().put("Comment", review.getString("Comment")).put("CompanyID", loc.getInt("LocationID"))
                .put("CreateDate", review.getString("CreateDate")).put("Rating", review.getDouble("Rating"))
                .put("ReviewerName", review.getString("ReviewerName")).put("Title", review.optString("Title"));
    }

    private List<JSONObject> sortedReviews(JSONObject loc) throws JSONException {
        List<JSONObject> reviews = list(loc, "Reviews");
        reviews.sort(Comparator.comparing((JSONObject r) -> r.optString("CreateDate")).reversed());
        return reviews;
    }

    /** The average rating to the nearest half star. */
    private static double stars(JSONObject loc) throws JSONException {
        JSONArray reviews = loc.getJSONArray("Reviews");
        double sum = 0;
        for (int i = 0; i < reviews.length(); i++) sum += reviews.getJSONObject(i).getDouble("Rating");
        return reviews.length() == 0 ? 0 : Math.round(sum / reviews.length() * 2) / 2.0;
    }

    private static boolean reviewer(JSONObject loc, int userId) throws JSONException {
        for (JSONObject review : list(loc, "Reviews"))
            if (userId > 0 && review.optInt("UserID") == userId) return true;
        return false;
    }

    private JSONObject location(String id) throws Fail {
        try {
            for (JSONObject loc : list("Locations"))
                if (String.valueOf(loc.getInt("LocationID")).equals(id)) return loc;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        throw new Fail("NotFound", "The salon was not found");
    }

    // ---- favourites

    private JSONObject favourite(JSONObject user, JSONObject loc, boolean add) throws JSONException {
        int userId = user.getInt("ID"), locationId = loc.getInt("LocationID");
        JSONArray favourites = data.getJSONArray("Favourites");
        if (add && !isFavourite(userId, locationId))
            favourites.put(new JSONObject().put("UserID", userId).put("LocationID", locationId));
        for (int i = favourites.length() - 1; i >= 0 && !add; i--)
            if (favourites.getJSONObject(i).getInt("UserID") == userId && favourites.getJSONObject(i).getInt("LocationID") == locationId) favourites.remove(i);
        return ok();
    }

    private JSONObject favourites(JSONObject user) throws JSONException, Fail {
        JSONArray locations = new JSONArray();
        for (JSONObject favourite : owned("Favourites", user))
            locations.put(locationJson(location(String.valueOf(favourite.getInt("LocationID"))), null, user.getInt("ID")));
        return ok().put("Locations", locations);
    }

    private boolean isFavourite(int userId, int locationId) throws JSONException {
        for (JSONObject favourite : list("Favourites"))
            if (favourite.getInt("UserID") == userId && favourite.getInt("LocationID") == locationId) return true;
        return false;
    }

    // ---- appointment options

    /**
     * Options for the requested (ServiceID, OperatorID) pairs, done one after another from a start time. "-1" is any
     * operator who offers the service: each combination of operators is one group, so every group's pairs are real
     * operators and a load-more for a group's pairs answers that group alone. Options start every STEP_MINUTES
     * within the day's opening hours and the requested time windows, never in the past, and never while one of the
     * operators is booked. Each group is paged by offsetOptions and maxOptions.
     */
    private JSONObject appointmentOptions(JSONObject loc, JSONObject body) throws JSONException, Fail {
        List<String[]> pairs = new ArrayList<>();
        JSONArray selected = body.optJSONArray("SelectedServices");
        for (int i = 0; selected != null && i < selected.length(); i++)
            pairs.add(new String[] {selected.getJSONObject(i).optString("ServiceID"), selected.getJSONObject(i).optString("OperatorID", "-1")});
        if (pairs.isEmpty()) throw invalid("Please select at least one service");

        List<List<JSONObject[]>> combinations = new ArrayList<>();
        combinations.add(new ArrayList<>());
        for (String[] pair : pairs) {
            JSONObject service = service(loc, pair[0]);
            List<List<JSONObject[]>> next = new ArrayList<>();
            for (List<JSONObject[]> combination : combinations)
                for (JSONObject option : list(service, "OperatorOptions"))
                    if ((pair[1].equals("-1") || pair[1].isEmpty() || pair[1].equals(option.getString("OperatorID"))) && next.size() < MAX_GROUPS) {
                        List<JSONObject[]> longer = new ArrayList<>(combination);
                        longer.add(new JSONObject[] {service, option});
                        next.add(longer);
                    }
            if (next.isEmpty()) throw invalid("The chosen operator does not offer " + service.getString("ServiceName"));
            combinations = next;
        }
        Set<String> seen = new HashSet<>();
        combinations.removeIf(combination -> !seen.add(combination.stream()
                .map(pick -> pick[0].optString("ServiceID") + ":" + pick[1].optString("OperatorID")).sorted().toList().toString()));

        LocalDate day = day(body.optString("date"));
        List<int[]> windows = windows(csv(body.optString("time")));
        int offset = Math.max(0, intOf(body.optString("offsetOptions"), 0));
        int max = intOf(body.optString("maxOptions"), 5);
        if (max <= 0) max = 5;
        int days = body.optString("enddate").equalsIgnoreCase("nextavailableday") ? SEARCH_DAYS : 1;
        for (int d = 0; d < days; d++) {
            List<JSONObject> groups = new ArrayList<>();
            for (List<JSONObject[]> combination : combinations) {
                List<JSONObject> options = dayOptions(loc, combination, day.plusDays(d), windows);
                if (options.size() <= offset) continue;
                groups.add(new JSONObject().put("MoreAvailable", offset + max < options.size())
                        .put("Options", new JSONArray(options.subList(offset, Math.min(options.size(), offset + max)))));
            }
            if (!groups.isEmpty()) {
                groups.sort(Comparator.comparing((JSONObject g) -> g.optJSONArray("Options").optJSONObject(0).optString("StartTime"))
                        .thenComparingDouble(g -> g.optJSONArray("Options").optJSONObject(0).optDouble("CostIncTax")));
                return ok().put("OptionsGroup", new JSONArray(groups));
            }
        }
        throw new Fail("NoApptsFound", "No appointments are available at the chosen time");
    }

    private List<JSONObject> dayOptions(JSONObject loc, List<JSONObject[]> combination, LocalDate day, List<int[]> windows) throws JSONException {
        List<JSONObject> options = new ArrayList<>();
        JSONObject hours = hours(loc, day);
        if (hours == null || hours.getBoolean("Closed")) return options;
        int total = 0;
        for (JSONObject[] pick : combination) total += length(pick[1]);
        LocalDateTime close = day.atTime(LocalTime.parse(hours.getString("CloseTime"))), now = LocalDateTime.now();
        for (LocalDateTime start = day.atTime(LocalTime.parse(hours.getString("OpenTime"))); !start.plusMinutes(total).isAfter(close); start = start.plusMinutes(STEP_MINUTES)) {
            if (!start.isAfter(now) || !inWindows(start.toLocalTime(), windows)) continue;
            JSONObject option = option(loc, combination, start);
            if (option != null) options.add(option);
        }
        return options;
    }

    /** One option: the services back to back from start, or null when an operator is booked meanwhile. */
    private JSONObject option(JSONObject loc, List<JSONObject[]> combination, LocalDateTime start) throws JSONException {
        JSONArray slots = new JSONArray();
        double cost = 0, costIncTax = 0;
        LocalDateTime at = start;
        for (JSONObject[] pick : combination) {
            String operatorId = pick[1].getString("OperatorID");
            LocalDateTime end = at.plusMinutes(length(pick[1]));
            if (!free(operatorId, at, end, null)) return null;
            slots.put(new JSONObject().put("CostIncTax", pick[1].getDouble("CostIncTax")).put("ServiceID", pick[0].getString("ServiceID"))
                    .put("Duration", length(pick[1])).put("OperatorID", operatorId).put("ServiceName", pick[0].getString("ServiceName"))
                    .put("OperatorName", operatorName(loc, operatorId)).put("StartTime", STAMP.format(at)).put("MoreAvailable", false)
                    .put("EndTime", STAMP.format(end)).put("LocationID", String.valueOf(loc.getInt("LocationID")))
                    .put("Cost", cost(pick[1])).put("ServiceCategories", pick[0].getJSONArray("Categories")));
            cost += cost(pick[1]);
            costIncTax += pick[1].getDouble("CostIncTax");
            at = end;
        }
        return new JSONObject().put("Cost", round2(cost)).put("CostIncTax", round2(costIncTax))
                .put("Duration", (int) Duration.between(start, at).toMinutes()).put("StartTime", STAMP.format(start))
                .put("EndTime", STAMP.format(at)).put("AppointmentList", slots);
    }

    /** Whether the operator has no booking (stored, or among the extra appointments) overlapping from..to. */
    private boolean free(String operatorId, LocalDateTime from, LocalDateTime to, JSONArray extra) throws JSONException {
        List<JSONObject> appointments = new ArrayList<>();
        for (JSONObject booking : list("Bookings")) appointments.addAll(list(booking, "Appointments"));
        for (int i = 0; extra != null && i < extra.length(); i++) appointments.add(extra.getJSONObject(i));
        for (JSONObject appointment : appointments)
            if (appointment.getString("OperatorID").equals(operatorId)
                    && LocalDateTime.parse(appointment.getString("StartTime")).isBefore(to)
                    && from.isBefore(LocalDateTime.parse(appointment.getString("EndTime")))) return false;
        return true;
    }

    /**
     * The time codes as start-time windows in minutes of the day: morning before 12:00, lunchtime 12:00-14:00,
     * afternoon 12:00-17:00, evening from 17:00. "now" (the app's default) or no known code: null, any time
     * (options are never in the past anyway).
     */
    private static List<int[]> windows(Set<String> times) {
        List<int[]> windows = new ArrayList<>();
        for (String time : times) {
            switch (time) {
                case "now": return null;
                case "morning": windows.add(new int[] {0, 12 * 60}); break;
                case "lunchtime": windows.add(new int[] {12 * 60, 14 * 60}); break;
                case "afternoon": windows.add(new int[] {12 * 60, 17 * 60}); break;
                case "evening": windows.add(new int[] {17 * 60, 24 * 60}); break;
                default: break;
            }
        }
        return windows.isEmpty() ? null : windows;
    }

    private static boolean inWindows(LocalTime time, List<int[]> windows) {
        if (windows == null) return true;
        for (int[] window : windows)
            if (minuteOfDay(time) >= window[0] && minuteOfDay(time) < window[1]) return true;
        return false;
    }

    // ---- bookings and payments

    /** Books the slots (each still free), paid by the user's card x, a deposit on it, or at the salon (x "1"). */
    private JSONObject book(JSONObject user, String payment, String deposit, JSONObject body) throws JSONException, Fail {
        JSONArray slots = body.optJSONArray("AppointmentList");
        if (slots == null || slots.length() == 0) throw invalid("There is nothing to book");
        JSONObject loc = location(slots.getJSONObject(0).optString("LocationID"));
        JSONArray appointments = new JSONArray();
        double cost = 0, costIncTax = 0;
        int appointmentId = 0;
        for (JSONObject booking : list("Bookings"))
            for (JSONObject appointment : list(booking, "Appointments")) appointmentId = Math.max(appointmentId, appointment.getInt("ID"));
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            JSONObject service = service(loc, slot.optString("ServiceID")), option = null;
            for (JSONObject o : list(service, "OperatorOptions"))
                if (o.getString("OperatorID").equals(slot.optString("OperatorID"))) option = o;
            if (option == null) throw invalid("The chosen operator does not offer " + service.getString("ServiceName"));
            LocalDateTime start;
            try {
                start = LocalDateTime.parse(slot.optString("StartTime"));
            } catch (RuntimeException e) {
                throw invalid("The appointment time is not valid");
            }
            LocalDateTime end = start.plusMinutes(length(option));
            JSONObject hours = hours(loc, start.toLocalDate());
            boolean inHours = hours != null && !hours.getBoolean("Closed") && !start.toLocalTime().isBefore(LocalTime.parse(hours.getString("OpenTime")))
                    && end.toLocalDate().equals(start.toLocalDate()) && !end.toLocalTime().isAfter(LocalTime.parse(hours.getString("CloseTime")));
            if (!start.isAfter(LocalDateTime.now()) || !inHours || !free(option.getString("OperatorID"), start, end, appointments))
                throw new Fail("SlotTaken", "Sorry, " + service.getString("ServiceName") + " with " + operatorName(loc, option.getString("OperatorID"))
                        + " at " + STAMP.format(start).replace('T', ' ') + " can no longer be booked. Please choose another option.");
            appointments.put(new JSONObject().put("ID", ++appointmentId).put("ServiceID", service.getString("ServiceID"))
                    .put("OperatorID", option.getString("OperatorID")).put("StartTime", STAMP.format(start)).put("EndTime", STAMP.format(end))
                    .put("Duration", length(option)).put("Cost", cost(option)).put("CostIncTax", option.getDouble("CostIncTax")));
            cost += cost(option);
            costIncTax += option.getDouble("CostIncTax");
        }

        String mode = loc.getString("PaymentMode"), type, status, card = "", cardType = "", charge = "";
        double charged = round2(costIncTax);
        if (mode.equals("1") && payment.equals("1")) {
            type = "salon";
            status = "Pay at salon";
        } else {
            JSONObject saved = null;
            for (JSONObject c : owned("PaymentOptions", user))
                if (String.valueOf(c.getInt("ID")).equals(payment)) saved = c;
            if (saved == null) throw new Fail("PaymentFailed", "The payment method was not found");
            if (deposit != null && !deposit.isEmpty()) {
                double amount;
                try {
                    amount = Double.parseDouble(deposit);
                } catch (NumberFormatException e) {
                    throw invalid("The deposit amount is not valid");
                }
                charged = round2(amount);
                type = "deposit";
                status = "Deposit paid";
            } else {
                type = "card";
                status = "Paid";
            }
            card = "**** " + saved.getString("CardLast4");
            cardType = saved.optString("CardBrand", "Card");
            charge = "ch_" + code("0123456789abcdef", 16);
        }
        int transactionId = nextId("Transactions");
        JSONObject first = appointments.getJSONObject(0);
        JSONObject transaction = new JSONObject().put("Cost", charged).put("CreateDate", now()).put("Currency", loc.getString("Currency"))
                .put("CurrencyCode", loc.getString("CurrencyCode")).put("ErrorMessage", "").put("ID", transactionId)
                .put("IsCaptured", !type.equals("salon")).put("LocationID", loc.getInt("LocationID"))
                .put("OperatorID", Integer.parseInt(first.getString("OperatorID"))).put("PaymentTransactionID", charge)
                .put("PaymentType", type).put("Reference", String.format("SLK-%06d", transactionId))
                .put("ServiceID", Integer.parseInt(first.getString("ServiceID"))).put("Status", status).put("Success", true)
                .put("UserID", user.getInt("ID")).put("cc_num", card).put("cc_type", cardType);
        JSONObject booking = new JSONObject().put("ID", nextId("Bookings")).put("TransactionID", transactionId).put("UserID", user.getInt("ID"))
                .put("LocationID", loc.getInt("LocationID")).put("Cost", round2(cost)).put("CostIncTax", round2(costIncTax)).put("Appointments", appointments);
        data.getJSONArray("Transactions").put(transaction);
        data.getJSONArray("Bookings").put(booking);
        return bookingReply(transaction, booking);
    }

    private JSONObject bookingReply(JSONObject transaction, JSONObject booking) throws JSONException, Fail {
        return ok().put("Transaction", transaction).put("Timeslot", timeslot(booking)).put("Appointments", appointmentsJson(booking));
    }

    private static JSONObject timeslot(JSONObject booking) throws JSONException {
        JSONArray appointments = booking.getJSONArray("Appointments");
        String start = appointments.getJSONObject(0).getString("StartTime"), end = appointments.getJSONObject(appointments.length() - 1).getString("EndTime");
        return new JSONObject().put("StartTime", start).put("EndTime", end)
                .put("Duration", (int) Duration.between(LocalDateTime.parse(start), LocalDateTime.parse(end)).toMinutes())
                .put("CostIncTax", booking.getDouble("CostIncTax")).put("Cost", booking.getDouble("Cost"));
    }

    /** The appointments as the app's Appointment reads them: Label (service), Detail (operator), LocationName, LocationID. */
    private JSONArray appointmentsJson(JSONObject booking) throws JSONException, Fail {
        JSONObject loc = location(String.valueOf(booking.getInt("LocationID")));
        JSONArray json = new JSONArray();
        for (JSONObject appointment : list(booking, "Appointments"))
            json.put(new JSONObject().put("ID", appointment.getInt("ID"))
                    .put("Label", service(loc, appointment.getString("ServiceID")).getString("ServiceName"))
                    .put("Detail", operatorName(loc, appointment.getString("OperatorID")))
                    .put("LocationName", loc.getString("CompanyName")).put("LocationID", String.valueOf(loc.getInt("LocationID")))
                    .put("ServiceID", appointment.getString("ServiceID")).put("OperatorID", appointment.getString("OperatorID"))
                    .put("StartTime", appointment.getString("StartTime")).put("EndTime", appointment.getString("EndTime")));
        return json;
    }

    private JSONObject transactions(JSONObject user) throws JSONException {
        List<JSONObject> transactions = owned("Transactions", user);
        transactions.sort(Comparator.comparingInt((JSONObject t) -> t.optInt("ID")).reversed());
        return ok().put("Transactions", new JSONArray(transactions));
    }

    private JSONObject transaction(JSONObject user, String id) throws JSONException, Fail {
        for (JSONObject transaction : owned("Transactions", user))
            if (String.valueOf(transaction.getInt("ID")).equals(id))
                for (JSONObject booking : list("Bookings"))
                    if (booking.getInt("TransactionID") == transaction.getInt("ID")) return bookingReply(transaction, booking);
        throw new Fail("NotFound", "The transaction was not found");
    }

    private JSONObject multiAppointments(JSONObject user) throws JSONException, Fail {
        List<JSONObject> bookings = owned("Bookings", user);
        bookings.sort(Comparator.comparing((JSONObject b) -> b.optJSONArray("Appointments").optJSONObject(0).optString("StartTime")));
        JSONArray json = new JSONArray();
        for (JSONObject booking : bookings) {
            JSONObject slot = timeslot(booking);
            json.put(new JSONObject().put("StartTime", slot.getString("StartTime")).put("EndTime", slot.getString("EndTime"))
                    .put("Duration", slot.getInt("Duration")).put("TransactionID", String.valueOf(booking.getInt("TransactionID")))
                    .put("Appointments", appointmentsJson(booking)));
        }
        return ok().put("MultiAppointments", json);
    }

    /**
     * Saves the card of a Stripe token. The Stripe stand-in's token id is "tok_" followed by the base64url JSON of the
     * card: {"brand","last4","exp_month","exp_year","name"}; the real server reads the same from Stripe.
     */
    private JSONObject addCard(JSONObject user, Map<String, String> q) throws JSONException, Fail {
        if (!q.getOrDefault("type", "").equals("stripe")) throw invalid("Unknown payment type: " + q.getOrDefault("type", ""));
        String token = q.getOrDefault("token", "");
        JSONObject card;
        try {
            if (!token.startsWith("tok_")) throw new IllegalArgumentException(token);
            card = new JSONObject(new String(Base64.getUrlDecoder().decode(token.substring(4)), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            throw new Fail("PaymentFailed", "The card token is not valid");
        }
        int month = card.optInt("exp_month"), year = card.optInt("exp_year");
        year = year < 100 ? year + 2000 : year;
        if (!card.optString("last4").matches("[0-9]{4}") || month < 1 || month > 12) throw new Fail("PaymentFailed", "The card token is not valid");
        if (YearMonth.of(year, month).isBefore(YearMonth.now())) throw new Fail("PaymentFailed", "The card has expired");
        String brand = card.optString("brand", "Card");
        JSONObject saved = new JSONObject().put("CardDescription", brand + " ending in " + card.getString("last4"))
                .put("CardExpiry", String.format("%02d/%02d", month, year % 100)).put("CardLast4", card.getString("last4"))
                .put("CardName", card.optString("name")).put("ID", ++lastCardId).put("PaymentType", "stripe")
                .put("UserID", user.getInt("ID")).put("CardBrand", brand);
        data.getJSONArray("PaymentOptions").put(saved);
        return ok().put("PaymentOption", saved);
    }

    private JSONObject deleteCard(JSONObject user, String id) throws JSONException, Fail {
        JSONArray cards = data.getJSONArray("PaymentOptions");
        for (int i = 0; i < cards.length(); i++)
            if (cards.getJSONObject(i).getInt("UserID") == user.getInt("ID") && String.valueOf(cards.getJSONObject(i).getInt("ID")).equals(id)) {
                cards.remove(i);
                return ok();
            }
        throw new Fail("NotFound", "The payment method was not found");
    }

    // ---- helpers

    private JSONObject service(JSONObject loc, String id) throws JSONException, Fail {
        for (JSONObject service : list(loc, "Services"))
            if (service.getString("ServiceID").equals(id)) return service;
        throw invalid("The service was not found at " + loc.getString("CompanyName"));
    }

    private static String operatorName(JSONObject loc, String id) throws JSONException {
        for (JSONObject operator : list(loc, "Operators"))
            if (operator.getString("OperatorID").equals(id)) return operator.getString("OperatorName");
        return "";
    }

    private static JSONObject hours(JSONObject loc, LocalDate day) throws JSONException {
        for (JSONObject hours : list(loc, "OpeningHours"))
            if (hours.getString("Day").equals(DAYS[day.getDayOfWeek().getValue() - 1])) return hours;
        return null;
    }

    /** Minutes the operator is busy for an option: its duration plus any processing time. */
    private static int length(JSONObject option) throws JSONException {
        return option.getInt("Duration") + option.optInt("ProcessingDuration", 0);
    }

    /** The price before tax, from the price with tax and the data's TaxRate. */
    private double cost(JSONObject option) throws JSONException {
        return round2(option.getDouble("CostIncTax") / (1 + data.getDouble("TaxRate")));
    }

    private static double distance(JSONObject loc, double lat, double lng) {
        double dLat = Math.toRadians(loc.optDouble("Latitude") - lat), dLng = Math.toRadians(loc.optDouble("Longitude") - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(loc.optDouble("Latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static LocalDate day(String date) throws Fail {
        if (date.isEmpty() || date.equals("today")) return LocalDate.now();
        if (date.equals("tomorrow")) return LocalDate.now().plusDays(1);
        try {
            return LocalDate.parse(date);
        } catch (RuntimeException e) {
            throw invalid("The date is not valid: " + date);
        }
    }

    private List<JSONObject> list(String name) throws JSONException {
        return list(data, name);
    }

    private static List<JSONObject> list(JSONObject owner, String name) throws JSONException {
        JSONArray array = owner.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private List<JSONObject> owned(String name, JSONObject user) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : list(name))
            if (item.getInt("UserID") == user.getInt("ID")) items.add(item);
        return items;
    }

    private int nextId(String name) throws JSONException {
        int id = 0;
        for (JSONObject item : list(name)) id = Math.max(id, item.getInt("ID"));
        return id + 1;
    }

    private void send(String to, String text) {
        outbox.add(new String[] {to, text});
    }

    private String code(String alphabet, int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return code.toString();
    }

    private static Fail invalid(String message) {
        return new Fail("ValidationError", message);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Success", true);
    }

    private static String now() {
        return STAMP.format(LocalDateTime.now());
    }

    private static int minuteOfDay(LocalTime time) {
        return time.getHour() * 60 + time.getMinute();
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static int intOf(String value, int fallback) {
        try {
            return value == null || value.isEmpty() ? fallback : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double number(Map<String, String> q, String name) throws Fail {
        try {
            return Double.parseDouble(q.getOrDefault(name, ""));
        } catch (NumberFormatException e) {
            throw invalid("The " + name + " is missing or not a number");
        }
    }

    private static Set<String> csv(String value) {
        Set<String> items = new LinkedHashSet<>();
        for (String item : value.split(","))
            if (!item.trim().isEmpty()) items.add(item.trim());
        return items;
    }

    /** Parses a query leniently: empty parts (a leading "&", "&&") are skipped. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Escapes non-ASCII characters, so the reply reads the same whatever charset the client decodes it with. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return out.toString();
    }
}
