/*
 * Turns resource indices into paths from ResourceTable.resourcePaths and loads them from the
 * application's resources, as images or raw streams.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements ImageLoader, ResourceTable, IdTable, FixedTables {
    public final Image loadImage(int index) {
        // Any failure, including a missing resource, yields null.
        try {
            return Image.createImage(ResourceTable.resourcePaths[index]);
        } catch (Throwable e) {
            return null;
        }
    }

    public final InputStream openStream(int index) {
        return getClass().getResourceAsStream(ResourceTable.resourcePaths[index]);
    }
}
