/*
 * Finds the action number of the program entity whose file has the same base name as the file open
 * in an editor. It scans every component of the MAK configuration project that owns the editor's
 * file, looking only in containers whose type name is "Program".
 */
package com.galtarel.mak.ui.util;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.program.ProgramEntity;
import com.galtarel.mak.core.util.language.LangUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

public final class QuickActionMarkingUtil {

    private QuickActionMarkingUtil() {
    }

    /**
     * Retrieves the action number for given editor
     *
     * @param editor
     *            The editor whose action number to retrieve
     * @return The action number of the matching program entity, or an empty
     *         string if none is found
     */
    public static String getActionNumber(IEditorPart editor) {
    	IFile editorInput = null;
        if (editor.getEditorInput() instanceof IFileEditorInput) {
        	editorInput = ((IFileEditorInput) editor.getEditorInput()).getFile();
            // This is the base name without its extension, for example ABC.java gives ABC. Entity
            // files are reduced the same way, so files with different extensions still match.
            String masterName = editorInput.getLocation().removeFileExtension().lastSegment();
            Project project = LangUtils.getMAKConfigProject(editorInput.getProject());
            Component[] components = project.getComponents();
            for (int i = 0; i < components.length; i++) {
                EntityContainer[] containers = components[i].getEntityContainers();
                for (int j = 0; j < containers.length; j++) {
                    if ("Program".equals(containers[j].getTypeName())) {
                        Entity[] entities = containers[j].getEntities();
                        for (int k = 0; k < entities.length; k++) {
                        	Entity entity = entities[k];
							// The first match across components and containers wins. The
							// comparison is case-sensitive because it uses equals.
							if((entity instanceof ProgramEntity) && masterName.equals(entity.getFileResource().getLocation().removeFileExtension().lastSegment())) {
                                return entity.getActionNumber().toString();
                            }
                        }
                    }
                }
            }
        }
        // An editor not backed by a workspace file, or a project with no matching entity, gives an
        // empty string.
        return "";
    }
}
