package com.galtarel.mak.core.model.language.util;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.model.language.reader.LanguageFileHolder;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;

/**
 * The class is the observer for the {@link com.galtarel.mak.core.lock.Lock} class which is
 * annotated in the delta file when the LanguageFileHolder is dirty.
 */
public class LanguageLockObserver implements Observer  {
	
	/**
	 * Observable notifications that do not come from a Lock are ignored. The arg value is never
	 * used.
	 */
	private static final Logger LOGGER = Logger.getLogger(LanguageLockObserver.class);
	
	private LanguageFileHolder m_fileHolder;
	private IFile m_deltaXML;
	
	/**
	 * Creates a new LanguageLockObserver object.
	 * 
	 * @param holder - the LanguageFileHolder object to handle the dirty property management
	 * @param delta - the delta file which holds all the dirty records
	 */
	public LanguageLockObserver(LanguageFileHolder holder, IFile delta) {
		this.m_fileHolder = holder;
		this.m_deltaXML = delta;
	}
	
	/**
	 * The update method of the Observable class.  If the change originates from a Lock, the
	 * LanguageFileHolder object is informed together with the delta XML file.
	 */
    @Override
	public final void update(Observable o, Object arg) {
		if(o instanceof Lock) {
			// The holder receives the lock together with the delta file given at construction, so
			// one observer always points at the same delta file.
			this.m_fileHolder.update((Lock)o, this.m_deltaXML);
		}
	}

}
