/*
 * Shows a vertical list of purchasable products fetched from a server as a JSON array, reusing a
 * file cache of that response for up to 60 seconds. onCreateView sets up the RecyclerView and
 * action bar, then starts a background task. The task reads the cache through loadCache, or on a
 * miss posts a JSON request and writes the reply with saveCache, then parses each element into a
 * Product. On the main thread the parsed list replaces the products field, which ProductAdapter
 * reads for its count and rows. Tapping any row opens the same purchase page through an
 * ACTION_VIEW intent.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.Product;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.Log;

public class PackInfoFragment extends Fragment {
    private static final String TAG = "PackInfoFragment";

    private static final String FILENAME = "PackInfo.json";
    /**
     * Built once, when the class is initialized, so it uses whatever server base PEApp returns at
     * that moment.
     */
    private static final String URL_SEARCH_PRODUCTS = PEApp.getServerUrl() + "InAppPurchase-Services/InAppPurchaseWS/searchProducts";
    private static final String URL_SEARCH_BUY =
            "http://www.store.example/alunos-e-enceduc/loja-area/appexames/";

    RecyclerView lvPacks;
    ProductAdapter mAdapter;

    /**
     * Backing list shared with ProductAdapter; only onPostExecute changes it, on the main thread,
     * and it must notify the adapter after each change.
     */
    ArrayList<Product> products = new ArrayList<>();

    /**
     * The arguments bundle is empty and nothing reads it back.
     */
    public static PackInfoFragment newInstance() {
        PackInfoFragment f = new PackInfoFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Stores the response body as-is in private app storage, overwriting any earlier copy. It is
     * skipped when the fragment is detached, since getActivity would then return null. Any failure
     * is only logged, so the next load just finds no fresh cache.
     */
    private void saveCache(String html) {
        try {
            if (isAdded()) {
                FileOutputStream outputStream = getActivity().openFileOutput(FILENAME, Context.MODE_PRIVATE);
                outputStream.write(html.getBytes());
                outputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "saveCache: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached body only when the file is under 60 seconds old, and otherwise an empty
     * string, which the caller treats as a miss.
     */
    private String loadCache() {
        String ret = "";
        try {
            if (isAdded()) {
                File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/" + FILENAME);
                // Age in whole seconds: the long division truncates before the float conversion. A
                // file written 59 900 ms ago gives 59 and is used, while 60 000 ms gives 60 and is
                // not. A missing file has lastModified 0, so its age is huge and the empty string
                // comes back without an open attempt.
                float diff = (System.currentTimeMillis() - file.lastModified()) / 1000;
                Log.d(TAG, "loadCache: NOW : " + System.currentTimeMillis());
                Log.d(TAG, "loadCache: FILE: " + file.lastModified());
                Log.d(TAG, "loadCache: DIFF: " + diff);
                int ttl = 60; // seconds
                if (diff < ttl) {

                    InputStream inputStream = getActivity().openFileInput(FILENAME);

                    if (inputStream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String receiveString = "";
                        StringBuilder stringBuilder = new StringBuilder();

                        // readLine drops the line breaks, so the result is the lines joined
                        // together, which the JSON parsing later still accepts.
                        while ((receiveString = bufferedReader.readLine()) != null) {
                            stringBuilder.append(receiveString);
                        }

                        inputStream.close();
                        ret = stringBuilder.toString();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "loadCache: File not found: " + e.toString(), e);
        } catch (IOException e) {
            Log.e(TAG, "loadCache: Can not read file: " + e.toString(), e);
        }

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pack_info, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lvPacks = (RecyclerView) view.findViewById(R.id.lv_packs);
        lvPacks.setLayoutManager(layoutManager);
        mAdapter = new ProductAdapter();
        lvPacks.setAdapter(mAdapter);



        //ACTIONBAR
        UtilActionBar.reset(getActivity());
        UtilActionBar.changeActionBarBackground(getActivity(), R.drawable.actionbar_background_dashboard);
        UtilActionBar.enableActionBarPadding(getActivity(), false);
        UtilActionBar.setActionBarTitle(getActivity(), "PRODUTOS");
        //END ACTIONBAR
        Utils.setSelectedGeneralRow(getActivity(), NavDrawerFragment.GENERAL_ROW_HISTORY);



        // Keeps network and file work off the main thread; the list returned from doInBackground
        // is handed to onPostExecute.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                ArrayList<Product> loaded = new ArrayList<>();
                try {
                    String html = loadCache();
                    // An empty string means no fresh cache (too old, missing or unreadable), so
                    // the list is fetched again.
                    if (html.length() == 0) {
                        Log.i(TAG, "doInBackground: No Cache, open from URL");

                        JSONObject json = new JSONObject();
                        json.put("store", "Apple Store");
                        json.put("siteID", "4222");
                        json.put("applicationContext", "81");

                        // If the fragment has been detached by now, getActivity returns null, this
                        // call throws, and the outer catch returns an empty list.
                        String token = Utils.getToken(getActivity().getApplicationContext());

                        OkHttpClient client = new OkHttpClient();
                        okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json;charset=UTF-8");
                        RequestBody body = RequestBody.create(mediaType, json.toString());
                        Request request = new Request.Builder()
                                .url(URL_SEARCH_PRODUCTS)
                                .post(body)
                                .addHeader("Content-type", "application/json;charset=UTF-8")
                                .addHeader("Token", token)
                                .addHeader("Context", "PreparaExames")
                                .build();
                        // execute blocks this background thread until the reply arrives.
                        Response response = client.newCall(request).execute();
                        html = response.body().string();
                        // The body is cached before it is parsed, so whatever the server sent is
                        // what any load in the next 60 seconds reads.
                        saveCache(html);
                    }
                    Log.i(TAG, "HTML Post: " + html);
                    // The whole body must be a JSON array; anything else throws into the outer
                    // catch, and an empty list is returned.
                    JSONArray jsonProducts = new JSONArray(html);
                    for (int i = 0; i < jsonProducts.length(); i++) {
                        // Each element is parsed on its own: an element missing any of the six
                        // string fields is logged and skipped, while the rest are still added.
                        try {
                            JSONObject jsonProduct = jsonProducts.getJSONObject(i);
                            Product product = new Product();
                            product.setProductID(jsonProduct.getString("productID"));
                            product.setStoreProductID(jsonProduct.getString("storeProductID"));
                            product.setTitle(jsonProduct.getString("title"));
                            product.setDesc(jsonProduct.getString("description"));
                            product.setSchoolYear(jsonProduct.getString("schoolYear"));
                            product.setIconURL(jsonProduct.getString("iconURL"));
                            // A list of this load's own is filled here; onPostExecute, on the main
                            // thread, puts it in place of the shown one and tells the adapter.
                            loaded.add(product);
                        } catch (JSONException e) {
                            Log.e(TAG, "doInBackground: ", e);
                            e.printStackTrace();
                        }
                    }


                } catch (Exception e) {
                    // Network, JSON and detached-fragment failures land here; the products parsed
                    // before the failure are still returned.
                    Log.e(TAG, "doInBackground: ", e);
                }
                return loaded;
            }

            // Runs on the main thread, so changing products here cannot race the adapter reading
            // it; an empty result clears what was shown.
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                products.clear();
                products.addAll((ArrayList<Product>) o);
                mAdapter.notifyDataSetChanged();
            }
        };
        task.execute();
        return view;
    }


    /**
     * Uses the enclosing fragment's products field directly as its data source.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_product, parent, false);
            // Every row opens the same store page; the clicked product is not consulted.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(URL_SEARCH_BUY));
                    startActivity(i);
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Product p = products.get(position);
            holder.tvTitle.setText(p.getTitle());
            holder.tvDesc.setText(p.getDesc());
            // Picasso needs the activity as context, which is null once the fragment is detached,
            // so images are only requested while it is added.
            if (isAdded()) {
                Picasso.with(getActivity())
                        .load(p.getIconURL())
                        .into(holder.ivThumb);
            }
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        /**
         * Looks up each row's three child views once, so binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivThumb;
            public TextView tvTitle, tvDesc;

            public ViewHolder(View v) {
                super(v);
                ivThumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
                tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
                tvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
            }
        }
    }
}
