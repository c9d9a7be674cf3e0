/*
 * Holds no fields or methods, so an instance carries only its type.
 */
package pt.pelbelix.exames.eventbus;

public class ResourcesDnlFinishedEvent {

}
