// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which current Kotlin
// no longer runs: for every layout in res/layout*/ it writes Kotlin extension properties
//   package kotlinx.android.synthetic.main.<layout>       : Activity.<id>, Fragment.<id>, Dialog.<id>
//   package kotlinx.android.synthetic.main.<layout>.view  : View.<id>
// each a findViewById(R.id.<id>) typed by the view's XML tag, so the plugin's imports keep compiling.
// As with the plugin, the properties have platform types and are null when the view (or a fragment's
// view) is missing; unlike it, nothing is cached. Only the layouts that the sources import are done, and
// a view of a project class that the build leaves out is typed View, so the output always compiles,
// whatever layouts exist (none: no output).
// Run: java Synthetic.java res=src/main/res src=COMPILED_SOURCES all=ALL_SOURCES out=DIR package=APP.PKG
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;

/**
 * All state is static: main fills src and all before any layout is parsed, and compiled() reads
 * both, so compiled() works only after main has set them.
 */
public class Synthetic {
    /**
     * Group 1 is the layout name and group 2 the optional view suffix, so importing either the
     * main or the view package of a layout counts as importing that layout; only star imports
     * match.
     */
    static final Pattern IMPORT = Pattern.compile("import\\s+kotlinx\\.android\\.synthetic\\.main\\.(\\w+)(\\.view)?\\.\\*");
    static Path src, all;
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final Set<String> KEYWORDS = Set.of("as", "break", "class", "continue", "do", "else", "false", "for", "fun",
            "if", "in", "interface", "is", "null", "object", "package", "return", "super", "this", "throw", "true", "try",
            "typealias", "typeof", "val", "var", "when", "while");
    /**
     * The generic T is inferred from each caller's type argument, so the cast to the view class is
     * not checked here; a type chosen by type() that does not match the inflated view fails only
     * where the property is read.
     */
    static final String FINDER = "package kotlinx.android.synthetic;\n\n"
            + "/** Looks views up for the generated synthetic properties; null when there is no such view. */\n"
            + "public final class SyntheticViews {\n"
            + "    private SyntheticViews() {}\n\n"
            + "    public static <T extends android.view.View> T find(android.app.Activity a, int id) { return a.findViewById(id); }\n\n"
            + "    public static <T extends android.view.View> T find(android.app.Dialog d, int id) { return d.findViewById(id); }\n\n"
            + "    public static <T extends android.view.View> T find(android.view.View v, int id) { return v.findViewById(id); }\n\n"
            + "    public static <T extends android.view.View> T find(androidx.fragment.app.Fragment f, int id) {\n"
            + "        return f.getView() == null ? null : f.getView().findViewById(id);\n"
            + "    }\n"
            + "}\n";

    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        // Each argument is split at its first '=', so a value may itself contain '='; an argument
        // with no '=' makes indexOf return -1 and substring throw, and a missing key leaves a null
        // path for Paths.get.
        for (String s : a) { int i = s.indexOf('='); o.put(s.substring(0, i), s.substring(i + 1)); }
        Path res = Paths.get(o.get("res")), out = Paths.get(o.get("out"));
        String pkg = o.get("package");
        src = Paths.get(o.get("src"));
        all = Paths.get(o.get("all"));
        Set<String> imported = new TreeSet<>();
        // When src is not a directory, no layout counts as imported, so no property files are
        // written.
        if (Files.isDirectory(src)) {
            try (Stream<Path> w = Files.walk(src)) {
                // Only .kt files are read, because the synthetic imports exist only in Kotlin
                // sources.
                for (Path p : w.filter(p -> p.toString().endsWith(".kt")).collect(Collectors.toList())) {
                    Matcher m = IMPORT.matcher(Files.readString(p));
                    while (m.find()) imported.add(m.group(1));
                }
            }
        }
        // Reverse order lists children before their folders, so each folder is empty when deleted;
        // files for layouts that are no longer imported are removed this way.
        if (Files.exists(out)) {
            try (Stream<Path> w = Files.walk(out)) {
                for (Path p : w.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        Map<String, Map<String, String>> layouts = new TreeMap<>();   // layout -> id -> type
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(res)) {
            try (Stream<Path> s = Files.walk(res)) {
                // res itself is skipped before getParent is read, since its parent can be null or
                // any folder; the rest keeps .xml files whose own folder is "layout" or a
                // qualified one such as "layout-land", sorted so the output is the same on each
                // run.
                files = s.filter(p -> !p.equals(res) && p.getParent().getFileName().toString().matches("layout(-.*)?") && p.toString().endsWith(".xml"))
                         .sorted().collect(Collectors.toList());
            }
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getAttributeNS in collect() would not find android:id.
        f.setNamespaceAware(true);
        for (Path p : files) {
            // Variants of one layout in several layout-* folders give the same name, so their ids
            // are merged into one map.
            String layout = p.getFileName().toString().replace(".xml", "");
            if (!imported.contains(layout)) continue;
            Map<String, String> ids = layouts.computeIfAbsent(layout, k -> new TreeMap<>());
            collect(f.newDocumentBuilder().parse(p.toFile()).getDocumentElement(), ids);
        }
        Path helper = out.resolve("kotlinx/android/synthetic/SyntheticViews.java");
        Files.createDirectories(helper.getParent());
        Files.writeString(helper, FINDER);
        for (Map.Entry<String, Map<String, String>> e : layouts.entrySet()) {
            String base = "kotlinx.android.synthetic.main." + e.getKey();
            StringBuilder main = new StringBuilder(header(base, pkg)), view = new StringBuilder(header(base + ".view", pkg));
            for (Map.Entry<String, String> id : e.getValue().entrySet()) {
                String n = id.getKey(), t = id.getValue();
                // Plain identifiers that are not keywords stay as they are; anything else, such as
                // a keyword or a name with other characters, is backticked.
                String name = n.matches("[A-Za-z_][A-Za-z0-9_]*") && !KEYWORDS.contains(n) ? n : "`" + n + "`";
                // One getter text is shared by every receiver; `this` is the receiver, so the
                // matching find overload is picked. Example: id tvName typed
                // android.widget.TextView gives "inline val android.app.Activity.tvName get() =
                // SyntheticViews.find<android.widget.TextView>(this, R.id.tvName)".
                String find = " get() = SyntheticViews.find<" + t + ">(this, R.id." + name + ")\n";
                for (String receiver : List.of("android.app.Activity", "androidx.fragment.app.Fragment", "android.app.Dialog")) {
                    main.append("inline val ").append(receiver).append('.').append(name).append(find);
                }
                view.append("inline val android.view.View.").append(name).append(find);
            }
            // For layout activity_main the files are
            // out/kotlinx/android/synthetic/main/activity_main/activity_main.kt and
            // .../activity_main/view/activity_mainView.kt.
            Path dir = out.resolve(base.replace('.', '/'));
            Files.createDirectories(dir.resolve("view"));
            Files.writeString(dir.resolve(e.getKey() + ".kt"), main.toString());
            Files.writeString(dir.resolve("view/" + e.getKey() + "View.kt"), view.toString());
        }
        System.out.println("[synthetic] properties for " + layouts.size() + " layouts");
    }

    /**
     * appPkg must be the package of the app's generated R class, or R.id in every getter fails to
     * resolve.
     */
    static String header(String p, String appPkg) {
        return "@file:Suppress(\"unused\", \"ObjectPropertyName\")\npackage " + p
                + "\n\nimport " + appPkg + ".R\nimport kotlinx.android.synthetic.SyntheticViews\n\n";
    }

    /**
     * Elements without an android:id give an empty string and are skipped. When the same id gets
     * two different types, such as TextView in layout/ and Button in layout-land/, merge keeps
     * android.view.View so the property fits both.
     */
    static void collect(Element e, Map<String, String> ids) {
        String id = e.getAttributeNS(ANDROID_NS, "id");
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            // The name is the text after the first '/', so "@+id/tvName" and "@id/tvName" both
            // give "tvName".
            String n = id.substring(id.indexOf('/') + 1);
            String t = type(e);
            if (t != null) ids.merge(n, t, (x, y) -> x.equals(y) ? x : "android.view.View");
        }
        // Children are visited even when type() returned null for their parent, so ids inside
        // merge or layout roots are still found.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) collect((Element) c, ids);
    }

    /**
     * Returns null for tags that get no property. Example: "TextView" becomes
     * android.widget.TextView, "ViewStub" android.view.ViewStub.
     */
    static String type(Element e) {
        String tag = e.getTagName();
        switch (tag) {
            case "fragment": case "requestFocus": case "merge": case "layout": case "data": case "variable": case "import": return null;
            case "include": return "android.view.View";
            // '$' of a nested class becomes '.' for Kotlin; a class attribute without a dot is
            // kept as written.
            case "view": { String c = e.getAttribute("class").replace('$', '.'); return c.isEmpty() ? "android.view.View" : c.contains(".") ? compiled(c) : c; }
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
            // Dotted tags go through compiled(), so
            // androidx.constraintlayout.widget.ConstraintLayout is kept when its package folder is
            // not in the full sources.
            default: return tag.contains(".") ? compiled(tag.replace('$', '.')) : "android.widget." + tag;
        }
    }

    /** The class, or View when it is the project's own (its package is in the sources) and no compiled file declares it. */
    static String compiled(String cls) {
        // Both callers pass only names containing a dot, so dot is never -1 here.
        int dot = cls.lastIndexOf('.');
        String dir = cls.substring(0, dot).replace('.', '/'), name = cls.substring(dot + 1);
        // A package folder missing from the full source tree means a library class, which is
        // returned unchanged.
        if (!Files.isDirectory(all.resolve(dir))) return cls;
        // Only a declaration written with the word "class" counts, with word bounds so that a
        // class whose name merely ends in or contains the same letters does not match.
        Pattern decl = Pattern.compile("\\bclass\\s+" + Pattern.quote(name) + "\\b");
        // Only the files directly in the package folder of the compiled sources are read; when
        // that folder does not exist there, Files.list throws and the catch below leads to View.
        try (Stream<Path> files = Files.list(src.resolve(dir))) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                if (decl.matcher(Files.readString(f)).find()) return cls;
            }
        } catch (java.io.IOException e) {
            // the package has no compiled file
        }
        return "android.view.View";
    }
}
