/*
 * Prepares the AAR dependencies for a plain JVM test run. Each AAR in args[1] is handled in turn:
 * one whose name starts with "album-" is first rewritten by Jetifier. Its jars are unpacked into
 * target/classes, and its res files are copied, some XML patched, into a numbered folder under
 * target/aar. Each such folder adds an -S entry and a package to one aapt command, which runs once
 * at the end. The Robolectric properties are written only if that run succeeds.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by maven-antrun-plugin: jetifies the album AAR, unpacks every AAR's classes into target/classes,
 * rewrites its resources for Debian's aapt, links them with the app's into target/resources.ap_ and R sources,
 * and writes Robolectric's test_config.properties. Arguments: the project folder, the AAR paths.
 */
public class PrepareAars {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = base.resolve("target"), classes = target.resolve("classes");
        // The app's res comes first, so it wins name clashes. --auto-add-overlay lets the later
        // AAR folders add resources the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base + "/src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base + "/src/main/res"));
        List<String> packages = new ArrayList<>();
        // Counts every AAR, so the third one unpacks to target/aar/2/res.
        int n = 0;
        for (String aar : args[1].split(File.pathSeparator)) {
            File in = new File(aar);
            if (in.getName().startsWith("album-")) {
                // The rewritten copy goes to target/jetified-<name>, and in is repointed so all
                // later steps read it rather than the input.
                File out = target.resolve("jetified-" + in.getName()).toFile();
                Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                        .transform2(Set.of(new FileMapping(in, out)), true, false);
                in = out;
            }
            Path res = target.resolve("aar/" + n++ + "/res");
            // Stays null when the AAR has no manifest or its manifest has no package attribute.
            String pkg = null;
            try (ZipFile zip = new ZipFile(in)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String name = e.getName();
                    // Both kinds of jar land in one folder; a later file with the same path
                    // overwrites an earlier one.
                    if (name.equals("classes.jar") || name.matches("libs/.*\\.jar")) {
                        unjar(new ZipInputStream(zip.getInputStream(e)), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        // Takes the first package="..." in the manifest text, so
                        // package="com.example.lib" gives com.example.lib.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes()));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        if (name.endsWith(".xml")) {
                            String xml = new String(bytes, "UTF-8");
                            // In values files, <id name= becomes an <item type="id"> and a format
                            // attribute written before name="android:..." on <attr> is dropped. In
                            // every other XML, "@id/ references become "@+id/, so each id is
                            // declared where it is used.
                            xml = name.startsWith("res/values")
                                    ? xml.replace("<id name=", "<item type=\"id\" name=").replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                                    : xml.replace("\"@id/", "\"@+id/");
                            bytes = xml.getBytes("UTF-8");
                        }
                        // Drops the leading res/, so res/layout/a.xml in the first AAR becomes
                        // target/aar/0/res/layout/a.xml.
                        Path to = res.resolve(name.substring(4));
                        Files.createDirectories(to.getParent());
                        Files.write(to, bytes);
                    }
                }
            }
            // An AAR without res files adds neither an -S entry nor a package, which keeps the two
            // lists matched.
            if (Files.isDirectory(res)) {
                aapt.addAll(List.of("-S", res.toString()));
                packages.add(pkg);
            }
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        // Packages are joined with colons; two AARs give "a.b:c.d", and an R class is generated
        // for each alongside the app's.
        aapt.addAll(List.of("--extra-packages", String.join(":", packages), "-J", r.toString(), "-F", target + "/resources.ap_"));
        // A non-zero exit stops the step before the properties file is written.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base + "/src/main/AndroidManifest.xml\nandroid_resource_apk="
                + target + "/resources.ap_\nandroid_custom_package=com.alrevex.bwz_channel\n");
    }

    /**
     * Copies every file entry of one nested jar into dir by its entry path, skipping directories
     * and anything under META-INF. readAllBytes reads only the current entry.
     */
    private static void unjar(ZipInputStream jar, Path dir) throws Exception {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
            Path to = dir.resolve(e.getName());
            Files.createDirectories(to.getParent());
            Files.write(to, jar.readAllBytes());
        }
    }
}
