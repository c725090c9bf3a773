/*
 * Checked exception reporting a missing section in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class SectionNotFoundException extends Exception{
    String exceptionMessage = "Раздел не найден";

    public SectionNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public SectionNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
