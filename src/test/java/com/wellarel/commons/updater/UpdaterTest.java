/*
 * Runs the Updater program as a separate JVM against a local JDK HTTP server. The server serves
 * files from the files map by request path and answers 404 for anything else. Each test starts
 * from an install folder holding notes.txt with "old" and an XML properties config at version
 * 1.0.0. serve publishes a zip, its MD5 and an update descriptor for version 2.0.1, and the
 * assertions read the resulting config version, files, backups and log. The last tests call
 * FileUtil, Version and Arguments directly.
 */
package com.wellarel.commons.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

    private static final String UPDATE_PATH = "/silentUpdates/FastDraw/9/Basketball/";

    @TempDir Path tmp;
    private Path install;
    private HttpServer server;
    /**
     * Maps request path to body. Tests fill it after setUp, and the server handler reads it on
     * each request.
     */
    private final Map<String, byte[]> files = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        install = Files.createDirectory(tmp.resolve("install"));
        Files.writeString(install.resolve("notes.txt"), "old");
        Properties cfg = new Properties();
        cfg.setProperty("currentVersion", "1.0.0");
        try (OutputStream out = Files.newOutputStream(install.resolve("appConfig.xml"))) {
            cfg.storeToXML(out, null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            // A missing path gets 404 with length -1, which in the JDK server means no body is
            // sent.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    /** Serves version 2.0.1 with the given zip entries; md5 null means the zip's own checksum. */
    private void serve(String md5, String... entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's content is "new " plus its name, so the tests can tell an unpacked
                // file from the original.
                out.write(("new " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        files.put(UPDATE_PATH + "FastDraw.zip", zip.toByteArray());
        // The MD5 is the lowercase hex digest of the zip bytes, unless the test passes a
        // deliberate value.
        files.put(UPDATE_PATH + "FastDraw.md5", (md5 != null ? md5
                : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(zip.toByteArray()))).getBytes());
        files.put(UPDATE_PATH + "FastDrawUpdate.xml", "<Update><File version=\"2.0.1\"/></Update>".getBytes());
    }

    /** Runs the Updater program in the install folder, pointed at the local server. */
    private void runUpdater() throws Exception {
        // Starts the running JVM's java binary with the same class path, headless. System
        // properties give the short name, the hard-update path and the server address, and the
        // sport is a program argument. The working directory is the install folder, where the
        // assertions look for the config, log and SilentUpdate folder, and all output goes to
        // out.txt.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dinstall4j.sys.shortName=FastDraw", "-Dinstall4j.updatePath=/updates",
                "-Dinstall4j.updateServer=http://127.0.0.1:" + server.getAddress().getPort(),
                "-cp", System.getProperty("java.class.path"), Updater.class.getName(), "-sport=Basketball")
                .directory(install.toFile()).redirectErrorStream(true)
                .redirectOutput(install.resolve("out.txt").toFile()).start();
        // Fails if the process does not exit within 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    }

    private String currentVersion() {
        // Reads the version back through AppConfig from the config file in the install folder.
        return new AppConfig(install.resolve("appConfig.xml").toString()).getCurrentRelease();
    }

    @Test
    void fetchesAndAppliesNewerSilentUpdate() throws Exception {
        serve(null, "notes.txt", "lib/extra.txt");
        // An empty updates list at the hard-update path lets that check succeed, which the log
        // assertion confirms.
        files.put("/updates/updates.xml", "<updates/>".getBytes());
        runUpdater();
        assertFalse(Files.readString(install.resolve("Updater.log")).contains("Hard update check failed"));
        assertEquals("2.0.1", currentVersion());
        assertEquals("new notes.txt", Files.readString(install.resolve("notes.txt")));
        assertEquals("new lib/extra.txt", Files.readString(install.resolve("lib/extra.txt")));
        // The replaced file's old content is kept under SilentUpdate/backup.
        assertEquals("old", Files.readString(install.resolve("SilentUpdate/backup/notes.txt")));
    }

    @Test
    void downloadWithWrongMd5IsDeleted() throws Exception {
        // The checksum does not match the served zip. Nothing is installed, and the downloaded
        // zip, checksum and descriptor are removed from SilentUpdate.
        serve("0123456789abcdef0123456789abcdef", "notes.txt");
        runUpdater();
        assertEquals("1.0.0", currentVersion());
        assertEquals("old", Files.readString(install.resolve("notes.txt")));
        for (String name : new String[] {"FastDraw.zip", "FastDraw.md5", "FastDrawUpdate.xml"})
            assertFalse(Files.exists(install.resolve("SilentUpdate").resolve(name)), name);
    }

    @Test
    void unpackRefusesEntryOutsideFolderAndRestoresBackup() throws Exception {
        // The entry ../evil.txt would land beside the install folder. The update does not go
        // through: notes.txt is restored from backup and the version stays 1.0.0.
        serve(null, "notes.txt", "../evil.txt");
        runUpdater();
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
        assertEquals("old", Files.readString(install.resolve("notes.txt")));
        assertEquals("1.0.0", currentVersion());
    }

    @Test
    void fileUtilCopiesBytesAndReleasesArchive() throws Exception {
        byte[] bytes = new byte[256];
        // Holds each byte value from 0 to 255 once, so a copy that altered or dropped bytes would
        // show.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(tmp.resolve("a.bin"), bytes);
        new FileUtil().CopyFile(tmp.resolve("a.bin").toString(), tmp.resolve("b.bin").toString());
        assertArrayEquals(bytes, Files.readAllBytes(tmp.resolve("b.bin")));

        serve(null, "notes.txt");
        // toRealPath gives the resolved path, in the same form as the targets of the descriptor
        // links.
        Path zip = Files.write(tmp.resolve("u.zip"), files.get(UPDATE_PATH + "FastDraw.zip")).toRealPath();
        assertTrue(FileUtil.unpack(zip.toString(), install.toString(), tmp.resolve("backup").toString(), Logger.getAnonymousLogger()));
        // On Linux, each open descriptor in /proc/self/fd is a symbolic link to its file. A link
        // equal to the zip path would mean unpack left the archive open.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.map(UpdaterTest::readLink).anyMatch(zip.toString()::equals), "archive still open");
        }
    }

    /**
     * A descriptor can close between listing and reading, so failures map to null, which never
     * matches the path.
     */
    private static String readLink(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void versionOrdering() {
        // A config file that does not exist yields DEFAULT_VERSION.
        assertEquals(AppConfig.DEFAULT_VERSION, new AppConfig(tmp.resolve("none.xml").toString()).getCurrentRelease());
        // Components compare as numbers, so 10 beats 9. Trailing zeros don't count, a -SNAPSHOT
        // suffix ranks below the release, a null version ranks below a real one, and "0" is below
        // "0.0.1".
        assertTrue(new Version("1.10").isGreaterThan(new Version("1.9.5")));
        assertEquals(new Version("2.0"), new Version("2.0.0"));
        assertEquals(0, new Version("2.0").compareTo(new Version("2.0.0")));
        assertTrue(new Version("2.0-SNAPSHOT").isLessThan(new Version("2.0")));
        assertTrue(new Version("1.0.1").isGreaterThan(new Version((String) null)));
        assertTrue(new Version("0").isLessThan(new Version("0.0.1")));
        assertEquals(-1, new Version("1.2").compareTo(new Version("1.2.1")));
    }

    @Test
    void argumentsParsing() {
        // An argument of the form -name=value splits at the first '=', so url is "a=b". -tester
        // alone is a switch, and "file.fdp" has no dash, so it lands in getOther.
        Arguments a = new Arguments(new String[] {"-sport=Basketball", "-tester", "-url=a=b", "file.fdp"});
        assertEquals("Basketball", a.getArg("sport"));
        assertEquals("a=b", a.getArg("url"));
        assertTrue(a.getSwitch("tester"));
        // A name given with a value is not a switch.
        assertFalse(a.getSwitch("sport"));
        assertFalse(a.hasArg("missing"));
        assertEquals("def", a.getString("missing", "def"));
        // Enum lookup ignores case ("seconds" gives SECONDS) and falls back to the default when
        // the text matches no constant.
        assertEquals(TimeUnit.SECONDS, new Arguments(new String[] {"-unit=seconds"}).getEnum("unit", TimeUnit.DAYS));
        assertEquals(TimeUnit.DAYS, new Arguments(new String[] {"-unit=never"}).getEnum("unit", TimeUnit.DAYS));
        assertEquals(java.util.List.of("file.fdp"), a.getOther());
    }
}
