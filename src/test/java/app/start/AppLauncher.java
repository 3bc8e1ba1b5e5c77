/*
 * Reads the manifest to find the activity whose intent filter carries the launcher category,
 * starts it under Robolectric with native graphics, then draws its window's decor view into a
 * bitmap saved as a PNG and walks the same view tree to gather the visible text into a file and
 * standard output. The class name must be resolved from the manifest before the class lookup, and
 * the activity must be fully set up before drawing so its views have a size.
 */
package app.start;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Starts the app as README.md says: the launcher activity of src/main/AndroidManifest.xml, with its
 * Application, under Robolectric; writes target/start-screen.png and target/start-screen.txt (the
 * text shown on the first screen). Not a test of the suite: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Namespace URI for android: attributes; lookups with it only match in the namespace-aware
     * parse below.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        // Relative path, so it resolves against the working directory of the run.
        String name = launcherActivity(new File("src/main/AndroidManifest.xml"));
        if (name == null) {
            fail("the manifest declares no launcher activity yet: the launcher does not compile yet (see README.md)");
        }
        Class<? extends Activity> type;
        try {
            // asSubclass throws ClassCastException, which is not caught here, when the named class
            // is not an Activity.
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            fail("the launcher " + name + " is not in the build yet (see left-out.txt)");
            // fail always throws; the return only lets the compiler see type as assigned.
            return;
        }
        // setup() drives the activity through create, start, resume and visible, so the decor view
        // is laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        // Clamped to at least 1 because createBitmap rejects a zero size: an unmeasured 0x0 view
        // gives a 1x1 image.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        // Depth-first, each parent before its children, children in index order.
        collectText(root, text);
        Files.write(new File("target/start-screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Started " + name + "; the first screen shows:\n" + text);
    }

    private static String launcherActivity(File manifest) throws Exception {
        // Parsed without namespace awareness so the unprefixed package attribute reads by its
        // plain name; the manifest is parsed a second time below.
        String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest)
                .getDocumentElement().getAttribute("package");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Activities come in document order, so the first one with a launcher category wins.
        NodeList activities = factory.newDocumentBuilder().parse(manifest).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // Searches all descendants, so a launcher category in any of the activity's intent
            // filters counts.
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                String category = ((Element) categories.item(j)).getAttributeNS(ANDROID, "name");
                if ("android.intent.category.LAUNCHER".equals(category)) {
                    String name = activity.getAttributeNS(ANDROID, "name");
                    // A leading dot marks a name relative to the package: package a.b with .Main
                    // gives a.b.Main; other names are used unchanged.
                    return name.startsWith(".") ? pkg + name : name;
                }
            }
        }
        // Null when no activity has the category; start turns that into a failure.
        return null;
    }

    private static void collectText(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            // Null or empty text adds nothing; each other text gets its own line.
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
