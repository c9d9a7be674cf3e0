/*
 * Declares an empty class with no fields, constructors or methods.
 */
package pt.pelbelix.exames.models;

public class SubCategoryOld {
}
