/*
 * Unpacks each listed AAR into its own folder under target/aars, copies the classes of its jars
 * into target/classes and patches its resource XML so aapt v1 can read it. Then it merges the
 * library manifests into the app manifest and runs one aapt package call over the app resources
 * and every non-empty library res folder. Per-AAR work is skipped while a .done marker exists, but
 * each run still reads every library manifest and res folder. Manifest and styleable edits go
 * through parse and toXml, and a nonzero aapt exit code ends the run with an exception.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Build helper run by Maven in generate-sources (see shared/BUILD.md): unpacks the AARs, puts their
 * classes on the class path, makes their resources readable by aapt v1, merges the manifests and
 * runs aapt to generate R and target/app.ap_.
 * Arguments: project directory, target directory, file listing the AAR paths.
 */
public class PrepareResources {
    /**
     * mergeChild uses this URI to match android:name; parse is namespace aware, so the attribute
     * lookup must use this exact URI rather than the "android:" prefix.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * stripTools removes attributes in this namespace, and also the xmlns declaration whose value
     * is this URI, before aapt reads the merged manifest.
     */
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * Passed to aapt with -I so android: references resolve; the file must exist at this absolute
     * path on the build machine.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Seeds the --extra-packages set, so aapt also generates an R class in this package even when
     * no AAR is listed, unless it equals the app's own package.
     */
    static final String[] EXTRA_APP_PACKAGES = {"com.briterex.myet8"};

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        // Trimming drops a trailing newline so it does not end up inside the last AAR path.
        String list = Files.readString(Path.of(args[2])).trim();
        Path classes = target.resolve("classes");
        Path aarRoot = target.resolve("aars");
        Files.createDirectories(classes);

        List<Path> libRes = new ArrayList<>();
        List<Document> libManifests = new ArrayList<>();
        // A LinkedHashSet drops duplicate library packages and keeps first-seen order, so
        // --extra-packages lists each package once: the extra packages first, then the AARs in
        // list order.
        Set<String> packages = new LinkedHashSet<>(List.of(EXTRA_APP_PACKAGES));
        // Splitting an empty string would give one empty path, so an empty list file is turned
        // into no AARs at all.
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            Path aarPath = Path.of(aar);
            // Each AAR gets a folder named after its file with ".aar" removed; for example,
            // libs/foo-1.2.aar unpacks to target/aars/foo-1.2.
            Path dir = aarRoot.resolve(aarPath.getFileName().toString().replace(".aar", ""));
            // A marker in the folder means unzip, class copying and resource fixing already ran;
            // deleting the folder or the marker makes the next run redo them.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Files.newInputStream(aarPath), dir, false);
                List<Path> jars = new ArrayList<>();
                // Collects classes.jar plus the .jar files directly inside libs; Files.list does
                // not descend into subfolders.
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (var s = Files.list(dir.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                // All jars unpack into the one shared classes folder with REPLACE_EXISTING, so a
                // later jar overwrites a same-named class from an earlier one.
                for (Path jar : jars) unzip(Files.newInputStream(jar), classes, true);
                if (Files.isDirectory(dir.resolve("res"))) fixResources(dir.resolve("res"));
                // Written only after every step above has succeeded, so an interrupted run unpacks
                // this AAR again next time.
                Files.writeString(dir.resolve(".done"), "");
            }
            Path res = dir.resolve("res");
            // Only res trees holding at least one regular file are passed to aapt as -S folders.
            if (Files.isDirectory(res) && hasFiles(res)) libRes.add(res);
            // Every AAR must contain AndroidManifest.xml; Files.readString throws when it is
            // missing.
            Document manifest = parse(Files.readString(dir.resolve("AndroidManifest.xml")));
            packages.add(manifest.getDocumentElement().getAttribute("package"));
            libManifests.add(manifest);
        }

        Path mergedDir = target.resolve("merged");
        Files.createDirectories(mergedDir);
        Path merged = mergedDir.resolve("AndroidManifest.xml");
        Document app = parse(Files.readString(project.resolve("src/main/AndroidManifest.xml")));
        String appPackage = app.getDocumentElement().getAttribute("package");
        // Libraries merge in list order, and each new child is appended after what is already
        // there.
        for (Document lib : libManifests) mergeManifest(app, lib);
        // Runs after merging so that tools attributes brought in by library manifests are removed
        // as well.
        stripTools(app.getDocumentElement());
        // The placeholder is replaced in the serialised text, so it is filled in anywhere, in app
        // or library entries, with the app's package attribute.
        Files.writeString(merged, toXml(app).replace("${applicationId}", appPackage));

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        // The app's own package is removed because aapt already generates its R class from the
        // manifest package.
        packages.remove(appPackage);
        // -m puts generated sources in package folders under -J, -F writes the resource package to
        // app.ap_, -f overwrites existing output, and --auto-add-overlay lets the extra -S folders
        // add resources that the app does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", merged.toString(), "-I", FRAMEWORK_RES, "-J", gen.toString(),
                "-F", target.resolve("app.ap_").toString(), "-S", project.resolve("src/main/res").toString()));
        for (Path res : libRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // aapt expects the extra packages as one argument joined with ':'.
        cmd.addAll(List.of("-A", project.resolve("src/main/assets").toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output and errors straight to this process's console.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed with exit code " + rc);
        }
    }

    /**
     * True as soon as the walk finds any regular file at any depth; the try closes the stream that
     * Files.walk opens.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * When classesOnly is set, it skips module-info.class, the jar manifest and signature files
     * directly under META-INF (for example META-INF/CERT.SF), so these files from each jar do not
     * land in the shared classes folder.
     */
    static void unzip(InputStream in, Path dest, boolean classesOnly) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String name = e.getName();
                if (classesOnly && (name.endsWith("module-info.class") || name.equals("META-INF/MANIFEST.MF")
                        || name.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)"))) {
                    continue;
                }
                Path out = dest.resolve(name).normalize();
                // Entries whose normalised path falls outside dest, such as "../x", are skipped
                // and not written.
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Zips need not list directory entries, so the parent folder is created before
                    // each file.
                    Files.createDirectories(out.getParent());
                    // Files.copy reads from the ZipInputStream only up to the end of the current
                    // entry, so the loop can move on to the next entry.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what aapt v1 cannot read in a library's resources. */
    static void fixResources(Path res) throws Exception {
        // Walks each resource type folder and the files directly inside it, and only .xml files
        // are read.
        try (var dirs = Files.list(res)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                String kind = dir.getFileName().toString();
                try (var files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (!f.toString().endsWith(".xml")) continue;
                        String text = Files.readString(f, StandardCharsets.UTF_8);
                        String fixed = text;
                        // The kind is the folder name with its qualifiers, so values-zh or
                        // layout-land match as well.
                        if (kind.startsWith("values")) {
                            // Turns a self-closing <id name="x"/> into <item type="id" name="x"/>
                            // by text replacement.
                            fixed = fixed.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                            // Only files that contain declare-styleable pay for a full DOM parse
                            // and rewrite.
                            if (fixed.contains("declare-styleable")) fixed = fixStyleables(fixed);
                        } else if (kind.startsWith("layout")) {
                            // A layout reference "@id/x" becomes "@+id/x", so aapt creates the id
                            // when no values file declares it.
                            fixed = fixed.replace("\"@id/", "\"@+id/");
                        }
                        // Files are rewritten only when something changed; untouched files keep
                        // their exact bytes.
                        if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
                    }
                }
            }
        }
    }

    /**
     * Within each declare-styleable, it keeps the first attr of each name, drops later duplicates
     * and removes the format attribute of android: attrs. For example, two <attr name="color">
     * entries in one styleable leave only the first. Nodes to drop are collected first and removed
     * after the walk, because removing a node while walking would break the getNextSibling chain.
     * The result is reserialised by toXml, so its layout can differ from the input.
     */
    static String fixStyleables(String xml) throws Exception {
        Document doc = parse(xml);
        NodeList styleables = doc.getElementsByTagName("declare-styleable");
        for (int i = 0; i < styleables.getLength(); i++) {
            Element s = (Element) styleables.item(i);
            Set<String> seen = new HashSet<>();
            List<Node> drop = new ArrayList<>();
            for (Node n = s.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element) || !((Element) n).getTagName().equals("attr")) continue;
                Element attr = (Element) n;
                String name = attr.getAttribute("name");
                if (!seen.add(name)) {
                    drop.add(n);
                } else if (name.startsWith("android:")) {
                    attr.removeAttribute("format");
                }
            }
            for (Node n : drop) s.removeChild(n);
        }
        return toXml(doc);
    }

    /**
     * Copies only uses-permission, permission and the children of application from the library;
     * every other top-level element is ignored. Application children go into the first application
     * element of the app manifest, which therefore must have one.
     */
    static void mergeManifest(Document app, Document lib) {
        Element appRoot = app.getDocumentElement();
        Element libRoot = lib.getDocumentElement();
        for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            String tag = ((Element) n).getTagName();
            if (tag.equals("uses-permission") || tag.equals("permission")) {
                mergeChild(app, appRoot, (Element) n);
            } else if (tag.equals("application")) {
                Element appApplication = (Element) appRoot.getElementsByTagName("application").item(0);
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element) mergeChild(app, appApplication, (Element) c);
                }
            }
        }
    }

    /** Appends child to parent, or merges its children into an element of the same tag and name. */
    static void mergeChild(Document app, Element parent, Element child) {
        // Matches on tag plus android:name. On a match, only the library element's child elements
        // are appended, so the app element keeps its own attributes.
        String name = child.getAttributeNS(ANDROID_NS, "name");
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(child.getTagName())
                    && ((Element) n).getAttributeNS(ANDROID_NS, "name").equals(name)) {
                for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element) n.appendChild(app.importNode(c, true));
                }
                return;
            }
        }
        // The node belongs to another Document, so it must be imported as a deep copy before it
        // can be appended.
        parent.appendChild(app.importNode(child, true));
    }

    /**
     * Walks the attributes backwards because removing one shrinks the live NamedNodeMap and shifts
     * the later indexes. It then recurses into every child element, so the whole subtree is
     * stripped.
     */
    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue())) {
                e.removeAttributeNode(a);
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) stripTools((Element) n);
        }
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getAttributeNS and getNamespaceURI to see the
        // android and tools URIs.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Uses the default identity transformer with UTF-8 output and no indentation set, so the text
     * comes back without added formatting.
     */
    static String toXml(Document doc) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }
}
