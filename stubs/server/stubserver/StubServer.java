/*
 * Stand-in for the app's web server, which can't be had here: a small working replacement, written
 * from the app's requests, that keeps its own store in memory (users, sessions, restaurants, foods,
 * drinks, ingredients, diets, ratings, follows and prohibitions), starting from stubs/server/data.json.
 * Run it with the README's command; tests start it in-process on a free loopback port.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers HTTP requests under /api/ on the loopback address. handle is synchronized, so only one
 * exchange at a time touches the in-memory tables. It passes each exchange to route, which decodes
 * the path, query and urlencoded body. route lets signup, login and logout through without a
 * session, serves the GET views to anyone, and requires a session for everything else. Handlers
 * read and change the shared lists, maps and sets directly, and an HttpError thrown anywhere
 * becomes the reply's status and JSON-string message. A client logs in first, then sends the
 * sessionid cookie and, on any non-GET request, the X-CSRFToken header.
 */
public class StubServer {

    /**
     * Resolved against the working directory, so start must run from the folder that holds stubs/.
     */
    public static final String DATA_FILE = "stubs/server/data.json";
    /**
     * Form field and rating key used only for food and drink ratings; restaurant ratings carry
     * accessibility and diet instead.
     */
    private static final String PORTION_SIZE = "rating_portion_size";
    /**
     * Fourteen days in seconds, 14 × 24 × 3600 = 1,209,600, sent as Max-Age on both login cookies.
     */
    private static final int SESSION_AGE = 14 * 24 * 3600;

    private final HttpServer http;
    /**
     * The row objects are kept and changed in place. List order is the order in which every view
     * lists them.
     */
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> restaurants = new ArrayList<>();
    private final List<JSONObject> foods = new ArrayList<>();
    private final List<JSONObject> drinks = new ArrayList<>();
    /**
     * Ingredient name to whether it has alcohol. Insertion order is kept, and the ingredient and
     * profile views list ingredients in that order.
     */
    private final Map<String, Boolean> ingredients = new LinkedHashMap<>();
    private final List<JSONObject> diets = new ArrayList<>();
    /** Every rating, of a restaurant, a food or a drink: "kind" and "target" say which. */
    private final List<JSONObject> ratings = new ArrayList<>();
    /** "userId:dietId" and "userId:ingredientName". */
    private final Set<String> follows = new HashSet<>();
    /**
     * Lookups use the exact, case-sensitive ingredient name after the user id and a colon.
     */
    private final Set<String> prohibits = new HashSet<>();
    /** Session id to user id, and to the session's CSRF token. */
    private final Map<String, Integer> sessions = new HashMap<>();
    /**
     * Keyed by the same session id as sessions. login and logout add and remove both together, so
     * sessionUser can read a known session's token without a null check.
     */
    private final Map<String, String> csrfTokens = new HashMap<>();

    /**
     * Rows from the data file are added as they are, so ids may have gaps; nextId copes by taking
     * the maximum. A missing array or field throws JSONException before any socket is bound.
     */
    private StubServer(int port, JSONObject data) throws IOException, JSONException {
        for (String table : new String[]{"users", "restaurants", "foods", "drinks", "diets"}) {
            JSONArray rows = data.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++)
                table(table).add(rows.getJSONObject(i));
        }
        JSONArray ingredientRows = data.getJSONArray("ingredients");
        for (int i = 0; i < ingredientRows.length(); i++)
            ingredients.put(ingredientRows.getJSONObject(i).getString("ingredient_name"),
                    ingredientRows.getJSONObject(i).getBoolean("ingredient_has_alcohol"));
        // Backlog 0 lets the system pick its default. With port 0 the system chooses the port, and
        // address() reads it back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path the server answers starts with /api/, which route strips before matching.
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts a server on the loopback address with the data file's store; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException, JSONException {
        // The whole data file is read at once and decoded as UTF-8 before parsing.
        return new StubServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws Exception {
        // The first argument, if given, must be a whole number, or parseInt throws and nothing
        // starts.
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stub server listening on " + server.address()
                + " (give the app this address when it asks for the server)");
    }

    /** host:port, as the app's server address setting takes it. */
    public String address() {
        return http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        // Delay 0 stops at once, without waiting for exchanges in progress.
        http.stop(0);
    }

    /**
     * Any name other than the four listed maps to diets. The constructor passes "diets" and relies
     * on that default.
     */
    private List<JSONObject> table(String name) {
        switch (name) {
            case "users": return users;
            case "restaurants": return restaurants;
            case "foods": return foods;
            case "drinks": return drinks;
            default: return diets;
        }
    }

    /** A reply: status and JSON text. */
    private static final class Reply {
        /**
         * Carries the status that handle sends with the body.
         */
        final int status;
        final String body;

        /**
         * A String body is kept as it is, so callers hand in ready JSON text such as "{}". A
         * JSONObject or JSONArray is serialised here.
         */
        Reply(int status, Object body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    /**
     * Thrown by any handler to end the request with this status and the message as the body.
     */
    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Synchronized so that no two exchanges change the unsynchronized lists and maps at the same
     * time.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (HttpError e) {
            // The message goes out as a JSON string, for example status 404 with body "Not found."
            // in quotes.
            reply = new Reply(e.status, JSONObject.quote(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(400, "{\"detail\": \"bad request\"}");
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact length is known, so the response is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        // Decoding happens before matching, so "/api/ingredients/prohibit/Sea%20salt/" becomes
        // "ingredients/prohibit/Sea salt/". URLDecoder also turns '+' into a space.
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring("/api/".length());
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        // The body is read and parsed as a form for every method, GET included; an empty body
        // gives an empty map.
        Map<String, String> form = parseForm(readBody(exchange));
        Matcher m;
        // The account routes come before sessionUser, so they need neither a session nor a CSRF
        // token.
        if (method.equals("POST") && path.equals("signup/")) return signUp(form);
        if (method.equals("POST") && path.equals("login/")) return login(exchange, form);
        if (method.equals("POST") && path.equals("logout/")) return logout(exchange);
        // Null when logged out. The GET views below accept that, and only the per-user marks in
        // the ingredient and diet views depend on it.
        Integer user = sessionUser(exchange, method);
        if (method.equals("GET")) {
            if (path.equals("restaurants/")) return new Reply(200, restaurantList(query));
            if ((m = match("restaurants/userview/(\\d+)/", path)) != null) return new Reply(200, restaurantView(id(m)));
            if ((m = match("(food|drink)s/userview/(\\d+)/", path)) != null) return new Reply(200, itemView(m.group(1), Integer.parseInt(m.group(2))));
            // With a null user the lookup key starts "null:", which toggle never stores, so
            // prohibits comes back empty.
            if (path.equals("ingredients/userview/")) return new Reply(200, ingredientsView(user));
            if (path.equals("diets/userview/")) return new Reply(200, dietsView(user));
            if ((m = match("profile/userview/(\\d+)/", path)) != null) return new Reply(200, profileView(id(m)));
        }
        // Unknown GET paths also reach this point, so a logged-out client gets 401 for them and a
        // logged-in one gets 404.
        if (user == null)
            throw new HttpError(401, "Authentication credentials were not provided.");
        if (method.equals("POST")) {
            if (path.equals("restaurants/")) return addRestaurant(user, form);
            if (path.equals("restaurants/rate/")) return rate(user, "restaurant", form);
            // match needs the whole path, so "foods/" does not swallow "foods/rate/" or
            // "foods/ingredients/".
            if ((m = match("(food|drink)s/", path)) != null) return addItem(m.group(1), form);
            if ((m = match("(food|drink)s/ingredients/", path)) != null) return addIngredientToItem(m.group(1), form);
            if ((m = match("(food|drink)s/rate/", path)) != null) return rate(user, m.group(1), form);
            if (path.equals("ingredients/")) return addIngredient(form);
            if (path.equals("diets/")) return addDiet(form);
        }
        if (method.equals("PATCH")) {
            // The captured kind also names the flag, so "diet" sets diet_is_approved.
            if ((m = match("(food|drink|diet)s/accept/(\\d+)/", path)) != null) return accept(user, m.group(1), Integer.parseInt(m.group(2)));
            // An unknown ingredient gives 404 before the pair is toggled.
            if ((m = match("ingredients/prohibit/(.+)/", path)) != null) return toggle(prohibits, user + ":" + existingIngredient(m.group(1)));
            // find gives 404 for an unknown diet; otherwise the key uses the stored diet_id.
            if ((m = match("diets/follow/(\\d+)/", path)) != null) return toggle(follows, user + ":" + find(diets, "diet", id(m)).getInt("diet_id"));
        }
        throw new HttpError(404, "Not found.");
    }

    /**
     * Compiles the pattern on every call and returns null unless the entire path matches.
     */
    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /**
     * Group 1 must hold digits. A value past the int range throws and ends as a 400.
     */
    private static int id(Matcher m) {
        return Integer.parseInt(m.group(1));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            // Loops until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Splits on '&', then at the first '='. A name without '=' maps to "", and a repeated name
     * keeps its last value: "a=1&b&a=2" gives {a=2, b=}.
     */
    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty())
            return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /**
     * Whitespace-only counts as missing. The value is returned trimmed, and the error reads, for
     * example, "username: this field is required.".
     */
    private static String required(Map<String, String> form, String name) throws HttpError {
        String value = form.get(name);
        if (value == null || value.trim().isEmpty())
            throw new HttpError(400, name + ": this field is required.");
        return value.trim();
    }

    /** The form's value, or JSON null when it is missing or empty. */
    private static Object optional(Map<String, String> form, String name) {
        // JSONObject.NULL makes the key appear as null in replies instead of being left out.
        String value = form.get(name);
        return value == null || value.trim().isEmpty() ? JSONObject.NULL : value.trim();
    }

    /**
     * Looks across every Cookie header and returns the first match. Splitting at the first '='
     * keeps any '=' inside the value.
     */
    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name))
                    return pair[1];
            }
        }
        return null;
    }

    /** The session's user, or null; a change sent in a session must carry its CSRF token. */
    private Integer sessionUser(HttpExchange exchange, String method) throws HttpError {
        // A missing or unknown sessionid is treated as logged out, not as an error.
        String session = cookie(exchange, "sessionid");
        Integer user = session == null ? null : sessions.get(session);
        // A missing header compares as null and fails, giving 403. GET requests are never checked.
        if (user != null && !method.equals("GET")
                && !csrfTokens.get(session).equals(exchange.getRequestHeaders().getFirst("X-CSRFToken")))
            throw new HttpError(403, "CSRF token missing or incorrect.");
        return user;
    }

    /**
     * Linear scan on prefix plus "_id". For prefix "diet" and id 7 it reads diet_id, and on a miss
     * answers 404 with "diet 7 not found.".
     */
    private JSONObject find(List<JSONObject> rows, String prefix, int id) throws Exception {
        for (JSONObject row : rows) {
            if (row.getInt(prefix + "_id") == id)
                return row;
        }
        throw new HttpError(404, prefix + " " + id + " not found.");
    }

    /**
     * One past the largest id: no rows gives 1, and ids 1, 2, 5 give 6.
     */
    private static int nextId(List<JSONObject> rows, String prefix) throws JSONException {
        int max = 0;
        for (JSONObject row : rows)
            max = Math.max(max, row.getInt(prefix + "_id"));
        return max + 1;
    }

    private JSONObject user(int id) throws Exception {
        return find(users, "user", id);
    }

    /**
     * The lookup is exact and case-sensitive. A miss gives 404.
     */
    private String existingIngredient(String name) throws HttpError {
        if (!ingredients.containsKey(name))
            throw new HttpError(404, "ingredient " + name + " not found.");
        return name;
    }

    // Accounts

    private Reply signUp(Map<String, String> form) throws Exception {
        // The username is trimmed before the exact, case-sensitive duplicate check.
        String username = required(form, "username");
        for (JSONObject user : users) {
            if (user.getString("username").equals(username))
                throw new HttpError(400, "A user with that username already exists.");
        }
        // A missing or blank age is stored as -1. Non-numeric text throws and ends as a 400.
        String age = form.get("age");
        // New accounts are always "user". Only rows from the data file can be moderators, which
        // accept requires.
        JSONObject user = new JSONObject()
                .put("user_id", nextId(users, "user"))
                .put("username", username)
                .put("password", required(form, "password"))
                .put("email", optional(form, "email"))
                .put("age", age == null || age.trim().isEmpty() ? -1 : Integer.parseInt(age.trim()))
                .put("user_type", "user");
        users.add(user);
        // The reply holds only the id and username.
        return new Reply(201, new JSONObject().put("user_id", user.getInt("user_id")).put("username", username));
    }

    private Reply login(HttpExchange exchange, Map<String, String> form) throws Exception {
        for (JSONObject user : users) {
            // Missing fields give null, which equals no stored string, so the request falls
            // through to the 400 below.
            if (user.getString("username").equals(form.get("username")) && user.getString("password").equals(form.get("password"))) {
                // Each login opens a new session and token, 32 hex characters each; the user's
                // earlier sessions stay valid.
                String session = UUID.randomUUID().toString().replace("-", "");
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, user.getInt("user_id"));
                csrfTokens.put(session, token);
                // The session cookie is HttpOnly, but the csrftoken cookie is not, so the client
                // can read the token and echo it in X-CSRFToken.
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Max-Age=" + SESSION_AGE + "; Path=/; HttpOnly");
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token + "; Max-Age=" + SESSION_AGE + "; Path=/");
                return new Reply(200, new JSONObject().put("user_id", user.getInt("user_id"))
                        .put("username", user.getString("username")).put("user_type", user.getString("user_type")));
            }
        }
        throw new HttpError(400, "Unable to log in with provided credentials.");
    }

    /**
     * Works with or without a session and is not CSRF-checked. Only the sessionid cookie is
     * expired; csrftoken stays but matches no session.
     */
    private Reply logout(HttpExchange exchange) {
        String session = cookie(exchange, "sessionid");
        if (session != null) {
            sessions.remove(session);
            csrfTokens.remove(session);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=; Max-Age=0; Path=/");
        return new Reply(200, "{}");
    }

    // Restaurants

    private JSONArray restaurantList(Map<String, String> query) throws Exception {
        // Each filter applies only when its query key is present, and every filter present must
        // pass.
        JSONArray list = new JSONArray();
        String types = query.get("filter_restaurant_type");
        String radius = query.get("filter_restaurant_radius");
        String calories = query.get("filter_restaurant_calories");
        for (JSONObject restaurant : restaurants) {
            // A comma list such as "Vegan, thai" matches category "thai". Items are trimmed and
            // compared ignoring case.
            if (types != null && !containsIgnoreCase(types.split(","), restaurant.getString("restaurant_category")))
                continue;
            // The radius filter also needs latitude and longitude. If one is missing,
            // parseDouble(null) throws and the request ends as a 400.
            if (radius != null && distanceKm(restaurant, Double.parseDouble(query.get("filter_restaurant_latitude")),
                    Double.parseDouble(query.get("filter_restaurant_longitude"))) > Double.parseDouble(radius))
                continue;
            // Keeps a restaurant if at least one of its foods has known calories at or under the
            // limit.
            if (calories != null && !servesFoodWithin(restaurant.getInt("restaurant_id"), Integer.parseInt(calories)))
                continue;
            list.put(restaurantInfo(restaurant));
        }
        return list;
    }

    /**
     * Only the candidates are trimmed, not the value they are compared with.
     */
    private static boolean containsIgnoreCase(String[] values, String value) {
        for (String candidate : values) {
            if (candidate.trim().equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    /** Great-circle distance on a sphere of the earth's mean radius. */
    static double distanceKm(JSONObject restaurant, double latitude, double longitude) throws JSONException {
        // Haversine. Restaurant one degree north at the same longitude: dLat = 0.017453 rad, the
        // result is 6371 × 0.017453 ≈ 111.2 km.
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(restaurant.getDouble("restaurant_latitude"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(restaurant.getDouble("restaurant_longitude") - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private boolean servesFoodWithin(int restaurantId, int maxCalories) throws JSONException {
        for (JSONObject food : foods) {
            // Foods with null calories never match, and addItem always stores null, so only foods
            // from the data file can pass.
            if (food.getInt("restaurant") == restaurantId && !food.isNull("food_calories") && food.getInt("food_calories") <= maxCalories)
                return true;
        }
        return false;
    }

    private static JSONObject restaurantInfo(JSONObject restaurant) throws JSONException {
        // Copies through JSON text, so removing owner leaves the stored row intact.
        JSONObject info = new JSONObject(restaurant.toString());
        info.remove("owner");
        return info;
    }

    /**
     * Needs a session. The caller becomes the owner, which profileView lists, and replies strip.
     */
    private Reply addRestaurant(int user, Map<String, String> form) throws Exception {
        JSONObject restaurant = new JSONObject()
                .put("restaurant_id", nextId(restaurants, "restaurant"))
                .put("restaurant_name", required(form, "restaurant_name"))
                .put("restaurant_category", required(form, "restaurant_category").toLowerCase())
                .put("restaurant_longitude", Double.parseDouble(required(form, "restaurant_longitude")))
                .put("restaurant_latitude", Double.parseDouble(required(form, "restaurant_latitude")))
                .put("restaurant_opening", optional(form, "restaurant_opening"))
                .put("restaurant_closing", optional(form, "restaurant_closing"))
                .put("restaurant_is_approved", false)
                .put("owner", user);
        restaurants.add(restaurant);
        return new Reply(201, restaurantInfo(restaurant));
    }

    /**
     * An unknown id gives 404.
     */
    private JSONObject restaurantView(int id) throws Exception {
        JSONObject restaurant = find(restaurants, "restaurant", id);
        List<JSONObject> restaurantRatings = ratingsOf("restaurant", id);
        Map<String, List<JSONObject>> perDiet = new LinkedHashMap<>();
        // Only ratings with a diet join a group, keyed by diet name in first-seen order. Grades 4
        // and 2 for Vegan and 5 with no diet give a Vegan average of 3.0 and an overall average of
        // 11/3 ≈ 3.67.
        for (JSONObject rating : restaurantRatings) {
            if (!rating.isNull("diet_name"))
                perDiet.computeIfAbsent(rating.getString("diet_name"), name -> new ArrayList<>()).add(rating);
        }
        JSONArray avgRatingPerDiet = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> diet : perDiet.entrySet())
            avgRatingPerDiet.put(new JSONObject().put("diet_name", diet.getKey()).put("average_rating", average(diet.getValue())));
        return new JSONObject()
                .put("restaurantInfo", restaurantInfo(restaurant))
                .put("averageRating", new JSONObject().put("rating_grade__avg", average(restaurantRatings)))
                .put("avgRatingPerDiet", avgRatingPerDiet)
                .put("foods", itemSummaries("food", id))
                .put("drinks", itemSummaries("drink", id))
                .put("ratings", ratingsJson(restaurantRatings));
    }

    private JSONArray itemSummaries(String kind, int restaurantId) throws JSONException {
        JSONArray summaries = new JSONArray();
        // Unapproved items are listed too, with their approval flag.
        for (JSONObject item : kind.equals("food") ? foods : drinks) {
            if (item.getInt("restaurant") == restaurantId)
                summaries.put(new JSONObject().put(kind + "_id", item.getInt(kind + "_id"))
                        .put(kind + "_name", item.getString(kind + "_name"))
                        .put(kind + "_is_approved", item.getBoolean(kind + "_is_approved")));
        }
        return summaries;
    }

    // Ratings

    private List<JSONObject> ratingsOf(String kind, int target) throws JSONException {
        // Matches both kind and target, so food 3 and drink 3 keep separate ratings.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject rating : ratings) {
            if (rating.getString("kind").equals(kind) && rating.getInt("target") == target)
                found.add(rating);
        }
        return found;
    }

    /**
     * An empty list gives JSON null. Otherwise it gives the mean as a double: grades 4 and 5 give
     * 4.5.
     */
    private static Object average(List<JSONObject> ratings) throws JSONException {
        if (ratings.isEmpty())
            return JSONObject.NULL;
        double sum = 0;
        for (JSONObject rating : ratings)
            sum += rating.getInt("rating_grade");
        return sum / ratings.size();
    }

    /**
     * Copies each rating, drops the internal kind and target, and adds the rater's username.
     */
    private JSONArray ratingsJson(List<JSONObject> list) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject rating : list) {
            JSONObject json = new JSONObject(rating.toString());
            json.remove("kind");
            json.remove("target");
            json.put("username", user(rating.getInt("user_id")).getString("username"));
            array.put(json);
        }
        return array;
    }

    /**
     * The target id comes from the form field named by kind: "restaurant", "food" or "drink".
     */
    private Reply rate(int user, String kind, Map<String, String> form) throws Exception {
        int target = Integer.parseInt(required(form, kind));
        // Called only to check that the target exists, giving 404 if not.
        find(kind.equals("restaurant") ? restaurants : kind.equals("food") ? foods : drinks, kind, target);
        int grade = Integer.parseInt(required(form, "rating_grade"));
        // Only 1 to 5 inclusive is accepted.
        if (grade < 1 || grade > 5)
            throw new HttpError(400, "rating_grade: must be from 1 to 5.");
        JSONObject rating = new JSONObject()
                .put("kind", kind)
                .put("target", target)
                .put("user_id", user)
                .put("rating_grade", grade)
                .put("rating_text", optional(form, "rating_text"))
                .put("rating_date", LocalDate.now().toString());
        // The diet field holds a diet id and is stored as that diet's name. restaurantView groups
        // by this name, and an empty field stores null.
        if (kind.equals("restaurant")) {
            String diet = form.get("diet");
            rating.put("rating_accessibility", optional(form, "rating_accessibility"))
                    .put("diet_name", diet == null || diet.isEmpty() ? JSONObject.NULL
                            : find(diets, "diet", Integer.parseInt(diet)).getString("diet_name"));
        } else {
            rating.put(PORTION_SIZE, optional(form, PORTION_SIZE));
        }
        // Each call appends another rating, even from the same user for the same target, and every
        // one counts in the averages.
        ratings.add(rating);
        return new Reply(201, rating);
    }

    // Foods and drinks

    private JSONObject itemView(String kind, int id) throws Exception {
        // Copies the item without its ingredient names and restaurant id. Those come back below as
        // ingredient objects and restaurantName.
        JSONObject item = find(kind.equals("food") ? foods : drinks, kind, id);
        JSONObject info = new JSONObject(item.toString());
        info.remove("ingredients");
        info.remove("restaurant");
        JSONArray itemIngredients = new JSONArray();
        boolean hasAlcohol = false;
        JSONArray names = item.getJSONArray("ingredients");
        for (int i = 0; i < names.length(); i++) {
            // Becomes true once any ingredient has alcohol. It is computed for foods too, but sent
            // only for drinks.
            hasAlcohol |= ingredients.get(names.getString(i));
            itemIngredients.put(ingredientJson(names.getString(i)));
        }
        List<JSONObject> itemRatings = ratingsOf(kind, id);
        JSONObject view = new JSONObject()
                .put(kind + "Info", info)
                .put("restaurantName", find(restaurants, "restaurant", item.getInt("restaurant")).getString("restaurant_name"))
                .put("averageRating", new JSONObject().put("rating_grade__avg", average(itemRatings)))
                .put("ingredients", itemIngredients)
                .put("ratings", ratingsJson(itemRatings));
        if (kind.equals("drink"))
            view.put("drinkHasAlcohol", hasAlcohol);
        return view;
    }

    private JSONObject ingredientJson(String name) throws JSONException {
        return new JSONObject().put("ingredient_name", name).put("ingredient_has_alcohol", ingredients.get(name));
    }

    /** Adds the named ingredients that the store lacks; returns their names. */
    private JSONArray storeIngredients(String json) throws JSONException {
        // Takes a JSON array of objects, and a missing field gives an empty list. Names are
        // trimmed. A known name keeps its stored flag; a new one takes Boolean.parseBoolean of the
        // given text, so "TRUE" is true.
        JSONArray names = new JSONArray();
        JSONArray list = new JSONArray(json == null ? "[]" : json);
        for (int i = 0; i < list.length(); i++) {
            String name = list.getJSONObject(i).getString("ingredient_name").trim();
            if (!ingredients.containsKey(name))
                ingredients.put(name, Boolean.parseBoolean(list.getJSONObject(i).getString("ingredient_has_alcohol")));
            names.put(name);
        }
        return names;
    }

    /**
     * The restaurant must exist. New items are unapproved, and foods start with null calories.
     */
    private Reply addItem(String kind, Map<String, String> form) throws Exception {
        int restaurant = Integer.parseInt(required(form, "restaurant"));
        find(restaurants, "restaurant", restaurant);
        List<JSONObject> items = kind.equals("food") ? foods : drinks;
        JSONObject item = new JSONObject()
                .put(kind + "_id", nextId(items, kind))
                .put(kind + "_name", required(form, kind + "_name"))
                .put(kind + "_description", optional(form, kind + "_description"))
                .put(kind + "_is_approved", false)
                .put("restaurant", restaurant)
                .put("ingredients", storeIngredients(form.get("ingredients")));
        if (kind.equals("food"))
            item.put("food_calories", JSONObject.NULL);
        items.add(item);
        return new Reply(201, item);
    }

    private Reply addIngredientToItem(String kind, Map<String, String> form) throws Exception {
        JSONObject item = find(kind.equals("food") ? foods : drinks, kind, Integer.parseInt(required(form, kind)));
        // Unlike addItem, this does not create the ingredient; it must already exist, or the reply
        // is 404.
        String name = existingIngredient(required(form, "ingredient_name"));
        JSONArray names = item.getJSONArray("ingredients");
        for (int i = 0; i < names.length(); i++) {
            if (names.getString(i).equals(name))
                throw new HttpError(400, "The item already has this ingredient.");
        }
        // Appends to the stored array, so itemView shows the ingredient afterwards.
        names.put(name);
        return new Reply(201, ingredientJson(name));
    }

    /**
     * Requires user_type "moderator", else 403. The flag is set on the stored row, and the reply
     * carries the whole row.
     */
    private Reply accept(int user, String kind, int id) throws Exception {
        if (!user(user).getString("user_type").equals("moderator"))
            throw new HttpError(403, "Only a moderator may accept.");
        JSONObject row = find(kind.equals("food") ? foods : kind.equals("drink") ? drinks : diets, kind, id);
        row.put(kind + "_is_approved", true);
        return new Reply(200, row);
    }

    // Ingredients, diets, follows and prohibitions

    private JSONObject ingredientsView(Integer user) throws JSONException {
        // Lists every ingredient in store order, plus the caller's prohibited ones.
        JSONArray all = new JSONArray();
        JSONArray prohibited = new JSONArray();
        for (String name : ingredients.keySet()) {
            all.put(ingredientJson(name));
            if (prohibits.contains(user + ":" + name))
                prohibited.put(new JSONObject().put("ingredient_name", name));
        }
        return new JSONObject().put("ingredients", all).put("prohibits", prohibited);
    }

    /**
     * Duplicate names give 400. The check is case-sensitive.
     */
    private Reply addIngredient(Map<String, String> form) throws Exception {
        String name = required(form, "ingredient_name");
        if (ingredients.containsKey(name))
            throw new HttpError(400, "This ingredient already exists.");
        // Only the exact text "True" means alcohol, so "true" stores false. storeIngredients, by
        // contrast, ignores case.
        ingredients.put(name, "True".equals(form.get("ingredient_has_alcohol")));
        return new Reply(201, ingredientJson(name));
    }

    /**
     * Copies each diet without its ingredients. followed lists the ids of the diets the caller
     * follows.
     */
    private JSONObject dietsView(Integer user) throws JSONException {
        JSONArray all = new JSONArray();
        JSONArray followed = new JSONArray();
        for (JSONObject diet : diets) {
            JSONObject json = new JSONObject(diet.toString());
            json.remove("ingredients");
            all.put(json);
            if (follows.contains(user + ":" + diet.getInt("diet_id")))
                followed.put(new JSONObject().put("diet", diet.getInt("diet_id")));
        }
        return new JSONObject().put("diets", all).put("followed", followed);
    }

    /**
     * Any logged-in user may add a diet. It stays unapproved until a moderator accepts it.
     */
    private Reply addDiet(Map<String, String> form) throws Exception {
        JSONObject diet = new JSONObject()
                .put("diet_id", nextId(diets, "diet"))
                .put("diet_name", required(form, "diet_name"))
                .put("diet_description", optional(form, "diet_description"))
                .put("diet_is_approved", false)
                .put("ingredients", storeIngredients(form.get("ingredients")));
        diets.add(diet);
        return new Reply(201, diet);
    }

    private static Reply toggle(Set<String> pairs, String pair) throws JSONException {
        // A new pair is added and reported true. An existing one makes add return false and remove
        // return true, so the result is false. Two calls in a row give true, then false.
        boolean on = pairs.add(pair) || !pairs.remove(pair);
        return new Reply(200, new JSONObject().put("active", on));
    }

    // Profiles

    private JSONObject profileView(int id) throws Exception {
        // Open to anyone and to any id, and 404 for an unknown user. Rows without owner read as
        // -1, so they match no user.
        JSONObject user = user(id);
        JSONArray owns = new JSONArray();
        for (JSONObject restaurant : restaurants) {
            if (restaurant.optInt("owner", -1) == id)
                owns.put(new JSONObject().put("restaurant_id", restaurant.getInt("restaurant_id"))
                        .put("restaurant_name", restaurant.getString("restaurant_name")));
        }
        JSONArray followedDiets = new JSONArray();
        for (JSONObject diet : diets) {
            if (follows.contains(id + ":" + diet.getInt("diet_id")))
                followedDiets.put(new JSONObject().put("diet_id", diet.getInt("diet_id")).put("diet_name", diet.getString("diet_name")));
        }
        JSONArray prohibited = new JSONArray();
        for (String name : ingredients.keySet()) {
            if (prohibits.contains(id + ":" + name))
                prohibited.put(new JSONObject().put("ingredient_name", name));
        }
        Map<String, List<JSONObject>> byKind = new HashMap<>();
        int reviews = 0;
        for (JSONObject rating : ratings) {
            if (rating.getInt("user_id") == id) {
                byKind.computeIfAbsent(rating.getString("kind"), kind -> new ArrayList<>()).add(rating);
                // Counts ratings of every kind together.
                reviews++;
            }
        }
        return new JSONObject()
                .put("userInfo", new JSONObject()
                        .put("owns", owns)
                        .put("diets", followedDiets)
                        .put("ingredients", prohibited)
                        .put("age", user.getInt("age"))
                        .put("reviewsNumber", reviews)
                        .put("username", user.getString("username"))
                        .put("email", user.get("email")))
                .put("foodRatings", ratingsJson(byKind.getOrDefault("food", new ArrayList<>())))
                .put("drinkRatings", ratingsJson(byKind.getOrDefault("drink", new ArrayList<>())))
                .put("restaurantRatings", ratingsJson(byKind.getOrDefault("restaurant", new ArrayList<>())));
    }
}
