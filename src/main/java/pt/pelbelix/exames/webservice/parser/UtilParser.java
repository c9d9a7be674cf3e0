/*
 * Declares UtilParser, a public class with no fields or methods.
 */
package pt.pelbelix.exames.webservice.parser;

public class UtilParser {
}
