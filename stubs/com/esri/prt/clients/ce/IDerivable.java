/* Stand-in for the host's com.esri.prt.clients.ce.IDerivable: a scene object that has geometry. */
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

public interface IDerivable {
	IC3DGeometryContainer getGeometryContainer();
}
