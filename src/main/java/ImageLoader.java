/*
 * Keeps two hashtables keyed by resource path: one holds decoded images and the other holds the
 * release group each image was first loaded under, so that release can drop a whole group at once.
 * Frame sets are parsed by SpriteFrame from raw bytes, and the images they name come back through
 * load with group 0.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Images (PNG bytes under any name, .gf or .png) cached by path with a release group; .av frame sets.
public final class ImageLoader {
    private static Hashtable images = new Hashtable();
    private static Hashtable groups = new Hashtable();

    public static Image load(final String path) {
        return load(path, 0);
    }

    // Cached by path; null when the resource is missing
    public static Image load(final String path, final int group) {
        if (path == null) {
            return null;
        }
        // A cached image keeps the group it was first loaded with, even when it is later asked for
        // under another group.
        Image image = (Image)images.get(path);
        if (image == null) {
            final byte[] data = TextUtil.readBytes(path);
            // Missing resources are not cached, so each later call reads them again.
            if (data == null) {
                return null;
            }
            // The bytes are decoded by Image.createImage whatever the file extension.
            image = Image.createImage(data, 0, data.length);
            images.put(path, image);
            groups.put(path, new Integer(group));
        }
        return image;
    }

    public static byte[] loadImageData(final String path, final int group) {
        return TextUtil.readBytes(path);
    }

    public static void clearCache() {
        // Only this cache forgets the images; Image objects already handed out stay usable by
        // their holders.
        images.clear();
        groups.clear();
    }

    // Drops the cached images of one group
    public static void release(final int group) {
        // Paths are gathered first so that neither table changes while its keys are being
        // enumerated.
        final Vector paths = new Vector();
        for (final Enumeration keys = groups.keys(); keys.hasMoreElements();) {
            final Object key = keys.nextElement();
            if (((Integer)groups.get(key)).intValue() == group) {
                paths.addElement(key);
            }
        }
        for (int i = 0; i < paths.size(); ++i) {
            groups.remove(paths.elementAt(i));
            images.remove(paths.elementAt(i));
        }
    }

    public static SpriteFrame loadFrameSet(final String path, final String subDir, final boolean flipped, final int index) {
        final byte[] data = TextUtil.readBytes(path);
        if (data == null) {
            return null;
        }
        // Raw bytes go straight to SpriteFrame.parse, which returns null for a bad header or a
        // truncated file.
        return SpriteFrame.parse(data, path, subDir, flipped);
    }
}
