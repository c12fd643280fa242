/*
 * Entities that carry a reported flag; the setter returns the object for chaining.
 */
package gr.teltetec.noted.entity;

public interface Reportable {

    boolean isReported();

    Reportable setReported(boolean reported);

}
