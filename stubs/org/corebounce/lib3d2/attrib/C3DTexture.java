/* Stand-in for the host's renderer: org.corebounce.lib3d2.attrib.C3DTexture, a texture from a frame. */
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.misc.C3DGLTexture.C3DGLTextureHandle;
import org.corebounce.video.Frame;

public class C3DTexture {
	private final Frame frame;

	public C3DTexture(Frame frame) {
		this.frame = frame;
	}

	public C3DGLTextureHandle getHandle() {
		return new C3DGLTextureHandle(frame);
	}
}
