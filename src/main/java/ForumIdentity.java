/**
 * An IC5 forum sign-in made by device code. request asks the endpoint for a new sign-in; the user
 * sees its display code, approves it on the browser page, and await polls until the endpoint
 * hands out the session. The session goes with every account and cloud call as
 * X-Play-Game-Session, and signOut ends it on the endpoint. The endpoint is the system property
 * launcher.endpoint, as in ZomboidAccount and ZomboidCloudClient; replies are read through
 * ZomboidCloudClient.json, so a refused or expired code surfaces as an IOException with its error.
 */
record ForumIdentity(String session, String name, String id) {
    private static final java.net.URI ENDPOINT = java.net.URI.create(
            System.getProperty("launcher.endpoint", "https://community.example/launcher-builder/"));

    record Request(String displayCode, java.net.URI browserUrl, String device, long interval) {
        /**
         * Polls every interval seconds until the code is approved. The worker's cancel interrupts
         * the sleep or the pending call, which ends the wait with InterruptedException.
         */
        ForumIdentity await() throws java.io.IOException, InterruptedException {
            while (true) {
                var json = ZomboidCloudClient.json(call("await&device="
                        + java.net.URLEncoder.encode(device, java.nio.charset.StandardCharsets.UTF_8)).GET()
                        .build(), 200);
                try {
                    if ("approved".equals(json.get("status").getAsString()))
                        return new ForumIdentity(json.get("session").getAsString(), json.get("name").getAsString(),
                                json.get("id").getAsString());
                } catch (RuntimeException cause) {
                    throw new java.io.IOException("Invalid IC5 sign-in reply", cause);
                }
                Thread.sleep(interval * 1000);
            }
        }
    }

    static Request request() throws java.io.IOException, InterruptedException {
        var json = ZomboidCloudClient.json(call("request")
                .POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(), 200);
        try {
            return new Request(json.get("code").getAsString(), java.net.URI.create(json.get("browser").getAsString()),
                    json.get("device").getAsString(), Math.max(1, json.get("interval").getAsLong()));
        } catch (RuntimeException cause) {
            throw new java.io.IOException("Invalid IC5 sign-in reply", cause);
        }
    }

    void signOut() throws java.io.IOException, InterruptedException {
        ZomboidCloudClient.json(call("signOut").header("X-Play-Game-Session", session)
                .POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(), 200);
    }

    private static java.net.http.HttpRequest.Builder call(String action) {
        return java.net.http.HttpRequest.newBuilder(ENDPOINT.resolve("?signIn=" + action))
                .timeout(java.time.Duration.ofSeconds(15));
    }
}
