package pt.taltero.lib.util.views;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilViews;

/**
 * Criação de objeto onde se delega findViewById()
 * Método get usa esse find para devolver o objeto que procuramos por ID.
 */
public class ViewInitializer {

    // Referência para a view onde se delega a procura
    WeakReference<View> currentView;

    /**
     * Construtor. Referência Fraca para a view
     */
    public ViewInitializer(View currentView) {
        this.currentView = new WeakReference<>(currentView);
    }

    /**
     * Construtor. Referência Fraca para a view ativa naquela activity
     */
    public ViewInitializer(Activity activity) {
        View view = UtilViews.getViewFromActivity(activity);
        this.currentView = new WeakReference<>(view);
    }

    /**
     * Delegação do pedido de findViewById(id) numa View
     * Devolver null se a referência fraca foi limpa
     */
    public <T> T get(int viewID) {
        // The view is read from the weak reference twice, so it can be cleared between this check
        // and the lookup below; then the lookup receives null.
        if (currentView.get() == null) {
            Log.e("ViewInitializer - A view já foi limpa pelo Garbage Collector!");
            return null;
        } else {
            // Unchecked cast: a wrong T shows up as a ClassCastException at the caller's
            // assignment, not here.
            return (T) UtilViews.getView(viewID, currentView.get());
        }
    }

}
