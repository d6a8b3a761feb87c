/* Stand-in for the host's org.corebounce.video.IFrameSink: a destination that frames are written to. */
package org.corebounce.video;

import java.io.IOException;

public interface IFrameSink extends AutoCloseable {
	void setFrame(Frame frame) throws IOException;

	@Override
	void close() throws IOException;
}
