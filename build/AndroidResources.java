/*
 * Runs its steps in a fixed order, all through folders under the target path. First it unpacks
 * every AAR of both scopes and rewrites id items in the main libraries' resources. It then builds
 * the framework stub and runs aapt once over the app's resources and those libraries' resources.
 * Last, it reads the R.txt that aapt wrote and hands it to writeLibraryR for each main library.
 * rewriteIds must finish before aapt reads the folders, writeLibraryR needs the symbols aapt has
 * just written, and any non-zero exit from run stops the build with an exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AndroidX AARs (classes into the class
 * path, res/ beside them), compiles the resources with Debian's aapt into R.java and the resource
 * APK that Robolectric reads, and writes each library's own R class from the final symbol table.
 * Arguments: the target folder and the target SDK.
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        String targetSdk = args[1];
        Path unpacked = target.resolve("aar");
        List<Path> libraries = new ArrayList<>();
        for (String scope : new String[] {"main", "test"}) {
            // Main AARs feed target/classes and test AARs target/test-classes; only main AARs go
            // on to supply resources and library R classes.
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Files.createDirectories(classes);
            Path folder = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> aars = Files.list(folder)) {
                // Sorting fixes the order, so when two jars hold the same entry the later file
                // name overwrites the earlier (REPLACE_EXISTING in unzip), and the -S order below
                // repeats from build to build.
                for (Path aar : aars.sorted().toList()) {
                    // The folder name is the file name without ".aar", so core-1.aar unpacks into
                    // target/aar/core-1.
                    Path into = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
                    unzip(Files.newInputStream(aar), into);
                    for (Path jar : jarsOf(into)) unzip(Files.newInputStream(jar), classes);
                    if (scope.equals("main")) libraries.add(into);
                }
            }
        }
        // This has to happen before the aapt run, which cannot read the aapt2-only id form.
        for (Path library : libraries) rewriteIds(library.resolve("res"));

        Path stub = frameworkStub(target);
        Path generated = target.resolve("generated-sources/r");
        Path symbols = target.resolve("android");
        Files.createDirectories(generated);
        Files.createDirectories(symbols);
        // -m writes R.java under package folders in -J, --output-text-symbols writes the R.txt
        // read back below, and -F names the resource package; the stub is added with -I beside the
        // framework so android:lStar resolves.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-I", stub.toString(),
            "-J", generated.toString(), "--output-text-symbols", symbols.toString(),
            "-F", target.resolve("resources.ap_").toString(),
            "--min-sdk-version", "21", "--target-sdk-version", targetSdk, "-S", "src/main/res"));
        for (Path library : libraries) {
            if (Files.isDirectory(library.resolve("res"))) {
                aapt.add("-S");
                aapt.add(library.resolve("res").toString());
            }
        }
        aapt.add("-A");
        aapt.add("src/main/assets");
        run(aapt);

        Map<String, String> values = new HashMap<>();
        // Each kept line is stored whole under its "type name" key, so "int string title 0x..."
        // goes under "string title"; the limit of 4 keeps a styleable array's value, spaces and
        // all, as one part, and shorter lines are skipped.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) values.put(parts[1] + " " + parts[2], line);
        }
        for (Path library : libraries) writeLibraryR(library, values, generated);
    }

    static List<Path> jarsOf(Path aar) throws IOException {
        List<Path> jars = new ArrayList<>();
        // Takes classes.jar first, then every .jar in libs; an AAR with neither gives an empty
        // list.
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        if (Files.isDirectory(aar.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(aar.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    static void unzip(InputStream in, Path into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = into.resolve(entry.getName()).normalize();
                // Any entry whose normalized path ends up outside into is skipped.
                if (!out.startsWith(into)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Only the current entry is copied, because the zip stream reports its end at
                    // the end of that entry.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt1 reads no aapt2-only {@code <id name="x"/>} items in values files. */
    static void rewriteIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(res)) {
            // Only .xml files sitting directly in a folder whose name starts with values, such as
            // values-v21, are read.
            files = walk.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                && p.toString().endsWith(".xml")).toList();
        }
        for (Path file : files) {
            String text = Files.readString(file);
            // For example, <id name="title"/> becomes <item type="id" name="title"/>; an id
            // element with other attributes or a body does not match and is left as it is.
            String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            if (!fixed.equals(text)) Files.writeString(file, fixed);
        }
    }

    /** A tiny framework package declaring android:lStar, which Debian's framework-res lacks. */
    static Path frameworkStub(Path target) throws Exception {
        Path folder = target.resolve("framework-stub");
        Files.createDirectories(folder.resolve("res/values"));
        Files.writeString(folder.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(folder.resolve("res/values/attrs.xml"), "<resources>\n"
            + "  <attr name=\"lStar\" format=\"float\"/>\n"
            + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        Path apk = folder.resolve("framework-stub.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", folder.resolve("AndroidManifest.xml").toString(),
            "-S", folder.resolve("res").toString(), "-I", FRAMEWORK, "-F", apk.toString()));
        return apk;
    }

    static void writeLibraryR(Path library, Map<String, String> values, Path generated) throws IOException {
        Path symbolFile = library.resolve("R.txt");
        if (!Files.exists(symbolFile)) return;
        Matcher manifest = Pattern.compile("package=\"([^\"]+)\"")
            .matcher(Files.readString(library.resolve("AndroidManifest.xml")));
        // A library without R.txt, or whose manifest has no package attribute, gets no R class.
        if (!manifest.find()) return;
        String pkg = manifest.group(1);
        // A TreeMap, so the nested classes come out sorted by type name.
        Map<String, StringBuilder> types = new java.util.TreeMap<>();
        for (String line : Files.readAllLines(symbolFile)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            // Only symbols that are in the final table are written, and the Java type and value
            // come from the final line, so a library's ids match the app's R instead of the values
            // in its own R.txt.
            String line2 = values.get(parts[1] + " " + parts[2]);
            if (line2 == null) continue;
            String[] fin = line2.split(" ", 4);
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                .append("    public static final ").append(fin[0]).append(' ').append(fin[2])
                .append(" = ").append(fin[3]).append(";\n");
        }
        // When nothing matched, no R.java is written.
        if (types.isEmpty()) return;
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            java.append("  public static final class ").append(type.getKey()).append(" {\n")
                .append(type.getValue()).append("  }\n");
        }
        java.append("}\n");
        // Package a.b is written to a/b/R.java under generated-sources/r, next to aapt's own
        // output.
        Path out = generated.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.toString(), StandardCharsets.UTF_8);
    }

    static void run(List<String> command) throws Exception {
        // inheritIO sends aapt's output to the build's console.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
