/* Stand-in for the host's org.corebounce.video.FrameSourceSinkRegistry: image files read and written with javax.imageio. */
package org.corebounce.video;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;

public final class FrameSourceSinkRegistry {
	private FrameSourceSinkRegistry() {}

	/** A source of the image in the file; null when it is no readable image. */
	public static StillFrameSource newSource(File file) {
		StillFrameSource source = new StillFrameSource();
		try {
			source.open(file);
			return source;
		} catch (IOException e) {
			return null;
		}
	}

	/** A sink that writes frames to the file in the format of its extension; null for other extensions. */
	public static IFrameSink newSink(File file) {
		String format = TextUtilities.getFileExtensionWithoutDot(file.getName()).toLowerCase(Locale.ROOT);
		if (!ArrayUtilities.containsEquals(StillFrameSource.getPixmapExtensions(), format))
			return null;
		return new IFrameSink() {
			@Override
			public void setFrame(Frame frame) throws IOException {
				File parent = file.getAbsoluteFile().getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Cannot create " + parent);
				if (!ImageIO.write(frame.toBufferedImage(), format, file))
					throw new IOException("No writer for " + file);
			}

			@Override
			public void close() {
			}
		};
	}
}
