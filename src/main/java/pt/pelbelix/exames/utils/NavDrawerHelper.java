package pt.pelbelix.exames.utils;

/**
 * Empty class.
 */
public class NavDrawerHelper {
}
