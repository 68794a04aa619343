package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Loads the game's resources by index (implemented by ResourceLoader).
public interface ImageLoader
{
	Image loadImage(int index);

	InputStream openStream(int index);
}
