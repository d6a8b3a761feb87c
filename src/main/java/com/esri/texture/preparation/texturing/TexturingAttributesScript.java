/*
 * Exposes the texture file, image transformation and coordinate mapping settings of one
 * TexturingAttributes instance as adaptable script properties. The constructor registers this
 * object and the two groups with the helper. Reading the file property goes to the general group,
 * while writing it resolves the given path against the current script project first.
 */
package com.esri.texture.preparation.texturing;

import com.procedural.lang.cga.CEProjectFolders;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;
import org.corebounce.script.ScriptTypesRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class TexturingAttributesScript extends AdaptableHelper  {

	TexturingAttributes ta = new TexturingAttributes();
	TexturingAttributes.GeneralGroup gGroup;
	TexturingAttributes.ImageTransformationGroup iGroup = ta.imgTransfGroup;
	TexturingAttributes.TextureCoordiantesMappingGroup tcmGroup = ta.texCoordMapGroup;

	public TexturingAttributesScript() {
		add(this, this, "");
		add(iGroup, this, "");
		add(tcmGroup, this, "");
	}
	
	public TexturingAttributes getTA() {
		return ta;
	}
	
	@AdaptableField(name = "texture file", tooltip = "Set the image file.")
	public String getFile() {
		return ta.generalGroup.getFile();
	}
	
	@AdaptableField(name = "texture file")
	public void setFile(String s) {
		IProject project = ScriptTypesRegistry.getCurrentProject();
		// The path string is resolved to a file of the current project before being stored on the
		// attributes.
		IFile file = CEProjectFolders.resolveFile(null, project, s, false);
		ta.setTextureFilePath(file);
	}
}
