/*
 * Runs sign-in, account loading and cloud saves through ForumIdentity, ZomboidAccount and
 * ZomboidCloudClient against an in-process HTTP server that plays the launcher endpoint. The
 * handler picks its answer by the query string and replies in JSON. Its state lives in static
 * fields shared by all tests: the sign-in flag, the poll count, the archives, the quota and a
 * checksum switch. Tests that change quota or wrongChecksum restore them in finally, and each test
 * deletes what it uploads, so the next test starts with an empty archive list.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in, account and cloud saves through the launcher's classes against an HTTP server on 127.0.0.1. */
class CommunityTest {
    /**
     * A fixed 64-character session. A request counts as signed in only when it carries exactly
     * this header value and live is set.
     */
    private static final String SESSION = "ab".repeat(32);
    private static final HttpServer SERVER;
    /**
     * Archives by id, kept in upload order so the listing and get(0) are stable.
     */
    private static final Map<String, byte[]> ARCHIVES = new LinkedHashMap<>();
    /**
     * Set by the second await poll and cleared by signOut. While it is false, every account and
     * cloud call is refused.
     */
    private static boolean live;
    private static int polls;
    /**
     * An upload is refused when the stored bytes plus its own length exceed this value. One test
     * drops it to 10 to force quota_exceeded.
     */
    private static long quota = 1_000_000;
    /**
     * When set, downloads carry a checksum header that does not match the archive, so restore has
     * to reject them.
     */
    private static boolean wrongChecksum;

    static {
        try {
            // Port 0 lets the system pick a free port, which is then written into
            // launcher.endpoint. The property has to be set before ForumIdentity is first used,
            // because its ENDPOINT is read once when that class loads.
            SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        SERVER.createContext("/launcher-builder/", CommunityTest::handle);
        SERVER.start();
        System.setProperty("launcher.endpoint",
                "http://127.0.0.1:" + SERVER.getAddress().getPort() + "/launcher-builder/");
    }

    @TempDir Path dir;

    private static void handle(HttpExchange exchange) throws IOException {
        var query = exchange.getRequestURI().getQuery();
        var body = exchange.getRequestBody().readAllBytes();
        var signedIn = live && SESSION.equals(exchange.getRequestHeaders().getFirst("X-Play-Game-Session"));
        // A new request resets the poll count, so every sign-in is approved on its second poll.
        if (query.equals("signIn=request")) {
            polls = 0;
            send(exchange, 200, "{\"device\":\"d1\",\"code\":\"KATE-42\",\"browser\":\"http://127.0.0.1/approve\","
                    + "\"interval\":1}");
        } else if (query.equals("signIn=await&device=d1")) {
            // The first poll answers pending and the second approved. await therefore sleeps one
            // interval of one second before it returns.
            live = ++polls > 1;
            send(exchange, 200, live ? "{\"status\":\"approved\",\"session\":\"" + SESSION
                    + "\",\"name\":\"Kate\",\"id\":\"42\"}" : "{\"status\":\"pending\"}");
        } else if (!signedIn) {
            // Every branch below needs the session. A 401 with session_required is what
            // ZomboidAccount.load sees after signOut.
            send(exchange, 401, "{\"error\":\"session_required\"}");
        } else if (query.equals("signIn=signOut")) {
            live = false;
            send(exchange, 200, "{}");
        } else if (query.equals("zomboidProfile=read")) {
            send(exchange, 200, "{\"character\":{\"name\":\"Kate Rosewood\",\"hours_survived\":412,\"kills\":1873},"
                    + "\"credit\":{\"EUR\":\"12.50\",\"xx\":\"1\"},"
                    + "\"links\":{\"credit\":\"https://community.example/store/credit/\"}}");
        } else if (query.equals("zomboidSaves=list")) {
            var rows = new StringBuilder();
            for (var archive : ARCHIVES.entrySet())
                rows.append(rows.length() == 0 ? "" : ",").append("{\"id\":\"").append(archive.getKey())
                        .append("\",\"size\":").append(archive.getValue().length).append(",\"created\":1700000000}");
            send(exchange, 200, "{\"archives\":[" + rows + "],\"used\":" + used() + ",\"quota\":" + quota + "}");
        } else if (query.equals("zomboidSaves=upload")) {
            // Save content is checked before quota, so a zip that is not a save gets 422 even when
            // it fits within the quota.
            if (!isSave(body)) send(exchange, 422, "{\"error\":\"zomboid_save_required\"}");
            else if (used() + body.length > quota) send(exchange, 413, "{\"error\":\"quota_exceeded\"}");
            else {
                // Ids are the archive count as 32 hex digits; for example, the first upload gets
                // 31 zeros followed by 1.
                ARCHIVES.put(String.format("%032x", ARCHIVES.size() + 1), body);
                send(exchange, 201, "{}");
            }
        } else if (query.startsWith("zomboidSaves=download&backup=")) {
            // 29 is the length of the download prefix, so the substring is the archive id.
            var archive = ARCHIVES.get(query.substring(29));
            // The archive goes through a temp file because ZomboidSaves.sha256 takes a path.
            var file = Files.createTempFile("download", ".zip");
            Files.write(file, archive);
            exchange.getResponseHeaders().set("X-Play-Game-SHA256",
                    wrongChecksum ? "0".repeat(64) : ZomboidSaves.sha256(file));
            Files.delete(file);
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive);
            exchange.close();
        } else if (query.startsWith("zomboidSaves=delete&backup=")) {
            // 27 is the length of the delete prefix, so the substring is the archive id.
            ARCHIVES.remove(query.substring(27));
            send(exchange, 200, "{}");
        } else send(exchange, 404, "{\"error\":\"unknown\"}");
    }

    private static long used() {
        return ARCHIVES.values().stream().mapToLong(archive -> archive.length).sum();
    }

    /**
     * A zip counts as a save if any entry name ends in map_ver.bin or players.db.
     */
    private static boolean isSave(byte[] zip) throws IOException {
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                if (entry.getName().endsWith("map_ver.bin") || entry.getName().endsWith("players.db")) return true;
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        var bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Runs the whole device-code flow. No browser step is needed, because the handler approves on
     * the second poll.
     */
    private static ForumIdentity signIn() throws Exception {
        var request = ForumIdentity.request();
        assertEquals("KATE-42", request.displayCode());
        return request.await();
    }

    /**
     * Creates a one-file world under Saves/Survivor and zips it with ZomboidSaves into a backups
     * folder.
     */
    private Path backup() throws IOException {
        var world = Files.createDirectories(dir.resolve("Saves/Survivor/World"));
        Files.writeString(world.resolve("map_ver.bin"), "195");
        return ZomboidSaves.backup(world, dir.resolve("backups"));
    }

    @Test
    void signInWaitsForApprovalAndLoadsTheAccount() throws Exception {
        var identity = signIn();
        assertEquals(new ForumIdentity(SESSION, "Kate", "42"), identity);
        // Two polls: one pending, then one approved.
        assertEquals(2, polls);
        var account = ZomboidAccount.load(identity, "");
        assertEquals(new ZomboidAccount.Character("Kate Rosewood", 412, 1873), account.character());
        // The reply also has an xx credit row. Only the EUR row is expected, written as the amount
        // followed by the currency.
        assertEquals(java.util.List.of("12.50 EUR"), account.credit());
        assertEquals("https://community.example/store/credit/", account.creditPage().toString());
        // The reply has no purchases field, so purchases is null.
        assertNull(account.purchases());
    }

    @Test
    void cloudBackupUploadListRestoreDelete() throws Exception {
        var cloud = new ZomboidCloudClient(signIn());
        var zip = backup();
        cloud.upload(zip);
        var listing = cloud.list();
        assertEquals(1, listing.archives().size());
        // used is the stored byte count, so it equals the size of the uploaded zip file.
        assertEquals(Files.size(zip), listing.used());
        var restored = cloud.restore(listing.archives().get(0), Files.createDirectories(dir.resolve("Saves/Sandbox")));
        assertEquals("195", Files.readString(restored.resolve("map_ver.bin")));
        cloud.delete(listing.archives().get(0));
        assertEquals(0, cloud.list().archives().size());
    }

    @Test
    void refusalsArriveAsTheMessagesTheLauncherMaps() throws Exception {
        var identity = signIn();
        var cloud = new ZomboidCloudClient(identity);
        var notSave = dir.resolve("photos.zip");
        try (var out = new ZipOutputStream(Files.newOutputStream(notSave))) {
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(1);
        }
        // The server's error field becomes the exception message.
        assertEquals("zomboid_save_required", assertThrows(IOException.class, () -> cloud.upload(notSave)).getMessage());
        var zip = backup();
        // A 10-byte quota is smaller than the backup zip, so this upload gets 413.
        quota = 10;
        try {
            assertEquals("quota_exceeded", assertThrows(IOException.class, () -> cloud.upload(zip)).getMessage());
        } finally {
            quota = 1_000_000;
        }
        cloud.upload(zip);
        var archive = cloud.list().archives().get(0);
        wrongChecksum = true;
        var target = Files.createDirectories(dir.resolve("target"));
        try {
            assertEquals("Cloud backup checksum mismatch",
                    assertThrows(IOException.class, () -> cloud.restore(archive, target)).getMessage());
        } finally {
            wrongChecksum = false;
        }
        // A restore that fails its checksum must leave the target folder empty.
        try (var left = Files.list(target)) {
            assertEquals(0, left.count());
        }
        cloud.delete(archive);
        // After signOut, live is false, so this identity's session is refused.
        identity.signOut();
        assertEquals("session_required",
                assertThrows(IOException.class, () -> ZomboidAccount.load(identity, "")).getMessage());
    }
}
