// Copies the app's sources (src/main/java) into one folder that Kotlin and javac compile, leaving out
// the files named in the exclusion file (one "path: reason" a line, path relative to src/main/java;
// lines starting with # are comments). Prints how many of the first commit's source files are compiled
// and how many are left out.
// The compiled classes of an earlier build are deleted too, so that no left-out file is compiled against.
// Run with the JDK's single-file launcher: java Sources.java src=DIR out=DIR list=FILE classes=DIR
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class Sources {
    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String s : a) { int i = s.indexOf('='); o.put(s.substring(0, i), s.substring(i + 1)); }
        Path src = Paths.get(o.get("src")), out = Paths.get(o.get("out")), list = Paths.get(o.get("list"));
        Map<String, String> left = new TreeMap<>();
        for (String line : Files.readAllLines(list)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int i = line.indexOf(": ");
            left.put(i < 0 ? line : line.substring(0, i), i < 0 ? "" : line.substring(i + 2));
        }
        for (Path dir : new Path[] {out, Paths.get(o.get("classes"))}) {
            if (!Files.exists(dir)) continue;
            try (Stream<Path> w = Files.walk(dir)) {
                for (Path p : w.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        List<String> all;
        try (Stream<Path> w = Files.walk(src)) {
            all = w.filter(Files::isRegularFile).map(p -> src.relativize(p).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toList());
        }
        for (String rel : all) {
            if (left.containsKey(rel)) continue;
            Path to = out.resolve(rel);
            Files.createDirectories(to.getParent());
            Files.copy(src.resolve(rel), to);
        }
        for (String rel : left.keySet()) {
            if (!all.contains(rel)) System.out.println("[sources] listed as left out but not in the tree: " + rel);
        }
        Set<String> first = firstCommitFiles(src);
        long compiled = all.stream().filter(f -> first.contains(f) && !left.containsKey(f)).count();
        long leftOut = all.stream().filter(f -> first.contains(f) && left.containsKey(f)).count();
        System.out.println("[sources] first-commit source files compiled: " + compiled + ", left out: " + leftOut
                + " (list: " + list.getFileName() + ")");
    }

    /** The source files of the repository's first commit under src, relative to it and under the names they have now; all files when git can't tell. */
    static Set<String> firstCommitFiles(Path src) {
        try {
            Path dir = src.toAbsolutePath().normalize();
            String top = run(dir.toFile(), "git", "rev-parse", "--show-toplevel").trim();
            String root = run(dir.toFile(), "git", "rev-list", "--max-parents=0", "HEAD").trim().split("\\s+")[0];
            String prefix = Paths.get(top).relativize(dir).toString().replace('\\', '/') + "/";
            Set<String> files = new HashSet<>();
            for (String f : run(new File(top), "git", "ls-tree", "-r", "--name-only", root, "--", prefix).split("\n")) {
                if (f.startsWith(prefix)) files.add(f.substring(prefix.length()));
            }
            for (String line : run(new File(top), "git", "diff", "-M", "--name-status", root, "HEAD", "--", prefix).split("\n")) {
                String[] f = line.split("\t");
                if (f[0].startsWith("R") && files.remove(f[1].substring(prefix.length()))) files.add(f[2].substring(prefix.length()));
            }
            return files;
        } catch (Exception e) {
            try (Stream<Path> w = Files.walk(src)) {
                return w.filter(Files::isRegularFile).map(p -> src.relativize(p).toString()).collect(Collectors.toSet());
            } catch (IOException io) {
                throw new UncheckedIOException(io);
            }
        }
    }

    static String run(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(false).start();
        String s = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed");
        return s;
    }
}
