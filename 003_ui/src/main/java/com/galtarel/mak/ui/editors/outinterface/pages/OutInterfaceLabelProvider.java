/*
 * Supplies the labels and icons for the out interface tree. getImage chooses an icon by node type
 * and, for fields by data type. Records and fields use a greyed version while the master page is
 * cutting and holds them in its clipboard. Every icon then passes through decorate, which adds an
 * overlay when the editor's file has a marker for that node. getText adds a bracketed description
 * to records, page record formats and fields; for fields this is the translation of their general
 * word. The provider creates its own images when it is built and releases them in dispose.
 */
package com.galtarel.mak.ui.editors.outinterface.pages;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.fom.xml.FieldType;
import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.PagesType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.RecordFormatsType;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.editors.EditorUtils;
import com.galtarel.mak.ui.editors.OverlayImageIcon;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Label provider class for the interface overview page
 * 
 */
public class OutInterfaceLabelProvider extends LabelProvider {

    /**
     * Each image is created once for each provider instance and owned by it; dispose must release
     * every one.
     */
    private Image m_pageIcon = MAKUIPlugin.getImageDescriptor("icons/page.gif").createImage();
    private Image m_recordIcon = MAKUIPlugin.getImageDescriptor("icons/record.gif").createImage();
    /**
     * Greyed copy of the record icon made with SWT.IMAGE_GRAY, used for records held in a cut.
     */
    private Image m_recordIconDisabled = new Image(Display.getDefault(), m_recordIcon, SWT.IMAGE_GRAY);

    private Image m_folderIcon = MAKUIPlugin.getImageDescriptor("icons/folder.gif").createImage();
    private Image m_blobIcon = MAKUIPlugin.getImageDescriptor("icons/blob.gif").createImage();
    private Image m_blobIconDisabled = new Image(Display.getDefault(), m_blobIcon, SWT.IMAGE_GRAY);

    private Image m_stringIcon = MAKUIPlugin.getImageDescriptor("icons/string.gif").createImage();
    private Image m_stringIconDisabled = new Image(Display.getDefault(), m_stringIcon, SWT.IMAGE_GRAY);

    private Image m_decimalIcon = MAKUIPlugin.getImageDescriptor("icons/decimal.gif").createImage();
    private Image m_decimalIconDisabled = new Image(Display.getDefault(), m_decimalIcon, SWT.IMAGE_GRAY);

    /**
     * Gives access to the editor (its file markers, language state and config project) and to the
     * cut state and clipboard.
     */
    private OutMasterPage m_masterPage;

    public OutInterfaceLabelProvider(OutMasterPage masterPage) {
        m_masterPage = masterPage;
    }

    public final Image getImage(Object element) {

        // Worked out once up front, but only the field and record branches use it.
        boolean disabled = getDisabled(element);

        if (element instanceof RecordFormatsType) {
            return decorate(element, m_folderIcon);
        } else if (element instanceof PagesType) {
            return decorate(element, m_folderIcon);
        } else if (element instanceof FieldType) {
            return decorate(element, getImageForFieldType(element, disabled));
        } else if (element instanceof RecordFormatType || element instanceof PageRecordFormatType) {
            if (disabled) {
                return decorate(element, m_recordIconDisabled);
            } else {
                return decorate(element, m_recordIcon);
            }
        } else if (element instanceof PageType) {
            return decorate(element, m_pageIcon);
        } else {
            // Fallback uses the workbench's shared file image, which this provider does not own,
            // so dispose leaves it alone.
            return decorate(element, PlatformUI.getWorkbench().getSharedImages()
                    .getImage(ISharedImages.IMG_OBJ_FILE));
        }
    }

    /**
     * Decorates the object may mark it as wrong
     * 
     * @param element
     *            The element to check for markers Marker decorator image
     * @param baseImage
     *            The base image
     * @return decorated if there is a error marker for this element
     */
    public final Image decorate(Object element, Image baseImage) {
        // Markers are looked up on the editor's file for this exact model element.
        boolean rtnVal = EditorUtils.hasMarker(m_masterPage.m_editor.getFile(), element);

        if (rtnVal) {
            // A new overlay image is built on each call for a marked element; an unmarked element
            // gets the base image itself.
            OverlayImageIcon oImage = new OverlayImageIcon(baseImage);
            return oImage.getImage();
        }

        return baseImage;
    }

    /*
     * Check if the element is selected in a cut operation
     */
    private boolean getDisabled(Object element) {
        // An element counts as disabled only while a cut is in progress and the clipboard contains
        // it; a copy leaves icons normal.
        if (m_masterPage.isCutting()) {
            if (m_masterPage.getClipBoard().contains(element)) {
                return true;
            }
        }

        return false;
    }

    private Image getImageForFieldType(Object element, boolean disabled) {
        String dataType;

        dataType = ((FieldType) element).getDatatype();
        // The data type is compared ignoring case, so "CHAR" and "char" both get the string icon;
        // a null or any other type falls through to the blob icon.
        if (dataType != null && dataType.equalsIgnoreCase("Char")) {
            if (disabled) {
                return m_stringIconDisabled;
            } else {
                return m_stringIcon;
            }
        } else if (dataType != null && dataType.equalsIgnoreCase("Decimal")) {
            if (disabled) {
                return m_decimalIconDisabled;
            } else {
                return m_decimalIcon;
            }
        } else {
            if (disabled) {
                return m_blobIconDisabled;
            } else {
                return m_blobIcon;
            }
        }
    }

    public final String getText(Object element) {
        if (element instanceof RecordFormatsType) {
            return "Record Formats";
        } else if (element instanceof PagesType) {
            return "Pages";
        } else if (element instanceof RecordFormatType) {
            // For example, a record named R1 with description Totals shows as "R1 [Totals]"; with
            // no description it shows just "R1".
            return ((RecordFormatType) element).getName() + getDescriptionString(element);
        } else if (element instanceof PageRecordFormatType) {
            return ((PageRecordFormatType) element).getName() + getDescriptionString(element);
        } else if (element instanceof FieldType) {
            return ((FieldType) element).getName() + getDescriptionString(element);
        } else if (element instanceof PageType) {
            // Pages show only their name, with no description.
            return ((PageType) element).getName();
        }

        // Any other element falls back to its own toString text.
        return element.toString();
    }

    private String getDescriptionString(Object element) {
        String desc = null;

        if (element instanceof RecordFormatType) {
            desc = ((RecordFormatType) element).getDescription();
        } else if (element instanceof PageRecordFormatType) {
            desc = ((PageRecordFormatType) element).getDescription();
        } else if (element instanceof FieldType) {
            // A field gets a description only when it has a general word, and then only when a
            // translation is found.
            if (((FieldType) element).getGeneralWord() != null) {
                desc = getFieldHeading(element);
            }
        }

        // A null or empty description adds nothing, so the label is the bare name.
        if (desc != null && desc.length() > 0) {
            return " [" + desc + "]";
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /*
     * Get the field heading as the translation of the field's general word
     */
    private String getFieldHeading(Object element) {
        String desc = null;
        String translation = null;

        // Set the heading
        if (m_masterPage.m_editor.isLangLoaded()) {
            IProject configProject = m_masterPage.m_editor.getConfigProject();
            if (configProject != null) {
                MovexSystem system = m_masterPage.m_editor.getMovexSystem();
                translation = LangUtils.getTranslation(((FieldType) element).getGeneralWord(),
                        configProject, system);
            }
        }

        if (translation != null) {
            desc = translation;
        }

        return desc;
    }

    public final boolean isLabelProperty(Object element, String property) {
        // Always false, so a change to an element's properties alone never makes the viewer update
        // its label.
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    public void addListener(ILabelProviderListener listener) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#dispose()
     */
    public final void dispose() {
        // Releases the ten images this provider created. After this the fields are null, so the
        // provider must not be asked for icons again.
        m_pageIcon.dispose();
        m_recordIcon.dispose();
        m_folderIcon.dispose();
        m_blobIcon.dispose();
        m_stringIcon.dispose();
        m_decimalIcon.dispose();
        m_recordIconDisabled.dispose();
        m_blobIconDisabled.dispose();
        m_stringIconDisabled.dispose();
        m_decimalIconDisabled.dispose();
        m_pageIcon = null;
        m_recordIcon = null;
        m_folderIcon = null;
        m_blobIcon = null;
        m_stringIcon = null;
        m_decimalIcon = null;
        m_recordIconDisabled = null;
        m_blobIconDisabled = null;
        m_stringIconDisabled = null;
        m_decimalIconDisabled = null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    public void removeListener(ILabelProviderListener listener) {
    }
}
