/**
 * The community project this launcher was built for, read from the optional classpath resource
 * /project.json. Without that file the project is unconfigured: no servers, no entries, blank
 * texts, and store and forum return the fallback they are given. A file that is not valid project
 * JSON fails at start instead of being half read.
 */
final class DesktopProject {
    record Server(String name, String address, String category, int queryPort, String mods) {}

    record Entry(String name, String detail, java.net.URI url) {}

    private final boolean configured;
    private final String title;
    private final String subtitle;
    private final String token;
    private final java.net.URI store;
    private final java.net.URI forum;
    private final java.util.List<Server> servers = new java.util.ArrayList<>();
    private final java.util.List<Entry> storeEntries = new java.util.ArrayList<>();
    private final java.util.List<Entry> newsEntries = new java.util.ArrayList<>();

    DesktopProject(Class<?> owner) {
        try (var stream = owner.getResourceAsStream("/project.json")) {
            var json = stream == null ? new com.google.gson.JsonObject() : com.google.gson.JsonParser
                    .parseReader(new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            configured = stream != null;
            title = text(json, "title");
            subtitle = text(json, "subtitle");
            token = text(json, "token");
            store = link(json, "store");
            forum = link(json, "forum");
            if (json.get("servers") instanceof com.google.gson.JsonArray rows) for (var value : rows) {
                var row = value.getAsJsonObject();
                servers.add(new Server(text(row, "name"), text(row, "address"), text(row, "category"),
                        row.has("queryPort") ? row.get("queryPort").getAsInt() : 0, text(row, "mods")));
            }
            if (json.get("entries") instanceof com.google.gson.JsonArray rows) for (var value : rows) {
                var row = value.getAsJsonObject();
                // Anything but kind "store" is a news entry.
                (text(row, "kind").equals("store") ? storeEntries : newsEntries)
                        .add(new Entry(text(row, "name"), text(row, "detail"), link(row, "url")));
            }
        } catch (java.io.IOException | RuntimeException cause) {
            throw new IllegalStateException("Invalid project.json", cause);
        }
    }

    private static String text(com.google.gson.JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : "";
    }

    private static java.net.URI link(com.google.gson.JsonObject json, String name) {
        return json.has(name) ? java.net.URI.create(json.get(name).getAsString()) : null;
    }

    /** The owner's package node (the unnamed package for the launcher), with one child per game. */
    java.util.prefs.Preferences preferences(Class<?> owner, String game) {
        return java.util.prefs.Preferences.userNodeForPackage(owner).node(game);
    }

    java.util.List<Server> servers() { return java.util.List.copyOf(servers); }

    boolean configured() { return configured; }

    String title() { return title; }

    String subtitle() { return subtitle; }

    java.util.List<Entry> entries(boolean store) {
        return java.util.List.copyOf(store ? storeEntries : newsEntries);
    }

    java.net.URI store(java.net.URI fallback) { return store == null ? fallback : store; }

    java.net.URI forum(java.net.URI fallback) { return forum == null ? fallback : forum; }

    String publishedToken() { return token; }
}
