/*
 * Stand-in for the host's com.procedural.coords.MetaDataParser: reads where an image lies on the
 * ground from its metadata. The stand-in host's images carry their placement in a world file
 * (see StillFrameSource.getMetadata), which names no coordinate system: the image lies in the
 * scene's.
 */
package com.procedural.coords;

import java.io.File;
import java.util.Map;

import org.corebounce.video.StillFrameSource;

public class MetaDataParser {
	private final double[] worldFile;
	private final int width, height;

	/** Reads the metadata of an image whose coordinate system is frameCS, for a scene in sceneCS. */
	public MetaDataParser(Map<String, Object> metadata, CoordSys frameCS, CoordSys sceneCS) {
		if (!frameCS.equals(sceneCS))
			throw new IllegalArgumentException("No transformation from " + frameCS + " to " + sceneCS);
		worldFile = (double[]) metadata.get(StillFrameSource.WORLD_FILE);
		width = (Integer) metadata.get(StillFrameSource.WIDTH);
		height = (Integer) metadata.get(StillFrameSource.HEIGHT);
	}

	/** Whether the metadata place the image on the ground. */
	public static boolean hasCS(Map<String, Object> metadata) {
		return metadata.containsKey(StillFrameSource.WORLD_FILE);
	}

	/** The coordinate system of the image: that of the scene, since a world file names none. */
	public static CoordSys getCS(File image, Map<String, Object> metadata, CoordSys sceneCS) {
		return sceneCS;
	}

	/**
	 * Writes the image's extent on the ground: [0] east and [1] north of its lower left corner,
	 * [2] its width and [3] its height in metres, [4] its rotation in radians (from the world
	 * file's rotation terms; 0 for an image aligned with the axes).
	 */
	public void setBounds(double[] bounds) {
		double pixelX = worldFile[0], pixelY = Math.abs(worldFile[3]);
		bounds[0] = worldFile[4] - pixelX / 2;
		bounds[1] = worldFile[5] + pixelY / 2 - height * pixelY;
		bounds[2] = width * pixelX;
		bounds[3] = height * pixelY;
		bounds[4] = Math.atan2(worldFile[1], worldFile[0]);
	}
}
