/*
 * Exposes one script-callable method that applies shape texturing. It selects the given objects in
 * the current model and resolves the texture file named in the script settings against the current
 * script project. A UVWriter configured with the settings' attributes then assigns texture
 * coordinates.
 */
package com.esri.texture.preparation;

import com.esri.texture.preparation.texturing.TexturingAttributesScript;
import com.esri.texture.preparation.texturing.UVWriter;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cga.ScriptInterfaceCGA;
import com.procedural.lang.cga.CEProjectFolders;

import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.script.ScriptTypesRegistry;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

public class ScriptInterfaceTexture {

    @ScriptMethod(name="textureShapeTool", description="Runs the fit shape texturing tool.")
    public static void textureShapeTool(
            @ScriptArgument(name="objects", description="A collection of shapes") Object objects,
            @ScriptArgument(name="settings", description="The shape texturing tool settings.") Object settings) throws ExecutionException {
        // Settings of any other type make the call a silent no-op.
        if (settings instanceof TexturingAttributesScript) {
            CEModel model = CEModelProvider.getDefault().getCurrentModel();
            // The model's selection is replaced with the expanded objects before the writer is
            // created and assigns.
            model.getSelectionProvider().setSelection(new LeadStructuredSelection(
                    ScriptInterfaceCGA.expandToSet(objects)));
            TexturingAttributesScript attributes = (TexturingAttributesScript)settings;
            IFile file = CEProjectFolders.resolveFile(null, ScriptTypesRegistry.getCurrentProject(), attributes.getFile(),
                    false);
            // No face is passed here, unlike the interactive command, which can hand one in.
            UVWriter writer = new UVWriter(model, file, null);
            writer.setAttributes(attributes.getTA());
            writer.assign(true);
        }
    }
}
