/**
 * Opens links in the browser and folders in the file manager. java.awt.Desktop is used where it
 * supports the action; otherwise the platform's opener runs (xdg-open on Linux). Every failure
 * comes out as an IOException, so the launcher's work() shows it as a notice.
 */
final class SystemOpen {
    private SystemOpen() {}

    static void browse(java.net.URI uri) throws java.io.IOException {
        if (supports(java.awt.Desktop.Action.BROWSE)) {
            try {
                java.awt.Desktop.getDesktop().browse(uri);
                return;
            } catch (RuntimeException cause) {
                throw new java.io.IOException("Cannot open " + uri, cause);
            }
        }
        opener(uri.toString());
    }

    static void folder(java.nio.file.Path path) throws java.io.IOException {
        if (supports(java.awt.Desktop.Action.OPEN)) {
            try {
                java.awt.Desktop.getDesktop().open(path.toFile());
                return;
            } catch (RuntimeException cause) {
                throw new java.io.IOException("Cannot open " + path, cause);
            }
        }
        opener(path.toString());
    }

    private static boolean supports(java.awt.Desktop.Action action) {
        return java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(action);
    }

    // The opener runs detached; only a failure to start it is reported.
    private static void opener(String target) throws java.io.IOException {
        var os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        var command = os.startsWith("windows") ? java.util.List.of("rundll32", "url.dll,FileProtocolHandler", target)
                : os.startsWith("mac") ? java.util.List.of("open", target) : java.util.List.of("xdg-open", target);
        new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
