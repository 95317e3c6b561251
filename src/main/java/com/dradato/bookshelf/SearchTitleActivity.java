package com.dradato.bookshelf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.StoreXMLParser;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.CustomToast;
import com.dradato.customviews.PTextView;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.util.DownloadService;
import com.dradato.util.GetBooksFromDB;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Title search. The field suggests earlier searches (HistoryAdapter: the latest five when empty,
 * prefix matches as typed); each search is kept, newest first, in the bookshelf preferences. A
 * search asks the server for the store's titles a page at a time, and SearchAdapter asks for the
 * next page when its list ends. Started from the library ("FROM_LIBRARY"), it searches the user's
 * library titles in the local database instead. The results are BookView rows that download, open
 * or show the details of their title.
 */
public class SearchTitleActivity extends PapyrusBaseLibraryActivity {

    private static final String FROM_LIBRARY = "FROM_LIBRARY";
    /**
     * Key of the search history in the bookshelf preferences: a JSON array of the queries, newest
     * first, each search added again when repeated.
     */
    private static final String SEARCH_HISTORY_KEY = "SEARCH_HISTORY";

    private AutoCompleteTextView actvSearch;
    private RecyclerView rvSearchResults;
    private PTextView tvNoResult;
    private ProgressBar pbSearch;
    private LinearLayout llFooter;

    private HistoryAdapter historyAdapter;
    private ArrayList<String> arrHistory;
    private SearchAdapter searchAdapter;
    /**
     * Replaced by a new list on each search, so the old adapter's list is never changed.
     */
    private ArrayList<TitleObject> arrResults = new ArrayList<>();
    private SearchTitlesAsync searchTitlesAsync;

    private boolean fromLibrary = false;
    private String query = "";
    /**
     * Pages count from 1; loadNextPage raises it before each request.
     */
    private int pageNo = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_title);
        fromLibrary = getIntent().getBooleanExtra(FROM_LIBRARY, false);
        init();
    }

    private void init() {
        BookShelfTheme.SetHeader((ImageView) findViewById(R.id.img_header_bg), null);

        actvSearch = findViewById(R.id.actvSearch);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        rvSearchResults = findViewById(R.id.rvSearchResults);
        tvNoResult = findViewById(R.id.tvNoResult);
        pbSearch = findViewById(R.id.pbSearch);
        llFooter = findViewById(R.id.llFooter);

        tvNoResult.setTypeFace(5);
        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));

        arrHistory = getSearchHistory();
        // The adapter is given arrHistory itself; addToSearchHistory updates it after each change.
        historyAdapter = new HistoryAdapter(this, arrHistory, true);
        actvSearch.setAdapter(historyAdapter);

        // An empty field shows the latest searches when touched. The field's own observer of the
        // adapter closes the list for a text under its threshold once the update reaches it (a
        // posted step), so the list is shown after that step.
        actvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actvSearch.getText().length() == 0) {
                    historyAdapter.update(arrHistory, true);
                    actvSearch.post(new Runnable() {
                        @Override
                        public void run() {
                            actvSearch.showDropDown();
                        }
                    });
                }
            }
        });

        // HistoryAdapter's items are positions, so the field is given the text of the picked row.
        actvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = ((TextView) view.findViewById(R.id.tvsuggestion)).getText().toString();
                // false keeps the field from filtering, so the drop-down does not open again on
                // the picked text.
                actvSearch.setText(text, false);
                actvSearch.setSelection(text.length());
                searchTitles(text);
            }
        });

        actvSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchTitles(actvSearch.getText().toString());
                    // true consumes the action, so the keyboard does not also run its default.
                    return true;
                }
                return false;
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchTitles(actvSearch.getText().toString());
            }
        });
    }

    /**
     * Starts a new search for the text; an empty one is refused with a toast.
     */
    private void searchTitles(String text) {
        // The trimmed text is searched and stored, so a text of only spaces is refused.
        String searchText = text.trim();
        if (searchText.length() == 0) {
            CustomToast.makeText(mContext, getString(R.string.search_title_empty_query), Toast.LENGTH_SHORT).show();
            return;
        }
        actvSearch.dismissDropDown();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(actvSearch.getWindowToken(), 0);

        // Stored before the network check, so the search is kept in history even when it cannot
        // run.
        addToSearchHistory(searchText);

        // An AsyncTask cancelled in time never calls onPostExecute, so an earlier search cannot
        // add its page to this one.
        if (searchTitlesAsync != null)
            searchTitlesAsync.cancel(true);
        query = searchText;
        pageNo = 1;
        arrResults = new ArrayList<>();
        // Each SearchAdapter adds its own scroll listener to the list.
        rvSearchResults.clearOnScrollListeners();
        rvSearchResults.setAdapter(null);
        searchAdapter = null;
        // The static map is emptied before the new results register their BookViews.
        SearchAdapter.mapBookViews.clear();
        tvNoResult.setVisibility(View.GONE);

        // The library search reads the local database and needs no network.
        if (fromLibrary) {
            pbSearch.setVisibility(View.VISIBLE);
            searchLibrary(searchText);
        } else if (Utils.checkNetworkAndShowToast(mContext, true)) {
            pbSearch.setVisibility(View.VISIBLE);
            searchTitlesAsync = new SearchTitlesAsync(searchText, pageNo);
            AsyncTaskExecutor.executeConcurrently(searchTitlesAsync);
        }
    }

    /**
     * The next page of the store's titles, asked for by SearchAdapter at the end of the list.
     */
    private void loadNextPage() {
        pageNo++;
        // The footer spinner shows while the page loads; showResults hides it.
        llFooter.setVisibility(View.VISIBLE);
        searchTitlesAsync = new SearchTitlesAsync(query, pageNo);
        AsyncTaskExecutor.executeConcurrently(searchTitlesAsync);
    }

    /**
     * The user's library titles (the local database) whose name or author holds every word of the
     * text.
     */
    private void searchLibrary(final String searchText) {
        GetBooksFromDB booksDb = new GetBooksFromDB(mContext, 0, 0);
        booksDb.new GetBooksFromDBAsync(new GetBooksFromDB.BooksDbResponse() {
            @Override
            public void processFinish(ArrayList<TitleObject> arrTitles) {
                // The database task is not cancelled, so the answer of an older search is dropped
                // here.
                if (!searchText.equals(query))
                    return;
                ArrayList<TitleObject> found = new ArrayList<>();
                for (TitleObject titleObject : arrTitles) {
                    if (matches(titleObject, searchText))
                        found.add(titleObject);
                }
                // Every match comes as page 1, with its count as the total.
                showResults(found, found.size(), 1);
            }
        }).execute();
    }

    /**
     * True when every word of the text appears in the title's name or author, ignoring case. Null
     * names and authors count as empty.
     */
    private static boolean matches(TitleObject titleObject, String searchText) {
        String name = titleObject.getTitleName() == null ? "" : titleObject.getTitleName();
        String author = titleObject.getTitleAuthorName() == null ? "" : titleObject.getTitleAuthorName();
        // Locale.ROOT keeps the lower-casing the same on every device whatever its language.
        String text = (name + " " + author).toLowerCase(Locale.ROOT);
        // The text is trimmed, so the split yields no empty first word. "tolstoy  war" gives two
        // words, and both match "War and Peace" by Tolstoy; a word may also match inside one, as
        // "pea" does in "Peace".
        for (String word : searchText.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.contains(word))
                return false;
        }
        return true;
    }

    /**
     * Shows one page of results: the first page in a new SearchAdapter (or the no-result text),
     * later pages added to it. An empty later page leaves load-more off.
     */
    private void showResults(ArrayList<TitleObject> titles, int totalCount, int page) {
        pbSearch.setVisibility(View.GONE);
        llFooter.setVisibility(View.GONE);
        // An empty first page shows the no-result text and makes no adapter, so nothing can ask
        // for more.
        if (page == 1) {
            if (titles.isEmpty()) {
                tvNoResult.setText(getString(R.string.search_title_no_result, query));
                tvNoResult.setVisibility(View.VISIBLE);
                return;
            }
            arrResults = titles;
            searchAdapter = new SearchAdapter(mContext, arrResults, totalCount, rvSearchResults);
            searchAdapter.setOnLoadMoreListener(new SearchAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadNextPage();
                }
            });
            rvSearchResults.setAdapter(searchAdapter);
            // Called once the adapter is on the list, so its end can ask for page 2.
            searchAdapter.setLoaded();
        } else if (searchAdapter != null && !titles.isEmpty()) {
            // arrResults is the adapter's own list, so the new page is added to it in place.
            arrResults.addAll(titles);
            searchAdapter.setArrTitles(arrResults);
            searchAdapter.setLoaded();
        }
    }

    /**
     * One page of the server's search: the titles, with their download state from the database,
     * and the reply's TotalCount.
     */
    private class SearchTitlesAsync extends AsyncTask<Void, Void, ArrayList<TitleObject>> {
        private String searchText;
        private int page;
        private int totalCount = 0;

        SearchTitlesAsync(String searchText, int page) {
            this.searchText = searchText;
            this.page = page;
        }

        @Override
        protected ArrayList<TitleObject> doInBackground(Void... voids) {
            // Runs off the UI thread.
            String xml = Utils.convertStreamToString(SocialLayer.searchTitles(searchText, MBConst.ACCESS_TOKEN, page));
            String total = XMLUtils.getDocNodeValue(xml, new String[]{"TotalCount"}, false)[0];
            // A reply without TotalCount leaves the total at 0.
            if (total.length() > 0)
                totalCount = Integer.parseInt(total);
            StoreXMLParser parser = new StoreXMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // The download states are read once per page, so each title carries its own.
            return new ArrayList<>(parser.getTitles(
                    CustomBookShelfUtils.getDownloadedBooksStatus(SearchTitleActivity.this)).values());
        }

        @Override
        protected void onPostExecute(ArrayList<TitleObject> titles) {
            super.onPostExecute(titles);
            // The page this task was made for, not the current pageNo.
            showResults(titles, totalCount, page);
        }
    }

    /**
     * The stored queries, newest first. With nothing stored the default "[]" gives an empty list;
     * a value that is not a JSON array gives what was read before the error.
     */
    private ArrayList<String> getSearchHistory() {
        ArrayList<String> history = new ArrayList<>();
        String stored = SharedPref.getBookShelfSharedPref(mContext).getString(SEARCH_HISTORY_KEY, "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return history;
    }

    /**
     * Adds the query in front of the history and writes the whole list again; apply writes it in
     * the background.
     */
    private void addToSearchHistory(String searchText) {
        arrHistory.add(0, searchText);
        SharedPreferences.Editor editor = SharedPref.getBookShelfSharedPref(mContext).edit();
        editor.putString(SEARCH_HISTORY_KEY, new JSONArray(arrHistory).toString());
        editor.apply();
        historyAdapter.update(arrHistory, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchAdapter != null)
            searchAdapter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (searchAdapter != null)
            searchAdapter.stopProgressTimer();
        // Told even when no adapter exists, so downloads never see this screen as in front once it
        // is paused.
        DownloadService.setIsActivityActive(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTitlesAsync != null)
            searchTitlesAsync.cancel(true);
        // BookViews of this screen are dropped from the static map.
        SearchAdapter.mapBookViews.clear();
        // The flag is static and may have been left false by the search results, so it is reset
        // for the next list that asks for more.
        PapyrusConst.IS_LOAD_MORE = true;
    }
}
