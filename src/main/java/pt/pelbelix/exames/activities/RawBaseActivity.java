/*
 * Declares an empty class with no fields, methods or superclass of its own.
 */
package pt.pelbelix.exames.activities;

public class RawBaseActivity {
}
