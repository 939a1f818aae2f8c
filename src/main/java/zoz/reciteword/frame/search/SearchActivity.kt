/*
 * Lets the user search words in one vocabulary book or in all books, then annotate, edit or copy
 * the results. onCreate picks the starting table from the launching intent, fills a spinner of
 * book names and wires the search box, which pushes every text change into a relay.
 * subscribeSearch turns those strings into database lookups against whichever table and book are
 * current when each lookup runs, and hands the results to the adapter on the main thread.
 * Long-clicking a row opens a menu whose note and edit dialogs write the word back to that row's
 * book and refresh the list. The mic button starts speech recognition, and its first result is put
 * into the search box, so it is searched as if typed.
 */
package zoz.reciteword.frame.search

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import zoz.reciteword.R
import zoz.reciteword.data.DataManager
import zoz.reciteword.data.TableWord
import zoz.reciteword.data.WordUtil
import zoz.reciteword.frame.base.BaseActivity
import zoz.reciteword.model.BookManager
import zoz.reciteword.model.NewWord
import zoz.reciteword.model.WordDatabase
import zoz.reciteword.util.OnSubscribeRelay
import zoz.reciteword.util.StringUtils
import zoz.reciteword.util.ToastUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SearchActivity : BaseActivity() {

    /**
     * Holds the rows shown in the list; the long-click handler and the dialogs index into its
     * words by row position.
     */
    private val adapter = SearchResultAdapter()
    private lateinit var preferences: SharedPreferences
    /**
     * Name of the chosen book; it becomes the book label of each result in a single-table search.
     */
    private lateinit var bookName: String
    /**
     * Table that lookups run against; the value "_all" makes subscribeSearch search every book
     * instead of one table.
     */
    private lateinit var tableName: String
    /**
     * Source of the typed search input, debounced to regulate requests
     */
    private val subject = OnSubscribeRelay<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // With no intent or no "table" extra this falls back to "NewBook"; an extra that is
        // present but empty is turned into "_all" by the next check.
        tableName = if (intent != null) intent.getStringExtra("table") ?: "NewBook" else {
            "NewBook"
        }

        if (tableName.isEmpty()) {
            tableName = "_all"
        } else
            bookName = "所有"

        // Spinner entries: index 0 is the "所有" entry, followed by every book name in BookManager's
        // order.
        val books = ArrayList<String>()
        val bookManager = BookManager.getInstance(this)
        val bs = bookManager.books
        preferences = getSharedPreferences("USER_DATA", 0)
        var sel = 0
        books.add("所有")
        // Spinner indexes run one ahead of the books list because "所有" takes index 0; a table
        // matching bs[2] gives sel = 3 and selects that book's name.
        for (i in 0 until bs.size) {
            if (bs[i].tableName == tableName) {
                sel = i + 1
                bookName = bs[i].bookName
            }
            books.add(bs[i].bookName)
        }

        val spinnerAdapter = ArrayAdapter<String>(this@SearchActivity, R.layout.search_spinnerlayout, books)
        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown)

        val bookSpinner = findViewById<AppCompatSpinner>(R.id.bookSpinner)
        bookSpinner.adapter = spinnerAdapter
        bookSpinner.setSelection(sel)

        // Only updates tableName and bookName; it does not rerun the current query, so the new
        // book is used from the next search input on.
        bookSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    tableName = "_all"
                    bookName = "所有"
                } else if (position < books.size) {
                    bookName = books[position]
                    tableName = BookManager.getInstance(this@SearchActivity).getTableNameByBook(bookName)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val lineDivider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The same RecyclerView is looked up again here, so the divider is added to the list that
        // gets the adapter.
        lineDivider.setDrawable(resources.getDrawable(R.drawable.list_divider_line_lighter))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(lineDivider)

        recyclerView.adapter = adapter
        // Must be set before rows are long-clicked, since the listener reads the row position from
        // the clicked view's tag.
        adapter.setLongClickListener(itemLongClickListener)

        val editWord = findViewById<EditText>(R.id.dict_search_box)
        val micImageView = findViewById<ImageView>(R.id.dict_search_mic)
        val clearImageView = findViewById<ImageView>(R.id.dict_search_clear)
        editWord.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // The clear icon fades in while the box holds text and fades out when it is empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    ViewCompat.animate(clearImageView).setDuration(300).alpha(1f).start()
                } else {
                    ViewCompat.animate(clearImageView).setDuration(300).alpha(0f).start()
                }
                // Every keystroke is pushed into the relay. Queries are throttled by the debounce
                // in subscribeSearch, not here.
                subject.emit(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        micImageView.setOnClickListener {
            this@SearchActivity.startVoiceInput()
        }
        clearImageView.setOnClickListener {
            editWord.setText("")
        }

        // The icon is made visible but fully transparent at once, so it stays in the layout and
        // the text watcher only animates its alpha.
        clearImageView.visibility = View.VISIBLE
        ViewCompat.animate(clearImageView).alpha(0f).setDuration(0).start()

        // Started last, after the text watcher that feeds the relay has been attached.
        this@SearchActivity.subscribeSearch()
    }

    /**
     * Turns a failed lookup into one empty result list; it is applied per input inside concatMap,
     * so it does not end the outer stream.
     */
    private object ErrorToEmptyList : Func1<Throwable, Observable<List<TableWord>>> {
        override fun call(throwable: Throwable): Observable<List<TableWord>> {
            return Observable.just(emptyList())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the request code passed in startVoiceInput.
        if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
            // Up to three candidates may be returned; only the first is used, and setting it as
            // text starts a search through the text watcher.
            val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && !results.isEmpty()) {
                val editWord = findViewById<EditText>(R.id.dict_search_box)
                editWord.setText(results[0])
            } else {
                Toast.makeText(this, getString(R.string.recognition_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Long click on a result opens a menu to add a note, edit the word or copy it.
     */
    private val itemLongClickListener = View.OnLongClickListener { v ->
        val position = v.tag as Int
        // Position comes from the row view's tag, so the tag must hold the row's index in the
        // adapter's words list.
        val word = adapter.getWords()[position].word
        showWordMenu(word, position)
        true
    }

    private fun showWordMenu(word: NewWord, position: Int) {
        val builder = AlertDialog.Builder(this@SearchActivity)
        val menuItems = arrayOf("添加注释", "编辑词义", "复制英文", "复制整个单词")
        // Options 0 and 1 open the note and edit dialogs; options 2 and 3 copy the keyword alone
        // or the keyword and explanation separated by a newline.
        builder.setItems(menuItems) { _, which ->
            if (which == 0) {
                this@SearchActivity.showAddNoteDialog(word, position)
            } else if (which == 1) {
                this@SearchActivity.showEditWordDialog(word, position)
            } else if (which == 2)
                copyToClipboard(word.keyword)
            else if (which == 3)
                copyToClipboard(word.keyword + "\n" + word.explanation)
        }
        builder.create().show()
    }

    private fun copyToClipboard(content: String) {
        // Below Honeycomb only the text-based clipboard exists; newer versions store a plain-text
        // ClipData as the primary clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            @Suppress("DEPRECATION")
            val clipboard = application
                    .getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
            @Suppress("DEPRECATION")
            clipboard.text = content
        } else {
            val clipboard = application
                    .getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", content)
            clipboard.setPrimaryClip(clip)
        }

        ToastUtils.showToast(this@SearchActivity, getString(R.string.copy_success))
    }

    private fun showAddNoteDialog(word: NewWord, position: Int) {
        val dialogView = LayoutInflater.from(this@SearchActivity).inflate(R.layout.dialog_content_add_note, null)
        val title = dialogView.findViewById<TextView>(R.id.word)
        val content = dialogView.findViewById<EditText>(R.id.edit_word_content)

        title.text = word.keyword
        // An empty note shows as empty text, and the cursor is then put after any existing note.
        content.setText(if (TextUtils.isEmpty(word.note)) "" else word.note)
        // move cursor to last
        content.setSelection(content.text.length)

        AlertDialog.Builder(this@SearchActivity)
                .setTitle("添加注释")
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    word.note = content.text.toString().trim { it <= ' ' }
                    // The word is saved into its result's book before the list row is refreshed,
                    // so the row shows the stored values.
                    WordUtil.updateWord(this@SearchActivity, BookManager.getInstance(this@SearchActivity).getTableNameByBook(adapter.getWords()[position].bookName), word)
                    // Sets the shared word-changed-edit flag in DataManager after the database
                    // update.
                    DataManager.getInstance(this@SearchActivity).setWordChangedEdit(true)
                    // Update adapter
                    adapter.getWords()[position].word = word
                    adapter.notifyDataSetChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create().show()
    }

    private fun showEditWordDialog(word: NewWord, position: Int) {
        val dialogView = LayoutInflater.from(this@SearchActivity)
                .inflate(R.layout.dialog_content_edit_word, null)
        val title = dialogView.findViewById<EditText>(R.id.edit_word_title)
        val content = dialogView.findViewById<EditText>(R.id.edit_word_content)

        title.setText(word.keyword)
        content.setText(word.explanation)
        content.setSelection(content.text.length)

        AlertDialog.Builder(this@SearchActivity)
                .setTitle(R.string.edit_word)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val newContent = content.text.toString().trim { it <= ' ' }
                    val newTitle = title.text.toString().trim { it <= ' ' }
                    // If either field is empty after trimming, a toast is shown and the word, the
                    // database and the list are all left unchanged.
                    if (StringUtils.isEmpty(newContent) || TextUtils.isEmpty(newTitle)) {
                        Toast.makeText(this@SearchActivity,
                                getString(R.string.empty_input), Toast.LENGTH_SHORT).show()
                    } else {
                        // The NewWord from the adapter row is changed in place before it is saved,
                        // so the row object itself already holds the new text.
                        word.keyword = newTitle
                        word.explanation = newContent
                        WordUtil.updateWord(this@SearchActivity, BookManager.getInstance(this@SearchActivity).getTableNameByBook(adapter.getWords()[position].bookName), word)
                        DataManager.getInstance(this@SearchActivity).setWordChangedEdit(true)

                        // Update adapter
                        adapter.getWords()[position].word = word
                        adapter.notifyDataSetChanged()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create().show()
    }

    private fun startVoiceInput() {
        try {
            val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

            // Recognition is requested in US English with up to three candidate results.
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")

            recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.recognition_say_a_word))
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            startActivityForResult(recognizerIntent, speechRequestCode)

        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(this@SearchActivity, "找不到语音设备装置！", Toast.LENGTH_SHORT).show()
        }
    }

    private fun subscribeSearch() {
        // 注册请求订阅
        subscriptions.add(Observable.create(subject)
                .debounce(200, TimeUnit.MICROSECONDS)
                // Each input is looked up on its own, so a failed lookup gives an empty list for
                // that input only and later input is still searched.
                .concatMap { input -> Observable.fromCallable<List<TableWord>> {
                    // An empty box gives an empty list and clears the results without touching the
                    // database.
                    if (input.isEmpty()) {
                        emptyList<TableWord>()
                    } else if (tableName == "_all") {
                        WordDatabase.getInstance(this@SearchActivity).searchAllBooks(input)
                    } else {
                        // A single-table search returns plain words, so each is wrapped in a
                        // TableWord labeled with the current bookName, matching the type
                        // searchAllBooks returns.
                        val nws = WordDatabase.getInstance(this@SearchActivity).searchTableWords(input,
                                tableName)
                        val tws = ArrayList<TableWord>()
                        for (w in nws)
                            tws.add(TableWord(bookName, w))
                        tws
                    }
                }.onErrorResumeNext(ErrorToEmptyList) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ words ->
                    adapter.setWords(words)
                    adapter.notifyDataSetChanged()
                }, ErrorLogger))
    }

    /**
     * Called only for errors that reach the outer stream, which by Rx rules ends the subscription;
     * errors from a single lookup are turned into empty lists before that.
     */
    private object ErrorLogger : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    companion object {
        /** Code for speech recognition  */
        private val speechRequestCode = 1234
    }
}
