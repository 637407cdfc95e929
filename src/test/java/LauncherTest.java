/*
 * Checks the launcher from outside: the --check line that main prints, the project read from the
 * classpath's project.json, address and workshop checks, save backup and restore, and two window
 * behaviours driven on the Swing event thread. The window tests start main with no arguments, take
 * the first showing frame, and dispose it in finally so a later test cannot pick it up. The
 * chooser test writes into the preferences node the launcher reads and removes its keys
 * afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    /**
     * A fresh folder for each test, used as the workshop root, the save root and the restore
     * target.
     */
    @TempDir Path dir;

    @Test
    void checkPrintsOneLineWithoutWindow() throws IOException {
        var out = new ByteArrayOutputStream();
        var before = System.out;
        // System.out is swapped for a buffer and put back in finally, so a failing main does not
        // leave output captured.
        System.setOut(new PrintStream(out, true));
        try {
            ZomboidLauncher.main(new String[] {"--check"});
        } finally {
            System.setOut(before);
        }
        // The output is compared after strip, so a trailing newline does not matter but any second
        // line would fail the check.
        assertEquals("PLAY-GAME · Project Zomboid · steam://run/108600 · 6 pages · 2 languages · 1 servers",
                out.toString().strip());
    }

    @Test
    void projectFileGivesServersEntriesAndFallbacks() {
        var project = new DesktopProject(ZomboidLauncher.class);
        var fallback = URI.create("https://fallback.example/");
        // configured is true only because a project.json is on the test classpath.
        assertTrue(project.configured());
        assertEquals("Test community", project.title());
        assertEquals(new DesktopProject.Server("Muldraugh", "play.example:16261", "PVE", 16262, "2169435993"),
                project.servers().get(0));
        assertEquals(new DesktopProject.Entry("Supporter", "Monthly", URI.create("https://community.example/s/1")),
                project.entries(true).get(0));
        // This entry has no url key, so its URI is null. Any entry whose kind is not store lands
        // in the news list.
        assertEquals(new DesktopProject.Entry("Wipe", "Friday", null), project.entries(false).get(0));
        assertEquals(URI.create("https://community.example/store/"), project.store(fallback));
        // The project gives a store link but no forum link, so forum returns the fallback.
        assertEquals(fallback, project.forum(fallback));
    }

    @Test
    void addressNeedsHostAndPortInRange() {
        assertTrue(ZomboidLauncher.address("example.org:16261"));
        // The refused cases are an empty label between dots, a trailing dot, port 0, a port above
        // 65535, no port and an empty string. Each string is also the assertion message.
        for (var bad : new String[] {"a..b:1", "host.:1", "host:0", "host:70000", "host", ""})
            assertFalse(ZomboidLauncher.address(bad), bad);
    }

    @Test
    void workshopItemNeedsModInfoUnderMods() throws IOException {
        Files.createDirectories(dir.resolve("2169435993/mods/Hydrocraft/media"));
        Files.writeString(dir.resolve("2169435993/mods/Hydrocraft/MOD.INFO"), "name=Hydrocraft");
        Files.createDirectories(dir.resolve("1234567/mods"));
        // An item counts only when its mods folder holds a folder with MOD.INFO. An empty mods
        // folder, an id containing .. and a null root are all refused.
        assertTrue(ZomboidLauncher.hasWorkshopItem(dir, "2169435993"));
        assertFalse(ZomboidLauncher.hasWorkshopItem(dir, "1234567"));
        assertFalse(ZomboidLauncher.hasWorkshopItem(dir, "../2169435993"));
        assertFalse(ZomboidLauncher.hasWorkshopItem(null, "2169435993"));
    }

    @Test
    void backupThenRestoreGivesTheSameWorld() throws IOException {
        var world = Files.createDirectories(dir.resolve("Saves/Survivor/My World!"));
        Files.writeString(world.resolve("map_ver.bin"), "195");
        Files.createDirectories(world.resolve("chunkdata"));
        Files.write(world.resolve("chunkdata/chunk_1_2.bin"), new byte[] {1, 2, 3});
        var zip = ZomboidSaves.backup(world, dir.resolve("backups"));
        // The space and the ! in the world name become underscores in the zip name.
        assertTrue(zip.getFileName().toString().startsWith("Zomboid-My_World_-"));
        var restored = ZomboidSaves.restore(zip, Files.createDirectories(dir.resolve("target")));
        assertTrue(restored.getFileName().toString().startsWith("Restored-Zomboid-"));
        assertEquals("195", Files.readString(restored.resolve("map_ver.bin")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(restored.resolve("chunkdata/chunk_1_2.bin")));
    }

    @Test
    void savesRefuseEmptyNestedAndEscapingArchives() throws IOException {
        var world = Files.createDirectories(dir.resolve("world"));
        // A world folder with no save files in it is refused.
        assertThrows(IOException.class, () -> ZomboidSaves.backup(world, dir.resolve("backups")));
        Files.writeString(world.resolve("players.db"), "x");
        // A backups folder inside the world being zipped is refused.
        assertThrows(IOException.class, () -> ZomboidSaves.backup(world, world.resolve("backups")));
        var zip = dir.resolve("evil.zip");
        try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // This entry climbs out of the target. The restore must fail, and neither the escaped
            // file nor anything in the target may remain.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }
        var target = Files.createDirectories(dir.resolve("target"));
        assertThrows(IOException.class, () -> ZomboidSaves.restore(zip, target));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        try (var left = Files.list(target)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void draggingTheTitleBarKeepsThePressPointUnderTheCursor() throws Exception {
        ZomboidLauncher.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            var frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElseThrow();
            try {
                // The close button's grandparent is the title bar that the test drags.
                Container bar = find(frame, "×").getParent().getParent();
                var start = frame.getLocation();
                var screen = bar.getLocationOnScreen();
                screen.translate(200, 5);
                // Presses at 200,5 inside the bar, then drags 40 right and 30 down in screen
                // coordinates. The frame must move by the same offset, which keeps the press point
                // under the cursor.
                bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 200, 5, screen.x, screen.y, 1, false, MouseEvent.BUTTON1));
                bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, 240, 35, screen.x + 40, screen.y + 30, 0, false, MouseEvent.BUTTON1));
                assertEquals(new Point(start.x + 40, start.y + 30), frame.getLocation());
            } finally {
                frame.dispose();
            }
        });
    }

    @Test
    void choosingAServerFromTheOpenChooserListSelectsIt() throws Exception {
        var settings = Preferences.userNodeForPackage(ZomboidLauncher.class).node("zomboid");
        // Saved servers are tab-separated fields: name, address, category, query port and mods,
        // here left empty.
        settings.put("servers", "Riverside\t127.0.0.1:16400\tRP\t16400\t");
        ZomboidLauncher.main(new String[0]);
        // The window's shown event is queued behind main's task; the chooser hides its list only
        // once that has run.
        SwingUtilities.invokeAndWait(() -> {});
        SwingUtilities.invokeAndWait(() -> {
            var frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElseThrow();
            try {
                var chooser = (JComboBox<?>) find(frame, JComboBox.class::isInstance);
                chooser.showPopup();
                // Selecting while the list is open replaces the chooser. A fresh lookup must
                // therefore find a different component that holds the chosen item.
                chooser.setSelectedIndex(1);
                var shown = (JComboBox<?>) find(frame, JComboBox.class::isInstance);
                assertNotSame(chooser, shown);
                assertEquals(chooser.getItemAt(1), shown.getSelectedItem());
            } finally {
                frame.dispose();
                // Both keys are removed so the saved server and selection do not carry over into
                // later runs.
                settings.remove("servers");
                settings.remove("selected");
            }
        });
    }

    private static Component find(Container parent, String text) {
        return find(parent, child -> child instanceof AbstractButton button && text.equals(button.getText()));
    }

    /**
     * Searches depth first through the children and returns the first match, or null when nothing
     * matches.
     */
    private static Component find(Container parent, Predicate<Component> match) {
        for (var child : parent.getComponents()) {
            if (match.test(child)) return child;
            var found = child instanceof Container inner ? find(inner, match) : null;
            if (found != null) return found;
        }
        return null;
    }
}
