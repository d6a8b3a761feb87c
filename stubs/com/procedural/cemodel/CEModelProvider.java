/* Stand-in for the host's com.procedural.cemodel.CEModelProvider: holds the model of the open scene. */
package com.procedural.cemodel;

public final class CEModelProvider {
	private static final CEModelProvider provider = new CEModelProvider();
	private CEModel currentModel;

	private CEModelProvider() {}

	public static CEModelProvider getDefault() {
		return provider;
	}

	public CEModel getCurrentModel() {
		return currentModel;
	}

	/** Called by the host's start when it opens a scene. */
	public void setCurrentModel(CEModel model) {
		currentModel = model;
	}
}
