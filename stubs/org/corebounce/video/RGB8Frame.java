/* Stand-in for the host's org.corebounce.video.RGB8Frame: a Frame of three bytes per pixel. */
package org.corebounce.video;

public class RGB8Frame extends Frame {
	/** A black frame. */
	public RGB8Frame(int dimI, int dimJ) {
		this(dimI, dimJ, 1, new byte[3 * dimI * dimJ]);
	}

	/** dimK is the depth of the frame: 1 for a picture. */
	public RGB8Frame(int dimI, int dimJ, int dimK, byte[] pixels) {
		super(dimI, dimJ * dimK, 3, pixels);
	}
}
