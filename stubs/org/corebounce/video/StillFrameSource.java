/*
 * Stand-in for the host's org.corebounce.video.StillFrameSource: a still image read with
 * javax.imageio. Its metadata are its size and, when a world file lies beside it (same name,
 * extension .pgw, .jgw or .wld), the world file's six numbers: pixel size in x, two rotation
 * terms, pixel size in y, and x and y of the centre of the upper left pixel.
 */
package org.corebounce.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class StillFrameSource implements IMetaDataFrameSource {
	/** Metadata keys: the size in pixels (Integer) and the world file (double[6]). */
	public static final String WIDTH = "width", HEIGHT = "height", WORLD_FILE = "worldfile";

	private Frame frame;
	private File file;

	/** The lower-case file extensions that javax.imageio both reads and writes. */
	public static String[] getPixmapExtensions() {
		TreeSet<String> readable = new TreeSet<>();
		for (String s : ImageIO.getReaderFileSuffixes())
			readable.add(s.toLowerCase(Locale.ROOT));
		TreeSet<String> both = new TreeSet<>();
		for (String s : ImageIO.getWriterFileSuffixes())
			if (readable.contains(s.toLowerCase(Locale.ROOT)))
				both.add(s.toLowerCase(Locale.ROOT));
		return both.toArray(new String[0]);
	}

	public void open(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			throw new IOException("Not a readable image: " + file + " (readable: " + Arrays.toString(getPixmapExtensions()) + ")");
		frame = Frame.newFrame(image);
		this.file = file;
	}

	/** The frame at the given time in seconds; a still image has the same frame at every time. */
	public Frame getFrame(double time) {
		return frame;
	}

	@Override
	public Map<String, Object> getMetadata() {
		Map<String, Object> metadata = new HashMap<>();
		metadata.put(WIDTH, frame.dimI);
		metadata.put(HEIGHT, frame.dimJ);
		String name = file.getName(), base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		for (String extension : new String[] { "pgw", "jgw", "wld" }) {
			File worldFile = new File(file.getParentFile(), base + "." + extension);
			if (!worldFile.isFile())
				continue;
			try {
				List<String> lines = Files.readAllLines(worldFile.toPath());
				double[] values = new double[6];
				for (int i = 0; i < 6; i++)
					values[i] = Double.parseDouble(lines.get(i).trim());
				metadata.put(WORLD_FILE, values);
			} catch (IOException | RuntimeException e) {
				// an unreadable world file places the image nowhere
			}
			break;
		}
		return metadata;
	}

	@Override
	public void close() {
		frame = null;
	}
}
