// Build step: lays the compiled source tree (run with `java src/build/SourceFilter.java key=value ...`).
// Copies every file of src=DIR,DIR,... into out=DIR, leaving out the first-commit files named in list=FILE
// (kept-out.txt: one path a line, relative to the project, then the reason; '#' starts a comment line).
// Kotlin and javac compile from out=DIR, so the list is the one place that says what is not compiled yet.
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class SourceFilter {
  public static void main(String[] args) throws IOException {
    Map<String, String> opt = new HashMap<>();
    // Each argument is split at its first '=', so a value may itself contain '='. An argument
    // without '=' makes substring throw, which stops the step.
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    Path base = Paths.get(opt.get("base")), out = Paths.get(opt.get("out"));
    Set<Path> keptOut = new HashSet<>();
    for (String line : Files.readAllLines(Paths.get(opt.get("list")))) {
      String t = line.strip();
      if (t.isEmpty() || t.startsWith("#")) continue;
      // Only the first whitespace-separated word is the path; the reason after it is ignored.
      // Resolving the path against base and normalizing it makes it comparable with the walked
      // files at the contains check.
      Path p = base.resolve(t.split("\\s+")[0]).normalize();
      if (!Files.exists(p)) System.out.println("[sources] WARNING kept-out.txt names a missing file: " + p);
      keptOut.add(p);
    }
    if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
      // Reverse order lists children before their parents, so each directory is already empty when
      // it is deleted.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
    int n = 0;
    for (String d : opt.get("src").split(",")) {
      Path root = base.resolve(d);
      if (!Files.isDirectory(root)) continue;
      try (Stream<Path> s = Files.walk(root)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          if (keptOut.contains(f.normalize())) continue;
          // Files keep their path relative to their own source root, so all roots merge into one
          // tree. Two roots holding the same relative path make Files.copy throw
          // FileAlreadyExistsException.
          Path target = out.resolve(root.relativize(f).toString());
          Files.createDirectories(target.getParent());
          Files.copy(f, target, StandardCopyOption.COPY_ATTRIBUTES);
          n++;
        }
      }
    }
    // The kept-out number counts the list's entries, missing files included, not the files
    // actually skipped.
    System.out.printf("[sources] %d files to compile, %d kept out (kept-out.txt)%n", n, keptOut.size());
  }
}
