/*
 * Prepares the inputs of an Android build in one pass through static methods that share the option
 * map opt, which main fills. main may copy the sources first. It then unpacks each AAR with unpack
 * and unjar, gathering resource folders, R packages and asset folders into lists. Macros from
 * every library are collected before fixRes rewrites any folder, and only after that are the
 * merged assets and the aapt command built from those lists. Failed checks go through fail, which
 * prints and exits with status 1, so no later step runs.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step for an Android app built by plain Maven (no Gradle, no Android SDK).
 * Run with the JDK's source launcher:  java tools/PrepareAndroid.java --key value ...
 *
 * 1. Every AAR that maven-dependency-plugin copied into --aar-main / --aar-test is unpacked:
 *    the classes of classes.jar and libs/*.jar go into --classes / --test-classes (so javac,
 *    kotlinc and surefire see them), res/, assets/ and AndroidManifest.xml go into --work/NAME.
 * 2. The libraries' res/ folders are rewritten so that the old aapt (v1, Debian's package) can
 *    read what aapt2 wrote:  <id>, <macro>, fraction <dimen>, android attrs redefined with a
 *    format, android attrs newer than the framework, @id forward references, -vNN folders newer
 *    than the framework.
 * 0. The source folders of --sources (a:b) are copied into --src-out, less the files of --excluded
 *    (paths relative to a source folder, separated by white space): kotlinc and javac compile that copy.
 * 3. aapt package -m builds R.java for the app and (--extra-packages) for every library package
 *    (plus the packages given with --extra-packages a:b), and the binary resource apk Robolectric
 *    reads (android_resource_apk).
 */
public class PrepareAndroid {
    /**
     * Option values keyed by name without the leading dashes; req, log and copySources read it
     * after main has filled it.
     */
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] a) throws Exception {
        // Arguments are taken in pairs, so a trailing odd argument is dropped and a repeated key
        // keeps its last value. For example, "--work out --quiet true" gives work=out and
        // quiet=true.
        for (int i = 0; i + 1 < a.length; i += 2) opt.put(a[i].replaceFirst("^--", ""), a[i + 1]);
        // The sources are copied before --work and --framework are checked, so a missing required
        // option still ends the run after the copy.
        if (opt.containsKey("src-out")) copySources();
        Path work = Paths.get(req("work"));
        Path aapt = Paths.get(opt.getOrDefault("aapt", "aapt"));
        Path framework = Paths.get(req("framework"));
        if (!Files.isRegularFile(framework))
            fail("framework resources not found: " + framework + " (apt-get install aapt android-framework-res)");
        // The work folder is emptied on every run so that libraries unpacked by an earlier run do
        // not leave their res or assets behind.
        deleteTree(work);
        Files.createDirectories(work);
        List<Path> resDirs = new ArrayList<>();
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        List<Path> assetDirs = new ArrayList<>();
        // Each pair names the option holding an AAR folder and the option naming where its classes
        // go. Test AARs add classes and assets but never resource folders or R packages.
        for (String[] kind : new String[][]{{"aar-main", "classes"}, {"aar-test", "test-classes"}}) {
            if (!opt.containsKey(kind[0])) continue;
            Path in = Paths.get(opt.get(kind[0]));
            if (!Files.isDirectory(in)) continue;
            Path classes = Paths.get(req(kind[1]));
            Files.createDirectories(classes);
            List<Path> aars;
            try (Stream<Path> s = Files.list(in)) {
                // Sorting fixes the unpack order; a class present in two AARs ends up as the copy
                // from the later one, since every copy replaces.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path dir = work.resolve(name);
                int n = unpack(aar, dir, classes);
                Path manifest = dir.resolve("AndroidManifest.xml");
                String pkg = Files.exists(manifest) ? attr(read(manifest), "package") : null;
                Path res = dir.resolve("res");
                Path rtxt = dir.resolve("R.txt");
                boolean hasRes = Files.isDirectory(res) && countFiles(res) > 0;
                // A library without resources but with a non-empty R.txt still counts, so it gets
                // an R class through --extra-packages.
                boolean hasR = hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0);
                if (hasRes && kind[0].equals("aar-main")) resDirs.add(res);
                if (hasR && pkg != null && kind[0].equals("aar-main")) packages.add(pkg);
                if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
                log(String.format("%-55s %5d classes  res=%-5s package=%s", name, n, hasRes, pkg));
            }
        }
        // --- make the libraries' resources readable by aapt v1 ---
        Set<String> fwAttrs = frameworkAttrs(aapt, framework);
        // Resource folders qualified with -vNN above this level are dropped by fixRes; the default
        // is 29.
        int fwApi = Integer.parseInt(opt.getOrDefault("framework-api", "29"));
        Map<String, String> macros = new HashMap<>();
        // Macros are gathered from all libraries before any rewrite, so a reference to another
        // library's macro can resolve. If two libraries define the same name, the later one in
        // sorted order wins.
        for (Path r : resDirs) collectMacros(r, macros);
        List<Path> fixed = new ArrayList<>();
        for (Path r : resDirs) {
            // The rewritten copy sits beside res in the same unpacked folder, and only these
            // copies are passed to aapt.
            Path out = r.resolveSibling("res-aapt1");
            fixRes(r, out, fwAttrs, fwApi, macros);
            fixed.add(out);
        }
        // --- assets: app first, then libraries ---
        Path assets = work.resolve("_assets");
        Files.createDirectories(assets);
        // Library assets are copied first and the app's last; since copies replace, an app asset
        // overrides a library asset with the same path.
        for (Path d : assetDirs) copyTree(d, assets);
        if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets"))))
            copyTree(Paths.get(opt.get("assets")), assets);
        // --- aapt ---
        Path manifest = Paths.get(req("manifest"));
        String appPkg = attr(read(manifest), "package");
        if (opt.containsKey("extra-packages"))   // R classes for packages that are not AARs, e.g. a
            packages.addAll(Arrays.asList(opt.get("extra-packages").split(":")));   // former library module
        // The app's own R comes from -M, so its package is removed. An empty name, as from "a::b",
        // is removed too.
        packages.remove(appPkg);
        packages.remove("");
        Path gen = Paths.get(req("gen"));
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = Paths.get(req("apk"));
        Files.createDirectories(apk.getParent());
        // With aapt v1, when several -S folders define the same resource, the leftmost folder
        // wins. The app's res is therefore added before the library copies, and --auto-add-overlay
        // lets the later folders add resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of(aapt.toString(), "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(), "-F", apk.toString(),
                "-A", assets.toString()));
        if (opt.containsKey("res") && Files.isDirectory(Paths.get(opt.get("res"))))
            cmd.addAll(List.of("-S", opt.get("res")));
        for (Path r : fixed) cmd.addAll(List.of("-S", r.toString()));
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        log("running " + aapt + " with " + fixed.size() + " library res folders, " + packages.size() + " extra R packages");
        Process p;
        try {
            // Merging stderr into stdout lets one read drain both, so aapt cannot stall on a full
            // error pipe.
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            fail("cannot run " + aapt + ": " + e.getMessage() + " (apt-get install aapt android-framework-res)");
            // Reached only to satisfy the compiler, since fail has already exited.
            return;
        }
        // All output is read before waitFor, because the process may block until its pipe is read.
        String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(outText);
            fail("aapt failed with exit code " + rc);
        }
        log("aapt ok: " + apk + ", R.java in " + gen);
    }

    static void copySources() throws IOException {
        Path out = Paths.get(req("src-out"));
        deleteTree(out);
        // Entries are separated by white space; an empty or missing --excluded splits to a single
        // "", which is removed next.
        Set<String> excluded = new HashSet<>(Arrays.asList(opt.getOrDefault("excluded", "").trim().split("\\s+")));
        excluded.remove("");
        Set<String> found = new HashSet<>();
        for (String dir : req("sources").split(":")) {
            Path from = Paths.get(dir);
            try (Stream<Path> s = Files.walk(from)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Backslashes become slashes so that paths found on Windows compare equal to
                    // the entries of --excluded.
                    String rel = from.relativize(f).toString().replace('\\', '/');
                    // Each source folder is checked against the same set, so a relative path found
                    // in two folders is excluded from both.
                    if (excluded.contains(rel)) { found.add(rel); continue; }
                    Path o = out.resolve(rel);
                    Files.createDirectories(o.getParent());
                    Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        excluded.removeAll(found);
        // Every excluded entry must match a file in some folder, so a misspelt entry stops the
        // build.
        if (!excluded.isEmpty()) fail("excluded files not found: " + excluded);
        log("sources in " + out + ", " + found.size() + " files excluded");
    }

    static String req(String k) {
        String v = opt.get(k);
        // fail exits the JVM, so a null is never returned.
        if (v == null) fail("missing --" + k);
        return v;
    }

    static void fail(String m) {
        System.err.println("[PrepareAndroid] ERROR: " + m);
        System.exit(1);
    }

    static void log(String m) {
        // Output is suppressed only when the value is exactly "true".
        if (!"true".equals(opt.get("quiet"))) System.out.println("[PrepareAndroid] " + m);
    }

    /** Unpacks one AAR; returns the number of class files written into classesDir. */
    static int unpack(Path aar, Path dir, Path classesDir) throws IOException {
        int n = 0;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and jars under libs/ are expanded straight into the shared classes
                // folder; AAR entries outside the listed kinds are not written.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = z.getInputStream(e)) {
                        n += unjar(in, classesDir);
                    }
                } else if (name.startsWith("res/") || name.startsWith("assets/") || name.equals("AndroidManifest.xml") || name.equals("R.txt")) {
                    Path out = dir.resolve(name).normalize();
                    // An entry whose normalised path leaves dir, for example through "..", is
                    // skipped.
                    if (!out.startsWith(dir)) continue;
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return n;
    }

    static int unjar(InputStream jar, Path dest) throws IOException {
        int n = 0;
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            // Manifests, signature files, module-info and versioned classes are skipped because
            // every jar lands in one folder, where such per-jar files would overwrite each other.
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                    || name.equals("module-info.class") || name.startsWith("META-INF/versions/")) continue;
            Path out = dest.resolve(name).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // The copy reads only up to the end of the current zip entry.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            // Only .class files are counted, though other resources are copied too.
            if (name.endsWith(".class")) n++;
        }
        return n;
    }

    static Set<String> frameworkAttrs(Path aapt, Path framework) throws Exception {
        Process p = new ProcessBuilder(aapt.toString(), "dump", "resources", framework.toString()).redirectErrorStream(true).start();
        Set<String> s = new HashSet<>();
        // Every "android:attr/NAME" in the dump adds NAME, so a name that appears many times is
        // stored once.
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) s.add(m.group(1));
        p.waitFor();
        // An empty set means the dump yielded no attribute names, and fixRes would then rename
        // every android attribute.
        if (s.isEmpty()) fail("could not read the attributes of " + framework);
        return s;
    }

    /**
     * DOTALL lets a macro body span lines. The trailing white space is part of the match, so
     * removing a definition leaves no empty line behind.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files in values folders are scanned; a later definition of the same name
            // overwrites an earlier one.
            for (Path f : s.filter(f -> f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                Matcher m = MACRO.matcher(read(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static void fixRes(Path res, Path out, Set<String> fw, int fwApi, Map<String, String> macros) throws IOException {
        // Matches "-v" and digits followed by "-" or the end of the name: "values-v31" gives 31
        // and is skipped when the API level is 29, while "drawable-v24" is kept.
        Pattern vq = Pattern.compile("-v(\\d+)(?:-|$)");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = vq.matcher(folder);
            if (v.find() && Integer.parseInt(v.group(1)) > fwApi) continue;   // only for newer platforms
            Path o = out.resolve(res.relativize(f));
            Files.createDirectories(o.getParent());
            // Files that are not XML, such as images, are copied unchanged.
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String t = read(f);
            // Definitions are removed first so that aapt v1 never sees a macro element.
            t = MACRO.matcher(t).replaceAll("");
            // Up to five passes expand macros that refer to other macros. An unknown name is left
            // as written, so its reference stays and the loop simply runs all five passes.
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
                m.appendTail(sb);
                t = sb.toString();
            }
            // Both the self-closing and the empty form of an id element become an item of type id.
            t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // A dimen whose value ends in "%", such as "50%", becomes an item of type dimen
            // holding "50%".
            t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // Redefining an android attribute with a format is written without the format, in
            // either attribute order.
            t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
            t = t.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
            // An android attribute the framework lacks, such as android:foo, is declared as a
            // plain attribute named android_foo with a broad format, so it no longer refers to the
            // framework.
            t = replace(t, "<attr\\s+name=\"android:(\\w+)\"\\s*/>", m -> fw.contains(m.group(1)) ? m.group(0)
                    : "<attr name=\"android_" + m.group(1) + "\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>");
            // A style item that sets such an unknown android attribute is removed entirely.
            t = replace(t, "<item\\s+name=\"android:(\\w+)\"\\s*>[^<]*</item>", m -> fw.contains(m.group(1)) ? m.group(0) : "");
            // In layouts and other non-values files, "@id/ becomes "@+id/, so a reference to an id
            // declared later in the same file still compiles, because the + declares the id.
            if (!folder.startsWith("values")) t = t.replace("\"@id/", "\"@+id/");
            Files.writeString(o, t, StandardCharsets.UTF_8);
        }
    }

    interface Fn { String apply(Matcher m); }

    /**
     * Works like replaceAll but with a replacement computed per match; quoteReplacement makes "$"
     * and "\" in the result literal.
     */
    static String replace(String t, String re, Fn fn) {
        Matcher m = Pattern.compile(re).matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    static String attr(String xml, String name) {
        // Returns the first name="value" anywhere in the text, with name used as a regex; an empty
        // value does not match and gives null.
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static long countFiles(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) {
            return s.filter(Files::isRegularFile).count();
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path o = to.resolve(from.relativize(f));
                Files.createDirectories(o.getParent());
                Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse order visits children before their parent directories, so each directory is
            // already empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
