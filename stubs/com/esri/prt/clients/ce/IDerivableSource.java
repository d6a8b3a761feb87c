/* Stand-in for the host's com.esri.prt.clients.ce.IDerivableSource: a scene object that holds derivables. */
package com.esri.prt.clients.ce;

public interface IDerivableSource {
	/** The derivables held, with those of nested sources when deep is set. */
	IDerivable[] getDerivables(boolean deep);
}
