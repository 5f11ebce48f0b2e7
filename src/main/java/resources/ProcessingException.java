/*
 * Checked exception that has no fields, constructors or message of its own.
 */
package resources;

@SuppressWarnings("serial")
public class ProcessingException extends Exception {/* empty */}
