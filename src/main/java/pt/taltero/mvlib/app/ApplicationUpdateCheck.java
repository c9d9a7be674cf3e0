package pt.taltero.mvlib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import pt.taltero.mvlib.MVLibConstants;

public class ApplicationUpdateCheck {

    // Constantes
    private static final String TAG = "ApplicationUpdateCheck";
    /**
     * The key is prefixed with the library package so it cannot clash with app keys in the same
     * preferences file.
     */
    private static final String PREF_KEY_VERSION_CODE = MVLibConstants.PACKAGE + ".prefs.lastversioncode";

    // Context
    Context context;

    /**
     * Declaração da Interface
     */
    public interface ApplicationUpdateCheckHandler {
        /**
         * Método a ser chamado quando uma nova versão da aplicação for detetada
         */
        void onUpgrade(int oldVersion, int newVersion);
    }

    /**
     * Construtor
     */
    public ApplicationUpdateCheck(Context context) {
        this.context = context;
    }

    /**
     * Verificar se ouve uma atualização da aplicação
     * Baseado numa comparação com PREF_KEY_VERSION_CODE em SharedPreferences
     * Se houver uma diferença entre o anterior e o atual é considerado um update
     *
     * @param handler Interface de atuação
     */
    public void checkAppUpdate(ApplicationUpdateCheckHandler handler) {
        // The preferences file is named after the library package, so every app using the library
        // keeps its own copy.
        SharedPreferences sp = context.getSharedPreferences(MVLibConstants.PACKAGE, Context.MODE_PRIVATE);

        // Versão atual (valor fixo)
        int currentVersion = 1;

        // Obter a versão anterior do package
        int lastVersion = sp.getInt(PREF_KEY_VERSION_CODE, 0);

        // Logs de depuração
        android.util.Log.i(TAG, "[onCreate] Current version  :" + currentVersion);
        // The new version is stored before the handler runs. If onUpgrade throws, the upgrade is
        // still recorded and will not be reported again.
        android.util.Log.i(TAG, "[onCreate] Last version     :" + lastVersion);

        // Atualizar o registo do ficheiro PREF_KEY_VERSION_CODE com a versão atual
        sp.edit().putInt(PREF_KEY_VERSION_CODE, currentVersion).apply();

        // Se a versão atual for diferente da anterior então estaríamos perante uma atualização da app
        if ((currentVersion != lastVersion) && (handler != null)) {
            // Executar método
            handler.onUpgrade(lastVersion, currentVersion);
        }
    }

}
