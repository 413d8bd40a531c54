package com.galtarel.mak.ui.common;

/**
 * Helper class which takes care of the logic that is needed whenever we have
 * to perform checks to validate the current input of the user.
 *
 */
public final class InputValidator {

    /**
     * Current validation that is being performed.
     */
    private InputValidationRunnable m_currentValidation;

    /**
     * Input validation used to perform the validation.
     */
    private InputValidation m_inputValidation;

    /**
     * Creates a new instance of this class.
     *
     * @param inputValidation Validator used to perform the edit
     */
    public InputValidator(InputValidation inputValidation) {
        m_inputValidation = inputValidation;
    }

    /**
     * Returns the validation implementation used to validate input.
     *
     * @return Input validation
     */
    public InputValidation getInputValidation() {
        return m_inputValidation;
    }

    /**
     * Starts/stops the check  whenever the user edits the current input.
     */
    public void validate() {
        // On the first occurance, fire off an edit
        if (m_currentValidation == null) {
            // Every call starts a new thread. An older run is only marked discarded, not stopped:
            // its check still runs to the end, but its action is skipped.
            m_currentValidation = new InputValidationRunnable();
        // On the other times, we check to see if an
        // edit is already running. If it is, we cancel that one
        // and then start a new one.
        } else {
            m_currentValidation.discard();
            m_currentValidation = new InputValidationRunnable();
        }
        m_currentValidation.start();
    }

    /**
     * Inner class which will asynchronously perform an 'input validation'.
     *
     */
    public final class InputValidationRunnable implements Runnable {

        /**
         * Whether this runnable is discarded or not.
         */
        private boolean m_discarded;

        /**
         * Performs the validation check and, unless discarded, the
         * validation action.
         */
        @Override
        public void run() {
            // A run discarded before it starts skips even the check.
            if (m_discarded) {
                return;
            }
            // Do the 'check' which may take some time.
            boolean validationResult = getInputValidation().validationCheck();

            // Before we continue with the 'action' that will take place after
            // the validation, we make sure that this
            // request is not discarded. If that was the case, then the user
            // have made changes to the text file
            // and then this call is outdated as we have a new one running
            // currently. (If it was 'discarded', then
            // a new validation for the same dialog is in progress).
            if (!m_discarded) {
                // This runs on the background thread, not the SWT UI thread, so an action that
                // touches widgets must hand the work to the display itself.
                getInputValidation().validationAction(validationResult);
            }
        }

        /**
         * Starts the validation runnable.
         */
        public void start() {
            // Each validation gets its own unpooled thread.
            new Thread(this).start();
        }

        /**
         * Marks this runnable as discarded. If this method is called whilst the
         * 'validation' is in progress, we will not do anything when the
         * validation is complete (thus the term 'discard', ie. pretend it was
         * thrown away).
         */
        public void discard() {
            m_discarded = true;
        }
    }
}
