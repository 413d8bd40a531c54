package com.galtarel.mak.ui.common;

/**
 * Interface which needs to be implemented if you need to do things like input
 * validation before you continue with other steps checkin in e.g. a depot or a
 * directory.
 *
 */
public interface InputValidation {

    /**
     * This method is called when we need to check if the current input of the
     * field is correct.
     *
     * @return True if the input is OK. False otherwise.
     */
    boolean validationCheck();

    /**
     * This method is called when we know if the current input is correct
     * or not.
     *
     * @param correctInput Set to true if the input is correct. Set to false
     *   otherwise.
     */
    void validationAction(boolean correctInput);
}
