/*
 * Declares an empty public class with no fields or methods.
 */
package cz.calnora.eet.babisjevul;

public class ExportImportResultReceiver {}
