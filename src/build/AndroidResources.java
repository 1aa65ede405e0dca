// Build step for a Maven-only Android build (run with the JDK's single-file source launcher:
//   java src/build/AndroidResources.java key=value ...).
// No dependencies beyond the JDK. Steps:
//  1. extract: every *.jar / *.aar in libs=DIR -> classes into classes=DIR (AAR: classes.jar + libs/*.jar),
//     res/, R.txt, AndroidManifest.xml of each AAR into work=DIR/aar/<name>/.
//     Same for test-libs=DIR -> test-classes=DIR (classes only).
//  2. sanitize: copy every AAR res/ (and the app res/) to work/res/<name>/ so Debian's aapt v1 (framework API 29)
//     accepts it: expand aapt2 <macro>s, split aapt2 inline <aapt:attr> into files, drop attributes/items that
//     name android: attrs/resources that the framework-res.apk does not make public, drop <attr name="android:X"/>
//     from declare-styleables (styleables are rebuilt for the R classes from the ORIGINAL xml, see 5).
//  3. public.xml: pin the ids found in hand-written R.java files (pinned-r=PATH,PATH,...).
//  4. aapt package (no -J: aapt writes no R.java at all) -> apk=FILE.
//  5. R classes: read the ids back (aapt dump resources), rebuild styleables (android attrs newer than
//     framework-res get their real ids from android.R$attr of android-all=JAR), write R.java for each AAR
//     package that has an R.txt (only the symbols listed there, non-final like library R classes), except the
//     packages of the hand-written R files; then verify every hand-written R field against the table.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Every step runs from main in a fixed order, and the static fields below carry state from one
 * step to the next, so a later step depends on an earlier one having filled them (fwPublic before
 * any sanitizing, defined before writePublicXml, pinnedKeys before verifyHandWritten).
 */
public class AndroidResources {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  /**
   * Group 1 is '@' or '?', group 2 the optional type and group 3 the name. For example,
   * "?android:attr/lStar" gives ?, attr and lStar, and "?android:colorAccent" gives ?, null and
   * colorAccent.
   */
  static final Pattern ANDROID_REF = Pattern.compile("([@?])\\+?android:(?:([a-z\\-]+)/)?([A-Za-z0-9_.]+)");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  /**
   * Filled from the key=value arguments. A key given twice keeps its last value.
   */
  static Map<String, String> opt = new HashMap<>();
  /**
   * Filled by readFrameworkPublic. While it is empty, fwKnown is false for every name, so every
   * android: reference would count as unknown and be dropped.
   */
  static Set<String> fwPublic = new HashSet<>();          // "attr/lStar" style keys public in framework-res
  /**
   * The first definition of a name wins (putIfAbsent). The library order from sortLibs therefore
   * decides which value a duplicated macro gets.
   */
  static Map<String, String> macros = new LinkedHashMap<>();
  static PrintWriter log;
  /**
   * Used when the badging output has no sdkVersion. Resource folders qualified -vN with N above
   * this value are skipped whole.
   */
  static int fwApi = 29;
  /**
   * A set, so each dropped folder is logged once even though every file in it is skipped on its
   * own.
   */
  static Set<String> droppedDirs = new TreeSet<>();
  /**
   * Counters used only in the summary line that main prints.
   */
  static int removedAttrs, removedItems, inlined, macroUses;

  /**
   * name is the .aar file name without its extension, and dir is that library's extraction folder
   * under work/aar. pkg, res and rtxt stay null when the AAR has no manifest package, res folder
   * or R.txt, and every later step skips such a library for that part.
   */
  static class Lib {
    String name, pkg; Path dir; Path res; Path rtxt;
  }

  public static void main(String[] args) throws Exception {
    // Each argument is split at its first '='. An argument without '=' makes substring(0, -1)
    // throw, which stops the build.
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    long t0 = System.currentTimeMillis();
    Path work = Paths.get(opt.get("work"));
    Files.createDirectories(work);
    // Opened first because sanitizing, styleable building, R generation and verification all
    // append to this report. It is closed just before the exit check.
    log = new PrintWriter(Files.newBufferedWriter(work.resolve("sanitize-report.txt")));
    // Main libraries are extracted with an aar folder so their res/, R.txt and manifest are kept.
    // Test libraries pass null and only contribute classes.
    List<Lib> libs = extract(Paths.get(opt.get("libs")), Paths.get(opt.get("classes")), work.resolve("aar"));
    if (opt.containsKey("test-libs"))
      extract(Paths.get(opt.get("test-libs")), Paths.get(opt.get("test-classes")), null);
    System.out.printf("[android] extracted %d libraries (%d ms)%n", libs.size(), System.currentTimeMillis() - t0);

    // Must run before any sanitizing, because fwKnown reads fwPublic and sanitizeTree compares
    // folder qualifiers with fwApi.
    readFrameworkPublic();
    // macros: aapt2-only <macro name="x">value</macro>, used as @macro/x
    for (Lib l : libs) if (l.res != null) collectMacros(l.res);
    Path resOut = work.resolve("res");
    // The whole sanitized tree is rebuilt each run, so output from a library that has since been
    // removed never stays on aapt's -S list.
    deleteTree(resOut);
    List<Path> resDirs = new ArrayList<>();
    Path appRes = Paths.get(opt.get("res"));
    Path pinned = resOut.resolve("0-pinned");
    // only fields whose resource exists (app res or a library) are pinned; the rest are listed as missing
    if (Files.isDirectory(appRes)) collectDefined(appRes);
    for (Lib l : libs) if (l.res != null) collectDefined(l.res);
    // Also fills pinnedKeys, which verifyHandWritten reads later to decide which hand-written
    // fields to check.
    writePublicXml(pinned.resolve("values/public.xml"), work.resolve("missing-resources.txt"));
    // order = precedence for aapt (first wins): app res, pinned ids, then libraries in the order given
    if (Files.isDirectory(appRes)) { sanitizeTree(appRes, resOut.resolve("0-app")); resDirs.add(resOut.resolve("0-app")); }
    resDirs.add(pinned);
    for (Lib l : libs) if (l.res != null) {
      // Each library's sanitized copy goes into a folder named after its AAR file.
      Path o = resOut.resolve(l.name);
      sanitizeTree(l.res, o);
      resDirs.add(o);
    }
    // Flushed so the sanitize details are already on disk if aapt fails next, because run then
    // throws and the log is never closed.
    log.flush();
    System.out.printf("[android] sanitized resources: %d macros expanded (%d uses), %d inline aapt:attr extracted, "
        + "%d folders for API > framework dropped, %d android attributes and %d items dropped; details in %s (%d ms)%n",
        macros.size(), macroUses, inlined, droppedDirs.size(), removedAttrs, removedItems, work.resolve("sanitize-report.txt"),
        System.currentTimeMillis() - t0);

    Path apk = Paths.get(opt.get("apk"));
    Files.createDirectories(apk.toAbsolutePath().getParent());
    // -f overwrites an existing apk. The SDK versions default to 23 and 35 when min-sdk and
    // target-sdk are not given.
    List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f",
        "--auto-add-overlay", "--no-version-vectors",
        "--min-sdk-version", opt.getOrDefault("min-sdk", "23"),
        "--target-sdk-version", opt.getOrDefault("target-sdk", "35"),
        "-M", opt.get("manifest"), "-I", opt.get("framework")));
    // One -S per folder, in the precedence order that resDirs was built in.
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets")))) { cmd.add("-A"); cmd.add(opt.get("assets")); }
    cmd.add("-F"); cmd.add(apk.toString());
    // The arguments are joined with backslash-newline, so the saved command can be pasted into a
    // shell to rerun aapt by hand.
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
    // A nonzero aapt exit makes run throw, which ends the build before any R class is touched.
    run(cmd, null);
    System.out.printf("[android] aapt wrote %s (%d ms)%n", apk, System.currentTimeMillis() - t0);

    // ---- R classes
    Map<String, Integer> table = dumpTable(apk);   // "type/name" -> id (package 0x7f)
    // Styleables are read from the original app and library res folders, not from the sanitized
    // copies. android: attrs dropped for aapt therefore still get their R entries, with ids taken
    // from android-all.
    Map<String, List<String>> styleables = new LinkedHashMap<>();
    if (Files.isDirectory(appRes)) collectStyleables(appRes, styleables);
    for (Lib l : libs) if (l.res != null) collectStyleables(l.res, styleables);
    Map<String, int[]> styleArrays = new HashMap<>();
    Map<String, Integer> styleIndex = new HashMap<>();
    // Fills styleArrays (styleable name with dots as underscores, mapped to sorted ids) and
    // styleIndex ("Styleable_attr" mapped to its position).
    buildStyleables(styleables, table, styleArrays, styleIndex);

    Path gen = Paths.get(opt.get("gen"));
    Set<Path> keep = new HashSet<>();
    Map<String, Path> handWritten = new LinkedHashMap<>();  // package -> R.java
    // Blank entries in the comma list are skipped. Two hand-written files with the same package
    // leave only the later one in the map.
    for (String p : opt.getOrDefault("pinned-r", "").split(",")) if (!p.isBlank()) {
      Path f = Paths.get(p.trim());
      handWritten.put(packageOf(f), f);
    }
    int written = 0, missing = 0;
    Set<String> done = new HashSet<>();
    for (Lib l : libs) {
      // A library is skipped when it has no R.txt or no package, when a hand-written R covers its
      // package, or when an earlier library already produced that package. done.add returns false
      // on the duplicate, so the first library in sorted order wins.
      if (l.rtxt == null || l.pkg == null || handWritten.containsKey(l.pkg) || !done.add(l.pkg)) continue;
      List<String> lines = Files.readAllLines(l.rtxt);
      // An empty R.txt produces no file, and its path is not added to keep. Any R.java left there
      // from an earlier run is therefore deleted below.
      if (lines.isEmpty()) continue;
      missing += writeLibraryR(l.pkg, lines, table, styleArrays, styleIndex, gen);
      keep.add(gen.resolve(l.pkg.replace('.', '/')).resolve("R.java"));
      written++;
    }
    // Every regular file under gen that was not produced in this run is removed, including R
    // classes of libraries that are no longer present.
    if (Files.isDirectory(gen)) try (Stream<Path> st = Files.walk(gen)) {
      for (Path f : st.filter(Files::isRegularFile).collect(Collectors.toList())) if (!keep.contains(f)) Files.delete(f);
    }
    System.out.printf("[android] wrote %d library R classes to %s (%d symbols not in the table, set to 0; "
        + "see report) (%d ms)%n", written, gen, missing, System.currentTimeMillis() - t0);
    int bad = 0;
    // Each hand-written file is checked against the dumped table and the computed styleables. The
    // mismatches are summed for the exit decision.
    for (Map.Entry<String, Path> e : handWritten.entrySet()) bad += verifyHandWritten(e.getValue(), table, styleArrays, styleIndex);
    // a hand-written R that replaces a library's R must have every field the library's classes use
    for (Lib l : libs) {
      Path hw = handWritten.get(l.pkg);
      if (hw == null || l.rtxt == null) continue;
      String src = Files.readString(hw);
      List<String> lacking = new ArrayList<>();
      for (String line : Files.readAllLines(l.rtxt)) {
        String[] p = line.split(" ", 4);
        // The search looks for the field name followed by '=' anywhere in the source, not inside
        // the matching inner class. For example, R.txt "int attr colorPrimary 0x7f040001" counts
        // as present if any class declares colorPrimary = ... .
        if (p.length >= 3 && !Pattern.compile("\\b" + Pattern.quote(p[2]) + "\\s*=").matcher(src).find()) lacking.add(p[1] + "/" + p[2]);
      }
      if (!lacking.isEmpty()) {
        System.out.printf("[android] WARNING %s lacks %d fields that %s's R.txt lists (NoSuchFieldError if used): %s%n", hw, lacking.size(), l.name, lacking);
      }
    }
    // Closed before a possible System.exit, so the report is complete when the build fails.
    log.close();
    // Only the exact value verify=false turns the mismatches into a warning. Otherwise the process
    // exits with code 2.
    if (bad > 0 && !"false".equals(opt.get("verify"))) {
      System.err.println("[android] " + bad + " hand-written R ids disagree with the resource table (see "
          + work.resolve("sanitize-report.txt") + ")");
      System.exit(2);
    }
  }

  // ------------------------------------------------------------------ extract
  static List<Lib> extract(Path libsDir, Path classes, Path aarOut) throws IOException {
    List<Lib> out = new ArrayList<>();
    // A libs folder that does not exist yields an empty list, and nothing is created.
    if (!Files.isDirectory(libsDir)) return out;
    Files.createDirectories(classes);
    List<Path> files;
    // Sorted so that the fingerprint is stable and extraction order is repeatable. When two jars
    // hold the same class path, the later one in this order overwrites the earlier.
    try (Stream<Path> s = Files.list(libsDir)) { files = s.sorted().collect(Collectors.toList()); }
    // unchanged libraries (same names, sizes, times) and classes still there: do not rewrite the class files,
    // so javac/kotlinc do not see "changed dependencies" on every build
    StringBuilder fp = new StringBuilder();
    // One line per file with name, size and modification time. Any added, removed or touched
    // library changes the fingerprint.
    for (Path f : files) fp.append(f.getFileName()).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f)).append('\n');
    // The stamp is named after the libs folder, so libs and test-libs keep separate stamps in
    // their own classes folders.
    Path stamp = classes.resolve("META-INF/android-libs-" + libsDir.getFileName() + ".stamp");
    // When the aar output folder is gone (for example, after work was deleted), the run counts as
    // not fresh even if the stamp matches.
    boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(fp.toString())
        && (aarOut == null || Files.isDirectory(aarOut));
    if (fresh) {
      if (aarOut == null) return out;
      // On a fresh run the Lib records are rebuilt from the folders extracted earlier, without
      // opening the AARs.
      for (Path f : files) if (f.toString().endsWith(".aar")) out.add(describe(f, aarOut));
      sortLibs(out);
      return out;
    }
    // AAR precedence order: optional order=FILE listing artifactIds (dependents first)
    for (Path f : files) {
      String fn = f.getFileName().toString();
      if (fn.endsWith(".jar")) unzipClasses(Files.readAllBytes(f), classes);
      else if (fn.endsWith(".aar")) {
        String name = fn.substring(0, fn.length() - 4);
        try (ZipFile z = new ZipFile(f.toFile())) {
          for (ZipEntry e : Collections.list(z.entries())) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
              unzipClasses(z.getInputStream(e).readAllBytes(), classes);
            else if (aarOut != null && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
              // Each entry lands at aar/<AAR name>/<entry path>, which is where describe looks for
              // it.
              Path t = aarOut.resolve(name).resolve(n);
              Files.createDirectories(t.getParent());
              try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
          }
        }
        if (aarOut != null) out.add(describe(f, aarOut));
      }
    }
    // The stamp is written only after every file has been extracted. If an exception stops
    // extraction midway, the next run extracts everything again.
    Files.createDirectories(stamp.getParent());
    Files.writeString(stamp, fp.toString());
    sortLibs(out);
    return out;
  }

  /**
   * Builds the record from the extracted folder only. pkg comes from the first package="..." in
   * the manifest text, and res and rtxt are set only when they exist on disk.
   */
  static Lib describe(Path aar, Path aarOut) throws IOException {
    Lib l = new Lib();
    String fn = aar.getFileName().toString();
    l.name = fn.substring(0, fn.length() - 4);
    l.dir = aarOut.resolve(l.name);
    Path m = l.dir.resolve("AndroidManifest.xml");
    if (Files.exists(m)) {
      Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
      if (mm.find()) l.pkg = mm.group(1);
    }
    if (Files.isDirectory(l.dir.resolve("res"))) l.res = l.dir.resolve("res");
    if (Files.exists(l.dir.resolve("R.txt"))) l.rtxt = l.dir.resolve("R.txt");
    return l;
  }

  /**
   * List.sort is stable, so libraries with the same rank keep their sorted file-name order. For
   * example, prefer=appcompat,core ranks appcompat-1.6 at 0, core-1.9 at 1 and material at 2.
   */
  static void sortLibs(List<Lib> out) {
    // precedence: put libraries named in prefer= first (comma separated artifact prefixes), keep the rest sorted
    String prefer = opt.getOrDefault("prefer", "");
    List<String> pref = Arrays.stream(prefer.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    // The rank is the index of the first prefix the name starts with. Names that match no prefix
    // all get pref.size() and go last.
    out.sort(Comparator.comparingInt((Lib l) -> { for (int i = 0; i < pref.size(); i++) if (l.name.startsWith(pref.get(i))) return i; return pref.size(); }));
  }

  /**
   * Copies class entries of an in-memory jar into dest. The skip list keeps multi-release
   * variants, module descriptors, the jar manifest and signature files out of the shared classes
   * folder, so only base-version classes are merged.
   */
  static void unzipClasses(byte[] jar, Path dest) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory() || n.startsWith("META-INF/versions/") || n.endsWith("module-info.class")
            || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
        Path t = dest.resolve(n);
        Files.createDirectories(t.getParent());
        // Copying from the ZipInputStream reads only to the end of the current entry, and the loop
        // then moves on to the next one.
        Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ------------------------------------------------------------------ framework
  static void readFrameworkPublic() throws Exception {
    // Dumps the framework apk's resource table. The same aapt binary is used here and later for
    // packaging.
    String out = run(List.of(opt.getOrDefault("aapt", "aapt"), "dump", "resources", opt.get("framework")), null);
    Matcher api = Pattern.compile("sdkVersion:'(\\d+)'").matcher(run(List.of(opt.getOrDefault("aapt", "aapt"), "dump", "badging", opt.get("framework")), null));
    if (api.find()) fwApi = Integer.parseInt(api.group(1));
    // Only package 0x01 spec lines match. Group 1 is the type, group 2 the name and group 3 the
    // hex flags.
    Pattern p = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-z\\-]+)/([^:]+): flags=0x([0-9a-f]+)");
    for (String line : out.split("\n")) {
      Matcher m = p.matcher(line);
      // A resource is kept as public only when bit 0x40000000 of its flags is set. For example,
      // flags=0x40000000 is kept and flags=0x00000000 is not.
      if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) fwPublic.add(m.group(1) + "/" + m.group(2));
    }
    System.out.printf("[android] framework-res: API %d, %d public resources (%d attrs)%n", fwApi, fwPublic.size(),
        fwPublic.stream().filter(s -> s.startsWith("attr/")).count());
  }

  /**
   * Keys are "type/name" without the android: prefix, as stored by readFrameworkPublic. For
   * example, ("attr", "lStar") looks up "attr/lStar".
   */
  static boolean fwKnown(String type, String name) {
    return fwPublic.contains(type + "/" + name);
  }

  // ------------------------------------------------------------------ sanitize
  static DocumentBuilder db() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder();
  }

  /**
   * Scans only xml files in values* folders and skips parsing files whose text has no "<macro".
   * The macro text is trimmed before it is stored.
   */
  static void collectMacros(Path res) throws Exception {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String txt = Files.readString(f);
        if (!txt.contains("<macro")) continue;
        Document d = db().parse(f.toFile());
        NodeList nl = d.getElementsByTagName("macro");
        for (int i = 0; i < nl.getLength(); i++) {
          Element e = (Element) nl.item(i);
          macros.putIfAbsent(e.getAttribute("name"), e.getTextContent().trim());
        }
      }
    }
  }

  static String expandMacros(String v) {
    for (int depth = 0; depth < 10 && v.contains("@macro/"); depth++) {
      Matcher m = MACRO_REF.matcher(v);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String r = macros.get(m.group(1));
        // An unknown macro throws, which stops the whole build rather than leaving a reference
        // aapt v1 cannot read.
        if (r == null) throw new IllegalStateException("unknown macro " + m.group(1));
        macroUses++;
        // quoteReplacement makes '$' and '\' in macro values literal. macroUses counts every
        // replacement, including each round of a nested one.
        m.appendReplacement(sb, Matcher.quoteReplacement(r));
      }
      m.appendTail(sb);
      v = sb.toString();
    }
    return v;
  }

  /** true when the text names an android: resource that framework-res (API 29) lacks */
  static String unknownAndroidRef(String v) {
    // Returns the first unknown reference as "type/name", or null. References like
    // "@android:name", with '@' and no type, are never checked because their type cannot be told.
    if (v == null || !v.contains("android:")) return null;
    Matcher m = ANDROID_REF.matcher(v);
    while (m.find()) {
      String type = m.group(2) != null ? m.group(2) : (m.group(1).equals("?") ? "attr" : null);
      if (type == null) continue;
      if (!fwKnown(type, m.group(3))) return type + "/" + m.group(3);
    }
    return null;
  }

  static void sanitizeTree(Path src, Path dst) throws Exception {
    List<Path> files;
    // Sorted so that files are handled in a repeatable order. Each is mirrored at the same
    // relative path under dst.
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    for (Path f : files) {
      Path rel = src.relativize(f);
      Path t = dst.resolve(rel);
      Files.createDirectories(t.getParent());
      // dir is the file's folder relative to the res root, for example "values-v31" or
      // "drawable-night-v26". It is empty for a file directly in the root.
      String dir = rel.getParent() == null ? "" : rel.getParent().toString();
      // Only a -vN qualifier at the end of the folder name counts. "values-v31" gives 31, which is
      // above 29 and dropped, while "values-night-v8" is kept.
      Matcher vq = Pattern.compile("-v(\\d+)$").matcher(dir);
      if (vq.find() && Integer.parseInt(vq.group(1)) > fwApi) {   // e.g. values-v31: made for newer frameworks
        if (droppedDirs.add(src + "/" + dir)) log.println(src.getParent().getFileName() + "/" + dir + ": whole folder dropped (API " + vq.group(1) + " > framework-res API " + fwApi + ")");
        continue;
      }
      // Non-xml files and raw/ files are copied byte for byte. Raw xml is not parsed at all.
      if (!f.toString().endsWith(".xml") || dir.startsWith("raw")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
      String txt = Files.readString(f);
      // A cheap text test for the constructs rewritten below. Files without any of them are copied
      // without being parsed.
      boolean suspicious = txt.contains("<id ") || txt.contains("%</dimen>") || txt.contains("@id/") || txt.contains("android:") || txt.contains("@macro/") || txt.contains("<macro") || txt.contains("aapt:attr");
      if (!suspicious) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
      Document d = db().parse(f.toFile());
      boolean changed;
      String where = src.getParent().getFileName() + "/" + rel;
      // values* folders go through the resource-level rewrites. All other folders go through the
      // attribute-level ones, which may also write aapt_inline_* files next to the target.
      if (dir.startsWith("values")) changed = sanitizeValues(d, where);
      else changed = sanitizeXmlFile(d, where, t);
      // Files are reserialized only when something changed. Otherwise the original bytes are
      // copied, keeping their formatting.
      if (changed) write(d, t); else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static boolean sanitizeValues(Document d, String where) {
    boolean changed = false;
    Element root = d.getDocumentElement();
    // children() returns a snapshot list, so removing or replacing elements of root during this
    // loop does not skip siblings.
    for (Element res : children(root)) {
      String tag = res.getTagName();
      // Macros were already collected into the macros map before sanitizing, so the definitions
      // can be removed here.
      if (tag.equals("macro")) { root.removeChild(res); changed = true; continue; }
      if (tag.equals("id")) {   // aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
        Element item = d.createElement("item");
        item.setAttribute("type", "id");
        item.setAttribute("name", res.getAttribute("name"));
        root.replaceChild(item, res); changed = true; continue;
      }
      // For example, <dimen name="x">50%</dimen> becomes <item type="dimen" format="fraction"
      // name="x">50%</item>.
      if (tag.equals("dimen") && res.getTextContent().trim().endsWith("%")) {  // aapt2 allows fractions in <dimen>
        Element item = d.createElement("item");
        item.setAttribute("type", "dimen");
        item.setAttribute("format", "fraction");
        item.setAttribute("name", res.getAttribute("name"));
        item.setTextContent(res.getTextContent().trim());
        root.replaceChild(item, res); changed = true; continue;
      }
      if (tag.equals("declare-styleable")) {
        for (Element a : children(res)) {
          String n = a.getAttribute("name");
          // aapt v1 reads <attr name="android:x" format=".."/> as a redefinition of a framework attr
          if (n.startsWith("android:") && a.hasAttribute("format")) { a.removeAttribute("format"); changed = true; }
          // substring(8) strips the 8-character "android:" prefix.
          if (n.startsWith("android:") && !fwKnown("attr", n.substring(8))) {
            res.removeChild(a); changed = true; removedItems++;
            log.println(where + ": declare-styleable " + res.getAttribute("name") + ": dropped <attr name=\"" + n + "\"/> (kept in R)");
          }
        }
        continue;
      }
      if (tag.equals("style")) {
        for (Element item : children(res)) {
          String n = item.getAttribute("name");
          String txt = item.getTextContent();
          // Macros are expanded before the checks, so an item whose macro resolves to a non-public
          // android reference is dropped too.
          if (txt.contains("@macro/")) { item.setTextContent(expandMacros(txt)); changed = true; txt = item.getTextContent(); }
          String unk = null;
          // An item goes when its own name is a non-public android attribute, or else when its
          // value references a non-public android resource.
          if (n.startsWith("android:") && !fwKnown("attr", n.substring(8))) unk = "attr/" + n.substring(8);
          if (unk == null) unk = unknownAndroidRef(txt);
          if (unk != null) {
            res.removeChild(item); changed = true; removedItems++;
            log.println(where + ": style " + res.getAttribute("name") + ": dropped item " + n + " (android:" + unk + " unknown to framework-res)");
          }
        }
        String parent = res.getAttribute("parent");
        String unk = unknownAndroidRef(parent);
        // The whole style goes when its parent is a non-public android style, for example
        // "@android:style/X". Its items were already filtered above, and each removal adds to
        // removedItems.
        if (unk != null) {
          root.removeChild(res); changed = true; removedItems++;
          log.println(where + ": dropped style " + res.getAttribute("name") + " (parent android:" + unk + " unknown)");
        }
        continue;
      }
      // other resources: color, dimen, string, array, item ... ; expand macros, drop those naming unknown android res
      if (containsText(res, "@macro/")) { expandMacrosIn(res); changed = true; }
      // Any child element (array items, or markup inside a string) whose text names a non-public
      // android resource is removed on its own.
      for (Element item : children(res)) {   // array items
        String unk = unknownAndroidRef(item.getTextContent());
        if (unk != null) { res.removeChild(item); changed = true; removedItems++; log.println(where + ": " + tag + " " + res.getAttribute("name") + ": dropped an item (android:" + unk + ")"); }
      }
      // Only the resource's own text counts here, so an array is not dropped whole because of its
      // item texts.
      String unk = unknownAndroidRef(directText(res));
      if (unk != null) {
        root.removeChild(res); changed = true; removedItems++;
        log.println(where + ": dropped " + tag + " " + res.getAttribute("name") + " (android:" + unk + " unknown)");
      }
    }
    return changed;
  }

  /**
   * getTextContent of an element concatenates the text of all descendants, so a macro nested in a
   * child element is found too.
   */
  static boolean containsText(Node n, String s) { return n.getTextContent() != null && n.getTextContent().contains(s); }

  /**
   * Recurses through child nodes and rewrites only text and CDATA nodes.
   */
  static void expandMacrosIn(Node n) {
    if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
      if (n.getNodeValue().contains("@macro/")) n.setNodeValue(expandMacros(n.getNodeValue()));
      return;
    }
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) expandMacrosIn(c);
  }

  /**
   * For example, <string>a<b>c</b></string> gives "a", because text inside child elements is left
   * out.
   */
  static String directText(Element e) {
    StringBuilder sb = new StringBuilder();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(c.getNodeValue());
    return sb.toString();
  }

  /**
   * A snapshot taken at call time, so callers may remove or replace nodes while iterating it.
   */
  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
    return l;
  }

  /** layout/drawable/color/anim/xml files */
  static boolean sanitizeXmlFile(Document d, String where, Path target) throws Exception {
    boolean changed = false;
    // 1. split <aapt:attr name="android:x"><child/></aapt:attr> into separate files (aapt2-only syntax)
    NodeList inl = d.getElementsByTagNameNS(AAPT_NS, "attr");
    int counter = 0;
    String base = target.getFileName().toString().replace(".xml", "");
    // The last aapt:attr in document order never contains another one, because descendants follow
    // their ancestor. Nested inline values are therefore extracted innermost first, and their
    // content has no aapt:attr left when it is copied out.
    while (inl.getLength() > 0) {
      // process deepest first
      Element a = (Element) inl.item(inl.getLength() - 1);
      Element parent = (Element) a.getParentNode();
      // The first child element is taken as the inline resource. An aapt:attr without an element
      // child throws here.
      Element content = children(a).get(0);
      // For example, ic_foo.xml yields aapt_inline_ic_foo_0, aapt_inline_ic_foo_1 and so on. The
      // counter is per call, and the names stay unique because each file has its own base.
      String name = "aapt_inline_" + base + "_" + (counter++);
      Document nd = db().newDocument();
      Node imported = nd.importNode(content, true);
      nd.appendChild(imported);
      // The new root gets the source root's xmlns declarations, so prefixes used in the copied
      // content still resolve.
      copyNamespaces(d.getDocumentElement(), (Element) imported);
      // The recursive call applies the attribute checks of step 2 to the extracted file before it
      // is written.
      sanitizeXmlFile(nd, where, target.getParent().resolve(name + ".xml"));
      write(nd, target.getParent().resolve(name + ".xml"));
      String attr = a.getAttribute("name");
      // The type comes from the folder name before the first '-'. For example, drawable-v24 gives
      // @drawable/aapt_inline_ic_foo_0.
      String type = target.getParent().getFileName().toString().split("-")[0];
      // An android: attribute is set in the android namespace so that step 2 and the serializer
      // treat it as namespaced.
      if (attr.startsWith("android:")) parent.setAttributeNS(ANDROID_NS, attr, "@" + type + "/" + name);
      else parent.setAttribute(attr, "@" + type + "/" + name);
      parent.removeChild(a);
      inlined++; changed = true;
      inl = d.getElementsByTagNameNS(AAPT_NS, "attr");
    }
    // 2. attributes: macros, unknown android attributes / references
    NodeList all = d.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      NamedNodeMap attrs = e.getAttributes();
      // Attributes are removed only after the scan, because removing them during it would shift
      // the NamedNodeMap indices.
      List<Attr> drop = new ArrayList<>();
      for (int j = 0; j < attrs.getLength(); j++) {
        Attr at = (Attr) attrs.item(j);
        String v = at.getValue();
        if (v.contains("@macro/")) { at.setValue(expandMacros(v)); v = at.getValue(); changed = true; }
        // aapt2 accepts forward references @id/x to ids declared later (@+id/x); aapt v1 does not
        if (v.startsWith("@id/")) { at.setValue("@+id/" + v.substring(4)); v = at.getValue(); changed = true; }
        // Attributes in the android namespace are checked by name and dropped when not public.
        // Values of all other attributes are checked for unknown android references instead.
        if (ANDROID_NS.equals(at.getNamespaceURI()) && !fwKnown("attr", at.getLocalName())) {
          drop.add(at); log.println(where + ": <" + e.getTagName() + "> dropped android:" + at.getLocalName() + "=\"" + v + "\" (attr unknown to framework-res)");
        } else {
          String unk = unknownAndroidRef(v);
          if (unk != null) { drop.add(at); log.println(where + ": <" + e.getTagName() + "> dropped " + at.getName() + "=\"" + v + "\" (android:" + unk + " unknown)"); }
        }
      }
      for (Attr at : drop) { e.removeAttributeNode(at); removedAttrs++; changed = true; }
    }
    return changed;
  }

  /**
   * Only xmlns declarations are copied, and only those the target does not already carry.
   */
  static void copyNamespaces(Element from, Element to) {
    NamedNodeMap m = from.getAttributes();
    for (int i = 0; i < m.getLength(); i++) {
      Attr a = (Attr) m.item(i);
      if (a.getName().startsWith("xmlns") && !to.hasAttribute(a.getName()))
        to.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
    }
  }

  /**
   * An identity transform serializes the DOM as utf-8 and overwrites t.
   */
  static void write(Document d, Path t) throws Exception {
    Files.createDirectories(t.getParent());
    Transformer tr = TransformerFactory.newInstance().newTransformer();
    tr.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    try (OutputStream os = Files.newOutputStream(t)) { tr.transform(new DOMSource(d), new StreamResult(os)); }
  }

  // ------------------------------------------------------------------ public.xml from hand-written R
  static final Pattern R_CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");
  /**
   * Matches one int field per line, with the value in hex or decimal, and with or without final.
   */
  static final Pattern R_FIELD = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");

  /**
   * The most recent inner class name (any class except R) is the resource type, so "class drawable
   * {" followed by "int ic_x = 0x7f080001;" gives drawable/ic_x. Fields before any inner class and
   * all styleable fields are skipped, and a key seen twice keeps its later value.
   */
  static Map<String, Integer> readHandWritten(Path f) throws IOException {
    Map<String, Integer> m = new LinkedHashMap<>();
    String type = null;
    for (String line : Files.readAllLines(f)) {
      Matcher c = R_CLASS.matcher(line);
      if (c.find() && !c.group(1).equals("R")) type = c.group(1);
      Matcher fm = R_FIELD.matcher(line);
      if (fm.find() && type != null && !type.equals("styleable"))
        m.put(type + "/" + fm.group(1), (int) Long.decode(fm.group(2)).longValue());
    }
    return m;
  }

  /**
   * "type/name" keys of every resource found in the app or library res folders, with dots already
   * turned into underscores as in R field names.
   */
  static Set<String> defined = new HashSet<>();
  static Set<String> pinnedKeys = new HashSet<>();   // "type/name" (R spelling) defined in some res/ folder

  /**
   * Ids declared in layouts are not collected here. writePublicXml exempts type id from this check
   * instead.
   */
  static void collectDefined(Path res) throws Exception {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0], file = f.getFileName().toString();
        // Files outside values folders are keyed by folder type and file name without extension.
        // For example, drawable-hdpi/ic_a.9.png gives drawable/ic_a.
        if (!type.equals("values")) { defined.add(type + "/" + file.replaceAll("(\\.9)?\\.[a-z]+$", "")); continue; }
        if (!file.endsWith(".xml")) continue;
        for (Element e : children(db().parse(f.toFile()).getDocumentElement())) {
          String tag = e.getTagName(), name = e.getAttribute("name").replace('.', '_');
          // An <item type="..."> counts as that type, and string-array or integer-array count as
          // array.
          if (tag.equals("item") && !e.getAttribute("type").isEmpty()) tag = e.getAttribute("type");
          else if (tag.endsWith("-array")) tag = "array";
          if (tag.equals("declare-styleable")) {
            // A declare-styleable defines its own non-android attrs but no key for itself.
            // android: attrs belong to the framework.
            for (Element a : children(e)) if (!a.getAttribute("name").startsWith("android:")) defined.add("attr/" + a.getAttribute("name"));
            continue;
          }
          defined.add(tag + "/" + name);
        }
      }
    }
  }

  /**
   * Merges all hand-written R files into one sorted map. Two files giving the same key different
   * ids throw and stop the build.
   */
  static void writePublicXml(Path out, Path missingOut) throws IOException {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    Map<String, Integer> seen = new TreeMap<>();
    for (String p : opt.getOrDefault("pinned-r", "").split(",")) {
      if (p.isBlank()) continue;
      for (Map.Entry<String, Integer> e : readHandWritten(Paths.get(p.trim())).entrySet()) {
        Integer old = seen.put(e.getKey(), e.getValue());
        if (old != null && !old.equals(e.getValue()))
          throw new IllegalStateException("hand-written R files disagree on " + e.getKey());
      }
    }
    List<String> missing = new ArrayList<>();
    for (Map.Entry<String, Integer> e : seen.entrySet()) {
      String[] tn = e.getKey().split("/");
      // Ids are always pinned because they are declared just below. Any other key is pinned only
      // when some res folder defines it, and otherwise it goes to the missing list.
      if (!tn[0].equals("id") && !defined.contains(e.getKey())) { missing.add(e.getKey()); continue; }
      pinnedKeys.add(e.getKey());
      // For example, <public type="string" name="app_name" id="0x7f0e0001"/>.
      sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], tn[1], e.getValue()));
      // aapt v1 checks <public> before it has seen the @+id/ of layouts: declare pinned ids here
      if (tn[0].equals("id")) sb.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", tn[1]));
    }
    sb.append("</resources>\n");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb.toString());
    // One key per line, and an empty file when every field is pinned.
    Files.write(missingOut, missing);
    System.out.printf("[android] pinned %d ids from hand-written R classes; %d fields have no resource yet (%s)%n",
        pinnedKeys.size(), missing.size(), missingOut);
  }

  // ------------------------------------------------------------------ R generation
  static Map<String, Integer> dumpTable(Path apk) throws Exception {
    // Only package 0x7f entries are read, so framework resources never enter the table.
    String out = run(List.of(opt.getOrDefault("aapt", "aapt"), "dump", "resources", apk.toString()), null);
    Map<String, Integer> t = new HashMap<>();
    Pattern p = Pattern.compile("spec resource 0x(7f[0-9a-f]{6}) [^:]+:([a-z\\-]+)/([^:]+):");
    for (String line : out.split("\n")) {
      Matcher m = p.matcher(line);
      // Dots in names become underscores to match R field spelling. For example, style/Theme.App
      // is stored as style/Theme_App.
      if (m.find()) t.put(m.group(2) + "/" + m.group(3).replace('.', '_'), (int) Long.parseLong(m.group(1), 16));
    }
    return t;
  }

  /**
   * Styleables with the same name from different files or libraries are merged. Their attrs keep
   * first-seen order, and a repeated attr name is added once. Only <attr> children count.
   */
  static void collectStyleables(Path res, Map<String, List<String>> st) throws Exception {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        if (!Files.readString(f).contains("declare-styleable")) continue;
        Document d = db().parse(f.toFile());
        NodeList nl = d.getElementsByTagName("declare-styleable");
        for (int i = 0; i < nl.getLength(); i++) {
          Element e = (Element) nl.item(i);
          List<String> l = st.computeIfAbsent(e.getAttribute("name"), k -> new ArrayList<>());
          for (Element a : children(e)) if (a.getTagName().equals("attr") && !l.contains(a.getAttribute("name"))) l.add(a.getAttribute("name"));
        }
      }
    }
  }

  /**
   * Loaded once on first use and reused for every later lookup.
   */
  static Class<?> androidRAttr;

  static Integer androidAttr(String name) {
    try {
      if (androidRAttr == null) {
        // With a null parent loader, android.R$attr is looked up only in the android-all jar and
        // the JDK's bootstrap classes, not on the build's own class path.
        URLClassLoader cl = new URLClassLoader(new URL[] {Paths.get(opt.get("android-all")).toUri().toURL()}, null);
        androidRAttr = Class.forName("android.R$attr", false, cl);
      }
      // A missing field returns null, which makes buildStyleables leave that attr out. Any other
      // failure, including a missing android-all option, is wrapped and stops the build.
      return androidRAttr.getField(name).getInt(null);
    } catch (NoSuchFieldException e) {
      return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Android attrs take their ids from android-all, and all other attrs from the dumped table. An
   * attr with no id is logged and left out, which shifts the indices of the attrs after it.
   */
  static void buildStyleables(Map<String, List<String>> st, Map<String, Integer> table, Map<String, int[]> arrays, Map<String, Integer> index) {
    for (Map.Entry<String, List<String>> e : st.entrySet()) {
      List<long[]> ids = new ArrayList<>(); // {id, idx in names}
      List<String> names = new ArrayList<>();
      for (String a : e.getValue()) {
        Integer id = a.startsWith("android:") ? androidAttr(a.substring(8)) : table.get("attr/" + a);
        if (id == null) { log.println("styleable " + e.getKey() + ": attr " + a + " has no id, left out"); continue; }
        // Ids are stored unsigned, and each records its position in names so the name can be found
        // again after sorting.
        names.add(a); ids.add(new long[] {id & 0xffffffffL, names.size() - 1});
      }
      // Sorting by id puts framework attrs (0x01...) before app attrs (0x7f...). For example,
      // attrs [bar=0x7f040010, android:text=0x0101014f] give array {0x0101014f, 0x7f040010}, with
      // Foo_android_text=0 and Foo_bar=1.
      ids.sort(Comparator.comparingLong(x -> x[0]));
      int[] arr = new int[ids.size()];
      for (int i = 0; i < arr.length; i++) {
        arr[i] = (int) ids.get(i)[0];
        index.put(e.getKey().replace('.', '_') + "_" + names.get((int) ids.get(i)[1]).replace(':', '_').replace('.', '_'), i);
      }
      arrays.put(e.getKey().replace('.', '_'), arr);
    }
  }

  /**
   * Only symbols listed in R.txt are written, and the R.txt values are ignored in favour of the
   * table. A missing array becomes {}, a missing index -1 and a missing id 0, and each one adds to
   * the returned count.
   */
  static int writeLibraryR(String pkg, List<String> rtxt, Map<String, Integer> table, Map<String, int[]> arrays, Map<String, Integer> index, Path gen) throws IOException {
    // A TreeMap, so inner classes come out in alphabetical type order. Fields keep their R.txt
    // order.
    Map<String, List<String>> byType = new TreeMap<>();
    int missing = 0;
    for (String line : rtxt) {
      String[] p = line.split(" ", 4);  // int type name value | int[] styleable name { ... }
      if (p.length < 3) continue;
      String kind = p[0], type = p[1], name = p[2];
      String decl;
      if (type.equals("styleable")) {
        if (kind.equals("int[]")) {
          int[] arr = arrays.get(name);
          if (arr == null) { missing++; log.println(pkg + ": styleable " + name + " unknown"); arr = new int[0]; }
          decl = "public static int[] " + name + " = {" + Arrays.stream(arr).mapToObj(x -> String.format("0x%08x", x)).collect(Collectors.joining(", ")) + "};";
        } else {
          Integer i = index.get(name);
          if (i == null) { missing++; log.println(pkg + ": styleable index " + name + " unknown"); i = -1; }
          decl = "public static int " + name + " = " + i + ";";
        }
      } else {
        Integer id = table.get(type + "/" + name);
        if (id == null) { missing++; log.println(pkg + ": " + type + "/" + name + " not in resource table"); id = 0; }
        decl = String.format("public static int %s = 0x%08x;", name, id);
      }
      byType.computeIfAbsent(type, k -> new ArrayList<>()).add(decl);
    }
    StringBuilder sb = new StringBuilder("/* generated by src/build/AndroidResources.java from R.txt */\npackage " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, List<String>> e : byType.entrySet()) {
      sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n");
      for (String d : e.getValue()) sb.append("    ").append(d).append('\n');
      sb.append("  }\n");
    }
    sb.append("}\n");
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    // The file is rewritten only when its content differs, so an unchanged R class keeps its
    // modification time for the compilers.
    if (!Files.exists(f) || !Files.readString(f).equals(sb.toString())) Files.writeString(f, sb.toString());
    return missing;
  }

  static String packageOf(Path f) throws IOException {
    // Takes the first "package x.y;" match in the file text.
    Matcher m = Pattern.compile("package\\s+([\\w.]+)\\s*;").matcher(Files.readString(f));
    if (!m.find()) throw new IllegalStateException("no package in " + f);
    return m.group(1);
  }

  /**
   * Returns the number of mismatches. Ids with no resource behind them are skipped, because
   * writePublicXml never pinned them.
   */
  static int verifyHandWritten(Path f, Map<String, Integer> table, Map<String, int[]> arrays, Map<String, Integer> index) throws IOException {
    int bad = 0, ok = 0;
    for (Map.Entry<String, Integer> e : readHandWritten(f).entrySet()) {
      if (!pinnedKeys.contains(e.getKey())) continue;   // no resource yet: listed in missing-resources.txt
      Integer id = table.get(e.getKey());
      if (id == null || !id.equals(e.getValue())) {
        bad++;
        log.printf("MISMATCH %s %s: R.java 0x%08x, table %s%n", f, e.getKey(), e.getValue(), id == null ? "absent" : String.format("0x%08x", id));
      } else ok++;
    }
    // styleable index fields and arrays
    String type = null;
    // Reading line by line means only array declarations written on a single line are compared.
    Pattern arr = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\[\\]\\s+(\\w+)\\s*=\\s*\\{([^}]*)\\}");
    for (String line : Files.readAllLines(f)) {
      Matcher c = R_CLASS.matcher(line);
      if (c.find() && !c.group(1).equals("R")) type = c.group(1);
      if (!"styleable".equals(type)) continue;
      Matcher fm = R_FIELD.matcher(line);
      if (fm.find()) {
        Integer i = index.get(fm.group(1));
        // An index field is skipped when it is not in the computed index and the part of its name
        // before the first '_' is not a computed styleable. For example, View_bar is skipped
        // unless a styleable View was built.
        if (i == null && !arrays.containsKey(fm.group(1).split("_")[0])) continue;
        if (i == null || i != Integer.decode(fm.group(2)).intValue()) { bad++; log.println("MISMATCH " + f + " styleable index " + fm.group(1) + ": R.java " + fm.group(2) + ", computed " + i); } else ok++;
      }
      Matcher am = arr.matcher(line);
      if (am.find()) {
        int[] a = arrays.get(am.group(1));
        if (a == null) continue;   // declare-styleable not written yet
        // The hand-written array is parsed as long and then cast, so hex values above 0x7fffffff
        // compare correctly with the computed ints.
        int[] h = Arrays.stream(am.group(2).split(",")).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(s -> (int) Long.decode(s).longValue()).toArray();
        if (a == null || !Arrays.equals(a, h)) { bad++; log.println("MISMATCH " + f + " styleable " + am.group(1) + ": R.java " + Arrays.toString(h) + ", computed " + Arrays.toString(a)); } else ok++;
      }
    }
    System.out.printf("[android] %s: %d ids agree with the resource table, %d disagree%n", f, ok, bad);
    return bad;
  }

  // ------------------------------------------------------------------ util
  static String run(List<String> cmd, Path dir) throws Exception {
    // stderr is merged into stdout so that a single read drains all output. The child cannot block
    // on a full second pipe.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    if (dir != null) pb.directory(dir.toFile());
    Process p = pb.start();
    // All output is read before waitFor. Waiting first could hang on a child blocked writing to a
    // full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      // At most the first 20000 characters of a failing command's output are printed before
      // throwing.
      System.err.println(out.length() > 20000 ? out.substring(0, 20000) : out);
      throw new IllegalStateException("command failed (" + rc + "): " + cmd.get(0) + " " + cmd.get(1));
    }
    return out;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order visits children before their parent folder, so each folder is already empty
    // when it is deleted.
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
