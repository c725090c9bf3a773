/*
 * Checked exception reporting a missing request form in Russian, with optional appended caller
 * detail.
 */
package kros.common.exceptions;

public class ProposalNotFoundException extends Exception{
    String exceptionMessage = "Заявка не найдена";

    public ProposalNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public ProposalNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
