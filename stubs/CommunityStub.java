/*
 * Stand-in for the IC5 community server: the forum's device sign-in, the game profile and the
 * private cloud saves that the launcher reaches at launcher.endpoint. Neither the sign-in service
 * nor the community server is rebuilt; this serves the same calls on 127.0.0.1 for one local
 * survivor, keeping its state in memory and its archives in DIR.
 *
 *   java stubs/CommunityStub.java PORT DIR
 *   launcher: -Dlauncher.endpoint=http://127.0.0.1:PORT/launcher-builder/
 *
 * DIR/profile.json is sent as the profile of any live session; DIR/quota.txt, if present, holds
 * the cloud quota in bytes (default 512 MiB). Archives live in DIR/saves/<session>/<id>.zip.
 */
public final class CommunityStub {
    private static final long MAX_ARCHIVE = 128L * 1024 * 1024;
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    private static final java.util.Map<String, String> CODES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, Long> EXPIRY = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Set<String> APPROVED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<String> SESSIONS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static java.nio.file.Path dir;

    public static void main(String[] args) throws Exception {
        dir = java.nio.file.Path.of(args[1]);
        var server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception failure) {
                failure.printStackTrace();
            }
        });
        server.start();
        System.out.println("IC5 community stand-in on http://127.0.0.1:" + args[0] + "/launcher-builder/ · " + dir);
    }

    private static void handle(com.sun.net.httpserver.HttpExchange exchange) throws Exception {
        var query = new java.util.HashMap<String, String>();
        var raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (var pair : raw.split("&")) {
            var parts = pair.split("=", 2);
            query.put(parts[0], parts.length < 2 ? "" : java.net.URLDecoder.decode(parts[1],
                    java.nio.charset.StandardCharsets.UTF_8));
        }
        var method = exchange.getRequestMethod();
        var session = exchange.getRequestHeaders().getFirst("X-Play-Game-Session");
        var live = session != null && SESSIONS.contains(session);
        var signIn = query.getOrDefault("signIn", "");
        if (signIn.equals("request") && method.equals("POST")) {
            var device = hex(16);
            var code = hex(4).toUpperCase(java.util.Locale.ROOT);
            CODES.put(code, device);
            EXPIRY.put(device, System.currentTimeMillis() + 600_000);
            var page = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
                    + "?signIn=approve&code=" + code;
            json(exchange, 200, "{\"device\":\"" + device + "\",\"code\":\"" + code + "\",\"browser\":\"" + page
                    + "\",\"interval\":1}");
        } else if (signIn.equals("approve") && method.equals("GET")) {
            // Opening the page in the browser approves the code.
            var device = CODES.remove(query.getOrDefault("code", ""));
            var known = device != null && EXPIRY.getOrDefault(device, 0L) > System.currentTimeMillis();
            if (known) APPROVED.add(device);
            var html = known ? "<h1>IC5 sign-in approved</h1><p>Return to the launcher.</p>"
                    : "<h1>Unknown or expired code</h1>";
            send(exchange, known ? 200 : 404, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } else if (signIn.equals("await") && method.equals("GET")) {
            var device = query.getOrDefault("device", "");
            if (EXPIRY.getOrDefault(device, 0L) < System.currentTimeMillis()) {
                json(exchange, 410, "{\"error\":\"expired\"}");
            } else if (APPROVED.remove(device)) {
                EXPIRY.remove(device);
                var created = hex(32);
                SESSIONS.add(created);
                json(exchange, 200, "{\"status\":\"approved\",\"session\":\"" + created
                        + "\",\"name\":\"Local survivor\",\"id\":\"1\"}");
            } else {
                json(exchange, 200, "{\"status\":\"pending\"}");
            }
        } else if (signIn.equals("signOut") && method.equals("POST")) {
            if (session != null) SESSIONS.remove(session);
            json(exchange, 200, "{}");
        } else if (!live && (query.containsKey("zomboidProfile") || query.containsKey("zomboidSaves"))) {
            json(exchange, 401, "{\"error\":\"session_required\"}");
        } else if ("read".equals(query.get("zomboidProfile")) && method.equals("GET")) {
            json(exchange, 200, java.nio.file.Files.readString(dir.resolve("profile.json")));
        } else if (query.containsKey("zomboidSaves")) {
            saves(exchange, method, query.get("zomboidSaves"), query.getOrDefault("backup", ""),
                    dir.resolve("saves").resolve(session));
        } else {
            json(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static void saves(com.sun.net.httpserver.HttpExchange exchange, String method, String action, String backup,
            java.nio.file.Path folder) throws Exception {
        java.nio.file.Files.createDirectories(folder);
        var archive = backup.matches("[a-f0-9]{32}") ? folder.resolve(backup + ".zip") : null;
        if (action.equals("list") && method.equals("GET")) {
            var rows = new java.util.ArrayList<String>();
            for (var file : archives(folder)) {
                var name = file.getFileName().toString();
                rows.add("{\"id\":\"" + name.substring(0, name.length() - 4) + "\",\"size\":"
                        + java.nio.file.Files.size(file) + ",\"created\":"
                        + java.nio.file.Files.getLastModifiedTime(file).toInstant().getEpochSecond() + "}");
            }
            json(exchange, 200, "{\"archives\":[" + String.join(",", rows) + "],\"used\":" + used(folder)
                    + ",\"quota\":" + quota() + "}");
        } else if (action.equals("upload") && method.equals("PUT")) {
            var body = exchange.getRequestBody().readNBytes((int) MAX_ARCHIVE + 1);
            if (body.length < 1 || body.length > MAX_ARCHIVE) {
                json(exchange, 413, "{\"error\":\"archive_too_large\"}");
            } else if (!sha256(body).equals(exchange.getRequestHeaders().getFirst("X-Play-Game-SHA256"))) {
                json(exchange, 400, "{\"error\":\"checksum_mismatch\"}");
            } else if (!zomboidSave(body)) {
                json(exchange, 422, "{\"error\":\"zomboid_save_required\"}");
            } else if (used(folder) + body.length > quota()) {
                json(exchange, 413, "{\"error\":\"quota_exceeded\"}");
            } else {
                var id = hex(16);
                java.nio.file.Files.write(folder.resolve(id + ".zip"), body);
                json(exchange, 201, "{\"id\":\"" + id + "\"}");
            }
        } else if (action.equals("download") && method.equals("GET") && archive != null
                && java.nio.file.Files.isRegularFile(archive)) {
            var bytes = java.nio.file.Files.readAllBytes(archive);
            exchange.getResponseHeaders().set("X-Play-Game-SHA256", sha256(bytes));
            send(exchange, 200, "application/zip", bytes);
        } else if (action.equals("delete") && method.equals("DELETE") && archive != null
                && java.nio.file.Files.deleteIfExists(archive)) {
            json(exchange, 200, "{\"deleted\":\"" + backup + "\"}");
        } else {
            json(exchange, 404, "{\"error\":\"backup_not_found\"}");
        }
    }

    private static java.util.List<java.nio.file.Path> archives(java.nio.file.Path folder) throws java.io.IOException {
        try (var files = java.nio.file.Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().matches("[a-f0-9]{32}\\.zip")).sorted().toList();
        }
    }

    private static long used(java.nio.file.Path folder) throws java.io.IOException {
        var total = 0L;
        for (var file : archives(folder)) total += java.nio.file.Files.size(file);
        return total;
    }

    private static long quota() throws java.io.IOException {
        var file = dir.resolve("quota.txt");
        return java.nio.file.Files.exists(file) ? Long.parseLong(java.nio.file.Files.readString(file).trim())
                : 512L * 1024 * 1024;
    }

    // A world save holds map_ver.bin or players.db somewhere in the archive.
    private static boolean zomboidSave(byte[] body) {
        try (var in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(body))) {
            for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                var name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (name.equals("map_ver.bin") || name.equals("players.db")) return true;
            }
        } catch (java.io.IOException notZip) {
            return false;
        }
        return false;
    }

    private static String sha256(byte[] bytes) throws java.security.NoSuchAlgorithmException {
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String hex(int bytes) {
        var random = new byte[bytes];
        RANDOM.nextBytes(random);
        return java.util.HexFormat.of().formatHex(random);
    }

    private static void json(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        send(exchange, status, "application/json", body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
