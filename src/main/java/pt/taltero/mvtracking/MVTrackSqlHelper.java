package pt.taltero.mvtracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class MVTrackSqlHelper extends SQLiteOpenHelper {

    // Constantes
    private static final String TAG = "MVTrackSqlHelper - ";
    /**
     * Raising this version runs onUpgrade, which drops the table and deletes all stored tracks.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mvtrack.db";

    private static MVTrackSqlHelper sInstance;

    // Contador para os pedidos de acesso à base de dados
    private static AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;

    public static synchronized MVTrackSqlHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the singleton never holds an Activity.
            sInstance = new MVTrackSqlHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Pedido de acesso a base de dados
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first opener actually opens the database; later callers share the same handle.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = sInstance.getWritableDatabase();
        }
        return mDatabase;
    }


    /**
     * Fechar a base de dados
     */
    public synchronized void closeDatabase() {
        // The last close shuts the shared handle. An extra close drives the counter negative, and
        // later opens then never reach 1 again.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();
        }
    }


    /**
     * O construtor deverá ser privado para previnir acessos ao construtor
     *
     * @param context the application context to avoid fields leak
     */
    private MVTrackSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Função onCreate.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(MVTrackSQL.MV_TRACK_CREATE);
    }

    /**
     * Função de upgrade que elimina a tabela e cria uma nova.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Eliminar a tabela
        db.execSQL(MVTrackSQL.MV_TRACK_DROP);
        // Criar uma nova
        onCreate(db);
    }

    /**
     * Função onDowngrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
