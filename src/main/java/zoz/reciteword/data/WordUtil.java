/*
 * Static helpers that connect the screens to word storage: each method turns either the current
 * book, the mistake book or a named book into a table name through the BookManager singleton, then
 * hands the work to the WordDatabase singleton. addWord checks the current book for a duplicate
 * keyword, stamps times, inserts through saveNewWord, shows a toast and sets DataManager's
 * word-changed flag. playSound tries a recorded voice first, then falls back to the shared
 * TextToSpeech engine held on ReciteWord. The count, query and reset helpers all rely on
 * getTableNameByBook to map a book name to its table.
 */
package zoz.reciteword.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.app.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zoz.reciteword.R;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StorageHelper;

/**
 * 单词相关的操作类
 */
public class WordUtil {

	private static final String TAG = "WordUtil";

	/** Default of the "add_review_too" preference, read here and by ReviewSettingActivity. */
	public static final boolean ADD_REVIEW_TOO_DEFAULT = true;

	/**
	 * if add review too, the add review time is set as well
	 */
	public static boolean addWord(Context context, NewWord word) {
		// The duplicate check and the later insert both use the current book's table, so a
		// repeated keyword is refused with a toast before any timestamp is written to the word.
		if (isNewWordExist(context, word.getKeyword())) {
			Toast.makeText(context, context.getString(R.string.word_exist), Toast.LENGTH_SHORT).show();
			return false;
		}
		// The add time is set on the object before the insert, so the stored row carries it.
		word.setAddTime(System.currentTimeMillis());
		SharedPreferences sp = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		// The add-review time is stamped only when the "add_review_too" preference is on. It
		// defaults to ADD_REVIEW_TOO_DEFAULT when unset, as the review settings screen shows it.
		if (sp.getBoolean("add_review_too", ADD_REVIEW_TOO_DEFAULT)) {
			word.setAddReviewTime(System.currentTimeMillis());
		}

		// The word-changed flag is set only after a successful insert; a failed insert leaves it
		// untouched and returns false.
		if (saveNewWord(context, word)){
			Toast.makeText(context, context.getString(R.string.word_add_success), Toast.LENGTH_SHORT).show();
			DataManager.getInstance(context).setWordChanged(true);
			return true;
		} else {
			Toast.makeText(context, context.getString(R.string.word_add_fail), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 * Adds to the mistake book only when that table lacks the keyword, and does nothing silently
	 * otherwise. Unlike addWord, it always stamps the review time, whatever the preference says,
	 * and it shows a toast only on success.
	 */
	public static void addCuoCi(Context context, NewWord word) {
		String cuociTable = BookManager.getInstance(context).getMistakeBook().getTableName();
		if (!WordDatabase.getInstance(context).containsKeyword(cuociTable, word.getKeyword())) {
			word.setAddTime(System.currentTimeMillis());
			word.setAddReviewTime(System.currentTimeMillis());
			if (saveCuoCi(context, word)) {
				Toast.makeText(context, context.getString(R.string.word_add_cuoci_success),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Playback needs storage permission. When it is missing, the method only starts a permission
	 * request and returns without sound, so the user has to trigger playback again.
	 */
	public static void playSound(Context context, String word) {
		if (!PermissionHelper.hasStorage(context)) {
			PermissionHelper.request(context).requestStorage();
			return;
		}
		try {
			// A recorded voice from StorageHelper wins. TTS is used only when playRealVoice
			// reports false.
			if (!StorageHelper.playRealVoice(context, word)) {
				// ttsReady is a static flag on ReciteWord. When it is false, no speech happens at
				// all.
				if (ReciteWord.ttsReady) {
					HashMap<String, String> params = new HashMap<>();
			        // The fixed utterance ID marks this request in the engine's callbacks.
			        // QUEUE_FLUSH drops anything still queued, so tapping quickly plays only the
			        // latest word.
			        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS_STOP_FLAG_1234");
					ReciteWord.tts.speak(word, TextToSpeech.QUEUE_FLUSH, params);
				}else if(ReciteWord.voiceProblemNotified){
					ReciteWord.voiceProblemNotified = false;
					Toast.makeText(context, context.getString(R.string.voice_problem), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "playSound Exception = " + ex);
		}
	}

	/**
	 * Only the current book is searched; the same keyword in another book does not count as
	 * existing.
	 */
	public static boolean isNewWordExist(Context context, String keyword) {
		String tableName = BookManager.getInstance(context).getCurrentBook().getTableName();
		return WordDatabase.getInstance(context).containsKeyword(tableName, keyword);
	}


	public static List<NewWord> getSelectBookWords(Context context) {
		String tableName = BookManager.getInstance(context).getCurrentTableName();
		return WordDatabase.getInstance(context).getWordsWithSentence(tableName);
	}
	
	/**
	 * Gathers the table name of every book in the order BookManager returns them, and lets
	 * WordDatabase group the review words by those tables.
	 */
	public static Map<String, List<NewWord>> getAllNewWords(Context context) {
		List<Book> books = BookManager.getInstance(context).getBooks();
		String[] tables = new String[books.size()];
		for (int i = 0; i < books.size(); i++) {
			tables[i] = books.get(i).getTableName();
		}
		return WordDatabase.getInstance(context).getReviewWordsByTable(tables);
	}
	
	/**
	 * Uses the same table list as getAllNewWords; targetTime is passed unchanged to select the
	 * words that are due.
	 */
	public static List<ReviewWord> getNeedReviewWords(Context context, long targetTime) {
		List<Book> books = BookManager.getInstance(context).getBooks();
		String[] tables = new String[books.size()];
		for (int i = 0; i < books.size(); i++) {
			tables[i] = books.get(i).getTableName();
		}
		return WordDatabase.getInstance(context).getReviewWords(tables, targetTime);
	}
	
	/**
	 * This overload writes to the table it is given. The one below always writes to the current
	 * book's table.
	 */
	public static void updateWord(Context context, String table, NewWord word) {
		WordDatabase.getInstance(context).updateWord(table, word);
	}
	
	public static void updateWord(Context context, NewWord word){
		String tableName = BookManager.getInstance(context).getCurrentTableName();
		WordDatabase.getInstance(context).updateWord(tableName, word);
	}
	
	/**
	 * The row is removed by the word's keyword in the current book only.
	 */
	public static void deleteWord(Context context, NewWord word) {
		String tableName = BookManager.getInstance(context).getCurrentTableName();
		WordDatabase.getInstance(context).deleteWordByKeyword(tableName, word);
	}
	
	/**
	 * Each of the following book-name helpers resolves its table through getTableNameByBook before
	 * querying.
	 */
	public static int queryAllCount(Context context, String bookName) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).getRowCount(tableName);
	}
	
	/**
	 * start and end are passed straight to countWordsInRange, which defines the range bounds.
	 */
	public static int queryLeftCount(Context context, String bookName, int start, int end) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).countWordsInRange(tableName, start, end);
	}
	
	public static int queryCrossedCount(Context context, String bookName) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).countFamiliarWords(tableName);
	}
	
	/**
	 * Removes the words marked familiar, the same set that queryCrossedCount counts.
	 */
	public static boolean delCrossed(Context context, String bookName) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).deleteFamiliarWords(tableName);
	}
	
	/**
	 * Reorders the table's sequence values so that later sequence-based queries return words in a
	 * new order.
	 */
	public static boolean randomAll(Context context, String bookName) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).shuffleSequence(tableName);
	}
	
	/**
	 * Differs from specifyQuery by passing a count, which limits how many sorted words come back.
	 */
	public static List<NewWord> specifyQueryWithSeq(Context context, String bookName, int startPosition, int endPosition, int count) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).getWordsSorted(tableName, startPosition, endPosition, count);
	}
	
	public static List<NewWord> specifyQuery(Context context, String bookName, int startPosition, int endPosition) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).getWordsInSequence(tableName, startPosition, endPosition);
	}
	
	public static ArrayList<Integer> getAllSelectedStatus(Context context, String bookName) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).getFamiliarFlags(tableName);
	}

	public static void updateWordChoose(Context context,  String bookName, NewWord word) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		WordDatabase.getInstance(context).updateFamiliar(tableName, word);
	}
	
	/**
	 * Inserts without checking for the keyword; addWord runs that check before it gets here.
	 */
	public static boolean saveNewWord(Context context, NewWord word) {
		String tableName = BookManager.getInstance(context).getCurrentBook().getTableName();
		return WordDatabase.getInstance(context).insertWord(tableName, word);
	}
	
	public static boolean saveCuoCi(Context context, NewWord word) {
		String tableName = BookManager.getInstance(context).getMistakeBook().getTableName();
		return WordDatabase.getInstance(context).insertWord(tableName, word);
	}
	
	public static boolean isEmptyBook(Context context, String bookName) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).isTableEmpty(tableName);
	}
	
	/**
	 * The names come back in the same order as BookManager.getBooks, one for each book.
	 */
	public static List<String> getWorkBooks(Context context) {
		List<Book> list = BookManager.getInstance(context).getBooks();
		List<String> ret = new ArrayList<String>();
		for (Book book : list) {
			ret.add(book.getBookName());
		}
		return ret;
	}
	
	public static List<NewWord> getAllWordsByBookname(Context context, String bookName) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		return WordDatabase.getInstance(context).getWordsWithSentence(tableName);
	}
	
	public static void updateNeedReviewSingle(Context context, String bookName, NewWord word) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		WordDatabase.getInstance(context).updateReviewTime(tableName, word);
	}
	
	/**
	 * The review flag is forwarded to resetReviewTimes, which applies it to every word in the
	 * named book's table.
	 */
	public static void updateAllNeedReview(Context context, String bookName, boolean review) {
		String tableName = BookManager.getInstance(context).getTableNameByBook(bookName);
		WordDatabase.getInstance(context).resetReviewTimes(tableName, review);
	}
	
	/**
	 * Counts due words across all book tables, using the same table-list construction as
	 * getNeedReviewWords.
	 */
	public static int queryReviewCount(Context context) {
		List<Book> books = BookManager.getInstance(context).getBooks();
		String[] tables = new String[books.size()];
		for (int i = 0; i < books.size(); i++) {
			tables[i] = books.get(i).getTableName();
		}
		return WordDatabase.getInstance(context).countWordsToReview(tables);
	}

}
