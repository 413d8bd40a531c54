/*
 * Supplies the icon and text shown for EntityBrowseContentProposal elements in a JFace viewer.
 * Seven images are created with each provider instance and returned according to the element's
 * type name. dispose releases all seven, so the provider must be disposed when the viewer no
 * longer needs it, and its images are invalid afterwards. Listener registration is ignored.
 * isLabelProperty always returns false, so no property change asks for a relabel.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.ui.MAKUIPlugin;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public final class EntityBrowseLabelProvider implements ILabelProvider {

  /**
   * Each provider instance creates its own images in these initializers and owns them until
   * dispose.
   */
  private Image m_imageDBI = MAKUIPlugin.getImageDescriptor("icons/database.gif").createImage();
  private Image m_imageDS  = MAKUIPlugin.getImageDescriptor("icons/datastructure.gif").createImage();
  private Image m_imageFH  = MAKUIPlugin.getImageDescriptor("icons/fieldhelp.gif").createImage();
  private Image m_imageLanguage = MAKUIPlugin.getImageDescriptor("icons/languagefile.gif").createImage();
  private Image m_imageOut  = MAKUIPlugin.getImageDescriptor("icons/out.gif").createImage();
  private Image m_imageProgram  = MAKUIPlugin.getImageDescriptor("icons/program.gif").createImage();
  private Image m_imageViewDef  = MAKUIPlugin.getImageDescriptor("icons/viewdef.gif").createImage();
  
  public Image getImage(Object element) {                                                                                            
    
    // The element must be an EntityBrowseContentProposal. A type not listed below gets null, so it
    // shows no icon.
    String type = ((EntityBrowseContentProposal) element).getType();
    
    if ("DatabaseInterface".equals(type)) {         
      return m_imageDBI;
    }
    else if ("Datastructure".equals(type)) {        
      return m_imageDS;
    }
    else if ("FieldHelp".equals(type)) {            
      return m_imageFH;
    }
    else if ("Language".equals(type)) {           
      return m_imageLanguage;
    } 
    else if ("OutInterface".equals(type)) {         
      return m_imageOut;
    }
    else if ("Program".equals(type)) {             
      return m_imageProgram;
    }
    else if ("ViewDefinition".equals(type)) {      
      return m_imageViewDef;
    }
    else {
      return null;
    }
    
  }

  public String getText(Object element) {
    
    EntityBrowseContentProposal proposal = (EntityBrowseContentProposal) element;
    
    // For example, qualified name "A.B", component "X" and type "Program" give " A.B - X -
    // Program", including the leading space.
    return     " "+
               proposal.getQualifiedName()+" - "+
               proposal.getComponent()+" - "+
               proposal.getType();
    
  }

  public void addListener(ILabelProviderListener listener) { }

  public void dispose() {
    m_imageDBI.dispose();
    m_imageDS.dispose();
    m_imageFH.dispose();
    m_imageLanguage.dispose();
    m_imageOut.dispose();
    m_imageProgram.dispose();
    m_imageViewDef.dispose();
  }

  public boolean isLabelProperty(Object element, String property) {  
    
    return false;
    
  }

  public void removeListener(ILabelProviderListener listener) { }
  
}
