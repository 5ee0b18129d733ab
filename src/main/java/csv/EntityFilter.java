/*
 * Predicate the CSV tables apply to each decoded entity to choose which rows a call affects.
 */
package csv;

public interface EntityFilter {
    boolean matches(Object object);
}
