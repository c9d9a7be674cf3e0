/*
 * Empty answer type with no fields, constructors or methods of its own.
 */
package pt.pelbelix.exames.models.answers;

public class Answer {

}
