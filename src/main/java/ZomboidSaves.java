/**
 * Packs a save folder into a ZIP, and unpacks such a ZIP into a new folder. Both directions share
 * the same limits: 200,000 entries, 8 GiB in total, and names that pass safe. Each side writes to
 * a dot-prefixed temporary file or directory first. It gives that result its final name only after
 * every entry succeeds, and deletes it otherwise.
 */
final class ZomboidSaves {
    private static final long MAX_BYTES = 8L * 1024 * 1024 * 1024;
    private static final int MAX_ENTRIES = 200_000;

    private ZomboidSaves() {}

    static java.nio.file.Path backup(java.nio.file.Path saveRoot, java.nio.file.Path backupRoot)
            throws java.io.IOException {
        saveRoot = saveRoot.toRealPath();
        java.nio.file.Files.createDirectories(backupRoot);
        backupRoot = backupRoot.toRealPath();
        // Real paths resolve links first; a backup folder inside the save would be walked while
        // the ZIP grows in it.
        if (backupRoot.startsWith(saveRoot))
            throw new java.io.IOException("The backup folder must be outside the save.");
        var zip = java.nio.file.Files.createTempFile(backupRoot, ".backup-", ".zip");
        try {
            try (var files = java.nio.file.Files.walk(saveRoot);
                    var out = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(zip))) {
                var count = 0;
                var total = 0L;
                var iterator = files.iterator();
                while (iterator.hasNext()) {
                    var file = iterator.next();
                    // Directories, symbolic links and special files are skipped; only regular
                    // files become entries.
                    if (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                        continue;
                    var name = saveRoot.relativize(file).toString().replace(java.io.File.separatorChar, '/');
                    // Counting comes before the name check, so the 200,001st file fails even with
                    // a valid name.
                    if (++count > MAX_ENTRIES || !safe(name))
                        throw new java.io.IOException("Invalid save file or save is too large.");
                    out.putNextEntry(new java.util.zip.ZipEntry(name));
                    try (var in = java.nio.file.Files.newInputStream(file,
                            java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        // Each file gets only the budget left by earlier files, so the 8 GiB cap
                        // covers the whole archive.
                        total += copy(in, out, MAX_BYTES - total);
                    }
                    out.closeEntry();
                }
                if (count == 0) throw new java.io.IOException("The selected save folder is empty.");
            }
            // My Save! becomes My_Save_, and at most 60 characters are kept.
            var name = saveRoot.getFileName().toString().replaceAll("[^\\p{L}\\p{N}_-]", "_");
            if (name.length() > 60) name = name.substring(0, 60);
            var destination = backupRoot.resolve("Zomboid-" + name + "-" + java.time.Instant.now()
                    .toString().replace(':', '-') + ".zip");
            return java.nio.file.Files.move(zip, destination);
        } finally {
            // After a successful move the temporary path is gone, so this only removes a ZIP left
            // by a failure.
            java.nio.file.Files.deleteIfExists(zip);
        }
    }

    static java.nio.file.Path restore(java.nio.file.Path zip, java.nio.file.Path saveRoot)
            throws java.io.IOException {
        // The temporary directory is created inside the save root so the final move is a rename
        // within the same parent.
        var target = java.nio.file.Files.createTempDirectory(saveRoot, ".zomboid-restore-");
        var ready = false;
        try {
            try (var in = new java.util.zip.ZipInputStream(java.nio.file.Files.newInputStream(zip))) {
                java.util.zip.ZipEntry entry;
                var count = 0;
                var total = 0L;
                while ((entry = in.getNextEntry()) != null) {
                    var name = entry.getName();
                    // Directory entries are refused; the folders a file needs are created from its
                    // path instead.
                    if (++count > MAX_ENTRIES || !safe(name) || entry.isDirectory())
                        throw new java.io.IOException("Invalid backup entry.");
                    // A second guard after safe: the normalized path must still lie inside the
                    // temporary directory.
                    var output = target.resolve(name).normalize();
                    if (!output.startsWith(target)) throw new java.io.IOException("Invalid backup path.");
                    java.nio.file.Files.createDirectories(output.getParent());
                    // CREATE_NEW makes a duplicate entry name fail instead of overwriting the
                    // earlier file.
                    try (var out = java.nio.file.Files.newOutputStream(output,
                            java.nio.file.StandardOpenOption.CREATE_NEW,
                            java.nio.file.StandardOpenOption.WRITE)) {
                        total += copy(in, out, MAX_BYTES - total);
                    }
                }
                if (count == 0) throw new java.io.IOException("The backup is empty.");
            }
            // Keeps the random suffix of the temporary directory after the ".zomboid-restore-" prefix
            var restored = java.nio.file.Files.move(target, saveRoot.resolve("Restored-Zomboid-"
                    + target.getFileName().toString().substring(17)));
            // Set only after the move, so any earlier failure, including a failed move, triggers
            // cleanup.
            ready = true;
            return restored;
        } finally {
            if (!ready) {
                try (var files = java.nio.file.Files.walk(target)) {
                    // Reverse order deletes children before their parents, so each directory is
                    // empty when it is removed.
                    for (var path : files.sorted(java.util.Comparator.reverseOrder()).toList())
                        java.nio.file.Files.delete(path);
                }
            }
        }
    }

    static String sha256(java.nio.file.Path file) throws java.io.IOException {
        try {
            var digest = java.security.MessageDigest.getInstance("SHA-256");
            try (var in = java.nio.file.Files.newInputStream(file)) {
                var buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            // HexFormat.of() gives lowercase digits, the form the cloud checksum checks expect.
            return java.util.HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException cause) {
            throw new java.io.IOException(cause);
        }
    }

    // Relative, portable entry names only: no traversal, no characters or device names Windows rejects
    private static boolean safe(String name) {
        if (name.isEmpty() || name.length() > 800 || name.startsWith("/") || name.endsWith("/"))
            return false;
        if (name.chars().anyMatch(c -> Character.isISOControl(c) || "\\:*?\"<>|".indexOf(c) >= 0))
            return false;
        // The -1 limit keeps empty segments, so a//b fails the empty-part check.
        for (var part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
            // The stem is the text before the first dot, so con.txt and Com1.log are refused like
            // CON.
            var stem = part.split("\\.", 2)[0].toUpperCase(java.util.Locale.ROOT);
            if (part.endsWith(".") || part.endsWith(" ")
                    || stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")) return false;
        }
        return true;
    }

    private static long copy(java.io.InputStream in, java.io.OutputStream out, long limit)
            throws java.io.IOException {
        var buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // The limit is checked before writing, so the chunk that crosses it is never written;
            // with 10 bytes left, a 16-byte read throws.
            if (total > limit) throw new java.io.IOException("The backup exceeds 8 GiB.");
            out.write(buffer, 0, read);
        }
        return total;
    }
}
