/**
 * Works on the backup endpoint for one validated session. list reads the stored archives and
 * quota. upload sends a local ZIP with its SHA-256. restore downloads an archive, checks its
 * length and checksum, and hands it to ZomboidSaves.restore. delete removes an archive. Every call
 * is built by request, which adds the session header and a three-minute timeout; all calls except
 * restore read the reply through json, which ZomboidAccount also uses.
 */
final class ZomboidCloudClient {
    private static final java.net.URI ENDPOINT = java.net.URI
            .create(System.getProperty("launcher.endpoint", "https://community.example/launcher-builder/"));
    private static final long MAX_ARCHIVE = 128L * 1024 * 1024;
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10)).build();
    private final String session;

    record Archive(String id, long size, java.time.Instant created) {
        @Override
        public String toString() {
            var time = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    .withZone(java.time.ZoneId.systemDefault()).format(created);
            return time + " · " + String.format("%.1f MiB", size / 1_048_576d);
        }
    }

    record Listing(java.util.List<Archive> archives, long used, long quota) {}

    ZomboidCloudClient(ForumIdentity identity) {
        // Only 64 lowercase hex characters pass, so a null or malformed session fails here, not on
        // the first request.
        if (identity.session() == null || !identity.session().matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("IC5 session required");
        this.session = identity.session();
    }

    Listing list() throws java.io.IOException, InterruptedException {
        var response = json(request("list").GET().build(), 200);
        try {
            var archives = new java.util.ArrayList<Archive>();
            for (var value : response.getAsJsonArray("archives")) {
                var row = value.getAsJsonObject();
                var id = row.get("id").getAsString();
                var size = row.get("size").getAsLong();
                // The id must be 32 lowercase hex characters because it is later placed in query
                // strings, and the size must lie between 1 and MAX_ARCHIVE; a 65th row fails
                // because the count is checked before adding.
                if (!id.matches("[a-f0-9]{32}") || size < 1 || size > MAX_ARCHIVE
                        || archives.size() >= 64) throw new java.io.IOException("Invalid archive list");
                archives.add(new Archive(id, size, java.time.Instant.ofEpochSecond(
                        row.get("created").getAsLong())));
            }
            return new Listing(java.util.List.copyOf(archives), response.get("used").getAsLong(),
                    response.get("quota").getAsLong());
        } catch (RuntimeException cause) {
            throw new java.io.IOException("Invalid cloud backup response", cause);
        }
    }

    void upload(java.nio.file.Path zip) throws java.io.IOException, InterruptedException {
        var size = java.nio.file.Files.size(zip);
        // Empty files are rejected too, before anything is hashed or sent.
        if (size < 1 || size > MAX_ARCHIVE) throw new java.io.IOException("Cloud ZIP exceeds 128 MiB");
        var request = request("upload").header("Content-Type", "application/zip")
                .header("X-Play-Game-SHA256", ZomboidSaves.sha256(zip))
                .header("X-Play-Game-Backup", "automatic")
                .PUT(java.net.http.HttpRequest.BodyPublishers.ofFile(zip)).build();
        json(request, 201);
    }

    java.nio.file.Path restore(Archive archive, java.nio.file.Path target)
            throws java.io.IOException, InterruptedException {
        // The download lands inside the target directory, and the finally block deletes it whether
        // extraction succeeds or fails.
        var download = java.nio.file.Files.createTempFile(target, ".zomboid-cloud-", ".zip");
        try {
            var response = HTTP.send(request("download&backup=" + archive.id()).GET().build(),
                    java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            try (var body = response.body()) {
                if (response.statusCode() != 200)
                    throw new java.io.IOException("Cloud download HTTP " + response.statusCode());
                // The checksum must be in the lowercase hex form that sha256 produces, or nothing
                // is stored.
                var sha256 = response.headers().firstValue("X-Play-Game-SHA256").orElse("");
                if (!sha256.matches("[a-f0-9]{64}")) throw new java.io.IOException("Missing download checksum");
                // Read exactly the size announced in the listing, no more and no less
                try (var out = java.nio.file.Files.newOutputStream(download)) {
                    var remaining = archive.size();
                    var buffer = new byte[65536];
                    while (remaining > 0) {
                        // The cast stays within int range because the minimum never exceeds the
                        // 65,536-byte buffer; a 100,000-byte archive is read as 65,536 bytes and
                        // then up to 34,464 bytes.
                        var read = body.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                        if (read == -1) throw new java.io.IOException("Incomplete cloud backup");
                        out.write(buffer, 0, read);
                        remaining -= read;
                    }
                    // One extra byte means the stream is longer than the size in the listing.
                    if (body.read() != -1) throw new java.io.IOException("Cloud backup is larger than declared");
                }
                if (!sha256.equals(ZomboidSaves.sha256(download)))
                    throw new java.io.IOException("Cloud backup checksum mismatch");
            }
            // Extraction runs after the response body is closed and returns the new restored
            // folder.
            return ZomboidSaves.restore(download, target);
        } finally {
            java.nio.file.Files.deleteIfExists(download);
        }
    }

    void delete(Archive archive) throws java.io.IOException, InterruptedException {
        json(request("delete&backup=" + archive.id()).DELETE().build(), 200);
    }

    private java.net.http.HttpRequest.Builder request(String action) {
        // A bare query keeps the endpoint path; an action such as download&backup=<id> becomes two
        // query parameters.
        return java.net.http.HttpRequest.newBuilder(ENDPOINT.resolve("?zomboidSaves=" + action))
                .header("X-Play-Game-Session", session).timeout(java.time.Duration.ofMinutes(3));
    }

    static com.google.gson.JsonObject json(java.net.http.HttpRequest request, int status)
            throws java.io.IOException, InterruptedException {
        var response = HTTP.send(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream());
        try (var in = response.body()) {
            // Responses are limited to 64 KiB
            var bytes = in.readNBytes(65537);
            if (bytes.length > 65536) throw new java.io.IOException("Invalid cloud response");
            try {
                // The body is parsed before the status is checked, so a JSON error message can be
                // reported. That IOException is not a RuntimeException, so it escapes the catch
                // below unchanged.
                var result = com.google.gson.JsonParser.parseString(
                        new String(bytes, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                if (response.statusCode() != status) throw new java.io.IOException(
                        result.has("error") ? result.get("error").getAsString()
                                : "Cloud HTTP " + response.statusCode());
                return result;
            } catch (RuntimeException cause) {
                // Non-JSON or non-object bodies, and error fields that are not strings, are
                // reported by status code alone.
                throw new java.io.IOException("Cloud HTTP " + response.statusCode(), cause);
            }
        }
    }
}
