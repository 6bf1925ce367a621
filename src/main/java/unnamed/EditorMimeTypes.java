/*
 * Assigns the given array as the rich-content MIME types the editor accepts from the keyboard.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;

public final class EditorMimeTypes {
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
