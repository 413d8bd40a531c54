/*
 * Holds the editable metadata of one MI program: the values of the fields in EDITABLE_FIELDS plus
 * a leading and a trailing text. The state lives in m_modified, m_leadingText and m_trailingText.
 * load() fills it by parsing a local XML file through the inner SAX handler or, when that file is
 * absent, from an MIRepository on the project's MovexSystem. Callers change values with the
 * setters and persist them with save(), which writes the same XML layout that load() reads back.
 * delete() removes the file, so the next load() goes to the repository again.
 */
package com.galtarel.mak.core.model.program;

import com.galtarel.mak.core.m3.mi.MIFields;
import com.galtarel.mak.core.m3.mi.MIProgram;
import com.galtarel.mak.core.m3.mi.MIRepository;
import com.galtarel.mak.core.m3.mi.MIText;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.util.MAKException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class MIPgmMetaData {

	/**
	 * SAX handler that writes parsed values straight into the enclosing instance through set(),
	 * setLeadingText() and setTrailingText(), so parsing overwrites whatever those members held
	 * before.
	 */
	public final class ModificationsContentHandler extends DefaultHandler {

		private MIFields m_currentField;
		/**
		 * Text buffer for the current element; it is null between an end tag and the next start
		 * tag, so text there is dropped by characters().
		 */
		private StringBuffer m_value;

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attrs ) throws SAXException {
			// Every start tag begins a fresh buffer, so only text after the most recent start tag
			// reaches endElement.
			m_value = new StringBuffer();

			if ( XMLElement.field.name().equals(localName) ) {
				// The name attribute must match an MIFields constant exactly, for example
				// name="OBNM"; otherwise valueOf throws IllegalArgumentException.
				m_currentField = MIFields.valueOf(attrs.getValue("name"));
				m_value = new StringBuffer();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if ( m_value != null ) {
				this.m_value.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ( XMLElement.field.name().equals(localName) ) {
				set(m_currentField, m_value.toString());
				m_currentField = null;
			}

			else if ( XMLElement.pretext.name().equals(localName) ) {
				setLeadingText(m_value.toString());
			}

			else if ( XMLElement.posttext.name().equals(localName) ) {
				setTrailingText(m_value.toString());
			}

			// Clearing the buffer stops characters() from collecting anything until the next
			// element starts.
			m_value = null;

		}
	}

	/**
	 * Element names of the stored file; during parsing only field, pretext and posttext are
	 * compared.
	 */
	private enum XMLElement {
		program,
		fields,
		field,
		pretext,
		posttext
	}
	
	
	/**
	 * The only fields that are filled from the repository and written to the file;
	 * getEditableFields() hands out this shared array itself.
	 */
	private static final MIFields[] EDITABLE_FIELDS = new MIFields[] { MIFields.OBNM, MIFields.MIDS };
	
	private MovexSystem m_m3System;
	private String m_miPgmName;
	private String m_leadingText;
	private String m_trailingText;
	private Map<MIFields, String> m_modified = new HashMap<MIFields, String>();
	private IFile m_xmlFile;
	
	public MIPgmMetaData( IFile miPgmFile ) throws MAKException {
		// The program name is the file name without its extension, e.g. a file ABC.xyz gives ABC.
		this.m_miPgmName = miPgmFile.getLocation().removeFileExtension().lastSegment();
		Project project = Projects.getProject( miPgmFile );
		this.m_m3System = project.getMovexSystem();
		// The metadata file is a sibling in the same folder named with the bare program name; the
		// cast requires the program file to sit in a folder rather than a project root.
		this.m_xmlFile  = ((IFolder)miPgmFile.getParent()).getFile( this.m_miPgmName );
	}

	/**
	 * Takes the project directly instead of resolving it from the file, so unlike the other
	 * constructor it declares no MAKException.
	 */
	public MIPgmMetaData( Project project, IFile miPgmFile ) {
		this.m_miPgmName = miPgmFile.getLocation().removeFileExtension().lastSegment();
		this.m_m3System   = project.getMovexSystem();
		this.m_xmlFile   = ((IFolder)miPgmFile.getParent()).getFile( this.m_miPgmName );
	}

	/**
	 * Fills only what is still missing: fields without an entry in m_modified and texts that are
	 * still null, so values set or loaded earlier survive. If the repository has no such program,
	 * nothing is filled.
	 */
	private void initFromRepository() throws MAKException {
		MIRepository miRep = null;
		
		try {
			miRep = new MIRepository( this.m_m3System );
			
			MIProgram miProgram = miRep.getProgram(this.m_miPgmName);
			if ( miProgram != null ) {
				for (MIFields miField : EDITABLE_FIELDS) {
					if ( !this.m_modified.containsKey(miField) ) {
						this.m_modified.put(miField, miProgram.getValue(miField));
					}
				}
				
				if ( this.m_leadingText == null ) {
					this.m_leadingText  = MIText.toString(miRep.listText(miProgram.getLeadingTextID()));
				}
				if ( this.m_trailingText == null ) {
					this.m_trailingText = MIText.toString(miRep.listText(miProgram.getTrailingTextID()));
				}
			}
		} finally {
			// Closes the repository even when a lookup throws.
			if ( miRep != null ) {
				miRep.close();
			}
		}

		miRep.close();
	}

	public void load() throws MAKException {
		try {
			if ( exists() ) {
				XMLReader parser = XMLReaderFactory.createXMLReader();
				// External general and parameter entities are switched off, so parsing reads only
				// the local file's own content.
				parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				parser.setContentHandler( new ModificationsContentHandler() );
				parser.parse( new InputSource(new FileInputStream(m_xmlFile.getLocation().toFile())) );
			} else {
				// If meta data isn't stored locally, fetch the field values and texts
				// directly from the repository.
				initFromRepository();
			}
		} catch (FileNotFoundException e) {
			throw new MAKException("Failed to load MI program metadata", e );
		} catch (MAKException e) {
			throw new MAKException("Failed to load MI program metadata", e );
		} catch (SAXException e) {
			throw new MAKException("Failed to load MI program metadata", e );
		} catch (IOException e) {
			throw new MAKException("Failed to load MI program metadata", e );
		} 
	}

	public void save() throws MAKException {
		try {
			// Without a local file the values are first filled from the repository, so the written
			// file holds repository values merged with any set() calls made before.
			if ( !exists() ) {
				initFromRepository();
			}
			
			SAXTransformerFactory factory = (SAXTransformerFactory)TransformerFactory.newInstance();
			TransformerHandler handler = factory.newTransformerHandler();
			
			Transformer serializer = handler.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT,"yes");

			// The file is written through java.io rather than the workspace API, so the
			// refreshLocal call afterwards is needed for the workspace to see the new contents.
			StreamResult streamResult = new StreamResult( m_xmlFile.getLocation().toFile() );
			handler.setResult(streamResult);

			outputXML( handler );
			
			m_xmlFile.refreshLocal( IResource.DEPTH_ZERO, new NullProgressMonitor() );
		} catch (TransformerConfigurationException e) {
			throw new MAKException("Failed to save MI program metadata, " + this.m_xmlFile, e );
		} catch (SAXException e) {
			throw new MAKException("Failed to save MI program metadata, " + this.m_xmlFile, e );
		} catch (CoreException e) {
			throw new MAKException("Failed to save MI program metadata, " + this.m_xmlFile, e );
		}
	}

	/**
	 * Writes a program element carrying the name, holding a fields element with one field element
	 * per editable field, then pretext and posttext; this matches the elements the content handler
	 * reads.
	 */
	private void outputXML( TransformerHandler handler ) throws SAXException {
		handler.startDocument();

		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("","","name","", m_miPgmName + "");
		handler.startElement("","","program",attrs);
		
			handler.startElement("","","fields",null);

				for (MIFields editableField : EDITABLE_FIELDS) {
					outputField( handler, editableField );
				}
			
			handler.endElement("","","fields");
			
			handler.startElement("","","pretext",null);
				outputText( handler, m_leadingText );
			handler.endElement("","","pretext");

			handler.startElement("","","posttext",null);
				outputText( handler, m_trailingText );
			handler.endElement("","","posttext");

			
		handler.endElement("","","program");

		handler.endDocument();
	}

	private void outputField( TransformerHandler handler, MIFields field ) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("","","name","", field.name() + "");
		handler.startElement("","","field", attrs );
			outputText( handler, m_modified.get(field));
		handler.endElement("","","field");
	}
	
	/**
	 * A null value yields an empty element, which load() later reads back as an empty string, not
	 * null.
	 */
	private void outputText( TransformerHandler handler, String text ) throws SAXException {
		if ( text != null ) {
			handler.characters(text.toCharArray(), 0, text.length());
		}
	}

	/**
	 * Checks the file system directly, so a file written outside the workspace counts even before
	 * a refresh.
	 */
	public boolean exists() {
		if ( m_xmlFile != null && m_xmlFile.getLocation().toFile().exists() ) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getProgramName() {
		return m_miPgmName;
	}

	public MIFields[] getEditableFields() {
		return EDITABLE_FIELDS;
	}

	public String get(MIFields field) {
		return this.m_modified.get(field);
	}

	public String getLeadingText() {
		return this.m_leadingText;
	}

	public String getTrailingText() {
		return this.m_trailingText;
	}

	public void set(MIFields field, String value) {
		this.m_modified.put(field, value);
	}

	public void setLeadingText(String value) {
		this.m_leadingText = value;
	}

	public void setTrailingText(String value) {
		this.m_trailingText = value;
	}	

	/**
	 * Deletes with force and without keeping local history; afterwards exists() is false and
	 * load() falls back to the repository.
	 */
	public void delete() throws MAKException {
		try {
			this.m_xmlFile.delete(true,false,new NullProgressMonitor());
		} catch (CoreException e) {
			throw new MAKException("Failed to delete MI metadata file " + this.m_xmlFile, e);
		}
	}
}
