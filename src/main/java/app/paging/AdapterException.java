/*
 * Unchecked marker exception that PageAdapter catches to skip binding, creation or refresh.
 */
package app.paging;

public class AdapterException extends RuntimeException {
}
