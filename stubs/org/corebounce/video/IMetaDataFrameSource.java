/* Stand-in for the host's org.corebounce.video.IMetaDataFrameSource: a frame source with metadata. */
package org.corebounce.video;

import java.util.Map;

public interface IMetaDataFrameSource extends AutoCloseable {
	Map<String, Object> getMetadata();

	@Override
	void close();
}
