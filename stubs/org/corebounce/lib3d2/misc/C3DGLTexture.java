/* Stand-in for the host's renderer: org.corebounce.lib3d2.misc.C3DGLTexture. No GL runs here. */
package org.corebounce.lib3d2.misc;

import javax.media.opengl.GL4;

import org.corebounce.video.Frame;

public class C3DGLTexture {
	/** The GL texture of a frame; the stand-in keeps the frame, and nothing is uploaded. */
	public static class C3DGLTextureHandle {
		private Frame frame;

		public C3DGLTextureHandle(Frame frame) {
			this.frame = frame;
		}

		/** Releases the texture. */
		public void dispose(GL4 gl) {
			frame = null;
		}
	}
}
