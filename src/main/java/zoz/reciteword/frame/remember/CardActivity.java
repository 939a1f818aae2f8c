/*
 * A flash-card screen that pages through one list of words from a word book, lets the user mark
 * each word familiar or unfamiliar, and can hand the list to a WordSpeaker for timed read-aloud.
 * onCreate runs a fixed chain: settings come from intent extras or SharedPreferences, then
 * GroupInfo splits the book into units and lists, then loadWords queries one list's range into
 * queryResult and filters it into cards. The fields position and currentWord are shared by taps,
 * swipes, menu actions and speaker callbacks, and nextCard/previousCard may shrink cards when a
 * word stops matching the active filter. Unless the screen was opened with extras, onPause saves
 * unit, list, position and mode flags under keys prefixed with the table name.
 */
package zoz.reciteword.frame.remember;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.nineoldandroids.animation.ValueAnimator;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.animation.HeightEvaluator;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.GroupPickDialog;
import zoz.reciteword.util.StringUtils;
import zoz.reciteword.util.ToastUtils;
import zoz.reciteword.util.UiUtils;
import zoz.reciteword.widget.ClickScrollView;

/**
 * Registers itself as listener for its WordSpeaker, the group picker and the ClickScrollView
 * gestures, so all three drive the same position and currentWord state.
 */
public class CardActivity extends BaseActivity implements
    SpeakerListener, GroupPickDialog.GroupPickListener, ClickScrollView.ScrollListener {
  /**
   * Index into cards, the filtered deck of the current list, not into the whole book; the
   * book-wide index is groupInfo.getStart(unit, list) + position.
   */
  private int position;
  /**
   * Set from cards.get(position) by showCurrentWord, nextCard, previousCard and onWordChanged, so
   * it can be the "Empty List" placeholder word.
   */
  private NewWord currentWord;
  /**
   * skipAdvance is set when the current card was just removed from the deck and is consumed by the
   * next nextWord() or previousWord().
   */
  private boolean modeEn, autoSound, explainShown, skipAdvance, soundMode, playLetter, playCn;
  /**
   * Repeat count handed to WordSpeaker; the popup offers only 1, 2, 3, 5 or 10.
   */
  private int playCount;
  /**
   * Both are zero-based; the menu title and the progress toast show them plus one.
   */
  private int list, unit;
  private GroupInfo groupInfo;
  private WordSpeaker player;
  /**
   * queryResult holds the raw rows of the current list; cards is the filtered working deck, and
   * this same list object is what the play button passes to WordSpeaker.prepare.
   */
  private List<NewWord> cards, queryResult;
  private String tableName;
  private LinearLayout playControlLayout;
  private ImageView playOneButton, addButton, playControlPlay, playControlPre, playControlNext,
      noteIcon;
  private TextView familiarButton, unfamiliarButton, keywordView, phoneticView, explainView,
      progressView;
  private RelativeLayout keywordLayout;
  private ClickScrollView contentScroll;
  private SharedPreferences prefs;
  private long soundInterval;
  /**
   * filterMode 0 keeps all words, 1 keeps familiar == 1 and 2 keeps familiar == 0; rebuildCards
   * treats any other value like 0.
   */
  private int listCapacity, sequenceMode, filterMode;
  private String[] filterMenu, modeMenu;
  private Handler handler;
  /**
   * Message codes for handler; swipe up and down send NEXT after a delay.
   */
  private static final int PRE = 0x0, NEXT = 0x1;
  /**
   * True when launched with extras; such a session does not save its place in onPause.
   */
  private boolean fromExtras;
  private View soundPopupView;
  private PopupWindow soundPopup;

  /**
   * Reads currentWord when it runs, not when it is posted, so it speaks whatever card is showing
   * 500 ms later.
   */
  private Runnable autoSoundRunnable = new Runnable() {
    @Override
    public void run() {
      WordUtil.playSound(CardActivity.this, currentWord.getKeyword());
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The order is required: loadGroupInfo needs tableName and listCapacity from loadPreferences,
    // loadWords needs groupInfo, and clampPosition must run before showCurrentWord because that
    // calls cards.get(position).
    initFields();
    loadPreferences();
    // initViews must come before bindListeners, which attaches listeners to the views it looks up.
    initViews();
    bindListeners();
    loadGroupInfo();
    loadWords();
    clampPosition();
    showCurrentWord();
    restorePlayControl();
    showProgressToastDelayed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    EventLogger.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventLogger.onPause(this);
    // Skipped for extras launches so opening a given list from elsewhere does not overwrite the
    // saved resume point.
    if (!fromExtras) {
      // Keys are prefixed with tableName so each book keeps its own unit, list and position;
      // commit writes synchronously.
      prefs.edit().putInt(tableName + "_RECALL_UNIT", unit)
          .putInt(tableName + "_RECALL_LIST", list)
          .putInt(tableName + "_RECALL_WORD_POSITION_1", position)
          .putInt("FLAG_FILTER_JIYI", filterMode).putBoolean("RECALL_IS_MODE_EN", modeEn)
          .putBoolean("RECALL_IS_MODE_SOUND", soundMode)
          .putBoolean("RECALL_IS_AUTO_SOUND", autoSound).commit();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.card_action, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    menu.findItem(R.id.card_action_auto_sound).setChecked(autoSound);
    menu.findItem(R.id.card_action_play_mode).setChecked(soundMode);
    // The modulo keeps the index inside the array when a stored filterMode is larger than the
    // menu.
    menu.findItem(R.id.card_action_filter).setTitle(filterMenu[filterMode % filterMenu.length]);
    menu.findItem(R.id.card_action_en_cn).setTitle(modeMenu[modeEn ? 0 : 1]);
    // Shows one-based numbers: unit 0 and list 2 give "(1-3)".
    menu.findItem(R.id.card_action_choose_group)
        .setTitle(getString(R.string.choose_group_list) + "(" + (unit + 1) + "-" + (list + 1) + ")");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case R.id.card_action_auto_sound:
        // Android does not flip checkable options-menu items itself, so the state is toggled here
        // and then copied into the flag.
        item.setChecked(!item.isChecked());
        autoSound = item.isChecked();
        break;
      case R.id.card_action_play_mode:
        item.setChecked(!item.isChecked());
        soundMode = item.isChecked();
        // The height is 0 when the layout has not been laid out yet, so it is measured with
        // unspecified specs (0 is UNSPECIFIED with size 0) to get a target height.
        int playControlHeight = playControlLayout.getHeight();
        if (playControlHeight == 0) {
          playControlLayout.measure(0, 0);
          playControlHeight = playControlLayout.getMeasuredHeight();
        }
        if (soundMode) {
          playControlLayout.setVisibility(View.VISIBLE);
          // HeightEvaluator drives the layout height from 0 to full over 300 ms; the hide branch
          // animates back down to 0 without changing visibility.
          ValueAnimator.ofObject(new HeightEvaluator(playControlLayout), 0, playControlHeight).setDuration(300L).start();
        }
        else {
          ValueAnimator.ofObject(new HeightEvaluator(playControlLayout), playControlHeight, 0).setDuration(300L).start();
        }
        break;
      case R.id.card_action_add_note:
        showAddNoteDialog(currentWord);
        break;
      case R.id.card_action_filter:
        showFilterDialog();
        break;
      case R.id.card_action_edit:
        showEditDialog(currentWord);
        break;
      case R.id.card_action_choose_group:
        GroupPickDialog.showGroupPicker(this, groupInfo, unit, list, this);
        break;
      case R.id.card_action_en_cn:
        showModeDialog();
        break;
      case R.id.card_action_random:
        // Shuffles the deck in place and restarts at its first card.
        Collections.shuffle(cards);
        position = 0;
        showCurrentWord();
        break;
    }
    return true;
  }

  private void initFields() {
    // Bound to the main looper so delayed PRE/NEXT messages and posted runnables run on the UI
    // thread; onDestroy removes all of them.
    handler = new Handler(getMainLooper()){
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case PRE:
            previousCard();
            break;
          case NEXT:
            nextCard();
            break;
        }
      }
    };
    cards = new ArrayList<>();
  }

  private void loadPreferences() {
    prefs = getSharedPreferences("USER_DATA", MODE_PRIVATE);
    // The presence of any extras alone selects the source of tableName, unit, list and position.
    if (getIntent().getExtras() != null) {
      fromExtras = true;
      tableName = getIntent().getStringExtra("tableName");
      unit = getIntent().getExtras().getInt("startUnit", 0);
      list = getIntent().getExtras().getInt("startList", 0);
      position = getIntent().getExtras().getInt("listPosition", 0);
      // Defaults differ: 2 here, 0 when read from prefs.
      sequenceMode = getIntent().getIntExtra("word_sort_type", 2);
      filterMode = 0;
      // The reset filter is also stored, so a later normal launch starts unfiltered too.
      prefs.edit().putInt("FLAG_FILTER_JIYI", filterMode).commit();
    }
    else {
      fromExtras = false;
      tableName = prefs.getString("TABLE_NAME", "我的生词本");
      unit = prefs.getInt(tableName + "_RECALL_UNIT", 0);
      list = prefs.getInt(tableName + "_RECALL_LIST", 0);
      position = prefs.getInt(tableName + "_RECALL_WORD_POSITION_1", 0);
      filterMode = prefs.getInt("FLAG_FILTER_JIYI", 0);
      sequenceMode = prefs.getInt("SEQUENCE_MODE", 0);
    }
    // These flags come from prefs in both branches, so extras cannot set them.
    modeEn = prefs.getBoolean("RECALL_IS_MODE_EN", true);
    soundMode = prefs.getBoolean("RECALL_IS_MODE_SOUND", false);
    autoSound = prefs.getBoolean("RECALL_IS_AUTO_SOUND", false);
    listCapacity = prefs.getInt("LIST_CAPACITY", 20);
    soundInterval = prefs.getLong("SOUND_INTERVAL", 2000);
    playCount = prefs.getInt("SOUND_PLAY_COUNT", 1);
    playLetter = prefs.getBoolean("SOUND_PLAY_LETTER", false);
    playCn = prefs.getBoolean("SOUND_PLAY_CN", false);
    filterMenu = getResources().getStringArray(R.array.filter_mode_menu_array);
    modeMenu = getResources().getStringArray(R.array.cn_en_menu_array);
  }

  /**
   * Builds the unit/list layout from the book's total word count and list capacity; if the saved
   * unit, list and position do not fit it, for example after the book shrank, all three fall back
   * to 0.
   */
  public void loadGroupInfo() {
    int totalWordCount = WordUtil.queryAllCount(this, tableName);
    groupInfo = new GroupInfo(totalWordCount, listCapacity);
    if (!groupInfo.isValid(unit, list, position)) {
      unit = 0;
      list = 0;
      position = 0;
    }
  }

  /**
   * Edits keyword and explanation on the passed NewWord object itself, so the change is seen
   * through cards and queryResult, then stores it in the table that BookManager maps the book name
   * to.
   */
  private void showEditDialog(final NewWord word) {
    View dialogView = LayoutInflater.from(this).inflate(
        R.layout.dialog_content_edit_word, null);
    final EditText titleEdit = (EditText) dialogView.findViewById(R.id.edit_word_title);
    final EditText contentEdit = (EditText) dialogView.findViewById(R.id.edit_word_content);
    titleEdit.setText(word.getKeyword());
    contentEdit.setText(word.getExplanation());
    contentEdit.setSelection(contentEdit.getText()
        .length());
    new AlertDialog.Builder(this)
        .setTitle(R.string.edit_word)
        .setView(dialogView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            String content = contentEdit.getText()
                .toString()
                .trim();
            String title = titleEdit.getText()
                .toString()
                .trim();
            // Both fields are required after trimming; on empty input only a toast is shown and
            // the word is left unchanged.
            if (StringUtils.isEmpty(content) || TextUtils.isEmpty(title)) {
              Toast.makeText(CardActivity.this, getString(R.string.empty_input),
                  Toast.LENGTH_SHORT)
                  .show();
            }
            else {
              word.setKeyword(title);
              word.setExplanation(content);
              // This local shadows the field: the field is the book name, this is the table
              // resolved from it.
              String tableName = BookManager.getInstance(CardActivity.this)
                  .getTableNameByBook(CardActivity.this.tableName);
              WordUtil.updateWord(CardActivity.this, tableName, word);
              refreshWordView();
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create()
        .show();
  }

  private void loadWords() {
    // start comes from GroupInfo and end is inclusive: start 40 with capacity 20 gives rows 40 to
    // 59.
    int start = groupInfo.getStart(unit, list);
    int end = listCapacity + start - 1;
    queryResult = WordUtil.specifyQueryWithSeq(this, tableName, start, end, sequenceMode);
    rebuildCards();
  }

  /**
   * Refills cards from the cached queryResult without querying again, keeping all words or only
   * those whose familiar value matches filterMode.
   */
  private void rebuildCards() {
    cards.clear();
    switch (filterMode) {
      case 0:
        cards.addAll(queryResult);
        break;
      case 1:
        for (NewWord word : queryResult) {
          if (word.getFamiliar() == 1) {
            cards.add(word);
          }
        }
        break;
      case 2:
        for (NewWord word : queryResult) {
          if (word.getFamiliar() == 0) {
            cards.add(word);
          }
        }
        break;
      default:
        cards.addAll(queryResult);
        break;
    }
    // A placeholder card keeps the deck non-empty so cards.get(position) has an element; the
    // placeholder is never written to the database by this method.
    if (cards.isEmpty()) {
      NewWord empty = new NewWord();
      empty.setKeyword("Empty List");
      empty.setExplanation("木有单词了^_^");
      cards.add(empty);
    }
  }

  /**
   * A saved position can exceed the filtered deck, for example 15 when the filter leaves 10 cards,
   * so it restarts at 0.
   */
  private void clampPosition() {
    if (position < 0 || position >= cards.size()) {
      position = 0;
    }
  }

  /**
   * Builds the sound-options popup once and reuses it; each control updates its field, forwards
   * the value to the player if one exists, and commits it to prefs.
   */
  private void showSoundMorePopup(View parent) {
    if (soundPopup == null) {
      soundPopupView = getLayoutInflater().inflate(R.layout.pop_sound_more, null);
      CheckBox checkLetter = (CheckBox) soundPopupView.findViewById(R.id.checkbox_play_letter);
      checkLetter.setChecked(playLetter);
      checkLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          playLetter = isChecked;
          if (player != null) {
            player.setSpellEnabled(playLetter);
          }
          prefs.edit().putBoolean("SOUND_PLAY_LETTER", playLetter).commit();
        }
      });
      CheckBox checkPlayCn = (CheckBox) soundPopupView.findViewById(R.id.checkbox_play_cn);
      checkPlayCn.setChecked(playCn);
      checkPlayCn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Only warns when Chinese TTS is unavailable; the option is enabled anyway.
          if (isChecked && !ReciteWord.chineseTtsSupported) {
            ToastUtils.showToast(CardActivity.this,
              getResources().getString(R.string.play_cn_tts_tip));
          }
          playCn = isChecked;
          if (player != null) {
            player.setExplainEnabled(playCn);
          }
          prefs.edit().putBoolean("SOUND_PLAY_CN", playCn).commit();
        }
      });
      RadioGroup groupSelectInterval =
          (RadioGroup) soundPopupView.findViewById(R.id.pop_sound_more_group);
      int radioId;
      // A stored interval outside 1000, 2000, 3000 and 5000 checks the 1000 ms button but leaves
      // soundInterval unchanged until the user picks one.
      switch ((int) soundInterval) {
        case 2000:
          radioId = R.id.pop_sound_more_child_second;
          break;
        case 3000:
          radioId = R.id.pop_sound_more_child_third;
          break;
        case 5000:
          radioId = R.id.pop_sound_more_child_five;
          break;
        case 1000:
        default:
          radioId = R.id.pop_sound_more_child_first;
          break;
      }
      groupSelectInterval.check(radioId);
      groupSelectInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          switch (checkedId) {
            case R.id.pop_sound_more_child_second:
              soundInterval = 2000;
              break;
            case R.id.pop_sound_more_child_third:
              soundInterval = 3000;
              break;
            case R.id.pop_sound_more_child_five:
              soundInterval = 5000;
              break;
            case R.id.pop_sound_more_child_first:
              soundInterval = 1000;
              break;
            default:
              break;
          }
          if (player != null) {
            player.setInterval(soundInterval);
          }
          prefs.edit().putLong("SOUND_INTERVAL", soundInterval).commit();
        }
      });
      RadioGroup groupPlayCount =
          (RadioGroup) soundPopupView.findViewById(R.id.pop_sound_more_group_count);
      // Unknown counts check the 1 button without changing playCount.
      switch (playCount) {
        case 2:
          radioId = R.id.pop_sound_more_count_2;
          break;
        case 3:
          radioId = R.id.pop_sound_more_count_3;
          break;
        case 5:
          radioId = R.id.pop_sound_more_count_5;
          break;
        case 10:
          radioId = R.id.pop_sound_more_count_10;
          break;
        case 1:
        default:
          radioId = R.id.pop_sound_more_count_1;
          break;
      }
      groupPlayCount.check(radioId);
      groupPlayCount.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          switch (checkedId) {
            case R.id.pop_sound_more_count_2:
              playCount = 2;
              break;
            case R.id.pop_sound_more_count_3:
              playCount = 3;
              break;
            case R.id.pop_sound_more_count_5:
              playCount = 5;
              break;
            case R.id.pop_sound_more_count_10:
              playCount = 10;
              break;
            case R.id.pop_sound_more_count_1:
              playCount = 1;
              break;
            default:
              break;
          }
          if (player != null) {
            player.setRepeatLimit(playCount);
          }
          prefs.edit().putInt("SOUND_PLAY_COUNT", playCount).commit();
        }
      });
      soundPopup =
          new PopupWindow(soundPopupView, ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT, true);
      // A background plus outside-touchable lets a touch outside the popup dismiss it.
      soundPopup.setBackgroundDrawable(new BitmapDrawable());
      soundPopup.setOutsideTouchable(true);
      // Measured once at creation so its size is known for the offsets below before it is first
      // shown.
      soundPopupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }
    // Shifts the popup left by half its width and up by its height plus 100 px, placing it above
    // the anchor rather than below.
    soundPopup.showAsDropDown(parent, -soundPopupView.getMeasuredWidth() / 2,
        -soundPopupView.getMeasuredHeight() - 100);
  }

  /**
   * The chosen index becomes filterMode; the deck is rebuilt from the cached rows and restarts at
   * its first card.
   */
  private void showFilterDialog() {
    // Local labels shadow the filterMenu field; their order must match the 0/1/2 filter codes.
    CharSequence[] filterMenu = {"全部单词", "熟识单词", "陌生单词"};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("选择过滤方式");
    builder.setSingleChoiceItems(filterMenu, filterMode, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        filterMode = id;
        rebuildCards();
        position = 0;
        showCurrentWord();
      }
    });
    builder.create().show();
  }

  private void showModeDialog() {
    CharSequence[] modeMenu = {"英-汉", "汉-英"};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("选择记忆模式");
    // Index 0 is English-to-Chinese (modeEn true) and 1 the reverse.
    builder.setSingleChoiceItems(modeMenu, modeEn ? 0 : 1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        modeEn = id == 0;
        position = 0;
        showCurrentWord();
      }
    });
    builder.create().show();
  }

  private void initViews() {
    setContentView(R.layout.card_layout);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    TextView title = (TextView) findViewById(R.id.toolbar_title);
    progressView = (TextView) findViewById(R.id.card_progress);
    keywordView = (TextView) findViewById(R.id.card_keyword);
    phoneticView = (TextView) findViewById(R.id.card_ps);
    noteIcon = (ImageView) findViewById(R.id.img_note);
    explainView = (TextView) findViewById(R.id.card_explain);
    playOneButton = (ImageView) findViewById(R.id.card_play_one);
    addButton = (ImageView) findViewById(R.id.card_add);
    contentScroll = (ClickScrollView) findViewById(R.id.card_content_scroll_view);
    familiarButton = (TextView) findViewById(R.id.card_word_familiar);
    unfamiliarButton = (TextView) findViewById(R.id.card_word_unfamiliar);
    playControlLayout = (LinearLayout) findViewById(R.id.play_control_layout);
    playControlPlay = (ImageView) findViewById(R.id.play_control_play);
    playControlPre = (ImageView) findViewById(R.id.play_control_pre);
    playControlNext = (ImageView) findViewById(R.id.play_control_next);
    ImageView playControlMore = (ImageView) findViewById(R.id.play_control_more);
    keywordLayout = (RelativeLayout) findViewById(R.id.card_keyword_layout);
    Typeface face = Typeface.createFromAsset(this.getAssets(), "font/segoeui.ttf");
    phoneticView.setTypeface(face);
    title.setText(tableName);
    playControlMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSoundMorePopup(v);
      }
    });
  }

  /**
   * Full refresh used after the deck changes; unlike nextCard it does not apply removeFromFilter,
   * and it requires 0 <= position < cards.size().
   */
  private void showCurrentWord() {
    explainShown = false;
    currentWord = cards.get(position);
    progressView.setText(progressText());
    noteIcon.setVisibility(TextUtils.isEmpty(currentWord.getNote()) ? View.GONE : View.VISIBLE);
    refreshWordView();
    scheduleAutoSound();
    updateFamiliarStyle();
  }

  /**
   * Saves the trimmed text as the word's note, even when empty, and shows the note icon only for a
   * non-empty note.
   */
  private void showAddNoteDialog(final NewWord word) {
    View dialogView = LayoutInflater.from(this).inflate(
      R.layout.dialog_content_add_note, null);
    TextView keyWord = (TextView) dialogView.findViewById(R.id.word);
    final EditText contentEdit = (EditText) dialogView.findViewById(R.id.edit_word_content);
    keyWord.setText(word.getKeyword());
    contentEdit.setText(TextUtils.isEmpty(word.getNote()) ? "" : word.getNote());
    contentEdit.setSelection(contentEdit.getText()
      .length());
    new AlertDialog.Builder(this)
      .setTitle("添加注释")
      .setView(dialogView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          String note = contentEdit.getText()
            .toString()
            .trim();
          word.setNote(note);
          WordUtil.updateWord(CardActivity.this,
              BookManager.getInstance(CardActivity.this).getTableNameByBook(tableName), word);
          noteIcon.setVisibility(TextUtils.isEmpty(word.getNote()) ? View.GONE : View.VISIBLE);
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .create()
      .show();
  }

  /**
   * Only reveals the layout when sound mode was saved on; no height animation runs here.
   */
  private void restorePlayControl() {
    if (soundMode) {
      playControlLayout.setVisibility(View.VISIBLE);
    }
  }

  private void bindListeners() {
    contentScroll.setListener(this);
    playOneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WordUtil.playSound(CardActivity.this, currentWord.getKeyword());
      }
    });
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        WordUtil.addWord(CardActivity.this, currentWord);
        EventLogger.logEvent(CardActivity.this, "add_word_from_remember");
      }
    });
    familiarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The familiar buttons mark, reveal, restyle and persist the word but stay on the card;
        // any removal from a filtered deck happens when the user leaves it.
        currentWord.setFamiliar(1);
        showExplanation();
        updateFamiliarStyle();
        WordUtil.updateWordChoose(CardActivity.this, tableName, currentWord);
      }
    });
    unfamiliarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        currentWord.setFamiliar(0);
        showExplanation();
        updateFamiliarStyle();
        WordUtil.updateWordChoose(CardActivity.this, tableName, currentWord);
      }
    });
    playControlPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The speaker is created lazily on first play with the current settings; later popup
        // changes reach it through its setters.
        if (player == null) {
          player = new WordSpeaker(CardActivity.this);
          player.prepare(cards, soundInterval, playCount, playLetter);
          player.setExplainEnabled(playCn);
          player.setListener(CardActivity.this);
        }
        // Starts or stops playback from the current card; the button icon is switched by
        // onSpeakStarted and onSpeakStopped.
        player.togglePlay(position);
      }
    });
    playControlPre.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The play-control arrows move between lists of the same unit, not between cards.
        previousGroup();
      }
    });
    playControlNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nextGroup();
      }
    });
    noteIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAddNoteDialog(currentWord);
      }
    });
  }

  /**
   * Stays within the current unit; at list 0 only a toast is shown. Any running player is stopped
   * before the deck is reloaded.
   */
  private void previousGroup() {
    if (list > 0) {
      if (player != null) {
        player.stop();
        position = 0;
      }
      list--;
      loadWords();
      position = 0;
      showCurrentWord();
    }
    else {
      Toast.makeText(CardActivity.this, "已经是第一组", Toast.LENGTH_SHORT).show();
    }
  }

  private void nextGroup() {
    // getListCount(unit) - 1 is the index of the unit's last list.
    if (list < groupInfo.getListCount(unit) - 1) {
      if (player != null) {
        player.stop();
        position = 0;
      }
      list++;
      loadWords();
      position = 0;
      showCurrentWord();
    }
    else {
      Toast.makeText(CardActivity.this, "已经是最后一组", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * OR adds the strike-through flag and AND-NOT removes it, leaving the views' other paint flags
   * as they were.
   */
  private void updateFamiliarStyle() {
    if (currentWord.getFamiliar() == 1) {
      keywordView.setPaintFlags(keywordView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      keywordView.setTextColor(getResources().getColor(R.color.lightbrown));
      phoneticView.setPaintFlags(phoneticView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      phoneticView.setTextColor(getResources().getColor(R.color.lightbrown));
      explainView.setPaintFlags(explainView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      explainView.setTextColor(getResources().getColor(R.color.lightbrown));
    }
    else {
      keywordView.setPaintFlags(keywordView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      keywordView.setTextColor(getResources().getColor(R.color.green));
      phoneticView.setPaintFlags(phoneticView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      phoneticView.setTextColor(getResources().getColor(R.color.green));
      explainView.setPaintFlags(explainView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      explainView.setTextColor(getResources().getColor(R.color.green));
    }
  }

  /**
   * In English mode the keyword shows and the explanation stays blank until revealed; otherwise
   * the explanation shows and the keyword is INVISIBLE, which keeps its space in the layout.
   * Either way explainShown is reset.
   */
  private void refreshWordView() {
    keywordView.setText(currentWord.getKeyword());
    phoneticView.setText(currentWord.getBracketedPs());
    progressView.setText(progressText());
    noteIcon.setVisibility(TextUtils.isEmpty(currentWord.getNote()) ? View.GONE : View.VISIBLE);
    explainShown = false;
    if (modeEn) {
      keywordLayout.setVisibility(View.VISIBLE);
      explainView.setText("");
    }
    else {
      keywordLayout.setVisibility(View.INVISIBLE);
      explainView.setText(currentWord.getExplanation());
    }
  }

  /**
   * Reveals both sides; explainShown makes the next tap move to another card instead of revealing.
   */
  private void showExplanation() {
    keywordLayout.setVisibility(View.VISIBLE);
    explainView.setText(currentWord.getExplanation());
    explainShown = true;
  }

  /**
   * Deck position and book position: position 4 in 20 cards with list start 40 and 300 words gives
   * "5/20    45/300".
   */
  private String progressText() {
    return (position + 1) + "/" + cards.size() + "    "
        + (groupInfo.getStart(unit, list) + position + 1) + "/" + groupInfo.getTotalCount();
  }

  /**
   * After a removal the following card has slid into the current index, so skipAdvance keeps
   * position: deck [a, b, c] at 1, b removed, leaves [a, c] and position 1 shows c. Past the end
   * it wraps to 0.
   */
  private NewWord nextWord() {
    if (skipAdvance) {
      skipAdvance = false;
    }
    else {
      position++;
    }
    if (position >= cards.size()) {
      position = 0;
    }
    return cards.get(position);
  }

  /**
   * Clears skipAdvance and steps back, wrapping to the last card; after removing b from [a, b, c]
   * at 1, position 0 shows a.
   */
  private NewWord previousWord() {
    skipAdvance = false;
    position--;
    if (position < 0) {
      position = cards.size() - 1;
    }
    return cards.get(position);
  }

  /**
   * WordSpeaker callbacks only swap the play button's icon.
   */
  @Override
  public void onSpeakStarted(int position) {
    playControlPlay.setImageResource(R.drawable.tts_stop_btn_selector);
  }

  @Override
  public void onSpeakStopped(int position) {
    playControlPlay.setImageResource(R.drawable.tts_play_btn_selector);
  }

  /**
   * Syncs the screen with the word the speaker reached; unlike nextCard it applies no filter
   * removal and schedules no auto sound.
   */
  @Override
  public void onWordChanged(int position) {
    this.position = position;
    currentWord = cards.get(position);
    refreshWordView();
    updateFamiliarStyle();
  }

  /**
   * Reveals the explanation once the speaker has spoken a word.
   */
  @Override
  public void onWordSpoken(int position) {
    showExplanation();
  }

  private void showProgressToast() {
    UiUtils.showToastFromTop(this,
      String.format(getString(R.string.card_progress), unit + 1, list + 1),
      R.id.card_toast_container);
  }

  /**
   * The text is formatted when posted; the toast shows 1 s later, and onDestroy removes the
   * runnable if it has not run yet.
   */
  private void showProgressToastDelayed() {
    final String progressText =
      String.format(getString(R.string.card_progress), unit + 1, list + 1);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        UiUtils.showToastFromTop(CardActivity.this, progressText,
          R.id.card_toast_container);
      }
    }, 1000);
  }

  /**
   * Drops a card that no longer fits the active filter when the user moves off it, e.g. a word
   * marked unfamiliar while showing familiar words; remove(Object) takes the first equal element.
   */
  private void removeFromFilter(NewWord word) {
    switch (filterMode) {
      case 1: // 熟识模式: 移除陌生词
        if (word.getFamiliar() == 0) {
          cards.remove(word);
          ensureNotEmpty();
          // Tells the next nextWord not to advance, since the following card now sits at the
          // current index.
          skipAdvance = true;
        }
        break;
      case 2: // 陌生模式: 移除熟识词
        if (word.getFamiliar() == 1) {
          cards.remove(word);
          ensureNotEmpty();
          skipAdvance = true;
        }
        break;
    }
  }

  /**
   * Adds the same placeholder as rebuildCards when the last filtered card is removed.
   */
  private void ensureNotEmpty() {
    if (cards.isEmpty()) {
      NewWord empty = new NewWord();
      empty.setKeyword("Empty List");
      empty.setExplanation("木有单词了^_^");
      cards.add(empty);
    }
  }

  @Override
  public void onBackPressed() {
    // Stops read-aloud before the screen is left.
    if (player != null) {
      player.stop();
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (player != null) {
      player.stop();
    }
    // Clears pending NEXT/PRE messages and the auto-sound and toast runnables so none runs after
    // destruction.
    handler.removeCallbacksAndMessages(null);
    Crouton.cancelAllCroutons();
    Crouton.clearCroutonsForActivity(this);
  }

  // ScrollListener callbacks
  @Override
  public void onLeftTap() {
    // The first tap on a card reveals it; only a tap after that moves to the previous card.
    // onRightTap does the same going forward.
    if (explainShown) {
      previousCard();
    }
    else {
      showExplanation();
    }
  }

  @Override
  public void onRightTap() {
    if (explainShown) {
      nextCard();
    }
    else {
      showExplanation();
    }
  }

  @Override
  public void onSwipeUp() {
    // Marks familiar, reveals and persists at once, then advances after 500 ms so the new style is
    // visible; removal from a filtered deck happens in nextCard.
    currentWord.setFamiliar(1);
    showExplanation();
    updateFamiliarStyle();
    WordUtil.updateWordChoose(this, tableName, currentWord);
    handler.sendEmptyMessageDelayed(NEXT, 500);
  }

  @Override
  public void onSwipeDown() {
    // Same as swipe up but marks the word unfamiliar.
    currentWord.setFamiliar(0);
    showExplanation();
    updateFamiliarStyle();
    WordUtil.updateWordChoose(this, tableName, currentWord);
    handler.sendEmptyMessageDelayed(NEXT, 500);
  }

  @Override
  public void onSwipeRight() {
    // Horizontal swipes move without revealing or marking the card.
    nextCard();
  }

  @Override
  public void onSwipeLeft() {
    previousCard();
  }

  private void nextCard() {
    // Must run before nextWord: it can shrink cards and set skipAdvance, which nextWord reads.
    removeFromFilter(currentWord);
    currentWord = nextWord();
    refreshWordView();
    scheduleAutoSound();
    updateFamiliarStyle();
  }

  private void previousCard() {
    // Same ordering as nextCard; previousWord ignores and clears skipAdvance.
    removeFromFilter(currentWord);
    currentWord = previousWord();
    refreshWordView();
    scheduleAutoSound();
    updateFamiliarStyle();
  }

  /**
   * Removes any pending playback first so quick paging speaks only the card left showing.
   */
  private void scheduleAutoSound() {
    if (autoSound) {
      handler.removeCallbacks(autoSoundRunnable);
      handler.postDelayed(autoSoundRunnable, 500);
    }
  }

  @Override
  public void onGroupPicked(int unit, int list) {
    this.unit = unit;
    this.list = list;
    position = 0;
    loadWords();
    showCurrentWord();
    showProgressToast();
  }
}
