/*
 * Declares an empty class with no fields or methods.
 */
package app.cytelin.com.bluedanble.datatypes;

public class MessValues {
}
