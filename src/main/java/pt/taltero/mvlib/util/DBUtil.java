/*
 * Copies an app's SQLite database file to a given output path, one byte at a time. It logs the
 * outcome instead of throwing, so callers cannot tell success from failure.
 */
package pt.taltero.mvlib.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DBUtil {

    //Constantes
    private static final String TAG = DBUtil.class.getSimpleName();


    /**
     * Função para fazer dump da base de dados.
     */
    public static void dumpDatabase(Context context, String databaseName, String outputFile) {
        String packageName = context.getPackageName();

        android.util.Log.d(TAG, "[dumpDatabase] Dump " + databaseName + " database to " + outputFile);

        // The path is built from the package name under /data/data/<package>/databases, so it only
        // finds databases kept in that default location.
        File f = new File("/data/data/" + packageName + "/databases/" + databaseName);

        // If the source file is missing, nothing is opened and no output file is created.
        if (!f.exists()) {
            android.util.Log.e(TAG, "[dumpDatabase] DB File don't exist");
            return;
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(f);
            out = new FileOutputStream(outputFile);

            int i;
            // read() returns -1 only at end of file, so every byte up to that point is written.
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            out.flush();
            android.util.Log.i(TAG, "[dumpDatabase] DB dump OK");
        } catch (Exception e) {
            android.util.Log.e(TAG, "[dumpDatabase] DB dump ERROR: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
