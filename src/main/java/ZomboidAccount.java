/**
 * Fetches the session's game profile and turns the JSON reply into an immutable record of
 * character stats, formatted credit balances and two optional forum links. load sends a GET
 * through ZomboidCloudClient.json, which enforces the status and size limits. Each section is read
 * separately, so an absent section gives null or an empty list. A malformed field surfaces as an
 * IOException.
 */
record ZomboidAccount(ZomboidAccount.Character character, java.util.List<String> credit, java.net.URI creditPage,
        java.net.URI purchases) {
    private static final java.net.URI ENDPOINT = java.net.URI.create(
            System.getProperty("launcher.endpoint", "https://community.example/launcher-builder/"));
    record Character(String name, int hours, int kills) {}

    static ZomboidAccount load(ForumIdentity identity, String project)
            throws java.io.IOException, InterruptedException {
        // The project id is sent only when it is 32 lowercase hex characters; anything else omits
        // the parameter instead of failing.
        var projectParameter = project.matches("[a-f0-9]{32}") ? "&project=" + project : "";
        var request = java.net.http.HttpRequest.newBuilder(ENDPOINT.resolve("?zomboidProfile=read" + projectParameter))
                .header("X-Play-Game-Session", identity.session()).timeout(java.time.Duration.ofSeconds(15)).GET()
                .build();
        var json = ZomboidCloudClient.json(request, 200);
        try {
            Character character = null;
            if (json.get("character") instanceof com.google.gson.JsonObject source) {
                character = new Character(source.get("name").getAsString(), source.get("hours_survived").getAsInt(),
                        source.get("kills").getAsInt());
            }
            var credit = new java.util.ArrayList<String>();
            if (json.get("credit") instanceof com.google.gson.JsonObject source) {
                for (var entry : source.entrySet()) {
                    var value = entry.getValue().getAsString();
                    // Only three-letter currency codes with a plain decimal amount
                    if (entry.getKey().matches("[A-Z]{3}")
                            && value.matches("-?[0-9]+(?:\\.[0-9]+)?")) {
                        // An entry "EUR": "12.50" is stored as "12.50 EUR".
                        credit.add(value + " " + entry.getKey());
                    }
                }
            }
            // A missing links object becomes an empty one, so both pages come out null.
            var links = json.get("links") instanceof com.google.gson.JsonObject object ? object
                    : new com.google.gson.JsonObject();
            return new ZomboidAccount(character, java.util.List.copyOf(credit), forumPage(links, "credit"),
                    forumPage(links, "purchases"));
        } catch (RuntimeException cause) {
            // Gson's runtime failures, such as a missing name or non-numeric kills, are rewrapped
            // so callers handle one checked exception.
            throw new java.io.IOException("Invalid Project Zomboid profile data", cause);
        }
    }

    // Accepts only plain https links to the forum host, without credentials or custom port
    private static java.net.URI forumPage(com.google.gson.JsonObject links, String name) {
        if (!links.has(name)) return null;
        // A malformed link makes URI.create throw, which load wraps; a well-formed link with an
        // explicit port, even 443, yields null.
        var uri = java.net.URI.create(links.get(name).getAsString());
        return "https".equals(uri.getScheme()) && "community.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && uri.getPort() == -1 ? uri : null;
    }
}
