/*
 * Runs a word-lookup screen. Typing in the search box lists matching entries from the local word
 * database, or recent history when the box is empty. Picking a suggestion or pressing search shows
 * the built-in explanation and records the word in history. Three collapsible blocks below look up
 * the same keyword only when their header is tapped: an online lookup run in an AsyncTask, an MDX
 * dictionary file and a StarDict dictionary; the two local dictionaries are opened on first use.
 * currentWord is the keyword shared by those lookups, the play button and the add dialogs. Every
 * text change clears all result blocks, and each block's add control opens a dialog that saves the
 * word with an editable explanation.
 */
package zoz.reciteword.frame.dict;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.app.permission.PermissionHelper;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.mdict.MdxDictionary;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.data.DictWord;
import zoz.reciteword.data.HistoryWord;
import zoz.reciteword.data.WordConverter;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.network.BingRequest;
import zoz.reciteword.network.JsonParser;
import zoz.reciteword.network.pojo.BingWord2;
import zoz.reciteword.util.Logger;
import zoz.reciteword.util.StorageHelper;
import zoz.reciteword.util.StringUtils;
import zoz.reciteword.util.UiUtils;

/**
 * Acts as the TextWatcher for its own search box, so every edit, typed or set in code, passes
 * through onTextChanged.
 */
public class DictSearchActivity extends AppCompatActivity implements TextWatcher {

    /**
     * 联想区
     **/
    private EditText searchBox;
    private ImageView micView;
    private ImageView clearView;
    private LinearLayout suggestListLayout;
    private ListView suggestListView;

    /**
     * 解释区（内部词典）
     **/
    private TextView keywordView;
    private TextView psView;
    private ImageView addNewWordView;//加入生词本按钮
    private ImageView playWordView;//播放按钮
    private TextView internalExplainView;//解释

    /**
     * 解释区（在线）
     **/
    private TextView wordView;
    private TextView brPsView;
    private TextView amPsView;
    private ImageView amSoundView;
    private ImageView brSoundView;
    private TextView netExplainView;
    private TextView netAddWordView;

    /**
     * 解释区（stardict本地）
     **/
    private TextView starDictAddWordView;
    private TextView starDictExplainView;
    private View starDictAddLineView;

    /**
     * 解释区（mdict）
     **/
    private TextView mdictAddWordView;
    private TextView mdictExplainView;
    private View mdictAddLineView;

    private LinearLayout blockContainer;

    private LinearLayout internalContent;
    private LinearLayout netContent;
    private LinearLayout starDictContent;
    private LinearLayout mdictContent;

    private TextView starDictNameView;
    private TextView mdictNameView;
    private TextView netNameView;
    private TextView internalDictName;

    // fields
    private SharedPreferences prefs;
    /**
     * Backs SuggestAdapter. The adapter is built once over this list and later only notified, so
     * the list is cleared and refilled in place and never replaced.
     */
    private List<DictWord> suggestions;
    /**
     * The word that the StarDict and MDX lookups, the play button and the add dialogs read. It is
     * set by a suggestion click, by searchWord, or by showSuggestions when nothing matches, in
     * which case only its keyword is filled.
     */
    private DictWord currentWord;
    private SuggestAdapter suggestAdapter;
    /**
     * Last accepted online result. hasNetResult treats null as no result, and resetViews sets it
     * back to null on every text change, so the next tap on the online header fetches again.
     */
    private BingWord2 bingWord;

    /**
     * The one tracked online lookup. Starting a new one cancels a running one, and onDestroy also
     * cancels it.
     */
    private NetSearchTask netTask;

    /**
     * Loaded from the app assets in onCreate and applied to the phonetic and internal explanation
     * views in initViews.
     */
    private Typeface typeface;
    private SentenceAudioPlayer audioPlayer;
    /**
     * Stays null until the StarDict header is first expanded, then initStarDict creates and loads
     * it.
     */
    private StarDictSearcher starDictSearcher;
    /**
     * Stays null until the MDX header is first expanded. It also stays null if no file is found or
     * the file name is rejected.
     */
    private MdxDictionary mdxDictionary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_search_layout);
        // The font has to exist before initViews runs, because initViews applies it to psView and
        // internalExplainView.
        typeface = Typeface.createFromAsset(getAssets(), "font/segoeui.ttf");
        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.query);
        setSupportActionBar(toolbar);
        // The default title is hidden because the custom toolbar_title view shows the title text
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init views、data、listeners
        initViews();
        // Listeners are bound after initViews, because they attach to the views it looks up.
        bindListeners();
        // No text changes before suggestions is created just below, so the watcher never sees a
        // null list.
        searchBox.addTextChangedListener(this);
        suggestions = new ArrayList<>();
        prefs = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

        //popup soft keyboard
        searchBox.requestFocus();
        // Asks for the soft keyboard to be visible when the window opens, so the user can type
        // straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The box is still empty at this point, so the first list shows recent history.
        reloadSuggestions();
        updateSuggestVisibility();//根据是否有联想结果控制联想列表的状态
        // A caller that passes the "mic" extra with value 123 opens speech input straight away.
        // Any other value, or no extras at all, skips it.
        if (getIntent().getExtras() != null && getIntent().getIntExtra("mic", -1) == 123) {
            startVoiceInput();
        }
        // Used only by downloadSound, for the British and American pronunciation clips.
        audioPlayer = new SentenceAudioPlayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running lookup is cancelled so that AsyncTask calls onCancelled instead of
        // onPostExecute. That keeps the result from updating views of a destroyed activity; the
        // progress dialog that onPostExecute would close is closed here.
        if (netTask != null && netTask.getStatus() != AsyncTask.Status.FINISHED) {
            netTask.cancel(true);
            netTask.progressDialog.dismiss();
        }
    }

    //==============================================================================================
    //                                   延迟加载
    //=============================================================================================
    private void initViews() {
        //联想区
        searchBox = (EditText) findViewById(R.id.dict_search_box);
        micView = (ImageView) findViewById(R.id.dict_search_mic);
        clearView = (ImageView) findViewById(R.id.dict_search_clear);
        suggestListLayout = (LinearLayout) findViewById(R.id.dict_suggest_list_layout);
        suggestListView = (ListView) findViewById(R.id.dict_suggest_list);
        TextView emptyView = (TextView) findViewById(R.id.dict_suggest_empty_view);
        // The ListView shows this view by itself whenever the adapter has no items.
        suggestListView.setEmptyView(emptyView);

        clearView.setVisibility(View.VISIBLE);
        // The clear button stays VISIBLE but is set to zero alpha with no animation. onTextChanged
        // fades it in and out, and it stays clickable while transparent.
        ViewPropertyAnimator.animate(clearView).alpha(0.0F).setDuration(0L).start();

        // 解释区（内部词典）
        keywordView = (TextView) findViewById(R.id.dict_keyword);
        psView = (TextView) findViewById(R.id.dict_ps);
        addNewWordView = (ImageView) findViewById(R.id.dict_add_new_word);
        playWordView = (ImageView) findViewById(R.id.dict_play_word);
        blockContainer = (LinearLayout) findViewById(R.id.dict_layout);
        // The blocks are inflated without a parent and then added to blockContainer in the order
        // internal, online, MDX, StarDict, which is the order they appear on screen.
        LayoutInflater inflater = getLayoutInflater();
        //内部词典的解释
        LinearLayout internalBlock = (LinearLayout) inflater.inflate(R.layout.dict_block_layout, null);
        // The internal, MDX and StarDict blocks all inflate dict_block_layout. Each block's ids
        // are looked up inside that block, so identical ids in the three copies don't collide.
        internalContent = (LinearLayout) internalBlock.findViewById(R.id.dict_content_layout);
        internalDictName = (TextView) internalBlock.findViewById(R.id.dict_name);
        internalExplainView = (TextView) internalBlock.findViewById(R.id.dict_explain);
        psView.setTypeface(typeface);
        internalExplainView.setTypeface(typeface);
        internalDictName.setText(getString(R.string.internal_dict));
        // The internal header gets no compound drawable. Its content visibility is never toggled,
        // so it always shows.
        internalDictName.setCompoundDrawables(null, null, null, null);
        blockContainer.addView(internalBlock);
        //在线词典的解释
        LinearLayout netBlock = (LinearLayout) inflater.inflate(R.layout.dict_net_block_layout, null);
        netContent = (LinearLayout) netBlock.findViewById(R.id.dict_content_layout);
        // The online, MDX and StarDict contents start hidden. Each one opens only through its
        // header's click handler.
        netContent.setVisibility(View.GONE);
        netNameView = (TextView) netBlock.findViewById(R.id.dict_name);
        wordView = (TextView) netBlock.findViewById(R.id.dict_word);
        brPsView = (TextView) netBlock.findViewById(R.id.ps_br);
        amPsView = (TextView) netBlock.findViewById(R.id.ps_am);
        amSoundView = (ImageView) netBlock.findViewById(R.id.ps_am_sound);
        brSoundView = (ImageView) netBlock.findViewById(R.id.ps_br_sound);
        netExplainView = (TextView) netBlock.findViewById(R.id.dict_explain);
        netAddWordView = (TextView) netBlock.findViewById(R.id.dict_add_word);
        View netAddLineView = netBlock.findViewById(R.id.dict_add_line);
        netAddWordView.setVisibility(View.VISIBLE);
        netAddLineView.setVisibility(View.VISIBLE);
        netNameView.setText(getString(R.string.net_dict));
        blockContainer.addView(netBlock);
        //mdict词典的解释
        LinearLayout mdictBlock = (LinearLayout) inflater.inflate(R.layout.dict_block_layout, null);
        mdictContent = (LinearLayout) mdictBlock.findViewById(R.id.dict_content_layout);
        mdictContent.setVisibility(View.GONE);
        mdictNameView = (TextView) mdictBlock.findViewById(R.id.dict_name);
        mdictExplainView = (TextView) mdictBlock.findViewById(R.id.dict_explain);
        mdictAddWordView = (TextView) mdictBlock.findViewById(R.id.dict_add_word);
        mdictAddLineView = mdictBlock.findViewById(R.id.dict_add_line);
        mdictAddWordView.setVisibility(View.VISIBLE);
        mdictAddLineView.setVisibility(View.VISIBLE);
        mdictNameView.setText(getString(R.string.local_dict_mdict));
        blockContainer.addView(mdictBlock);
        //stardict词典的解释
        LinearLayout starDictBlock = (LinearLayout) inflater.inflate(R.layout.dict_block_layout, null);
        starDictContent = (LinearLayout) starDictBlock.findViewById(R.id.dict_content_layout);
        starDictContent.setVisibility(View.GONE);
        starDictNameView = (TextView) starDictBlock.findViewById(R.id.dict_name);
        starDictExplainView = (TextView) starDictBlock.findViewById(R.id.dict_explain);
        starDictAddWordView = (TextView) starDictBlock.findViewById(R.id.dict_add_word);
        starDictAddLineView = starDictBlock.findViewById(R.id.dict_add_line);
        starDictAddWordView.setVisibility(View.VISIBLE);
        starDictAddLineView.setVisibility(View.VISIBLE);
        starDictNameView.setText(getString(R.string.local_dict_stardict));
        blockContainer.addView(starDictBlock);
    }

    private void initStarDict() {
        starDictSearcher = new StarDictSearcher(this);
        // Loading runs synchronously on the calling (UI) thread the first time the StarDict block
        // opens.
        starDictSearcher.load();
    }

    private void loadMdict() {
        // When the path is empty, the method does nothing and mdxDictionary stays null.
        String mdictFilePath = StorageHelper.findMdxFile();
        if (!TextUtils.isEmpty(mdictFilePath)) {
            // Takes the part after the last slash, for example "/sdcard/dicts/a.mdx" gives
            // "a.mdx". A path with no slash gives lastIndexOf -1, so the whole string is kept.
            String filename = mdictFilePath.substring(mdictFilePath.lastIndexOf("/") + 1);
            if (UiUtils.isLegalName(filename)) {
                mdxDictionary = new MdxDictionary(mdictFilePath);
            } else {
                // When the name is rejected, the toast appears and mdxDictionary stays null, so
                // the MDX block falls back to its no-file message.
                Toast.makeText(this, getString(R.string.no_valid_dict_filename), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //==============================================================================================
    //                                   监听器
    //==============================================================================================
    private void bindListeners() {
        // 文本框回车事件:  查词
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled and consumed by returning true.
                // Other actions return false, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = searchBox.getText().toString().trim();
                    // Text that is empty or only spaces shows a toast instead of starting a
                    // lookup.
                    if (!keyword.equals("")) {
                        searchWord(keyword);
                        UiUtils.hideKeyboard(DictSearchActivity.this);
                    } else {
                        Toast.makeText(DictSearchActivity.this, getResources().getString(R.string.input_null), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // mic
        micView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceInput();
            }
        });

        //clear search box
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires onTextChanged, which clears the result blocks.
                // refreshSuggestions then shows recent history and hides the results.
                searchBox.setText("");
                refreshSuggestions();
            }
        });

        //点击联想的词
        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventLogger.logEvent(DictSearchActivity.this, "search_local_dict");//记录事件
                // The position indexes suggestions directly, because the adapter was built over
                // this same list.
                DictWord selectedWord = suggestions.get(position);
                // currentWord is set before showWord on purpose. The StarDict, MDX, play and add
                // handlers read the selected entry from it.
                currentWord = selectedWord;
                showWord(selectedWord);
                saveHistory(selectedWord);
                UiUtils.hideKeyboard(DictSearchActivity.this);
            }
        });
        //显示/隐藏网络释义
        netNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header has three states: expanded collapses; collapsed with a stored result
                // expands without fetching; and with no result a new fetch starts, and
                // showNetResult expands the block only if the fetch succeeds.
                if (isNetExpanded()) {
                    netNameView.setSelected(false);
                    netContent.setVisibility(View.GONE);
                } else {
                    if (hasNetResult()) {
                        netNameView.setSelected(true);
                        netContent.setVisibility(View.VISIBLE);
                    } else {
                        //查词
                        if (netTask != null && netTask.getStatus() != AsyncTask.Status.FINISHED) {
                            // A running older lookup is cancelled, so AsyncTask skips its
                            // onPostExecute and only the newest keyword's result is shown.
                            netTask.cancel(true);
                        }
                        netTask = new NetSearchTask();
                        // The trimmed search box text is the keyword sent online, not currentWord.
                        netTask.execute(searchBox.getText().toString().trim());
                        EventLogger.logEvent(DictSearchActivity.this, "search_net_dict");//记录事件
                    }
                }
            }
        });

        //显示/隐藏stardict释义
        starDictNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission the tap only requests it. The user has to tap again
                // after granting it.
                if (PermissionHelper.hasStorage(DictSearchActivity.this)) {
                    if (starDictNameView.isSelected()) {
                        starDictNameView.setSelected(false);
                        starDictContent.setVisibility(View.GONE);
                    } else {
                        if (StorageHelper.isStorageMounted()) {
                            long startTime = System.currentTimeMillis();
                            EventLogger.logEvent(DictSearchActivity.this, "search_star_dict");//记录事件
                            if (starDictSearcher == null) {
                                initStarDict();
                            }
                            //查词
                            String[] result = starDictSearcher.search(currentWord.getKeyword(), 1);
                            String htmlContent = result[1];
                            Logger.logDebug("DictSearchActivity", "htmlContent = " + htmlContent);
                            starDictExplainView.setText(Html.fromHtml(htmlContent));
                            starDictNameView.setSelected(true);
                            starDictContent.setVisibility(View.VISIBLE);
                            // A flag of 1 shows the add line and add button; any other value hides
                            // them, so nothing can be added from this block.
                            if (Integer.valueOf(result[0]) == 1) {
                                starDictAddLineView.setVisibility(View.VISIBLE);
                                starDictAddWordView.setVisibility(View.VISIBLE);
                            } else {
                                starDictAddLineView.setVisibility(View.GONE);
                                starDictAddWordView.setVisibility(View.GONE);
                            }
                            long endTime = System.currentTimeMillis();
                            // The elapsed lookup time in milliseconds goes to standard output.
                            System.out.println("search stardict use time=" + (endTime - startTime));
                        } else {
                            Toast.makeText(DictSearchActivity.this, getString(R.string.sd_not_available), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    PermissionHelper.request(DictSearchActivity.this).requestStorage();
                }
            }
        });

        //显示/隐藏mdict释义
        mdictNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission the tap only requests it, in the same way as the
                // StarDict header.
                if (PermissionHelper.hasStorage(DictSearchActivity.this)) {
                    if (mdictNameView.isSelected()) {
                        mdictNameView.setSelected(false);
                        mdictContent.setVisibility(View.GONE);
                    } else {
                        if (StorageHelper.isStorageMounted()) {
                            if (mdxDictionary == null) {
                                loadMdict();
                            }
                            EventLogger.logEvent(DictSearchActivity.this, "search_mdict");//记录事件
                            //查词
                            if (mdxDictionary == null) {
                                mdictExplainView.setText(getString(R.string.no_mdict_file_found));
                                mdictNameView.setSelected(true);
                                mdictContent.setVisibility(View.VISIBLE);
                                mdictAddLineView.setVisibility(View.GONE);
                                mdictAddWordView.setVisibility(View.GONE);
                            } else {
                                long startTime = System.currentTimeMillis();
                                String htmlContent = mdxDictionary.lookup(currentWord.getKeyword());
                                long endTime = System.currentTimeMillis();
                                System.out.println("search mdict use time=" + (endTime - startTime));
                                // An empty or null lookup result opens the block with a not-found
                                // message and no add controls. Otherwise the HTML is rendered and
                                // the add controls are shown.
                                if (TextUtils.isEmpty(htmlContent)) {
                                    mdictExplainView.setText(getString(R.string.no_exlain_found));
                                    mdictNameView.setSelected(true);
                                    mdictContent.setVisibility(View.VISIBLE);
                                    mdictAddLineView.setVisibility(View.GONE);
                                    mdictAddWordView.setVisibility(View.GONE);
                                } else {
                                    mdictExplainView.setText(Html.fromHtml(htmlContent));
                                    mdictNameView.setSelected(true);
                                    mdictContent.setVisibility(View.VISIBLE);
                                    mdictAddLineView.setVisibility(View.VISIBLE);
                                    mdictAddWordView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            Toast.makeText(DictSearchActivity.this, getString(R.string.sd_not_available), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    PermissionHelper.request(DictSearchActivity.this).requestStorage();
                }
            }
        });

        // The four add handlers pass a source code that showAddWordDialog switches on: 0 internal,
        // 1 online, 2 StarDict, 3 MDX.
        addNewWordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddWordDialog(0);
            }
        });

        netAddWordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Online add is offered only once a result exists, because both the dialog and its
                // save step read bingWord.
                if (bingWord != null) {
                    showAddWordDialog(1);
                }
            }
        });

        starDictAddWordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddWordDialog(2);
            }
        });

        mdictAddWordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddWordDialog(3);
            }
        });

        // The shared listener reads currentWord at click time, so it always plays the word that is
        // shown now.
        playWordView.setOnClickListener(playSoundListener);
    }


    //==============================================================================================
    //                                      辅助方法
    //==============================================================================================
    private boolean isNetExpanded() {
        // The header's selected state doubles as the expanded flag for the online block.
        return netNameView.isSelected();
    }

    private boolean hasNetResult() {
        return bingWord != null;
    }

    private void showWord(DictWord word) {
        // setText fires onTextChanged, which runs resetViews and may show the suggestion list and
        // hide the results. The visibility changes below undo that, so setText must stay first.
        searchBox.setText(word.getKeyword());
        keywordView.setText(word.getKeyword());
        psView.setText(word.getBracketedPs());
        suggestListLayout.setVisibility(View.GONE);
        blockContainer.setVisibility(View.VISIBLE);
        // The explanation repeats the keyword and phonetic, which are also set in their own views
        // above.
        internalExplainView.setText(buildExplanation(word));
    }

    private void showKeywordOnly() {
        // Shows the trimmed box text as the keyword. psView is left as resetViews cleared it on
        // the last text change.
        keywordView.setText(searchBox.getText().toString().trim());
        suggestListLayout.setVisibility(View.GONE);
        blockContainer.setVisibility(View.VISIBLE);
        internalExplainView.setText(buildKeywordText());
    }

    private void updateSuggestVisibility() {
        if (suggestions.isEmpty()) {
            suggestListLayout.setVisibility(View.GONE);
        } else {
            suggestListLayout.setVisibility(View.VISIBLE);
        }
        // The results area is hidden in both cases, so the screen shows either the list or the
        // results, never both.
        blockContainer.setVisibility(View.GONE);
    }

    private void reloadSuggestions() {
        suggestions.clear();
        // Recent history becomes the suggestions. HistoryWord items go into a DictWord list, so
        // HistoryWord is a DictWord subtype.
        List<HistoryWord> historyWordList = WordDatabase.getInstance(this).getRecentHistory();
        for (HistoryWord historyWord : historyWordList) {
            suggestions.add(historyWord);
        }
        // The adapter is created on the first call only; later calls just notify it, because it
        // already holds the refilled list.
        if (suggestAdapter == null) {
            suggestAdapter = new SuggestAdapter(this, suggestions);
            suggestListView.setAdapter(suggestAdapter);
        } else {
            suggestAdapter.notifyDataSetChanged();
        }
    }

    private void refreshSuggestions() {
        reloadSuggestions();
        updateSuggestVisibility();
    }

    private void startVoiceInput() {
        try {
            // Launches the system recognizer for free-form US English with up to three results.
            // Request code 1234 is the one onActivityResult checks.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.recognition_say_a_word));
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            startActivityForResult(intent, 1234);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "找不到语音设备装置！", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveHistory(DictWord word) {
        HistoryWord historyWord = WordConverter.convertToHistoryWord(word);
        // The time in milliseconds is stamped at save time, so a repeated lookup records a fresh
        // entry time.
        historyWord.setAddTime(System.currentTimeMillis());
        WordDatabase.getInstance(this).insertHistory(historyWord);
    }

    private String buildExplanation(DictWord word) {
        StringBuilder sb = new StringBuilder();
        sb.append(word.getKeyword()).append("\n");
        // The bracketed phonetic line appears only when ps is non-empty. For example, keyword
        // "cat" with no ps gives "cat\n" followed by the explanation.
        if (!StringUtils.isEmpty(word.getPs())) {
            sb.append(word.getBracketedPs()).append("\n");
        }
        sb.append(word.getExplanation());
        return sb.toString();
    }

    private String buildKeywordText() {
        StringBuilder sb = new StringBuilder();
        // The raw box text, not trimmed, is followed by a line with the not-found message.
        sb.append(searchBox.getText()).append("\n").append(getString(R.string.internal_keywords_null));
        return sb.toString();
    }

    private String buildNetExplanation(BingWord2 bingWord) {
        StringBuilder sb = new StringBuilder();
        // Newlines become <br> because Html.fromHtml treats a bare newline as whitespace. For
        // example "n. cat\nv. catch" renders as two lines.
        sb.append(bingWord.getExplanationAndSample().replace("\n", "<br>"));
        return sb.toString();
    }

    //==============================================================================================
    //                                    TextWatcher
    //==============================================================================================
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The length test uses the untrimmed text, so spaces alone still fade the clear button in
        // over 300 ms.
        if (s.length() > 0) {
            ViewPropertyAnimator.animate(clearView).setDuration(300L).alpha(1.0F).start();
        } else {
            ViewPropertyAnimator.animate(clearView).setDuration(300L).alpha(0.0F).start();
        }

        // Every change, including setText from code, clears all result blocks and bingWord.
        // Results never outlive the text they were looked up for.
        resetViews();

        String key = s.toString().trim();
        // Text that trims to empty shows recent history instead of database matches.
        if (!key.equals("")) {
            showSuggestions(key);
        } else {
            reloadSuggestions();
            updateSuggestVisibility();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void showSuggestions(String key) {
        suggestions.clear();
        // Database matches for the trimmed key replace the list contents.
        List<DictWord> dbSuggestions = WordDatabase.getInstance(this).searchDictWords(key);
        suggestions.addAll(dbSuggestions);
        // With no match the results area opens at once with only the keyword. currentWord becomes
        // a bare DictWord so the external dictionaries and add dialogs still have a keyword.
        if (suggestions.size() == 0) {
            suggestListLayout.setVisibility(View.GONE);
            showKeywordOnly();//没有联想出结果，就显示要查询的关键字
            currentWord = new DictWord();
            currentWord.setKeyword(key);
        } else {
            suggestListLayout.setVisibility(View.VISIBLE);
            blockContainer.setVisibility(View.GONE);
        }
        if (suggestAdapter == null) {
            suggestAdapter = new SuggestAdapter(this, suggestions);
            suggestListView.setAdapter(suggestAdapter);
        } else {
            suggestAdapter.notifyDataSetChanged();
        }
    }

    //==============================================================================================
    //                                    词典查询
    //==============================================================================================
    private void searchWord(String keyword) {
        EventLogger.logEvent(DictSearchActivity.this, "search_local_dict");//记录事件
        // Exact lookup of the trimmed keyword. A found word is shown and added to history; a
        // missing word gets a bare currentWord and is not recorded.
        DictWord word = WordDatabase.getInstance(this).findDictWord(keyword);
        if (word == null) {
            showKeywordOnly();
            currentWord = new DictWord();
            currentWord.setKeyword(keyword);
        } else {
            currentWord = word;
            showWord(word);
            saveHistory(word);
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground fetches and parses off
     * it, and onPostExecute passes the result to showResult back on the UI thread.
     */
    class NetSearchTask extends AsyncTask<String, Void, BingWord2> {
        /**
         * onDestroy also reads this dialog to close it when the task is cancelled.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DictSearchActivity.this);
            progressDialog.setMessage(getString(R.string.net_searching));
            progressDialog.show();
        }

        @Override
        protected BingWord2 doInBackground(String... params) {
            return fetchNetWord(params);
        }

        @Override
        protected void onPostExecute(BingWord2 bingWord) {
            showResult(bingWord);
        }

        protected BingWord2 fetchNetWord(String... params) {
            // Only the first parameter is used, as the keyword. The JSON text returned by
            // BingRequest is parsed into a BingWord2.
            String word = params[0];
            String json = BingRequest.fetch(word);
            return JsonParser.parseBingWord(json);
        }

        protected void showResult(BingWord2 result) {
            super.onPostExecute(result);
            // The dialog is closed before the result is checked, so it goes away on both success
            // and failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A result counts only if it is non-null and has a word. Only then is it stored in
            // bingWord and shown; otherwise a toast reports nothing found.
            if (result != null && result.getWord() != null) {
                bingWord = result;
                showNetResult(result);
            } else {
                Toast.makeText(DictSearchActivity.this, getString(R.string.no_net_explain_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the phonetic and internal explanation and collapses the three external blocks.
     * keywordView and the block headers' text are kept.
     */
    private void resetViews() {
        psView.setText("");
        internalExplainView.setText("");

        starDictContent.setVisibility(View.GONE);
        starDictNameView.setSelected(false);
        starDictExplainView.setText("");

        mdictContent.setVisibility(View.GONE);
        mdictNameView.setSelected(false);
        mdictExplainView.setText("");

        // Clearing bingWord forces the next tap on the online header to fetch again instead of
        // reopening stale content.
        bingWord = null;
        netContent.setVisibility(View.GONE);
        netNameView.setSelected(false);
        netExplainView.setText("");
    }

    private void showNetResult(final BingWord2 word) {
        netContent.setVisibility(View.VISIBLE);
        netNameView.setSelected(true);
        wordView.setText(word.getWord());
        // The phonetic rows and speaker buttons appear only when a pronunciation exists. Their
        // listeners are rebound for each result so they capture this word.
        if (word.getPronunciation() != null) {
            brPsView.setVisibility(View.VISIBLE);
            amPsView.setVisibility(View.VISIBLE);
            brSoundView.setVisibility(View.VISIBLE);
            amSoundView.setVisibility(View.VISIBLE);
            brPsView.setText("[Br] " + word.getPronunciation().getBrE());
            amPsView.setText("[Am] " + word.getPronunciation().getAmE());
            brSoundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cache file name is the word plus an accent suffix, for example "cat-br"
                    // or "cat-am", so the two clips don't overwrite each other.
                    downloadSound(word.getPronunciation().getBrEmp3(), word.getWord() + "-br");
                }
            });
            amSoundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadSound(word.getPronunciation().getAmEmp3(), word.getWord() + "-am");
                }
            });
        } else {
            brPsView.setVisibility(View.GONE);
            amPsView.setVisibility(View.GONE);
            brSoundView.setVisibility(View.GONE);
            amSoundView.setVisibility(View.GONE);
        }
        netExplainView.setText(Html.fromHtml(buildNetExplanation(word)));
    }

    private void downloadSound(String url, String filename) {
        // playAudio's work is subscribed on the io scheduler and observed on the main thread. The
        // subscriber's callbacks are all empty, so nothing on screen reacts to playback.
        audioPlayer.playAudio(url, getCacheDir(), filename)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    /**
     * Initialized as a field, so it exists before bindListeners attaches it to playWordView.
     */
    private View.OnClickListener playSoundListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String word = currentWord.getKeyword();
            WordUtil.playSound(DictSearchActivity.this, word);
        }
    };

    private void showAddWordDialog(final int type) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_conent_add_word, null);
        TextView keywordView = (TextView) dialogView.findViewById(R.id.add_keyword_view);
        final EditText explainView = (EditText) dialogView.findViewById(R.id.add_explain_view);
        // The keyword label always comes from currentWord, even for the online source.
        keywordView.setText(currentWord.getKeyword());
        String explain = "";
        // The explanation is pre-filled from the chosen source. For StarDict and MDX it is the
        // plain text of the rendered view, so the HTML markup is lost; an unknown code leaves it
        // empty.
        switch (type) {
            case 0:
                explain = currentWord.getExplanation();
                break;
            case 1:
                explain = (bingWord == null) ? "" : bingWord.getExplanationAndSample();
                break;
            case 2:
                explain = starDictExplainView.getText().toString();
                break;
            case 3:
                explain = mdictExplainView.getText().toString();
                break;
        }
        explainView.setText(explain);
        new AlertDialog.Builder(this).setTitle(R.string.str_add).setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user may edit the text. A trimmed empty result saves nothing and
                        // shows a toast.
                        String explain = explainView.getText().toString().trim();
                        if (!explain.equals("")) {
                            NewWord newWord = new NewWord();
                            // An online entry takes its keyword and phonetic from bingWord. Every
                            // other source uses currentWord.
                            if (type == 1) {
                                newWord.setKeyword(bingWord.getWord());
                                newWord.setPs(bingWord.getPs());
                            } else {
                                newWord.setKeyword(currentWord.getKeyword());
                                newWord.setPs(currentWord.getPs());
                            }
                            newWord.setExplanation(explain);
                            newWord.setAddTime(System.currentTimeMillis());
                            WordUtil.addWord(DictSearchActivity.this, newWord);
                            EventLogger.logEvent(DictSearchActivity.this, "add_word_from_search");
                        } else {
                            Toast.makeText(DictSearchActivity.this, getString(R.string.edit_explain), Toast.LENGTH_SHORT).show();
                        }
                        // The dialog closes whether or not the word was saved, so edits are lost
                        // when the text is empty.
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the speech request (code 1234) with RESULT_OK is handled; cancelled recognition
        // does nothing.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (!matches.isEmpty()) {
                // Only the top match is used. Setting it fires onTextChanged, so it shows
                // suggestions but does not start a full search.
                searchBox.setText(matches.get(0));
            } else {
                Toast.makeText(this, getString(R.string.recognition_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
