package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageException;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A custom control for browsing field headings
 */
public final class FieldHeadingSelector extends Composite
{
    /*--------------------------------------
    |  M E M B E R   V A R I A B L E S
    -------------------------------------*/

    /** Our log4j logger */
    protected static final Logger LOGGER = Logger.getLogger(FieldHeadingSelector.class);

    /** the two icons to search and stop */
    protected static Image stopIcon;
    /**
     * Shared by all choosers. They are created in createPanel, then disposed and cleared in
     * FieldHeadingChooser.dispose().
     */
    protected static Image searchIcon;

    /** The object synchronization objects */
    protected static final Object SYNC = new Object();

    /** The cursor we set when the browser is searching for language headings */
    protected Cursor m_busy;

    /** The movex system we are working against */
    protected MovexSystem m_system;

    /** The mvx project */
    protected IProject m_project;

    /*--------------------------------------
    |  M E M B E R   T V A R I A B L E S
    -------------------------------------*/

    /** Text field */
    private Text m_field;

    /** Browse button */
    private Button m_browse;

    /*--------------------------------------
    |  C O N S T R U C T O R S
    -------------------------------------*/

    /**
     * Creates a new FieldHeadingSelector
     *
     * @param parent a Composite which we will be put on.
     * @param toolkit the FormToolkit instance used to make lookes
     *                nice
     */
    public FieldHeadingSelector(Composite parent, FormToolkit toolkit, IProject project, MovexSystem system)
    {
        super(parent, SWT.NONE);
		m_system = system;
		m_project = project;
        createContents(toolkit);
    }

    /* (non-Javadoc)
     *
     * @see org.eclipse.swt.widgets.Composite#setEnabled(boolean)
     */
    public void setEnabled(boolean enable)
    {
        // Only the two children are switched; the composite itself keeps its enabled state.
        m_browse.setEnabled(enable);
        m_field.setEnabled(enable);
    }

    /*
     * Sets wether the field editable.
     *
     * @param editable indicates if the field should be editable
     */
    public void setEditable(boolean editable)
    {
        // Toggles the enabled state of the text field only; the browse button is unaffected.
        m_field.setEnabled(editable);
    }

    /**
     * Creates the text field and the browse button
     */
    private void createContents(FormToolkit toolkit)
    {
        toolkit.adapt(this);
        toolkit.paintBordersFor(this);

        // set the main layout
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        // the text field
        m_field = toolkit.createText (this, "", SWT.SINGLE);
        GridData textData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
        textData.verticalIndent = 0;
        textData.horizontalIndent = 1;
        // Three grid columns: the text field spans two and the browse button takes the last one.
        textData.horizontalSpan = 2;
        m_field.setLayoutData(textData);

        // the browse button
        m_browse = toolkit.createButton(this, "...", SWT.FLAT);
        GridData browseButtonData = new GridData(GridData.VERTICAL_ALIGN_END);
        browseButtonData.widthHint = 24;
        browseButtonData.verticalIndent = 0;
        browseButtonData.horizontalSpan = 1;
        m_browse.setLayoutData(browseButtonData);

        // opens the chooser when the browse button is pressed
        m_browse.addSelectionListener(new SelectionListener()
        {
          public void widgetDefaultSelected(SelectionEvent e) {}
          public void widgetSelected(SelectionEvent e)
          {
            browseField();
          }
        });
    }

    /**
     * Returns the text field, not this composite.
     */
    public Control getControl()
    {
        return m_field;
    }

    /**
     * Method will show the field chooser dialog
     */
    protected void browseField()
    {
        // busy cursor
        m_busy = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
        getShell().setCursor(m_busy);

        // create the heading chooser
        FieldHeadingChooser chooser = new FieldHeadingChooser(getShell(), m_system);

        // open the chooser
        chooser.open();
        // open() blocks until the dialog closes, so the heading is ready here. It is null after
        // Cancel or when the dialog closed without a selected row.
        String heading = chooser.getSelectedHeading();
        // dispose also stops any running search and frees the shared icons.
        chooser.dispose();
        chooser = null;

        if (heading != null)
        {
            m_field.setText(heading);
        }

        // get rid of cursor
        getShell().setCursor(null);
        m_busy.dispose();
    }

    /*--------------------------------------------------
    |  D E L E G A T E S   T O   T H E    T E X T  F I E L D
    --------------------------------------------------*/

    public String getText()
    {
        return m_field.getText();
    }

    public void setText( String text )
    {
        m_field.setText( text );
    }

    public void addModifyListener( ModifyListener listener )
    {
        m_field.addModifyListener( listener );
    }

    public void removeModifyListener( ModifyListener listener )
    {
        m_field.removeModifyListener( listener );
    }

    public void setToolTipText( String text )
    {
        m_field.setToolTipText( text );
    }

	public boolean setFocus()
	{
		return m_field.setFocus();
	}

    /**
     * Dialog for searching and selecting a field heading in a language file.
     */
    public final class FieldHeadingChooser extends Dialog
    {
                /*------------------------------------
                |  I N S T A N C E   C L A S S E S
                -----------------------------------*/

        /**
         * Private event handler for this class, used to execute all event handling
         * attached to swt components visible at this level.
         */
        protected final class HeadingSearchEventHandler implements SelectionListener
        {
            public void widgetDefaultSelected(SelectionEvent e) {}

            public void widgetSelected(SelectionEvent e)
            {
                if( e.getSource() == m_buttonOk )
                {
                    doOk();
                }
                else if( e.getSource() == m_buttonCancel )
                {
                    doCancel();
                }
                else if( e.getSource() == m_buttonSearch )
                {
                    doSearch();
                }
                else if (e.getSource() == m_buttonStop)
                {
                    if (m_workerThread != null)
                    {
                        // Called before m_stopped is set, because setFinished and
                        // incrementProgress leave the label alone once m_stopped is true. Swapping
                        // the two lines would hide the "stopped" text.
                        setFinished(" " + Messages.getString("FieldHeadingChooser.stopped"));
                        m_stopped = true;
                        m_workerThread.stopThread();
                    }
                    m_buttonSearch.setEnabled(true);
                    // Removing before adding ensures a field never ends up with the listener
                    // registered twice. doSearch removed them so that Enter cannot start a second
                    // search while one runs.
                    m_textDesc.removeKeyListener(m_keyListener);
                    m_textWord.removeKeyListener(m_keyListener);
                    m_textDesc.addKeyListener(m_keyListener);
                    m_textWord.addKeyListener(m_keyListener);
                    m_buttonOk.setEnabled(true);
                    m_buttonCancel.setEnabled(true);
                }
            }
        }

                /*-------------------------------------
                |  M E M B E R   V A R I B A B L E S
                ------------------------------------*/

        /** Section name of the dialog settings */
        private static final String DIALOG_SETTINGS_SECTION = "FieldHeadingChooser";

        // size and margin of the dialog
        private static final int WIDTH = 560;
        private static final int HEIGHT = 500;
        private static final int MARGIN = 10;

        protected Display m_display;

        /** Shell on which we create our search listbox */
        protected Shell m_shell;

        /** Buttons */
        protected Button m_buttonOk, m_buttonCancel, m_buttonSearch, m_buttonStop;

        /** text fields */
        protected Text m_textWord, m_textDesc;

        /** table component */
        protected Table m_table;

        /** Progress bar for search results */
        protected ProgressBar m_progressBar;

        /** Used to tell if the search was stopped */
        protected boolean m_stopped;

        /** the search worker thread */
        protected SearchTranslationHeader m_workerThread;

        /** The key listener on the search fields */
        protected KeyListener m_keyListener;

        private HeadingSearchEventHandler m_eventHandler = new HeadingSearchEventHandler();

        /** The selected language */
        private Combo m_comboLang;

        /** The selected heading */
        private String m_selectedHeading;

        /** The progress label */
        private Label m_labelProgress;

        /** The default language name */
        private String m_defaultLangName;

                /*-----------------------------------
                |  C O N S T R U C T O R S
                ----------------------------------*/

        /**
         * Simple constructor
         *
         * @param parent the parent <code>Shell</code>
         */
        public FieldHeadingChooser(Shell parent, MovexSystem system)
        {
            super(parent, SWT.NONE);
			m_system = system;
            // m_system is the enclosing selector's field. The default language is resolved from
            // its project and system when the chooser is created.
            m_defaultLangName = LangUtils.getFirstAvailableInSearchOrder(m_project, m_system);
        }

                /*--------------------------------------
                |  P U B L I C   M E T H O D S
                -------------------------------------*/

        /**
         * Opens the dialog and blocks until it is closed.
         */
        public void open()
        {
            Shell parent = getParent();
            m_display = parent.getDisplay();

            // busy cursor while building the dialog
            Cursor busy = new Cursor(m_display, SWT.CURSOR_WAIT);
            parent.setCursor(busy);

            // Creates the modal dialog shell
            m_shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
            m_shell.setText(Labels.getString("FieldHeadingChooser.title"));

            // create the panel
            createPanel(m_shell);

            // set up table
            setupTable();

            // restore the position
            try
            {
                // Reads the position stored by close(). A NumberFormatException leaves the default
                // location.
                m_shell.setLocation(
                    DialogSettings.getInt(DIALOG_SETTINGS_SECTION, "position.x"),
                    DialogSettings.getInt(DIALOG_SETTINGS_SECTION, "position.y")
                );
            }
            catch(NumberFormatException ex)
            {
                // no stored position, keep the default location
            }

            // make visible
            m_shell.open();

            // release the custom cursor
            parent.setCursor(null);
            // The wait cursor on the parent only covers building the dialog and is gone before the
            // event loop starts.
            busy.dispose();

            // run the event loop until the dialog is closed
            while( !m_shell.isDisposed() )
            {
                if( !m_display.readAndDispatch() )
                    m_display.sleep();
            }
        }

        /**
         * Sets up the table columns
         */
        private void setupTable()
        {
            m_table.setLinesVisible(true);
            m_table.setHeaderVisible(true);

            TableColumn column1 = new TableColumn(m_table, SWT.NONE);
            column1.setText(Labels.getString("FieldHeadingChooser.key"));
            column1.setWidth(77);

            TableColumn column2 = new TableColumn(m_table, SWT.NONE);
            column2.setText(Labels.getString("FieldHeadingChooser.description"));
            // 77 + 440 = 517 pixels fits within the 560-pixel dialog less the table's 10-pixel
            // side margins (540).
            column2.setWidth(440);

            m_table.setSize(m_table.computeSize(SWT.DEFAULT, 200));
        }


        /**
         * Method called when a search is requested
         */
        protected void doSearch()
        {
            IPath language = null;
            boolean withSite;

            try
            {
                language = m_system.getMovexUISites().getMasterSite().getLanguagePath();
                withSite = !language.isEmpty();
            }
            catch (MAKException e)
            {
                withSite = false;
            }
            // Searching needs at least one UI site, and its master site must have a non-empty
            // language path. A MAKException from getMasterSite counts as having none.
            if (m_system.getMovexUISites().isEmpty() || !withSite)
            {
                MessageDialog.openError(
                    m_shell,
                    Labels.getString("error"),
                    Messages.getString("FieldHeadingChooser.no_ui_sites"));
            }
            else
            {
                // Checks the raw text, so a field holding only blanks passes here and is trimmed
                // to empty in search().
                if (m_textWord.getText().length() < 1  && m_textDesc.getText().length() < 1)
                {
                    MessageDialog.openError(
                        m_shell,
                        Labels.getString("error"),
                        Messages.getString("FieldHeadingChooser.specify_search_string"));
                }
                else
                {
                    // disable searching until this search is done
                    m_buttonSearch.setEnabled(false);
                    // While a search runs, Enter in either field does nothing. searchEnded and the
                    // Stop handler add the listeners back.
                    m_textDesc.removeKeyListener(m_keyListener);
                    m_textWord.removeKeyListener(m_keyListener);
                    // Cleared so that progress updates and the final label of this search are
                    // shown again after an earlier stop.
                    m_stopped = false;
                    search();
                }
            }
        }


       /**
        * Starts a worker thread that searches the selected language file.
        */
       protected void search()
       {
           // The default language file is used unless a language is selected in the combo. Combo
           // entries are matched in upper case in createPanel and looked up here in lower case.
           String file = LangUtils.getFileByName(m_defaultLangName, m_system);
           if (m_comboLang.getSelectionIndex() != -1)
           {
               file = LangUtils.getFileByName(m_comboLang.getText().toLowerCase(), m_system);
           }
           m_table.removeAll();
           String key = m_textWord.getText().trim();
           String desc = m_textDesc.getText().trim();
           // Resets the bar to 0 of 100 and shows the opening message until the worker reports
           // progress.
           initProgress(100, " " + Messages.getString("FieldHeadingChooser.opening_file"));
           // OK and Cancel stay disabled until searchEnded or the Stop button enables them again.
           m_buttonOk.setEnabled(false);
           m_buttonCancel.setEnabled(false);

           // create thread which search
           m_workerThread = new SearchTranslationHeader(key, desc, file);
           m_workerThread.start();
       }


       /*--------------------------------------------------------------
        |  I N N E R   T H R E A D   C L A S S  F O R  S E A R C H I N G
        ---------------------------------------------------------------*/
       /**
        * Inner class for search thread
        *
        * Searches the language file for keys and descriptions matching
        * patterns in which * is a wildcard.
        */
       private final class SearchTranslationHeader extends Thread
       {

                /*------------------------------------------
          |  M E M B E R   V A R I A B L E S
          ----------------------------------------------*/

           private final String m_key;
           private final String m_desc;
           private final String m_file;

           /** Indicates if the thread has been asked to stop */
           private boolean m_stop;

           /** The loaded language file */
           private MvxLanguage m_lang;

                /*------------------------------------------
          |  C O N S T R U C T O R S
          ----------------------------------------------*/

           //-----------------------------------
           /**
            * Class constuctor
            *
            * @param key
            * @param desc
            * @param file
            */
           //--------------------------------------
           public SearchTranslationHeader(
                   String key,
                   String desc,
                   String file)
           {
               super("Language search");
               m_key = key;
               m_desc = desc;
               m_file = file;
               m_stop = false;
           }
                /*------------------------------------------
          |  I N T E R F A C E S
          ----------------------------------------------*/

           //-----------------------------------
           /**
            * Function to stop the thread execution
            */
           //--------------------------------------
           public void stopThread()
           {
               // Runs on the UI thread (Stop, OK, dispose), so it may touch the shell and cursor
               // directly. The worker only sees m_stop.
               if( ( m_shell != null ) && ( !m_shell.isDisposed() ) )
               {
                   if (m_busy != null && !m_busy.isDisposed())
                   {
                       m_shell.setCursor(null);
                       m_busy.dispose();
                   }
               }
               m_stop = true;
           }

           //-----------------------------------
           /**
            * Thread runs read operations on language translation file
        * writing the results to a table
            */
           //--------------------------------------
           public void run()
           {
              // Widgets may only be touched on the UI thread, so the cursor and the first progress
              // step are queued with asyncExec. The cursor is stored in the enclosing selector's
              // m_busy, which stopThread and searchEnded dispose.
              m_shell.getDisplay().asyncExec(new Runnable() {
                  public void run()
                  {
                      m_busy = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
                      if ( m_shell != null )
                      {
                          m_shell.setCursor(m_busy);
                          // The bar runs from 0 to 100, as set by initProgress in search(). It is
                          // at 5 once the thread starts and at 80 once filtering is done. After
                          // that it moves one step per group of shown rows, capped at the maximum.
                          m_progressBar.setSelection(5);
                      }
                  }
              });

              List keyValueList = null;

              loadLang();

              // Reached after a stop during loading or after a failed load. This branch queues no
              // searchEnded; after a failed load, loadLang's runnable has already queued it.
              if (!m_stop && m_lang != null)
              {
                  keyValueList = getFilteredList();
                  m_display.asyncExec(new Runnable()
                  {
                      public void run()
                      {
                          if (!m_progressBar.isDisposed())
                          {
                              // Checked because the dialog may have been disposed before this
                              // queued runnable runs.
                              m_progressBar.setSelection(80);
                          }
                      }
                  });

                  // It counts all filtered entries, not just the 'W' rows that are shown.
                  final int size = keyValueList.size();
                  // Sorted by key with String.compareTo, so the order is case-sensitive. Entries
                  // must be Map.Entry with String keys and values, or the casts throw
                  // ClassCastException.
                  Collections.sort(keyValueList, new Comparator()
                  {
                      public int compare(Object o1, Object o2)
                      {
                          Map.Entry e1 = (Map.Entry)o1;
                          Map.Entry e2 = (Map.Entry)o2;
                          String k1 = (String)e1.getKey();
                          String k2 = (String)e2.getKey();
                          return k1.compareTo(k2);
                      }
                  });
                  // Progress steps once per incEvery shown rows, but incEvery is taken from all
                  // filtered entries, including those later skipped for not starting with 'W'. For
                  // 900 entries it is 10, so every tenth shown row steps the bar. Below 90 entries
                  // it is 0 and no row ever matches, so the bar and the count label stay put.
                  final int incEvery = size / 90;
                  int done = 0;
                  int progUnits = 0;
                  Iterator it = keyValueList.iterator();
                  // m_stop is checked once per entry, so a stop ends the loop at the next entry.
                  // Rows already queued with asyncExec are still added.
                  while (it.hasNext() && !m_stop)
                  {
                      Map.Entry ent = (Map.Entry)it.next();
                      if (ent != null)
                      {
                          final String k = (String)ent.getKey();
                          final String d = (String)ent.getValue();
                          // Only keys starting with 'W' are added to the table and counted in
                          // done. Every other entry is skipped silently, so done can end below
                          // size.
                          if (k.charAt(0) == 'W')
                          {
                              progUnits++;
                              // Captured before updateProgUnits wraps the counter. The UI runnable
                              // therefore sees exactly incEvery on the row that completes a group,
                              // and a smaller value on every other row.
                              final int fProgUnits = progUnits;
                              progUnits = updateProgUnits(progUnits, incEvery);
                              // done counts only rows added to the table. The label shows it
                              // against size, e.g. " 30/900".
                              final int fDone = ++done;
                              m_display.asyncExec(new Runnable()
                              {
                                  public void run()
                                  {
                                      if (!m_table.isDisposed())
                                      {
                                          TableItem item = new TableItem(m_table, SWT.NONE);
                                          item.setText(0, k);
                                          item.setText(1, d);
                                      }
                                      // True once per incEvery shown rows. incrementProgress does
                                      // nothing once m_stopped is set.
                                      if (!m_table.isDisposed() && fProgUnits == incEvery)
                                      {
                                          incrementProgress(" " + fDone + "/" + size);
                                      }
                                  }
                              });
                          }
                      }
                  }

                  // To indicate it is done
                  m_display.asyncExec(new Runnable()
                  {
                      public void run()
                      {
                          // setFinished shows this label only if no stop has happened since the
                          // search started.
                          searchEnded(" Done!");
                      }
                  });
              }
              else
              {
                  // A stopped or failed search keeps no reference to the loaded file.
                  m_lang = null;
              }
           }

           /**
            * Resets the progress bar with the given label, the cursor, the buttons and the key listeners once a search
            * has ended; runs on the UI thread.
            */
           private void searchEnded(String label)
           {
               setFinished(label);
               if (m_shell != null && !m_shell.isDisposed())
               {
                   m_shell.setCursor(null);
               }
               if (m_busy != null && !m_busy.isDisposed())
               {
                   m_busy.dispose();
               }
               if (!m_buttonOk.isDisposed() && !m_buttonCancel.isDisposed())
               {
                   m_buttonOk.setEnabled(true);
                   m_buttonCancel.setEnabled(true);
                   m_buttonSearch.setEnabled(true);
                   m_textDesc.removeKeyListener(m_keyListener);
                   m_textWord.removeKeyListener(m_keyListener);
                   m_textDesc.addKeyListener(m_keyListener);
                   m_textWord.addKeyListener(m_keyListener);
               }
           }

    private List getFilteredList()
    {
        List keyValueList = null;
        // Both terms can only be empty here if the fields held nothing but blanks: doSearch tests
        // the untrimmed text, while search() passes it trimmed. The whole file is then listed.
        if (m_key.length() == 0 && m_desc.length() == 0)
        {
            keyValueList = m_lang.asList();
        }
        else
        {
            if (m_key.length() > 0 && m_desc.length() > 0)
            {
                // '*' is the only wildcard and each one becomes ".*", e.g. "WRK*" becomes "WRK.*".
                // Every other character is passed through unchanged.
                keyValueList = m_lang.filter(m_key.replaceAll("[*]", ".*"), m_desc.replaceAll("[*]", ".*"));
            }
            else
            {
                if (m_key.length() > 0)
                {
                    keyValueList = m_lang.filter(m_key.replaceAll("[*]", ".*"), null);
                }
                else
                {
                    if (m_desc.length() > 0)
                    {
                        keyValueList = m_lang.filter(null, m_desc.replaceAll("[*]", ".*"));
                    }
                }
            }
        }
        return keyValueList;
    }

    private void loadLang()
    {
        // SYNC is static, so language files are loaded one at a time across all choosers and
        // search threads.
        synchronized (SYNC)
        {
               try
            {
                    m_lang = MvxLanguageManager.load(new File(m_file));
            }
            catch (MvxLanguageException e)
            {
                       // On failure m_lang stays null, so run() skips the listing. The queued
                       // runnable shows the error and resets the dialog through searchEnded(null),
                       // which leaves the progress label text unchanged.
                       LOGGER.error("Unable to open language file " + m_file + " file.exists: " + new File(m_file).exists(), e);
                       m_display.asyncExec(new Runnable ()
                       {
                           public void run(){
                               MessageDialog.openError(
                                m_shell,
                                Labels.getString("error"),
                                Messages.getString("FieldHeadingChooser.error.language_file_load_failed"));
                               searchEnded(null);
                           }
                       });
            }
        }
    }
       }

       /**
        * Wraps the per-group counter. With incEvery 10 it runs 1..10 and is reset to 0 on the
        * tenth row, so the next group starts again at 1. When incEvery is 0 it is never reset.
        */
       protected int updateProgUnits(int progUnits, int incEvery)
       {
           int pUnits = progUnits;
           if (pUnits == incEvery)
           {
               pUnits = 0;
           }
           return pUnits;
       }

                /*------------------------------------------
          |  P R I V A T E   M E T H O D S
          ----------------------------------------------*/

       /**
        * Creates the search and stop icons
        */
       private void getImageDescriptors()
       {
           stopIcon = MAKUIPlugin.getImageDescriptor("icons/stop.gif").createImage();
           searchIcon = MAKUIPlugin.getImageDescriptor("icons/search.gif").createImage();
       }

       /**
        * Creates the components of this dialog
        *
        * @param dlg the Composite on which the components should be set
        */
       private void createPanel(Composite dlg)
       {
           dlg.setLayout(new FormLayout());
           dlg.setSize(WIDTH, HEIGHT);
           getImageDescriptors();
           // add a key listener to fire off search
           m_keyListener = new KeyListener()
           {
               public void keyPressed(KeyEvent k)
               {
                   // Enter arrives as '\r', so pressing Enter in either search field starts a
                   // search.
                   if (k.character == '\r')
                   {
                       doSearch();
                   }
               }
               public void keyReleased(KeyEvent k) {}
           };

           // SEARCH PANEL
           Composite searchPanel = new Composite(dlg, SWT.NULL);
           searchPanel.setLayout(new FormLayout());
           FormData dataSearchPanel = new FormData();
           dataSearchPanel.right = new FormAttachment(100, 0);
           dataSearchPanel.left = new FormAttachment(0, 0);
           dataSearchPanel.top = new FormAttachment(0, MARGIN);
           searchPanel.setLayoutData(dataSearchPanel);

           // SEARCH BOXES AND COMBO BOX
           Composite textPanel = new Composite(searchPanel, SWT.NULL);
           textPanel.setLayout(new FormLayout());
           FormData dataTextPanel = new FormData();
           dataTextPanel.left = new FormAttachment(0, 0);
           dataTextPanel.top = new FormAttachment(0, 0);
           textPanel.setLayoutData(dataTextPanel);

           m_textWord = new Text(textPanel, SWT.BORDER);
           m_textWord.setToolTipText(ToolTips.getString("FieldHeadingChooser.word"));
           m_textWord.addKeyListener(m_keyListener);
           FormData dataWord = new FormData();
           dataWord.left = new FormAttachment(0, 10);
           m_textWord.setLayoutData(dataWord);

           m_textDesc = new Text(textPanel, SWT.BORDER);
           m_textDesc.setToolTipText(ToolTips.getString("FieldHeadingChooser.translation"));
           m_textDesc.addKeyListener(m_keyListener);
           FormData dataDesc = new FormData();
           dataDesc.left = new FormAttachment(m_textWord, 3);
           m_textDesc.setLayoutData(dataDesc);

           m_comboLang = new Combo(textPanel, SWT.READ_ONLY);
           m_comboLang.setToolTipText(ToolTips.getString("FieldHeadingChooser.select_language_file"));
           m_comboLang.setItems(LangUtils.getLangFilesString(m_system));
           if (m_defaultLangName != null)
           {
               // indexOf gives -1 when the default name is not listed. SWT ignores an out-of-range
               // select, so nothing is selected and search() falls back to the default file.
               m_comboLang.select(m_comboLang.indexOf(m_defaultLangName.toUpperCase()));
           }
           // The combo shares the event handler but matches none of its buttons, so a language
           // change only takes effect at the next search.
           m_comboLang.addSelectionListener(m_eventHandler);
           FormData langData = new FormData();
           langData.left = new FormAttachment(m_textDesc, 10);
           m_comboLang.setLayoutData(langData);


           // SEARCH BUTTON
           m_buttonSearch = new Button(searchPanel, SWT.PUSH);
           m_buttonSearch.setImage(searchIcon);
           m_buttonSearch.addSelectionListener(m_eventHandler);
           FormData dataSearch = new FormData();
           dataSearch.width = 22;
           dataSearch.left = new FormAttachment(textPanel, 10);
           m_buttonSearch.setLayoutData(dataSearch);

           // STOP BUTTON
           m_buttonStop = new Button(searchPanel, SWT.PUSH);
           m_buttonStop.setImage(stopIcon);
           m_buttonStop.addSelectionListener(m_eventHandler);
           FormData dataStop = new FormData();
           dataStop.width = 22;
           dataStop.left = new FormAttachment(m_buttonSearch, 10);
           m_buttonStop.setLayoutData(dataStop);

           // With no default name and no language file a search cannot start, so the combo and
           // both search buttons are disabled.
           if (m_defaultLangName == null && m_comboLang.getItemCount() == 0)
           {
               m_comboLang.setText("No language files available");
               m_comboLang.setEnabled(false);
               m_buttonSearch.setEnabled(false);
               m_buttonStop.setEnabled(false);
           }

           // BUTTONS - OK AND CANCEL
           Composite buttonPanel = getButtons(dlg);

           // PROGRESS BAR
           m_labelProgress = new Label(dlg, SWT.BORDER);
           FormData dataProgLbl = new FormData();
           dataProgLbl.left = new FormAttachment(0, 10);
           // Label and bar sit directly above the button panel. The table fills the space from the
           // search panel down to the bar.
           dataProgLbl.bottom = new FormAttachment(buttonPanel, 0);
           dataProgLbl.width = 120;
           m_labelProgress.setLayoutData(dataProgLbl);

           m_progressBar = new ProgressBar(dlg, SWT.HORIZONTAL);
           FormData dataProg = new FormData();
           dataProg.left = new FormAttachment(m_labelProgress, 5);
           dataProg.right = new FormAttachment(100, -10);
           dataProg.bottom = new FormAttachment(buttonPanel, 0);
           m_progressBar.setLayoutData(dataProg);

           // ADD TABLE
           Composite tablePanel = new Composite(dlg, SWT.NULL);
           tablePanel.setLayout(new FormLayout());
           FormData dataTablePanel = new FormData();
           dataTablePanel.left = new FormAttachment(0, 0);
           dataTablePanel.right = new FormAttachment(100, 0);
           dataTablePanel.top = new FormAttachment(searchPanel, 0);
           dataTablePanel.bottom = new FormAttachment(m_progressBar, 0);
           tablePanel.setLayoutData(dataTablePanel);

           m_table = new Table(tablePanel, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
           FormData dataTable = new FormData();
           dataTable.left = new FormAttachment(0, 10);
           dataTable.right = new FormAttachment(100, -10);
           dataTable.top = new FormAttachment(0, 10);
           dataTable.bottom = new FormAttachment(100, 0);
           m_table.setLayoutData(dataTable);
           m_table.addListener(SWT.MouseDoubleClick, new Listener()
           {
               public void handleEvent(Event event)
               {
                   // Only a double click with the first mouse button accepts the row.
                   switch (event.button)
                   {
                       case 1:
                           doOk();
                           break;
                   }
               }
           });
       }

       private Composite getButtons(Composite dlg)
       {
           Composite buttonPanel = new Composite(dlg, SWT.NULL);
           buttonPanel.setLayout(new FormLayout());
           FormData dataButtonPanel = new FormData();
           dataButtonPanel.right = new FormAttachment(100, 0);
           dataButtonPanel.left = new FormAttachment(0, 0);
           // The bottom edge at 98% of the dialog height leaves a small gap below the buttons.
           dataButtonPanel.bottom = new FormAttachment(98, 0);
           buttonPanel.setLayoutData(dataButtonPanel);

           // BUTTON CANCEL //
           m_buttonCancel = new Button(buttonPanel, SWT.PUSH);
           m_buttonCancel.setText(Labels.getString("cancel.mnemonic"));
           m_buttonCancel.addSelectionListener(m_eventHandler);
           FormData dataCan = new FormData();
           dataCan.width = 80;
           dataCan.right = new FormAttachment(100, -10);
           dataCan.top = new FormAttachment(0, 10);
           m_buttonCancel.setLayoutData(dataCan);

           // BUTTON OK //
           m_buttonOk = new Button(buttonPanel, SWT.PUSH);
           m_buttonOk.setText(Labels.getString("ok.mnemonic"));
           m_buttonOk.addSelectionListener(m_eventHandler);
           FormData dataOk = new FormData();
           dataOk.width = 80;
           dataOk.right = new FormAttachment(m_buttonCancel, -10);
           dataOk.top = new FormAttachment(0, 10);
           m_buttonOk.setLayoutData(dataOk);
           return buttonPanel;
       }

       /**
        * Stops a running search and, if exactly one row is selected,
        * remembers its heading and closes the dialog.
        */
      protected void doOk()
      {
          // A running search is stopped even when no single row is selected. The dialog then stays
          // open with the rows found so far.
          if (m_workerThread != null)
          {
              m_stopped = true;
              m_workerThread.stopThread();
          }
          TableItem[] selected = m_table.getSelection();
          // The table is SWT.SINGLE, so this only fails when nothing is selected.
          if (selected != null && selected.length == 1)
          {
              // Column 0 holds the key, which is the heading returned. It is stored before close()
              // disposes the shell.
              m_selectedHeading = selected[0].getText(0);
              close();
          }
      }

       private void close()
       {
           //store the position x,y
           DialogSettings.put(DIALOG_SETTINGS_SECTION, "position.x", "" + m_shell.getBounds().x);
           DialogSettings.put(DIALOG_SETTINGS_SECTION, "position.y", "" + m_shell.getBounds().y);
           m_shell.close();
       }

       public String getSelectedHeading()
       {
           return m_selectedHeading;
       }

       /**
        * Function called when the dialog is cancelled
        */
       protected void doCancel()
       {
           close();
       }

       /*--------------------------------------------------------------
        |  P U B L I C   M E T H O D S   T O   U P D A T E   T H E
        |  P R O G R E S S   B A R   A N D   A   S T A T U S   L A B E L
        ---------------------------------------------------------------*/

       /**
        * The maximum number of units of progress (units the progress
        * bar is divided into).
        *
        * After setMaximum is called, the selection
        * value of the progress bar is reset to zero.
        *
        * @param max the maximum of the progress bar
        * @param label the label to be shown besides the progress bar
        */
       public void initProgress(int max, String label)
       {
           m_progressBar.setMaximum(max);
           m_progressBar.setSelection(0);

           if (label != null)
           {
               m_labelProgress.setText(label);
           }
           else
           {
               m_labelProgress.setText("");
           }
       }

       /**
        * Increments selection of the progress bar
        * with currently one step. The total heigth is defined as
        * (maximum - minimum).
        *
        * @param label The text to be displayed in the label
        */
       public void incrementProgress(String label)
       {
           // After a stop no further steps or labels are shown, even from rows the worker had
           // already queued.
           if (m_stopped == false)
           {
               int i = m_progressBar.getSelection();

               // Steps past the maximum are dropped, so starting from 80 the bar is full after 20
               // steps.
               if (i < m_progressBar.getMaximum())
               {
                   m_progressBar.setSelection(++i);
               }
               if (label != null)
               {
                   m_labelProgress.setText(label);
               }
           }
       }

       /**
        * When all actions have finished this method shall
        * be called to reset the progress bar and it's
        * accessory label
        *
        * @param label the label to be showed besides the progress bar
        * when it's done
        */
       public void setFinished(String label)
       {
           if ((m_progressBar != null)
               && (m_progressBar.isDisposed() == false))
           {
               // Resets the bar to its minimum. The label keeps its text when stopped or when
               // label is null.
               m_progressBar.setSelection(m_progressBar.getMinimum());

               if ((m_stopped == false) && (label != null))
               {
                   m_labelProgress.setText(label);
               }
           }
       }

                /*--------------------------------------------------------------
            |  I N T E R F A C E    M E T H O D S
            ---------------------------------------------------------------*/

       /**
        * Stops a running search and disposes the icons and the shell
        * of this dialog.
        */
       public void dispose()
       {
           // Stops the search before the shell goes. Runnables the thread has already queued can
           // still run later, which is why they test their widgets for disposal.
           if (m_workerThread != null)
           {
               m_stopped = true;
               m_workerThread.stopThread();
               // Cleared so that later Stop and OK presses skip stopThread.
               m_workerThread = null;
           }
           // The icons are static, so disposing them here affects every chooser. createPanel makes
           // new ones each time a chooser opens.
           if (searchIcon != null)
           {
               searchIcon.dispose();
               searchIcon = null;
           }
           if (stopIcon != null)
           {
               stopIcon.dispose();
               stopIcon = null;
           }
           if (m_shell != null)
           {
               m_shell.dispose();
               m_shell = null;
           }
       }

       /**
        * Does nothing.
        */
       public void update(Observable o, Object arg)
       {
       }
    }

}
