/*
 * Data and request handling of the backend stand-in (see Backend): content from the data file,
 * and accounts, user states, answers, discussions, invites, questionnaire states and receipts in
 * memory. All calls come in under the lock of the Store instance.
 */
package com.qualadex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.qualadex.backend.Backend.HttpError;
import static com.qualadex.backend.Backend.Request;
import static com.qualadex.backend.Backend.bool;
import static com.qualadex.backend.Backend.integer;
import static com.qualadex.backend.Backend.number;
import static com.qualadex.backend.Backend.page;
import static com.qualadex.backend.Backend.records;
import static com.qualadex.backend.Backend.string;

final class Store {

    /** Marker key of a created record (answered with 201); removed before sending. */
    static final String CREATED = "__created";
    /** State path of purchase receipts. */
    static final String RECEIPTS = "purchase_receipts";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int MIN_PASSWORD = 6;
    private static final int SESSION_SIZE = 20;

    private final Map<String, List<JsonObject>> content = new LinkedHashMap<>();
    private final long loadedAt = seconds();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, Map<String, List<JsonObject>>> states = new HashMap<>();
    private final List<JsonObject> answers = new ArrayList<>();
    private final Map<Integer, JsonObject> discussions = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> followers = new HashMap<>();
    private final Map<String, Long> views = new HashMap<>();
    private final List<JsonObject> invites = new ArrayList<>();
    private final List<JsonObject> mails = new ArrayList<>();
    private final Map<String, JsonObject> questionnaireStates = new HashMap<>();
    private final Map<Integer, Set<Integer>> grants = new HashMap<>();
    private final Map<Integer, byte[]> avatars = new HashMap<>();
    private final Map<Integer, Long> lastSeen = new HashMap<>();
    private int nextId = 1000;
    private byte[] placeholder;

    Store(JsonObject data) {
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                content.put(entry.getKey(), records(entry.getValue(), entry.getKey()));
            }
        }
        // Sample messages are dated relative to the day the stand-in runs.
        for (JsonObject message : content.getOrDefault("messages", List.of())) {
            if (message.has("sent_days_ago")) {
                message.addProperty("message_sent", Instant.ofEpochSecond(loadedAt - number(message, "sent_days_ago") * 86_400).toString());
                message.remove("sent_days_ago");
            }
        }
    }

    /** Answers one request: a JsonElement, or a byte[] image. */
    Object route(Request r) {
        String first = r.segment(0);
        if (first == null) {
            throw new HttpError(404, "Not found");
        }

        JsonObject user = authenticate(r);
        String method = r.method;
        int size = r.path.size();

        switch (first) {
            case "users":
                if ("POST".equals(method) && size == 1) {
                    return signUp(r);
                }
                return currentUser(r, user);
            case "user":
                return currentUser(r, user);
            case "sessions":
                if ("POST".equals(method)) {
                    return signIn(r);
                } else if ("DELETE".equals(method)) {
                    require(user).addProperty("authentication_token", Backend.randomToken());
                    return new JsonObject();
                }
                break;
            case "passwords":
                if ("POST".equals(method) && size == 1) {
                    return sendResetMail(r);
                } else if ("PUT".equals(method) && size == 1) {
                    return updatePassword(r, require(user));
                } else if ("POST".equals(method) && "change".equals(r.segment(1))) {
                    return changePassword(require(user));
                }
                break;
            case "progress":
                if ("DELETE".equals(method)) {
                    return clearProgress(require(user));
                }
                break;
            case "avatars":
                if ("GET".equals(method) && size == 2) {
                    byte[] image = avatars.get(Integer.parseInt(r.segment(1).replaceAll("\\D", "")));
                    if (image != null) {
                        return image;
                    }
                }
                break;
            case "media":
                if ("GET".equals(method) && size == 2 && r.segment(1).endsWith(".png")) {
                    return placeholderImage();
                } else if ("GET".equals(method) && size == 2 && r.segment(1).endsWith(".mp3")) {
                    return placeholderAudio();
                } else if ("GET".equals(method) && size == 2 && r.segment(1).endsWith(".mp4")) {
                    return placeholderVideo();
                }
                break;
            case "flashcard_meta_data":
                if ("GET".equals(method) && size == 2) {
                    return flashcardMetaData(r.intSegment(1));
                }
                break;
            case "flashcard_session":
                if ("GET".equals(method)) {
                    return flashcardSession(require(user));
                }
                break;
            case "asset_views":
                if ("GET".equals(method)) {
                    return assetViews(r);
                }
                break;
            case "social_proof":
                if ("GET".equals(method)) {
                    return socialProof();
                }
                break;
            case "catalog_page_social_proofs":
                if ("GET".equals(method) && size == 2) {
                    return catalogPageSocialProofs(r.intSegment(1));
                }
                break;
            case "discussions":
                return discussions(r, require(user));
            case "invites":
                if ("POST".equals(method) && size == 1) {
                    return invite(r, require(user));
                }
                break;
            case "questionnaires":
                if ("POST".equals(method) && size == 1) {
                    return nextQuestion(r);
                }
                break;
            case "questionnaire":
                if ("GET".equals(method) && size == 3 && "questionnaire_user_states".equals(r.segment(2))) {
                    return questionnaireUserState(r.intSegment(1), integer(queryObject(r), "hlt_user_id"));
                }
                break;
            case "search":
                if ("GET".equals(method)) {
                    return search(r.query.getOrDefault("query", ""));
                }
                break;
            case "pop":
                if ("GET".equals(method)) {
                    return page(List.of(possibilityOfPassing(require(user))), 1);
                }
                break;
            case RECEIPTS:
                if ("POST".equals(method) && size == 3 && "activate".equals(r.segment(2))) {
                    return activateReceipt(require(user), r.intSegment(1));
                }
                break;
            default:
                break;
        }

        if (content.containsKey(first)) {
            if (!"GET".equals(method)) {
                throw new HttpError(404, "Not found");
            }
            return content(r, first);
        }

        // Anything else is a per-user state path.
        if (size != 1) {
            throw new HttpError(404, "Not found");
        }
        JsonObject owner = require(user);
        if ("GET".equals(method)) {
            List<JsonObject> list = states(owner, first);
            return page(list, list.size());
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            return uploadStates(owner, first, r.jsonBody());
        }
        throw new HttpError(404, "Not found");
    }

    // region Accounts

    /** The user named by the auth headers; null without them, 401 when they do not match. */
    private JsonObject authenticate(Request r) {
        String email = r.header(Backend.HEADER_EMAIL);
        String token = r.header(Backend.HEADER_TOKEN);
        if (email == null || token == null) {
            return null;
        }
        JsonObject user = findUser(email);
        if (user == null || !token.equals(string(user, "authentication_token"))) {
            throw new HttpError(401, "Could not authenticate user");
        }
        lastSeen.put(integer(user, "id"), seconds());
        return user;
    }

    private static JsonObject require(JsonObject user) {
        if (user == null) {
            throw new HttpError(401, "You need to sign in or sign up before continuing.");
        }
        return user;
    }

    private JsonObject findUser(String email) {
        for (JsonObject user : users.values()) {
            if (email.trim().equalsIgnoreCase(string(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    /** The user as the app sees it: without the password fields. */
    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("_password_digest");
        copy.remove("_password_salt");
        return copy;
    }

    private static void setPassword(JsonObject user, String password) {
        if (password == null || password.length() < MIN_PASSWORD) {
            throw new HttpError(422, "Password is too short (minimum is " + MIN_PASSWORD + " characters)");
        }
        String salt = Backend.randomToken();
        user.addProperty("_password_salt", salt);
        user.addProperty("_password_digest", Backend.sha256(salt + password));
    }

    private static boolean checkPassword(JsonObject user, String password) {
        String salt = string(user, "_password_salt");
        return salt != null && password != null && Backend.sha256(salt + password).equals(string(user, "_password_digest"));
    }

    private JsonObject signUp(Request r) {
        JsonObject body = r.json("user");
        String email = string(body, "email");
        if (email == null || email.trim().isEmpty()) {
            throw new HttpError(422, "Email can't be blank");
        }
        email = email.trim().toLowerCase(Locale.US);
        if (!EMAIL.matcher(email).matches()) {
            throw new HttpError(422, "Email is invalid");
        }
        if (findUser(email) != null) {
            throw new HttpError(422, "Email has already been taken");
        }

        JsonObject user = new JsonObject();
        int id = nextId++;
        user.addProperty("id", id);
        user.addProperty("email", email);
        user.addProperty("first_name", string(body, "first_name"));
        user.addProperty("last_name", string(body, "last_name"));
        setPassword(user, string(body, "password"));
        user.addProperty("authentication_token", Backend.randomToken());
        user.addProperty("sign_in_count", 1);
        user.addProperty("created_at", seconds());
        user.addProperty("classification_id", 0);
        user.addProperty("account_type", "email");
        user.addProperty("tester", false);
        user.addProperty("previewer", false);
        user.addProperty("banned_from_discussions", false);
        users.put(id, user);
        lastSeen.put(id, seconds());

        // Every account gets the app's free top-level purchase orders (add-ons and classification
        // orders are granted by questionnaires).
        for (JsonObject order : content.getOrDefault("purchase_orders", List.of())) {
            if (bool(order, "is_free") && isBlank(string(order, "user_classification")) && integer(order, "parent_id") == 0) {
                states(user, RECEIPTS).add(newReceipt(user, order));
            }
        }

        JsonObject answer = publicUser(user);
        answer.addProperty(CREATED, true);
        return answer;
    }

    private JsonObject signIn(Request r) {
        JsonObject body = r.json("user");
        String email = string(body, "email");
        String password = string(body, "password");

        if (email == null && password == null) {
            // Facebook, Google and one-time login tokens cannot be checked by this stand-in.
            throw new HttpError(422, "This sign-in method is not available.");
        }

        JsonObject user = email == null ? null : findUser(email);
        if (user == null || !checkPassword(user, password)) {
            throw new HttpError(422, "Invalid email or password.");
        }

        user.addProperty("sign_in_count", integer(user, "sign_in_count") + 1);
        lastSeen.put(integer(user, "id"), seconds());
        return publicUser(user);
    }

    private JsonObject sendResetMail(Request r) {
        String email = string(r.json("user"), "email");
        JsonObject user = email == null ? null : findUser(email);
        if (user == null) {
            throw new HttpError(422, "Email not found");
        }

        JsonObject mail = new JsonObject();
        mail.addProperty("to", string(user, "email"));
        mail.addProperty("subject", "Reset password instructions");
        mail.addProperty("reset_password_token", Backend.randomToken());
        mail.addProperty("sent_at", seconds());
        mails.add(mail);
        System.out.println("[backend] mail: " + mail);

        JsonObject answer = new JsonObject();
        answer.addProperty("message", "You will receive an email with instructions on how to reset your password in a few minutes.");
        return answer;
    }

    private JsonObject updatePassword(Request r, JsonObject user) {
        JsonObject body = r.json("user");
        String password = string(body, "password");
        String confirmation = string(body, "password_confirmation");
        if (confirmation != null && !confirmation.equals(password)) {
            throw new HttpError(422, "Password confirmation doesn't match Password");
        }
        setPassword(user, password);
        return publicUser(user);
    }

    /** Whether the account can change its password at all (it signs in with one). */
    private JsonObject changePassword(JsonObject user) {
        if (string(user, "_password_digest") == null) {
            throw new HttpError(422, "This account signs in without a password.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "ok");
        return answer;
    }

    private JsonObject clearProgress(JsonObject user) {
        Map<String, List<JsonObject>> userStates = states.get(integer(user, "id"));
        if (userStates != null) {
            for (String path : Backend.PROGRESS_PATHS) {
                userStates.remove(path);
            }
        }
        user.addProperty("last_reset_at", seconds());
        return publicUser(user);
    }

    private Object currentUser(Request r, JsonObject user) {
        JsonObject owner = require(user);
        int id = integer(owner, "id");

        switch (r.method) {
            case "GET":
                return publicUser(owner);
            case "DELETE":
                users.remove(id);
                states.remove(id);
                grants.remove(id);
                followers.values().forEach(set -> set.remove(id));
                discussions.values().removeIf(d -> integer(d, "user_id") == id);
                avatars.remove(id);
                return new JsonObject();
            case "PUT":
                String type = r.header("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    byte[] image = multipartPart(r.body, type, "avatar");
                    if (image == null) {
                        throw new HttpError(400, "Bad request");
                    }
                    if (image.length == 0) {
                        avatars.remove(id);
                        owner.add("avatar_thumb_url", null);
                    } else {
                        avatars.put(id, image);
                        owner.addProperty("avatar_thumb_url", "{base}" + Backend.API + "avatars/" + id + ".png?v=" + nextId++);
                    }
                } else {
                    JsonObject body = r.json("user");
                    for (String key : new String[] {"first_name", "last_name", "phone", "zip_code", "institution", "last_shown_share_message"}) {
                        if (body.has(key)) {
                            owner.add(key, body.get(key));
                        }
                    }
                    if (body.has("classification")) {
                        String classification = string(body, "classification");
                        JsonObject known = find("classifications", "name", classification);
                        owner.addProperty("classification", classification);
                        owner.addProperty("classification_id", known == null ? 0 : integer(known, "id"));
                    }
                }
                return publicUser(owner);
            default:
                throw new HttpError(404, "Not found");
        }
    }

    /** Bytes of the named part of a multipart/form-data body, null when it has none. */
    private static byte[] multipartPart(byte[] body, String contentType, String name) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            return null;
        }
        // ISO-8859-1 maps bytes 1:1 to chars, so binary parts survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\"")) {
                String data = part.substring(split + 4);
                if (data.endsWith("\r\n")) {
                    data = data.substring(0, data.length() - 2);
                }
                return data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** A plain grey PNG that stands in for every image of the sample content. */
    private byte[] placeholderImage() {
        if (placeholder == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0xB0BEC5));
            graphics.fillRect(0, 0, 64, 64);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            placeholder = out.toByteArray();
        }
        return placeholder;
    }

    /** One second of silence as MP3: MPEG-1 Layer III frames (32 kHz, 32 kbit/s, mono) with empty side info. */
    private static byte[] placeholderAudio() {
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xC0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 28; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** One second of silence as MP4: one AAC-LC track (44.1 kHz, mono) of 44 empty frames. */
    private static byte[] placeholderVideo() {
        int frames = 44;
        byte[] silentFrame = {0x01, 0x40, 0x20, 0x07};
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200), "isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        byte[] moov = moov(frames, silentFrame.length, 0);
        moov = moov(frames, silentFrame.length, ftyp.length + moov.length + 8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            data.write(silentFrame, 0, silentFrame.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : new byte[][] {ftyp, moov, box("mdat", data.toByteArray())}) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] moov(int frames, int frameSize, int dataOffset) {
        int duration = frames * 1024 * 1000 / 44100;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] esds = box("esds", ints(0), new byte[] {0x03, 25, 0, 0, 0, 0x04, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x05, 2, 0x12, 0x08, 0x06, 1, 0x02});
        byte[] mp4a = box("mp4a", new byte[6], new byte[] {0, 1}, new byte[8], new byte[] {0, 1, 0, 16}, ints(0, 44100 << 16), esds);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, frames, 1024)),
                box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, frameSize, frames)), box("stco", ints(0, 1, dataOffset)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 44100, frames * 1024, 0x55C40000)),
                box("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.US_ASCII), ints(0, 0, 0), "Sound\0".getBytes(StandardCharsets.US_ASCII)), minf);
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, duration, 0, 0, 0, 0x01000000), ints(matrix), ints(0, 0));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000, 0x01000000, 0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 2));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    /** An ISO base media box: size, type, then the parts. */
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        byte[] size = ints(body.size() + 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(size, 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /** The values as big-endian 32-bit integers. */
    private static byte[] ints(int... values) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    // endregion

    // region Content

    private JsonObject find(String path, String key, String value) {
        for (JsonObject record : content.getOrDefault(path, List.of())) {
            if (value != null && value.equals(string(record, key))) {
                return record;
            }
        }
        return null;
    }

    private static final Set<String> NOT_FILTERS = Set.of("limit", "page", "all", "variant", "query");

    private JsonElement content(Request r, String path) {
        List<JsonObject> all = content.get(path);

        if (r.path.size() == 2) {
            JsonObject record = find(path, "id", r.segment(1));
            if (record == null) {
                throw new HttpError(404, "Not found");
            }
            return record;
        }
        if (r.path.size() > 2) {
            throw new HttpError(404, "Not found");
        }

        String since = r.header(Backend.HEADER_LAST_UPDATED_AT);
        long sinceSeconds = since == null || since.isEmpty() ? -1 : Long.parseLong(since.trim());
        if (sinceSeconds > 100_000_000_000L) {
            sinceSeconds /= 1000; // given in milliseconds
        }
        boolean onlyActive = "true".equalsIgnoreCase(r.header(Backend.HEADER_ONLY_ACTIVE));
        boolean everything = "true".equals(r.query.get("all"));

        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject record : all) {
            boolean keep = !(onlyActive && bool(record, "deleted"))
                    && (everything || !record.has("published") || bool(record, "published"))
                    && (sinceSeconds < 0 || (record.has("updated_at") ? number(record, "updated_at") : loadedAt) > sinceSeconds);
            for (Map.Entry<String, String> filter : r.query.entrySet()) {
                if (keep && !NOT_FILTERS.contains(filter.getKey()) && record.has(filter.getKey())) {
                    keep = filter.getValue().equals(string(record, filter.getKey()));
                }
            }
            if (keep) {
                matching.add(record);
            }
        }

        int limit = r.query.containsKey("limit") ? Integer.parseInt(r.query.get("limit"))
                : "true".equalsIgnoreCase(r.header(Backend.HEADER_PAGING)) ? 100 : 0;
        if (limit > 0) {
            int pageNumber = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
            int from = Math.min(matching.size(), (pageNumber - 1) * limit);
            return page(matching.subList(from, Math.min(matching.size(), from + limit)), matching.size());
        }
        return page(matching, matching.size());
    }

    private JsonObject search(String query) {
        String needle = query.trim().toLowerCase(Locale.US);
        JsonObject answer = new JsonObject();
        int hits = 0;
        for (String path : new String[] {"topics", "categories"}) {
            // Relevance: hits in the name or title before hits in the text only.
            List<JsonObject> byName = new ArrayList<>();
            List<JsonObject> byText = new ArrayList<>();
            for (JsonObject record : content.getOrDefault(path, List.of())) {
                String name = (string(record, "name") + " " + string(record, "title")).toLowerCase(Locale.US);
                String text = (string(record, "content") + " " + string(record, "description")).toLowerCase(Locale.US);
                if (!needle.isEmpty() && (name.contains(needle) || text.contains(needle))) {
                    JsonObject hit = new JsonObject();
                    hit.addProperty("id", integer(record, "id"));
                    (name.contains(needle) ? byName : byText).add(hit);
                }
            }
            byName.addAll(byText);
            hits += byName.size();
            JsonObject wrapper = new JsonObject();
            wrapper.add("records", Backend.array(byName));
            answer.add(path, wrapper);
        }
        // No hit: suggest the content word nearest to the query.
        answer.add("suggestion", hits == 0 && !needle.isEmpty() ? Backend.nullable(nearestWord(needle)) : null);
        return answer;
    }

    private String nearestWord(String needle) {
        String best = null;
        int bestDistance = Math.max(2, needle.length() / 3) + 1;
        for (String path : new String[] {"topics", "categories"}) {
            for (JsonObject record : content.getOrDefault(path, List.of())) {
                for (String word : (string(record, "name") + " " + string(record, "title")).toLowerCase(Locale.US).split("\\W+")) {
                    int distance = distance(needle, word);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = word;
                    }
                }
            }
        }
        return best;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int previous = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int current = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), previous + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                previous = current;
            }
        }
        return row[b.length()];
    }

    // endregion

    // region User states

    private List<JsonObject> states(JsonObject user, String path) {
        return states.computeIfAbsent(integer(user, "id"), id -> new HashMap<>()).computeIfAbsent(path, p -> new ArrayList<>());
    }

    /** Whether two records of a state path stand for the same state. */
    private static boolean sameState(String path, JsonObject stored, JsonObject incoming) {
        int id = integer(incoming, "id");
        if (id > 0) {
            return id == integer(stored, "id");
        }
        String[] keys = Backend.STATE_KEYS.getOrDefault(path, new String[] {"mobile_created_at"});
        for (String key : keys) {
            if (!Objects.equals(normal(string(stored, key)), normal(string(incoming, key)))) {
                return false;
            }
        }
        return true;
    }

    /** Null, "", 0 and "0" all mean "not set" in state keys. */
    private static String normal(String value) {
        return value == null || value.isEmpty() || "0".equals(value) || "0.0".equals(value) ? null : value;
    }

    private JsonObject uploadStates(JsonObject user, String path, JsonElement body) {
        List<JsonObject> stored = states(user, path);
        int rejected = 0;

        for (JsonObject incoming : records(body, path)) {
            JsonObject match = null;
            for (JsonObject candidate : stored) {
                if (sameState(path, candidate, incoming)) {
                    match = candidate;
                    break;
                }
            }

            if (RECEIPTS.equals(path)) {
                if (!acceptReceipt(user, match, incoming)) {
                    rejected++;
                }
                continue;
            }

            if (bool(incoming, "deleted")) {
                stored.remove(match);
                continue;
            }

            if ("flashcard_states".equals(path) && incoming.has("correct") && !incoming.get("correct").isJsonNull()
                    && (match == null || !sameAnswer(match, incoming))) {
                JsonObject answer = new JsonObject();
                answer.addProperty("user_id", integer(user, "id"));
                answer.addProperty("flashcard_id", integer(incoming, "flashcard_id"));
                answer.addProperty("category_id", integer(incoming, "category_id"));
                answer.add("answer_ids", incoming.has("answer_ids") ? incoming.get("answer_ids") : new JsonArray());
                answer.addProperty("correct", bool(incoming, "correct"));
                answer.addProperty("answered_at", seconds());
                answers.add(answer);
            }

            JsonObject record = incoming.deepCopy();
            record.addProperty("id", match != null ? integer(match, "id") : nextId++);
            record.addProperty("user_id", integer(user, "id"));
            record.addProperty("updated_at", seconds());
            if (match != null) {
                stored.set(stored.indexOf(match), record);
            } else {
                stored.add(record);
            }
        }

        JsonObject answer = page(stored, stored.size());
        answer.addProperty("rejected", rejected);
        return answer;
    }

    private static boolean sameAnswer(JsonObject a, JsonObject b) {
        return Objects.equals(string(a, "correct"), string(b, "correct"))
                && Objects.equals(string(a, "answer_ids"), string(b, "answer_ids"))
                && Objects.equals(string(a, "raw_answer_data"), string(b, "raw_answer_data"))
                && number(a, "mobile_created_at") == number(b, "mobile_created_at");
    }

    // endregion

    // region Purchases

    private JsonObject newReceipt(JsonObject user, JsonObject order) {
        long now = System.currentTimeMillis();
        JsonObject receipt = new JsonObject();
        receipt.addProperty("id", nextId++);
        receipt.addProperty("user_id", integer(user, "id"));
        receipt.addProperty("purchase_order_id", integer(order, "id"));
        receipt.addProperty("platform", "web_app");
        receipt.addProperty("payment_method", "unknown");
        receipt.addProperty("platform_receipt", Backend.uuid());
        receipt.addProperty("purchased_at", now);
        receipt.addProperty("mobile_created_at", now);
        receipt.addProperty("starts_at", now);
        receipt.addProperty("expires_at", expiry(order, now));
        receipt.addProperty("unrealized", false);
        receipt.addProperty("deleted", false);
        return receipt;
    }

    private static long expiry(JsonObject order, long startMillis) {
        int days = integer(order, "days_until_expiration");
        return days > 0 ? startMillis + days * 86_400_000L : 0;
    }

    /**
     * A receipt sent by the app. Store purchases cannot be verified by this stand-in, so only
     * receipts of free orders and of orders granted by a questionnaire are taken; a known receipt
     * may only be ended earlier, never extended.
     */
    private boolean acceptReceipt(JsonObject user, JsonObject stored, JsonObject incoming) {
        if (stored != null) {
            long expires = number(incoming, "expires_at");
            long storedExpires = number(stored, "expires_at");
            if (expires > 0 && (storedExpires == 0 || expires < storedExpires)) {
                stored.addProperty("expires_at", expires);
            }
            return true;
        }

        JsonObject order = find("purchase_orders", "id", string(incoming, "purchase_order_id"));
        boolean granted = order != null && (bool(order, "is_free")
                || grants.getOrDefault(integer(user, "id"), Set.of()).contains(integer(order, "id")));
        if (!granted) {
            System.out.println("[backend] receipt refused (cannot be verified): " + incoming);
            return false;
        }

        JsonObject receipt = newReceipt(user, order);
        for (String key : new String[] {"platform", "payment_method", "platform_receipt", "purchased_at", "mobile_created_at"}) {
            if (incoming.has(key) && !incoming.get(key).isJsonNull()) {
                receipt.add(key, incoming.get(key));
            }
        }
        states(user, RECEIPTS).add(receipt);
        return true;
    }

    private JsonObject activateReceipt(JsonObject user, int receiptId) {
        for (JsonObject receipt : states(user, RECEIPTS)) {
            if (integer(receipt, "id") == receiptId) {
                if (!bool(receipt, "unrealized")) {
                    throw new HttpError(422, "This purchase is already active.");
                }
                long now = System.currentTimeMillis();
                JsonObject order = find("purchase_orders", "id", string(receipt, "purchase_order_id"));
                receipt.addProperty("unrealized", false);
                receipt.addProperty("starts_at", now);
                receipt.addProperty("expires_at", order == null ? 0 : expiry(order, now));
                return receipt;
            }
        }
        throw new HttpError(404, "Not found");
    }

    /** Ids of the purchase orders the user holds an active receipt for. */
    private Set<Integer> ownedOrders(JsonObject user) {
        long now = System.currentTimeMillis();
        Set<Integer> owned = Backend.newSet();
        for (JsonObject receipt : states(user, RECEIPTS)) {
            long expires = number(receipt, "expires_at");
            if (!bool(receipt, "unrealized") && number(receipt, "starts_at") <= now && (expires == 0 || expires > now)) {
                owned.add(integer(receipt, "purchase_order_id"));
            }
        }
        return owned;
    }

    /** Categories the user may study: those linked to an owned purchase order. */
    private Set<Integer> ownedCategories(JsonObject user) {
        Set<Integer> orders = ownedOrders(user);
        Set<Integer> categories = Backend.newSet();
        for (JsonObject link : content.getOrDefault("purchasables", List.of())) {
            if ("category".equals(string(link, "purchasable")) && orders.contains(integer(link, "purchase_order_id"))) {
                categories.add(integer(link, "id"));
            }
        }
        return categories;
    }

    // endregion

    // region Computed answers

    private JsonObject flashcardMetaData(int flashcardId) {
        int answered = 0;
        int correct = 0;
        Map<Integer, Integer> chosen = new HashMap<>();
        for (JsonObject answer : answers) {
            if (integer(answer, "flashcard_id") == flashcardId) {
                answered++;
                correct += bool(answer, "correct") ? 1 : 0;
                for (JsonElement id : answer.getAsJsonArray("answer_ids")) {
                    chosen.merge(id.getAsInt(), 1, Integer::sum);
                }
            }
        }

        JsonObject meta = new JsonObject();
        meta.addProperty("id", flashcardId);
        meta.addProperty("num_answered", answered);
        meta.addProperty("num_answered_correctly", correct);
        meta.addProperty("p", answered == 0 ? 0f : (float) correct / answered);
        JsonArray stats = new JsonArray();
        for (JsonObject option : content.getOrDefault("answers", List.of())) {
            if (integer(option, "flashcard_id") == flashcardId) {
                JsonObject stat = new JsonObject();
                stat.addProperty("answer_id", integer(option, "id"));
                stat.addProperty("percentage", answered == 0 ? 0 : Math.round(100f * chosen.getOrDefault(integer(option, "id"), 0) / answered));
                stats.add(stat);
            }
        }
        meta.add("records", stats);
        // Wrapped under the path: the object's own "records" (the answer stats) must not be read as
        // the list of assets.
        JsonObject answer = new JsonObject();
        answer.add("flashcard_meta_data", Backend.array(List.of(meta)));
        return answer;
    }

    /**
     * The next questions for the user from the categories they own: missed ones first, then
     * unseen ones, then those answered right longest ago.
     */
    private JsonArray flashcardSession(JsonObject user) {
        Set<Integer> categories = ownedCategories(user);
        Map<String, JsonObject> latest = new HashMap<>();
        for (JsonObject state : states(user, "flashcard_states")) {
            latest.put(integer(state, "flashcard_id") + ":" + integer(state, "category_id"), state);
        }

        List<JsonObject> missed = new ArrayList<>();
        List<JsonObject> unseen = new ArrayList<>();
        List<JsonObject> known = new ArrayList<>();
        for (JsonObject link : content.getOrDefault("product_associations", List.of())) {
            if (!"V3Flashcard".equals(string(link, "asset_type")) || !categories.contains(integer(link, "category_id"))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("flashcard_id", integer(link, "asset_id"));
            item.addProperty("category_id", integer(link, "category_id"));
            JsonObject state = latest.get(integer(link, "asset_id") + ":" + integer(link, "category_id"));
            if (state == null || !state.has("correct") || state.get("correct").isJsonNull()) {
                unseen.add(item);
            } else if (bool(state, "correct")) {
                item.addProperty("_at", number(state, "updated_at"));
                known.add(item);
            } else {
                missed.add(item);
            }
        }
        known.sort(Backend.byNumber("_at"));
        known.forEach(item -> item.remove("_at"));

        List<JsonObject> session = new ArrayList<>(missed);
        session.addAll(unseen);
        session.addAll(known);
        return Backend.array(session.subList(0, Math.min(SESSION_SIZE, session.size())));
    }

    private JsonObject assetViews(Request r) {
        String key = r.query.getOrDefault("asset_type", "") + ":" + r.query.getOrDefault("asset_id", "");
        long total = views.merge(key, 1L, Long::sum);
        JsonObject answer = new JsonObject();
        answer.addProperty("total_views", total);
        return answer;
    }

    private JsonObject socialProof() {
        long now = seconds();
        JsonObject answer = new JsonObject();
        answer.addProperty("total_active_users", users.size());
        answer.addProperty("total_active_users_1h", lastSeen.entrySet().stream()
                .filter(e -> users.containsKey(e.getKey()) && e.getValue() > now - 3600).count());
        answer.addProperty("total_questions_answered", answers.size());
        answer.addProperty("total_questions_answered_24h", answers.stream().filter(a -> number(a, "answered_at") > now - 86400).count());
        return answer;
    }

    private JsonArray catalogPageSocialProofs(int catalogPageId) {
        JsonObject catalogPage = find("catalog_pages", "id", String.valueOf(catalogPageId));
        if (catalogPage == null) {
            throw new HttpError(404, "Not found");
        }
        int orderId = integer(catalogPage, "purchase_order_id");

        Set<Integer> categories = Backend.newSet();
        for (JsonObject link : content.getOrDefault("purchasables", List.of())) {
            if ("category".equals(string(link, "purchasable")) && integer(link, "purchase_order_id") == orderId) {
                categories.add(integer(link, "id"));
            }
        }
        long learners = users.values().stream().filter(u -> ownedOrders(u).contains(orderId)).count();
        long answered = answers.stream().filter(a -> categories.contains(integer(a, "category_id"))).count();

        List<JsonObject> items = new ArrayList<>();
        items.add(socialProofItem("Learners", learners, 1));
        items.add(socialProofItem("Questions answered", answered, 2));
        return Backend.array(items);
    }

    private static JsonObject socialProofItem(String name, long value, int order) {
        JsonObject item = new JsonObject();
        item.addProperty("display_name", name);
        item.addProperty("value", String.valueOf(value));
        item.addProperty("order", order);
        return item;
    }

    /** Possibility of passing from the user's last answers (at most 100 considered). */
    private JsonObject possibilityOfPassing(JsonObject user) {
        List<JsonObject> answered = new ArrayList<>();
        for (JsonObject state : states(user, "flashcard_states")) {
            if (state.has("correct") && !state.get("correct").isJsonNull()) {
                answered.add(state);
            }
        }
        answered.sort(Backend.byNumber("mobile_created_at").reversed());
        List<JsonObject> considered = answered.subList(0, Math.min(100, answered.size()));
        long correct = considered.stream().filter(s -> bool(s, "correct")).count();

        JsonObject pop = new JsonObject();
        pop.addProperty("calculated_at", seconds());
        pop.addProperty("questions_answered", answered.size());
        pop.addProperty("questions_considered", considered.size());
        pop.addProperty("possibility_of_passing", considered.isEmpty() ? 0 : Math.round(100f * correct / considered.size()));
        pop.addProperty("confidence", considered.size());
        pop.addProperty("total_adjustments", answered.size() / 10);
        pop.addProperty("next_adjustment", 10 - answered.size() % 10);
        JsonArray segments = new JsonArray();
        segments.add(segment(0, 60, "Needs more practice"));
        segments.add(segment(60, 80, "On track"));
        segments.add(segment(80, 100, "Likely to pass"));
        pop.add("segments", segments);
        pop.addProperty("deleted", false);
        return pop;
    }

    private static JsonObject segment(int start, int end, String description) {
        JsonObject segment = new JsonObject();
        segment.addProperty("start", start);
        segment.addProperty("end", end);
        segment.addProperty("description", description);
        return segment;
    }

    // endregion

    // region Discussions and invites

    private JsonElement discussions(Request r, JsonObject user) {
        int userId = integer(user, "id");
        int size = r.path.size();

        if ("GET".equals(r.method) && size == 1) {
            List<JsonObject> list = new ArrayList<>();
            if ("true".equals(r.query.get("all"))) {
                for (JsonObject d : discussions.values()) {
                    if (integer(d, "user_id") == userId || followers.getOrDefault(integer(d, "id"), Set.of()).contains(userId)) {
                        list.add(discussionFor(d, userId));
                    }
                }
                list.sort(Backend.byNumber("updated_at").reversed());
            } else {
                String resourceId = r.query.get("resource_id");
                String resourceType = r.query.get("resource_type");
                for (JsonObject d : discussions.values()) {
                    if (Objects.equals(resourceId, string(d, "resource_id")) && resourceType != null
                            && resourceType.equalsIgnoreCase(string(d, "resource_type"))) {
                        list.add(discussionFor(d, userId));
                    }
                }
                list.sort((a, b) -> comparePaths(string(a, "path"), string(b, "path")));
            }
            return page(list, list.size());
        }

        if ("POST".equals(r.method) && size == 1) {
            if (bool(user, "banned_from_discussions")) {
                throw new HttpError(403, "You cannot post to discussions.");
            }
            JsonObject body = r.json("discussion");
            String message = string(body, "message");
            if (isBlank(message)) {
                throw new HttpError(422, "Message can't be blank");
            }
            JsonObject parent = integer(body, "parent_id") > 0 ? discussions.get(integer(body, "parent_id")) : null;
            if (integer(body, "parent_id") > 0 && parent == null) {
                throw new HttpError(422, "Parent discussion not found");
            }
            if (parent == null && (integer(body, "resource_id") == 0 || isBlank(string(body, "resource_type")))) {
                throw new HttpError(422, "Resource can't be blank");
            }

            int id = nextId++;
            long now = System.currentTimeMillis();
            JsonObject d = new JsonObject();
            d.addProperty("id", id);
            d.addProperty("user_id", userId);
            d.addProperty("hlt_user", false);
            d.addProperty("resource_id", parent != null ? integer(parent, "resource_id") : integer(body, "resource_id"));
            d.addProperty("resource_type", parent != null ? string(parent, "resource_type") : string(body, "resource_type"));
            d.addProperty("message", message.trim());
            d.addProperty("path", parent != null ? string(parent, "path") + "." + id : String.valueOf(id));
            if (parent != null) {
                d.addProperty("parent_id", integer(parent, "id"));
            } else {
                d.add("parent_id", null);
            }
            d.addProperty("created_at", now);
            d.addProperty("updated_at", now);
            discussions.put(id, d);
            if (parent != null) {
                parent.addProperty("updated_at", now);
            }

            JsonObject answer = discussionFor(d, userId);
            answer.addProperty(CREATED, true);
            return answer;
        }

        JsonObject d = discussions.get(r.intSegment(1));
        if (d == null) {
            throw new HttpError(404, "Not found");
        }
        int id = integer(d, "id");

        if (size == 2 && "GET".equals(r.method)) {
            return discussionFor(d, userId);
        }
        if (size == 2 && ("PUT".equals(r.method) || "DELETE".equals(r.method))) {
            if (integer(d, "user_id") != userId) {
                throw new HttpError(403, "You can only change your own comments.");
            }
            if ("DELETE".equals(r.method)) {
                String path = string(d, "path");
                discussions.values().removeIf(other -> comparePaths(string(other, "path"), path) == 0
                        || string(other, "path").startsWith(path + "."));
                return new JsonObject();
            }
            String message = string(r.json("discussion"), "message");
            if (isBlank(message)) {
                throw new HttpError(422, "Message can't be blank");
            }
            d.addProperty("message", message.trim());
            d.addProperty("updated_at", System.currentTimeMillis());
            return discussionFor(d, userId);
        }
        if (size == 3 && "POST".equals(r.method) && ("follow".equals(r.segment(2)) || "unfollow".equals(r.segment(2)))) {
            Set<Integer> set = followers.computeIfAbsent(id, key -> Backend.newSet());
            if ("follow".equals(r.segment(2))) {
                set.add(userId);
            } else {
                set.remove(userId);
            }
            return discussionFor(d, userId);
        }
        throw new HttpError(404, "Not found");
    }

    /** The discussion as the given user sees it: author, votes and whether they follow it. */
    private JsonObject discussionFor(JsonObject d, int userId) {
        JsonObject copy = d.deepCopy();
        JsonObject author = users.get(integer(d, "user_id"));
        copy.addProperty("user_first_name", author == null ? null : string(author, "first_name"));
        copy.addProperty("user_last_name", author == null ? null : string(author, "last_name"));
        copy.addProperty("avatar_thumb_url", author == null ? null : string(author, "avatar_thumb_url"));
        copy.addProperty("following", followers.getOrDefault(integer(d, "id"), Set.of()).contains(userId));

        int votes = 0;
        for (Map<String, List<JsonObject>> userStates : states.values()) {
            for (JsonObject rating : userStates.getOrDefault("ratings", List.of())) {
                if ("Discussion".equals(string(rating, "rateable_type")) && integer(rating, "rateable_id") == integer(d, "id")) {
                    votes += integer(rating, "rating");
                }
            }
        }
        copy.addProperty("vote_count", votes);
        copy.addProperty("sort_order", votes);
        return copy;
    }

    private static int comparePaths(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int compare = Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i]));
            if (compare != 0) {
                return compare;
            }
        }
        return Integer.compare(left.length, right.length);
    }

    private JsonObject invite(Request r, JsonObject user) {
        String email = string(r.json("invite"), "invitee_email");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw new HttpError(422, "Invitee email is invalid");
        }
        email = email.trim().toLowerCase(Locale.US);
        if (email.equalsIgnoreCase(string(user, "email"))) {
            throw new HttpError(422, "You cannot invite yourself");
        }
        if (findUser(email) != null) {
            throw new HttpError(422, "Invitee email already has an account");
        }
        for (JsonObject invite : invites) {
            if (integer(invite, "inviter_id") == integer(user, "id") && email.equals(string(invite, "invitee_email"))) {
                throw new HttpError(422, "Invitee email has already been invited");
            }
        }

        JsonObject invite = new JsonObject();
        invite.addProperty("id", nextId++);
        invite.addProperty("inviter_id", integer(user, "id"));
        invite.addProperty("invitee_email", email);
        invite.addProperty("created_at", seconds());
        invites.add(invite);

        JsonObject mail = new JsonObject();
        mail.addProperty("to", email);
        mail.addProperty("subject", string(user, "first_name") + " invited you to a free trial");
        mail.addProperty("sent_at", seconds());
        mails.add(mail);
        System.out.println("[backend] mail: " + mail);

        JsonObject answer = invite.deepCopy();
        answer.addProperty(CREATED, true);
        return answer;
    }

    // endregion

    // region Questionnaires

    private static JsonObject queryObject(Request r) {
        JsonObject object = new JsonObject();
        r.query.forEach(object::addProperty);
        return object;
    }

    private JsonObject questionnaireState(int questionnaireId, int userId) {
        return questionnaireStates.computeIfAbsent(questionnaireId + ":" + userId, key -> {
            JsonObject state = new JsonObject();
            state.addProperty("last_delivered_question_id", 0);
            state.add("state", new JsonArray());
            return state;
        });
    }

    private JsonObject questionnaireUserState(int questionnaireId, int userId) {
        JsonObject questionnaire = find("questionnaires", "id", String.valueOf(questionnaireId));
        if (questionnaire == null || !users.containsKey(userId)) {
            throw new HttpError(404, "Not found");
        }
        JsonObject answer = questionnaire.deepCopy();
        answer.add("questionnaire_user_state", questionnaireState(questionnaireId, userId).deepCopy());
        return answer;
    }

    /**
     * Records the answer the app sends ({"<question id>": answer} under "response"), then answers
     * with the next unanswered question of the questionnaire; when none is left, with the
     * classification the answers give and the purchase orders it grants.
     * The orders of "grant_purchase_order_ids" are granted only when the answer to
     * "grant_question_id" holds "grant_response", else the last answer is refused (422); a request
     * without "current_state" starts a new run; date answers become the user's profile entries
     * (writeProfileDates).
     */
    private JsonObject nextQuestion(Request r) {
        JsonObject body = r.json("question");
        int questionnaireId = integer(body, "id");
        int userId = integer(body, "hlt_user_id");
        JsonObject questionnaire = find("questionnaires", "id", String.valueOf(questionnaireId));
        JsonObject user = users.get(userId);
        if (questionnaire == null || user == null) {
            throw new HttpError(422, "Unknown questionnaire or user");
        }

        JsonObject userState = questionnaireState(questionnaireId, userId);
        JsonArray stateItems = userState.getAsJsonArray("state");
        // A new run of the questionnaire starts without a state (the app sends none, or null).
        if (!body.has("current_state") || body.get("current_state").isJsonNull()) {
            stateItems = new JsonArray();
        }

        JsonElement response = body.get("response");
        if (response != null && response.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : response.getAsJsonObject().entrySet()) {
                int questionId = Integer.parseInt(entry.getKey());
                JsonArray kept = new JsonArray();
                for (JsonElement item : stateItems) {
                    if (integer(item.getAsJsonObject(), "question_id") != questionId) {
                        kept.add(item);
                    }
                }
                JsonElement value = entry.getValue();
                JsonObject item = new JsonObject();
                item.addProperty("question_id", questionId);
                item.add("response", value);
                item.addProperty("timestamp", seconds());
                kept.add(item);
                stateItems = kept;
            }
        }
        userState.add("state", stateItems);

        Map<Integer, String> responses = new HashMap<>();
        for (JsonElement item : stateItems) {
            responses.put(integer(item.getAsJsonObject(), "question_id"), string(item.getAsJsonObject(), "response"));
        }
        int next = 0;
        for (JsonElement id : questionnaire.getAsJsonArray("question_ids")) {
            if (!responses.containsKey(id.getAsInt())) {
                next = id.getAsInt();
                break;
            }
        }
        userState.addProperty("last_delivered_question_id", next);

        JsonObject answer = new JsonObject();
        answer.addProperty("id", String.valueOf(questionnaireId));
        answer.addProperty("user_id", String.valueOf(userId));
        answer.addProperty("hlt_user_id", userId);
        answer.addProperty("next_question", next);
        answer.add("current_state", stateItems.deepCopy());
        answer.addProperty("successful", true);
        JsonArray granted = new JsonArray();
        if (next == 0) {
            String classification = classify(questionnaire, responses);
            answer.addProperty("classification", classification);
            Set<Integer> userGrants = grants.computeIfAbsent(userId, key -> Backend.newSet());
            for (JsonObject order : content.getOrDefault("purchase_orders", List.of())) {
                if (bool(order, "is_free") && classification != null && classification.equals(string(order, "user_classification"))) {
                    userGrants.add(integer(order, "id"));
                    granted.add(integer(order, "id"));
                }
            }
            String grantResponse = responses.get(integer(questionnaire, "grant_question_id"));
            if (questionnaire.has("grant_purchase_order_ids") && (!questionnaire.has("grant_response")
                    || grantResponse != null && grantResponse.contains(string(questionnaire, "grant_response")))) {
                for (JsonElement id : questionnaire.getAsJsonArray("grant_purchase_order_ids")) {
                    userGrants.add(id.getAsInt());
                    granted.add(id.getAsInt());
                }
            } else if (questionnaire.has("grant_purchase_order_ids")) {
                // The answer refuses what the questionnaire grants: the reply is unsuccessful.
                throw new HttpError(422, "Nothing was added.");
            }
        }
        answer.add("purchase_orders", granted);
        if (next == 0 && questionnaire.has("user_profile_configuration_ids")) {
            writeProfileDates(user, questionnaire, responses, string(answer, "classification"));
        }
        return answer;
    }

    /**
     * Stores the date answers as the user's profile entries: each question named under
     * "user_profile_configuration_ids" fills the entry of its user_profile_configuration.
     */
    private void writeProfileDates(JsonObject user, JsonObject questionnaire, Map<Integer, String> responses, String classification) {
        for (Map.Entry<String, JsonElement> link : questionnaire.getAsJsonObject("user_profile_configuration_ids").entrySet()) {
            JsonObject configuration = find("user_profile_configurations", "id", link.getValue().getAsString());
            String response = responses.get(Integer.parseInt(link.getKey()));
            Matcher date = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(response == null ? "" : response);
            if (configuration == null || !date.find()) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("key", string(configuration, "user_profile_column_name"));
            entry.addProperty("value", date.group());
            entry.addProperty("value_type", "date");
            entry.addProperty("display_name", string(configuration, "display_name"));
            entry.addProperty("classification_name", classification);
            entry.addProperty("mobile_created_at", System.currentTimeMillis());
            entry.addProperty("deleted", false);
            JsonArray entries = new JsonArray();
            entries.add(entry);
            uploadStates(user, "user_profile_state_entries", entries);
        }
    }

    /** The classification named by the answer to the questionnaire's classification question. */
    private static String classify(JsonObject questionnaire, Map<Integer, String> responses) {
        if (!questionnaire.has("classifications")) {
            return null;
        }
        String response = responses.get(integer(questionnaire, "classification_question_id"));
        for (Map.Entry<String, JsonElement> entry : questionnaire.getAsJsonObject("classifications").entrySet()) {
            if (response != null && response.contains(entry.getKey())) {
                return entry.getValue().getAsString();
            }
        }
        return null;
    }

    // endregion

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static long seconds() {
        return System.currentTimeMillis() / 1000;
    }
}
