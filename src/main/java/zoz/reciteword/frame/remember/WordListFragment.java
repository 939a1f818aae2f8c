/*
 * Shows one group of words from a word table as a flash-card list, with filtering, three row
 * styles, familiarity marks, notes and optional read-aloud playback. onCreate reads the group
 * coordinates from the arguments and the settings from SharedPreferences. onCreateView builds the
 * themed views. onActivityCreated creates the adapter, loads the group's words into groupWords and
 * copies the ones that pass the filter into wordList, which is the list the adapter shows. Because
 * applyFilter calls notifyDataSetChanged, the adapter must exist before the first load. The two
 * lists share the same NewWord objects, so a mark set through one is seen in the other. onPause
 * saves the group and scroll position for the next visit.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nineoldandroids.animation.ValueAnimator;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import zoz.reciteword.R;
import zoz.reciteword.animation.HeightEvaluator;
import zoz.reciteword.callback.WordCallback;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.ToastUtils;
import zoz.reciteword.widget.CustomListView;
import zoz.reciteword.widget.SimpleDialog;

/**
 * 闪卡列表
 */
public class WordListFragment extends Fragment implements WordCallback {
    /**
     * Only animateView reads these directions; each value says which edge the view slides in from
     * or out toward.
     */
    private enum Direction {
        UP_IN, UP_OUT, DOWN_IN, DOWN_OUT, LEFT_IN, LEFT_OUT, RIGHT_IN, RIGHT_OUT
    }

    /**
     * Filtered view of groupWords and the list the adapter renders. Row tags and playIndex are
     * positions in this list, not in groupWords.
     */
    private List<NewWord> wordList;
    /**
     * Filled by loadGroupWords. Shuffling reorders it in place, and applyFilter rebuilds wordList
     * from it.
     */
    private List<NewWord> groupWords; //当前分组的所有单词的数据
    private CustomListView listView;
    /**
     * 0 shows every word, 1 only words whose familiar flag is 1, and 2 only words whose flag is 0.
     * The index matches the order of the filter dialog's choices.
     */
    private int browseFilter; //浏览过滤显示模式
    /**
     * Chooses the adapter: 0 QuickListTagAdapter, 1 QuickListAdapter, 2 QuickListHintAdapter. Only
     * these three values create an adapter.
     */
    private int hideMode; //记忆模式
    /**
     * Index of the shown group inside its parent. It stays in the range 0 to listCount - 1 through
     * the prev and next buttons.
     */
    private int childPosition;
    /**
     * Scroll position restored once in onActivityCreated from the key named after tableName.
     */
    private int firstPosition;
    private int parentPosition;
    private int listCount; //每个父项的孩子项数量
    //查询数据库用
    private String tableName;
    /**
     * Number of words in a group; it sets how wide a range loadGroupWords queries. Defaults to 20.
     */
    private int listCapacity;
    //当前分组信息
    private GroupInfo groupInfo;

    private ImageView playButton;
    private WordSpeaker soundPlayer; //发音播放
    /**
     * Position in wordList where playback starts or resumes. The speaker callbacks and the context
     * menu update it.
     */
    private int playIndex; //当前播放索引
    boolean browseTtsMode;
    private LinearLayout playControlLayout;

    private PopupWindow moreWindow;
    private View moreView;
    private int soundPlayCount;
    private long soundInterval;
    boolean playLetter;
    private boolean playCn;

    private int totalWordCount; //得到总的词数量

    private boolean allMarked; //全部浏览标识
    /**
     * Set before the context menu opens, because onContextItemSelected gets no row position of its
     * own.
     */
    private int longClickPosition; //上下文菜单的长按的项目
    private SharedPreferences prefs;
    /**
     * Holds the background database work from markAll so onDestroy can cancel it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private String[] memoryModeNames; //完整的模式名称
    private String[] memoryModeShortNames; //模式短名称
    private String[] filterModeNames; //过滤模式名称
    private ThemeAdapter adapter; //适配器

    /**
     * A start highlights the playing row and shows the stop icon. A stop saves the position so
     * the next press resumes there.
     */
    private SpeakerListener soundListener = new SpeakerListener() {
        // Uses playIndex rather than the reported position to decide whether to scroll. For
        // example, with visible rows 10 to 20 and playIndex 20, 20 > 19 holds, so the list jumps
        // to row 20.
        @Override
        public void onSpeakStarted(int position) {
            adapter.setPosition(position);
            adapter.setHighlightEnabled(true);
            adapter.notifyDataSetChanged();
            //播放按钮状态
            playButton.setImageResource(R.drawable.tts_stop_btn_selector);
            //滚动显示范围
            if (playIndex > listView.getLastVisiblePosition() - 1 || playIndex < listView.getFirstVisiblePosition() - 1) {
                listView.setSelection(playIndex);
            }
        }

        @Override
        public void onSpeakStopped(int position) {
            // Keeps the stop position so the next togglePlay(playIndex) resumes from that word
            // instead of from the top.
            playIndex = position;
            adapter.setHighlightEnabled(false);
            adapter.notifyDataSetChanged();
            //播放按钮状态
            playButton.setImageResource(R.drawable.tts_play_btn_selector);
        }

        @Override
        public void onWordSpoken(int position) {

        }

        @Override
        public void onWordChanged(int position) {
            // post queues the highlight and scroll on the UI thread's message queue. They
            // therefore run there whatever thread delivers this callback.
            playIndex = position;
            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setPosition(playIndex);
                    adapter.notifyDataSetChanged();
                    //滚动显示范围
                    if (playIndex > listView.getLastVisiblePosition() - 1 || playIndex < listView.getFirstVisiblePosition() - 1) {
                        listView.setSelection(playIndex);
                    }
                }
            });
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Each row view carries its position as an Integer tag; the cast unboxes it. A row
            // without a tag would throw here.
            int position = (int) v.getTag();
            longClickPosition = position;
            // The row is registered only for this one showing and then unregistered, so the menu
            // opens just from this handler.
            registerForContextMenu(v);
            v.showContextMenu();
            unregisterForContextMenu(v);
            return true;
        }
    };

    private OnClickListener familiarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Any non-zero flag counts as marked and is cleared to 0, so the flag ends up either 0
            // or 1.
            NewWord item = wordList.get(position);
            //标记映射的变化
            int mark = item.getFamiliar();
            if (mark == 0) {
                item.setFamiliar(1);
            } else {
                item.setFamiliar(0);
            }
            //数据库防止显示不一致
            WordUtil.updateWordChoose(getActivity(), tableName, item);

            int count = 0;
            // The NewWord objects are shared with groupWords, so the toggle above already changed
            // the counted group data. Removing an item here only takes it off the filtered list.
            switch (browseFilter) {
                case 0:
                    /**
                     * 1.本置标记在当前项目
                     * 2.统计当前分组对应的浏览标记
                     */
                    for (NewWord word : groupWords) {
                        if (word.getFamiliar() == 1) {
                            count++;
                        }
                    }
                    break;
                case 1:
                    /**
                     * 1.刷新当前列表数据项
                     * 2.统计当前分组对应的浏览标记
                     */
                    if (item.getFamiliar() == 0) {
                        // Filter 1 keeps a word only after this check; the removed word stays in
                        // groupWords and returns on the next applyFilter.
                        wordList.remove(position);
                    }
                    for (NewWord word : groupWords) {
                        if (word.getFamiliar() == 0) {
                            count++;
                        }
                    }
                    break;
                case 2:
                    /**
                     * 1.刷新当前列表数据项
                     * 2.统计当前分组对应的浏览标记
                     */
                    if (item.getFamiliar() == 1) {
                        wordList.remove(position);
                    }
                    for (NewWord word : groupWords) {
                        if (word.getFamiliar() == 1) {
                            count++;
                        }
                    }
                    break;
            }

            // Refreshes the rows after the toggle and any removal; position values in row tags
            // shift after a removal, so the rows must be rebound.
            adapter.notifyDataSetChanged();
            //全部标记完毕，提示用户
            if (count == groupWords.size()) {
                new AlertDialog.Builder(getActivity()).setMessage("本组单词已经浏览完毕！")
                        .setTitle("单词速览")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    };

    private OnClickListener clickedClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Unlike the familiar flag, the clicked flag is changed only in memory here, with no
            // database write.
            NewWord item = wordList.get(position);
            //标记映射的变化
            int mark = item.getClicked();
            if (mark == 0) {
                wordList.get(position).setClicked(1);
            } else {
                wordList.get(position).setClicked(0);
            }

            int count = 0;
            // No row is removed in this mode; the rows only redraw to show the new clicked state.
            adapter.notifyDataSetChanged();
            //不需要刷新列表数据项，只要更新标记即可
            for (NewWord word : groupWords) {
                if (word.getClicked() == 1) {
                    count++;
                }
            }

            //全部标记完毕，提示用户
            if (count == groupWords.size()) {
                new AlertDialog.Builder(getActivity()).setMessage("本组单词已经浏览完毕！")
                        .setTitle("单词速览")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    };

    @Override
    public void accept(NewWord word) {
        // The adapter calls this through setListener(this) when a row asks for a note, so notes
        // can be edited both from the row and from the context menu.
        showNoteDialog(word);
    }

    private void showNoteDialog(final NewWord selectedWord) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_content_add_note, null);
        final TextView tv = (TextView) dialogView.findViewById(R.id.word);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_word_content);

        tv.setText(selectedWord.getKeyword());
        // A null or empty note shows as an empty field; the cursor is then moved to the end of the
        // text.
        editText.setText(TextUtils.isEmpty(selectedWord.getNote()) ? "" : selectedWord.getNote());
        editText.setSelection(editText.getText().length());

        new AlertDialog.Builder(getActivity()).setTitle("添加注释")
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed before saving, so a note of only
                        // spaces is stored as an empty string.
                        String msg = editText.getText().toString().trim();
                        selectedWord.setNote(msg);
                        // The record table comes from BookManager's mapping of tableName. The same
                        // mapping is used for the bulk update in markAll.
                        WordUtil.updateWord(getActivity(),
                                BookManager.getInstance(getActivity()).getTableNameByBook(tableName), selectedWord);
                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present; every group coordinate and groupInfo come from them.
        Bundle bundle = getArguments();
        tableName = bundle.getString("TableName");
        childPosition = bundle.getInt("ChildPosition");
        parentPosition = bundle.getInt("ParentPosition");//获取父项位置，用于重新拉取当前分组的数组
        listCount = bundle.getInt("ListCount");//获取当前父项的子项个数
        totalWordCount = bundle.getInt("totalWordCount");
        groupInfo = (GroupInfo) bundle.getSerializable("groupInfo");
        wordList = new ArrayList<NewWord>();
        playIndex = 0;
        groupWords = new ArrayList<>();

        //偏好存储
        prefs = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        browseFilter = prefs.getInt("BROWSE_FILTER", 0);
        hideMode = prefs.getInt("HIDE_MODE", 0);

        // Pause between words in milliseconds, default 2000. The more window only offers 1000,
        // 2000, 3000 and 5000.
        soundInterval = prefs.getLong("SOUND_INTERVAL", 2000);
        soundPlayCount = prefs.getInt("SOUND_PLAY_COUNT", 1);
        listCapacity = prefs.getInt("LIST_CAPACITY", 20);

        browseTtsMode = prefs.getBoolean("IS_BROWSE_TTS_MODE", false);
        playLetter = prefs.getBoolean("SOUND_PLAY_LETTER", false);
        playCn = prefs.getBoolean("SOUND_PLAY_CN", false);
        // Per-table key, so each table restores its own scroll position.
        firstPosition = prefs.getInt(tableName + "_browse_first_position", 0);
        memoryModeNames = getResources().getStringArray(R.array.quick_mode_string);
        memoryModeShortNames = getResources().getStringArray(R.array.quick_mode_string_for_short);
        filterModeNames = getResources().getStringArray(R.array.filter_mode_menu_array);

        // Without this call the fragment's options menu callbacks would not run.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A clone of the inflater wrapped in the chosen theme, so this layout uses ThemeManager's
        // theme rather than the activity's own.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), ThemeManager.getInstance(getActivity()).getThemeResId()));
        View view = inflater.inflate(R.layout.layout2_wordlist_layout, container, false);
        listView = (CustomListView) view.findViewById(R.id.view2_swipe_listview);
        playControlLayout = (LinearLayout) view.findViewById(R.id.play_control_layout);
        playButton = (ImageView) view.findViewById(R.id.play_control_play);
        ImageView nextGroup = (ImageView) view.findViewById(R.id.play_control_next);
        ImageView prevGroup = (ImageView) view.findViewById(R.id.play_control_pre);
        ImageView option = (ImageView) view.findViewById(R.id.play_control_more);

        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.quick_list_empty_layout);
        // The list shows this layout instead of rows whenever the adapter has no items, for
        // example after a filter leaves nothing.
        listView.setEmptyView(emptyView);

        //播放模式
        boolean ttsMode = prefs.getBoolean("IS_BROWSE_TTS_MODE", false);
        if (ttsMode) {
            playControlLayout.setVisibility(View.VISIBLE);
            animateView(playControlLayout, Direction.DOWN_IN, 500);
        }

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speaker is created on the first press. It takes the current list and
                // settings; the more window later pushes setting changes to it through its
                // setters.
                if (soundPlayer == null) {
                    soundPlayer = new WordSpeaker(getActivity());
                    soundPlayer.prepare(wordList, soundInterval, soundPlayCount, playLetter);
                    soundPlayer.setExplainEnabled(playCn);
                    soundPlayer.setListener(soundListener);
                }

                // With an empty list the button only shows a toast and playback does not start.
                if (wordList.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                } else {
                    // One button both starts and stops playback. The stop callback stores the
                    // reached position, so a later start resumes there.
                    soundPlayer.togglePlay(playIndex);
                }
            }
        });

        nextGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextGroup();
            }
        });

        prevGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevGroup();
            }
        });

        option.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreWindow(v);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(tableName);
        }

        //模式列表
        switch (hideMode) {
            case 0:
                adapter = new QuickListTagAdapter(getActivity(), wordList, familiarClickListener, longClickListener);
                break;
            case 1:
                adapter = new QuickListAdapter(getActivity(), wordList, clickedClickListener, longClickListener);
                break;
            case 2:
                adapter = new QuickListHintAdapter(getActivity(), wordList, clickedClickListener, longClickListener);
                break;
        }
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);

        //拉取数据
        groupWords = loadGroupWords(parentPosition, childPosition);
        // Fills wordList from groupWords according to browseFilter and refreshes the adapter that
        // was just set.
        applyFilter();

        // The saved position can exceed a smaller group or filter. For example, saved 25 with 20
        // rows falls back to 0.
        firstPosition = firstPosition < adapter.getCount() ? firstPosition : 0;
        listView.setSelection(firstPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        //列表第一项索引
        int first = listView.getFirstVisiblePosition();
        // commit writes synchronously, so the group, position and filter are saved before the
        // fragment goes further into the background.
        prefs.edit().putInt(tableName + "_BROWSE_PARENT_POSITION", parentPosition)
                .putInt(tableName + "_BROWSE_CHILD_POSITION", childPosition)
                .putInt(tableName + "_browse_first_position", first) //保存此次Group的第一项
                .putInt("BROWSE_FILTER", browseFilter)
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.glance_list_action, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.gl_action_play_mode).setChecked(browseTtsMode);
        // Both arrays are indexed by the mode values, so they must hold an entry for each of 0..2.
        menu.findItem(R.id.gl_action_memory_mode).setTitle(memoryModeShortNames[hideMode]);
        menu.findItem(R.id.gl_action_filter_mode).setTitle(filterModeNames[browseFilter]);
        // The title offers the opposite of the last bulk action: after marking all known it offers
        // marking all unknown.
        menu.findItem(R.id.gl_action_mark_all).setTitle(allMarked ? getString(R.string.mark_all_unknown) : getString(R.string.mark_all_known));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.gl_action_play_mode:
                // Android does not toggle checkable option items itself, so the new state is the
                // opposite of the current check mark. onPrepareOptionsMenu reapplies the mark from
                // browseTtsMode.
                browseTtsMode = !item.isChecked();
                prefs.edit().putBoolean("IS_BROWSE_TTS_MODE", browseTtsMode).commit();
                int height = playControlLayout.getMeasuredHeight();
                // A height of 0 means the bar has not been measured yet, for example while it is
                // hidden. measure(0, 0) measures it unconstrained to get its natural height.
                if (height == 0) {
                    playControlLayout.measure(0, 0);
                    height = playControlLayout.getMeasuredHeight();
                }

                if (browseTtsMode) {
                    playControlLayout.setVisibility(View.VISIBLE);
                    // HeightEvaluator animates the bar's height from 0 to its natural height over
                    // 300 ms; hiding runs the same animation in reverse.
                    ValueAnimator.ofObject(new HeightEvaluator(playControlLayout), 0, height)
                            .setDuration(300).start();
                } else {
                    ValueAnimator.ofObject(new HeightEvaluator(playControlLayout), height, 0)
                            .setDuration(300).start();
                }
                break;
            case R.id.gl_action_memory_mode:
                showHideModeDialog();
                break;
            case R.id.gl_action_filter_mode:
                showFilterDialog();
                break;
            case R.id.gl_action_random:
                //随机
                Collections.shuffle(groupWords);
                applyFilter();
                break;
            case R.id.gl_action_mark_all:
                // The action applies the inverse of the current state, and the flag flips
                // afterwards so the menu title changes on the next prepare.
                markAll(!allMarked);
                allMarked = !allMarked;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPrevGroup() {
        // Position 0 is the first group. Going back stops any playback and restarts it from word 0
        // of the new group.
        if (childPosition > 0) {
            //播放状态重置
            if (soundPlayer != null) {
                soundPlayer.stop();
                playIndex = 0;
            }
            childPosition--;
            groupWords = loadGroupWords(parentPosition, childPosition);
            applyFilter();
        } else {
            Toast.makeText(getActivity(), "已经是第一组", Toast.LENGTH_SHORT).show();
        }
    }

    private void showNextGroup() {
        // listCount - 1 is the last group. For example, with listCount 5 the button works up to
        // childPosition 4.
        if (childPosition < listCount - 1) {
            //播放状态重置
            if (soundPlayer != null) {
                soundPlayer.stop();
                playIndex = 0;
            }
            childPosition++;
            groupWords = loadGroupWords(parentPosition, childPosition);
            applyFilter();
        } else {
            Toast.makeText(getActivity(), "已经是最后一组", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 读取group对应的内容
     */
    private List<NewWord> loadGroupWords(int group, int child) {
        // groupInfo turns the parent and child indices into a start record; the end adds
        // listCapacity - 1. For example, start 40 with capacity 20 gives the range 40 to 59, a
        // span of 20 counting both ends.
        int start = groupInfo.getStart(group, child);
        int end = start + listCapacity - 1;
        return queryWords(tableName, start, end);
    }

    /**
     * 根据过滤模式，更新词汇列表
     */
    public void applyFilter() {
        // wordList is cleared and refilled in place rather than replaced, because each adapter
        // holds this same list object.
        wordList.clear();
        switch (browseFilter) {
            case 0:
                wordList.addAll(groupWords);
                break;
            case 1:
                for (NewWord word : groupWords) {
                    // Filter 1 shows familiar words (flag 1) and filter 2 unfamiliar ones (flag
                    // 0). Any browseFilter outside 0..2 leaves the list empty.
                    if (word.getFamiliar() == 1) {
                        wordList.add(word);
                    }
                }
                break;
            case 2:
                for (NewWord word : groupWords) {
                    if (word.getFamiliar() == 0) {
                        wordList.add(word);
                    }
                }
                break;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 读取指定区间内的单词记录
     */
    private List<NewWord> queryWords(String table, int start, int end) {
        return WordUtil.specifyQuery(getActivity(), table, start, end);
    }

    /**
     * 全部浏览，保存所有当前Group的标记位
     */
    private void markAll(final boolean mark) {
        /**
         * 1.存储本分组的mark标记位
         * 2.保存过滤后的List
         */
        for (NewWord newWord : wordList) {
            newWord.setFamiliar(mark ? 1 : 0);
        }
        adapter.notifyDataSetChanged();

        // A non-cancelable dialog blocks input until the database write reports back through
        // onNext or onError.
        final SimpleDialog dialog = new SimpleDialog(getActivity());
        dialog.setCancelable(false);
        dialog.show();

        subscriptions.add(Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                // This runs on an io thread because of subscribeOn, keeping the bulk write off the
                // UI thread. observeOn brings the dialog dismissal back to the main thread.
                String recordTable = BookManager.getInstance(getActivity()).getTableNameByBook(tableName);
                WordDatabase.getInstance(getActivity()).updateFamiliarFlags(recordTable, wordList);
                ((Subscriber) o).onNext(new Object());
                ((Subscriber) o).onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog is also closed on failure; without this line a failed write
                        // would leave the screen blocked.
                        dialog.dismiss();
                    }

                    @Override
                    public void onNext(Object o) {
                        dialog.dismiss();
                    }
                }));
    }

    /**
     * 切换单词的熟悉标记
     */
    private void toggleFamiliar(int position) {
        // Called from the context menu; position must be a valid index into wordList.
        NewWord item = wordList.get(position);
        int familiar = item.getFamiliar();
        if (familiar == 0) {
            item.setFamiliar(1);
        } else {
            item.setFamiliar(0);
        }
        //数据库更新
        WordUtil.updateWordChoose(getActivity(), tableName, item);

        switch (browseFilter) {
            case 0:
                /**
                 * 1.本置标记在当前项目
                 * 2.统计当前分组对应的浏览标记
                 */
                for (NewWord w : groupWords) {
                    if (w.getFamiliar() == 1) {
                    }
                }
                break;
            case 1:
                /**
                 * 1.刷新当前列表数据项
                 * 2.统计当前分组对应的浏览标记
                 */
                if (item.getFamiliar() == 0) {
                    // As in the row listener, a word that no longer matches filter 1 or 2 is
                    // dropped from the visible list only.
                    wordList.remove(position);
                }
                for (NewWord w : groupWords) {
                    if (w.getFamiliar() == 0) {
                    }
                }
                break;
            case 2:
                /**
                 * 1.刷新当前列表数据项
                 * 2.统计当前分组对应的浏览标记
                 */
                if (item.getFamiliar() == 1) {
                    wordList.remove(position);
                }
                for (NewWord w : groupWords) {
                    if (w.getFamiliar() == 1) {
                    }
                }
        }

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item ids 0, 1 and 2 are the values matched in onContextItemSelected.
        menu.add(0, 0, 0, getString(R.string.play_from_here));
        menu.add(0, 1, 1, getString(R.string.mark_cross));
        menu.add(0, 2, 2, getString(R.string.add_note));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Play from here. In read-aloud mode it starts at once; otherwise it first turns the mode
        // on and reveals the bar.
        if (item.getItemId() == 0) {
            boolean mode = prefs.getBoolean("IS_BROWSE_TTS_MODE", false);
            if (mode) {
                //当前就是播放模式，返回成功状态
                playIndex = longClickPosition;
                // performClick runs the play button's handler, which creates the speaker on first
                // use and toggles playback from playIndex.
                playButton.performClick();
            } else {
                // The field and the preference are both set, so the menu check mark and the next
                // launch agree with the shown bar.
                browseTtsMode = true;
                prefs.edit().putBoolean("IS_BROWSE_TTS_MODE", true).commit();
                playControlLayout.setVisibility(View.VISIBLE);
                playControlLayout.measure(0, 0);
                int height = playControlLayout.getMeasuredHeight();
                ValueAnimator.ofObject(new HeightEvaluator(playControlLayout), 0, height)
                        .setDuration(300).start();
                //留出点时间
                playButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playIndex = longClickPosition;
                        playButton.performClick();
                    }
                }, 300);
            }
            return true;
        } else if (item.getItemId() == 1) {
            // A context-menu toggle does not show the end-of-group notice that the row listener
            // shows.
            toggleFamiliar(longClickPosition);
            return true;
        } else if (item.getItemId() == 2) {
            NewWord word = wordList.get(longClickPosition);
            showNoteDialog(word);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * 展示发音配置对话框
     */
    private void showMoreWindow(View anchor) {
        // The popup and its listeners are built once and reused; later calls only show it again.
        if (moreWindow == null) {
            moreView = getActivity().getLayoutInflater().inflate(R.layout.pop_sound_more, null);
            CheckBox checkLetter = (CheckBox) moreView.findViewById(R.id.checkbox_play_letter);
            checkLetter.setChecked(playLetter);
            checkLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    playLetter = isChecked;
                    if (soundPlayer != null) {
                        soundPlayer.setSpellEnabled(playLetter);
                    }
                    prefs.edit().putBoolean("SOUND_PLAY_LETTER", playLetter).commit();
                }
            });

            CheckBox checkChinese = (CheckBox) moreView.findViewById(R.id.checkbox_play_cn);
            checkChinese.setChecked(playCn);
            checkChinese.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The warning is only informational: the setting is still saved, and passed to
                    // the speaker if one exists.
                    if (isChecked && !ReciteWord.chineseTtsSupported) {
                        ToastUtils.showToast(getActivity(), getResources().getString(R.string.play_cn_tts_tip));
                    }
                    playCn = isChecked;
                    if (soundPlayer != null) {
                        soundPlayer.setExplainEnabled(playCn);
                    }
                    prefs.edit().putBoolean("SOUND_PLAY_CN", playCn).commit();
                }
            });

            RadioGroup group = (RadioGroup) moreView.findViewById(R.id.pop_sound_more_group);
            int check = R.id.pop_sound_more_child_first;
            // soundInterval holds milliseconds. A stored value that matches no case keeps the
            // first radio button checked.
            switch ((int) soundInterval) {
                case 1 * 1000:
                    check = R.id.pop_sound_more_child_first;
                    break;
                case 2 * 1000:
                    check = R.id.pop_sound_more_child_second;
                    break;
                case 3 * 1000:
                    check = R.id.pop_sound_more_child_third;
                    break;
                case 5 * 1000:
                    check = R.id.pop_sound_more_child_five;
                    break;
            }
            group.check(check);
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.pop_sound_more_child_first:
                            soundInterval = 1000;
                            break;
                        case R.id.pop_sound_more_child_second:
                            soundInterval = 2000;
                            break;
                        case R.id.pop_sound_more_child_third:
                            soundInterval = 3000;
                            break;
                        case R.id.pop_sound_more_child_five:
                            soundInterval = 5000;
                            break;
                    }
                    if (soundPlayer != null) {
                        soundPlayer.setInterval(soundInterval);
                    }
                    prefs.edit().putLong("SOUND_INTERVAL", soundInterval).commit();
                }
            });

            RadioGroup countGroup = (RadioGroup) moreView.findViewById(R.id.pop_sound_more_group_count);
            int checkCount = R.id.pop_sound_more_count_1;
            // A repeat count other than 1, 2, 3, 5 or 10 falls back to checking the first button.
            switch (soundPlayCount) {
                case 1:
                    checkCount = R.id.pop_sound_more_count_1;
                    break;
                case 2:
                    checkCount = R.id.pop_sound_more_count_2;
                    break;
                case 3:
                    checkCount = R.id.pop_sound_more_count_3;
                    break;
                case 5:
                    checkCount = R.id.pop_sound_more_count_5;
                    break;
                case 10:
                    checkCount = R.id.pop_sound_more_count_10;
                    break;
            }
            countGroup.check(checkCount);
            countGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.pop_sound_more_count_1:
                            soundPlayCount = 1;
                            break;
                        case R.id.pop_sound_more_count_2:
                            soundPlayCount = 2;
                            break;
                        case R.id.pop_sound_more_count_3:
                            soundPlayCount = 3;
                            break;
                        case R.id.pop_sound_more_count_5:
                            soundPlayCount = 5;
                            break;
                        case R.id.pop_sound_more_count_10:
                            soundPlayCount = 10;
                            break;
                    }
                    if (soundPlayer != null) {
                        // The new repeat count goes to the live speaker, if any, so the next word
                        // uses it without a restart.
                        soundPlayer.setRepeatLimit(soundPlayCount);
                    }
                    prefs.edit().putInt("SOUND_PLAY_COUNT", soundPlayCount).commit();
                }
            });

            moreWindow = new PopupWindow(moreView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The background drawable together with outside touch lets a tap outside the popup
            // dismiss it; focusable is set in the constructor.
            moreWindow.setBackgroundDrawable(new BitmapDrawable());
            moreWindow.setOutsideTouchable(true);
            // Unconstrained measuring gives the popup's own size, which the offsets below need
            // before it is first shown.
            moreView.measure(0, 0);
        }

        // The popup is offset left by half its width and up by its height plus 100 px from below
        // the anchor. For example, 300 by 200 gives offsets of -150 and -300, placing it above the
        // button.
        moreWindow.showAsDropDown(anchor, -moreView.getMeasuredWidth() / 2, -moreView.getMeasuredHeight() - 100);
    }

    /**
     * 展开过滤显示方式对话框
     */
    public void showFilterDialog() {
        CharSequence[] modeArray = {"全部单词", "熟识单词", "陌生单词"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择过滤方式");
        builder.setSingleChoiceItems(modeArray, browseFilter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the index of the chosen item and so directly the new filter value. It
                // is saved to the preferences in onPause, not here.
                browseFilter = which;
                // Playback position resets because positions in the refiltered list no longer
                // match the old ones.
                playIndex = 0;
                applyFilter();
            }
        });
        builder.create().show();
    }

    /**
     * 选择记忆模式
     */
    public void showHideModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_hide_mode_title));
        builder.setSingleChoiceItems(memoryModeNames, hideMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The mode is saved immediately inside rebuildAdapter, unlike the filter.
                hideMode = which;
                playIndex = 0;//疏通播放状态
                rebuildAdapter();
            }
        });

        builder.create().show();
    }

    /**
     * 重新构建Adapter
     */
    private void rebuildAdapter() {
        // The same three-way choice as in onActivityCreated. The new adapter wraps the existing
        // wordList and listeners, so no data is reloaded.
        switch (hideMode) {
            case 0:
                adapter = new QuickListTagAdapter(getActivity(), wordList, familiarClickListener, longClickListener);
                break;
            case 1:
                adapter = new QuickListAdapter(getActivity(), wordList, clickedClickListener, longClickListener);
                break;
            case 2:
                adapter = new QuickListHintAdapter(getActivity(), wordList, clickedClickListener, longClickListener);
                break;
        }

        adapter.setListener(this);
        // Setting a new adapter replaces the old one and redraws every row in the new style.
        listView.setAdapter(adapter);
        prefs.edit().putInt("HIDE_MODE", hideMode).commit();
    }

    /**
     * 平移动画方法
     */
    private void animateView(View view, Direction direction, long duration) {
        int width = view.getWidth();
        int height = view.getHeight();
        float toX = 0;
        float toY = 0;
        float fromX = 0;
        float fromY = 0;
        /**
         * up in:   start=(0,-height)
         * up out:  start=(0,0)
         * down in:  start=(0,height)
         * down out: start=(0,0)
         * left in:  start=(-width,0)
         * left out: start=(0,0)
         * right in:    start=(width,0)
         * right out:   start=(0,0)
         */
        switch (direction) {
            case UP_IN:
                // Offsets are in pixels relative to the view's laid-out place. For example,
                // DOWN_IN with height 120 starts 120 px lower and slides up to 0.
                fromY = -height;
                break;
            case UP_OUT:
                toY = -height;
                break;
            case DOWN_IN:
                fromY = height;
                break;
            case DOWN_OUT:
                toY = height;
                break;
            case RIGHT_IN:
                fromX = width;
                break;
            case RIGHT_OUT:
                toX = width;
                break;
            case LEFT_IN:
                fromX = -width;
                break;
            case LEFT_OUT:
                toX = -width;
                break;
        }

        // A TranslateAnimation only moves the drawing; the view's layout position stays where it
        // is.
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Speech is stopped here because the speaker is owned by this fragment and was created
        // from its activity.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        // Cancels any pending bulk update, so its callback does not dismiss a dialog of a
        // destroyed fragment.
        subscriptions.unsubscribe();
    }
}
