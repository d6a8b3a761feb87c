/*
 * Maps each enum constant to localized text. The text is looked up by the constant's name in a
 * resource bundle that is loaded once for the default locale. When the bundle failed to load or
 * lacks the key, the name is handed to I18Ncaf.flagText instead.
 */
package com.esri.texture.preparation;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
    CHARTSUM_TOTALPIXELS_chartSum_totalPixels,
    TEXTURES_FROM_SELECTION,
    BROWSE_PICK,
    ASSIGN,
    DRAG_THE_LINES_EDGES_AND_POINTS_TO_ADJUST_THE_CROP_AREA_ON_THE_ORIGINAL_IMAGE_ON_THE_LEFT,
    NO_IMAGE,
    NO_DESTINATION_DIRECTORY_SET,
    NO_SAVE_NAME_SET,
    DESTINATION_FOLDER,
    DESTINATION_IMAGE,
    GUESS,
    CROP_IMAGE,
    SOURCE_IMAGE,
    OPEN_IMAGE_FILE,
    SET_OUTPUT_DIRECTORY,
    SAVE,
    SAVE_CROPPED_IMAGE,
    SHAPE_TEXTURING_TOOL,
    ASSIGN_TEXTURE_IMAGES,
    ;

    private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

    static ResourceBundle getBundle() {
        try {
            return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
                @Override
                public String toBundleName(String baseName, Locale locale) {
                    // Adds the OSGI-INF/l10n folder in front of the standard locale-suffixed name,
                    // for example I18N_de, so the bundle is read from that folder.
                    return "/OSGI-INF/l10n/" + super.toBundleName(baseName, locale);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Any load failure ends here, and both value methods check for null, so every lookup then
        // falls back to flagText.
        return null;
    }

    public String value() {
        if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
            return RESOURCE_BUNDLE.getString(this.toString());
        }
        return I18Ncaf.flagText(this.toString());
    }

    public String value(Object... obj) {
        if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
            // MessageFormat fills placeholders such as {0} in the bundle text from obj, while the
            // flagText fallback ignores obj.
            return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), obj);
        }
        return I18Ncaf.flagText(this.toString());
    }
}
