import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir Path dir;

    @Test
    void checkPrintsOneLineWithoutWindow() throws IOException {
        var out = new ByteArrayOutputStream();
        var before = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ZomboidLauncher.main(new String[] {"--check"});
        } finally {
            System.setOut(before);
        }
        assertEquals("PLAY-GAME · Project Zomboid · steam://run/108600 · 6 pages · 2 languages · 1 servers",
                out.toString().strip());
    }

    @Test
    void projectFileGivesServersEntriesAndFallbacks() {
        var project = new DesktopProject(ZomboidLauncher.class);
        var fallback = URI.create("https://fallback.example/");
        assertTrue(project.configured());
        assertEquals("Test community", project.title());
        assertEquals(new DesktopProject.Server("Muldraugh", "play.example:16261", "PVE", 16262, "2169435993"),
                project.servers().get(0));
        assertEquals(new DesktopProject.Entry("Supporter", "Monthly", URI.create("https://community.example/s/1")),
                project.entries(true).get(0));
        assertEquals(new DesktopProject.Entry("Wipe", "Friday", null), project.entries(false).get(0));
        assertEquals(URI.create("https://community.example/store/"), project.store(fallback));
        assertEquals(fallback, project.forum(fallback));
    }

    @Test
    void addressNeedsHostAndPortInRange() {
        assertTrue(ZomboidLauncher.address("example.org:16261"));
        for (var bad : new String[] {"a..b:1", "host.:1", "host:0", "host:70000", "host", ""})
            assertFalse(ZomboidLauncher.address(bad), bad);
    }

    @Test
    void workshopItemNeedsModInfoUnderMods() throws IOException {
        Files.createDirectories(dir.resolve("2169435993/mods/Hydrocraft/media"));
        Files.writeString(dir.resolve("2169435993/mods/Hydrocraft/MOD.INFO"), "name=Hydrocraft");
        Files.createDirectories(dir.resolve("1234567/mods"));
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
        assertTrue(zip.getFileName().toString().startsWith("Zomboid-My_World_-"));
        var restored = ZomboidSaves.restore(zip, Files.createDirectories(dir.resolve("target")));
        assertTrue(restored.getFileName().toString().startsWith("Restored-Zomboid-"));
        assertEquals("195", Files.readString(restored.resolve("map_ver.bin")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(restored.resolve("chunkdata/chunk_1_2.bin")));
    }

    @Test
    void savesRefuseEmptyNestedAndEscapingArchives() throws IOException {
        var world = Files.createDirectories(dir.resolve("world"));
        assertThrows(IOException.class, () -> ZomboidSaves.backup(world, dir.resolve("backups")));
        Files.writeString(world.resolve("players.db"), "x");
        assertThrows(IOException.class, () -> ZomboidSaves.backup(world, world.resolve("backups")));
        var zip = dir.resolve("evil.zip");
        try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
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
}
