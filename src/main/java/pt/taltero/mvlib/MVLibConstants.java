package pt.taltero.mvlib;

/**
 * Holds only constants; it is final so it cannot be subclassed.
 */
public final class MVLibConstants {

    // Pacote do MVLIB
    public static final String PACKAGE = "pt.taltero.mvlib";

}
