/*
 * Lets the user browse folders under external storage and import a tapped .txt or .xml file as a
 * new word book. showDirectory rebuilds the list through buildFileList, which always puts two
 * fixed rows (storage root, then parent) ahead of the sorted folders and files. onItemClick and
 * onKeyDown move currentPath and redisplay it, and the context menu offers rename and delete for
 * files only. Tapping a file checks its name and rejects a book that already exists;
 * detectBookType then picks one of three importers, which ImportTask runs in the background. On
 * success ImportTask saves the folder, posts an event and finishes the screen.
 */
package zoz.reciteword.frame.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import zoz.reciteword.R;
import zoz.reciteword.data.DictWord;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.frame.ActivityEventBus;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.network.parser.WordXmlHandler;
import zoz.reciteword.util.StringUtils;

/**
 * The activity is its own item-click listener, so showDirectory can register it again each time it
 * replaces the adapter.
 */
public class ExplorerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * The external storage root, read once when the class loads. The first list row jumps here,
	 * and both goToParent and Back stop climbing once currentPath equals it.
	 */
	private static final String rootPath = Environment.getExternalStorageDirectory().toString();

	// file list view
	ListView fileList;

	// entries shown in the file list
	List<Map<String, Object>> entries;
	// current path
	private String currentPath;
	/**
	 * The "USER_DATA" preferences: onCreate reads LAST_EXPLORE_PATH, and only a successful import
	 * writes it.
	 */
	private SharedPreferences prefs;
	private Pattern digitPattern = Pattern.compile(".*\\d+.*");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explre_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView titleTv = findViewById(R.id.toolbar_title);
		titleTv.setText(R.string.file_explorer);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Restores the last folder an import came from, or the storage root if none was saved.
		prefs = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		currentPath = prefs.getString("LAST_EXPLORE_PATH", Environment.getExternalStorageDirectory()
				.toString());
		File file = new File(currentPath);
		// A saved path that no longer exists, or that now names a file, falls back to the storage
		// root so the listing starts in a folder.
		if (!file.exists() || file.isFile()) {
			currentPath = Environment.getExternalStorageDirectory().toString();
		}
		fileList = (ListView) findViewById(R.id.itemlist);
		showDirectory(currentPath);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume is reported to EventLogger, and onPause reports the matching pause.
		EventLogger.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventLogger.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the explorer instead of climbing folders.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * display the current directory
	 */
	private void showDirectory(String directoryPath) {
		setTitle("文件浏览器  路径> " + directoryPath);
		// The entries field is replaced on every call, so the click and context-menu handlers
		// index the same list the adapter is showing.
		entries = buildFileList(directoryPath);

		// The adapter maps "name", "path" and "img" onto the row's views. In the two fixed rows
		// "name" holds a path and "path" holds a caption, so the caption lands in the desc view.
		SimpleAdapter directoryList = new SimpleAdapter(this, entries, R.layout.file_row, new String[]{"name", "path",
				"img"}, new int[]{R.id.name, R.id.desc, R.id.img});

		fileList.setAdapter(directoryList);
		fileList.setOnItemClickListener(this);
		// Menu ids 0 and 1 are the ones onContextItemSelected switches on, and only rows whose
		// path is a regular file get them, so folders get no menu.
		fileList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int nowSelId = info.position;
				String selectPath = (String) entries.get(nowSelId).get("path");

				File file = new File(selectPath);
				if (file.isFile()) {
					menu.add(0, 0, 0, "文件重命名");
					menu.add(0, 1, 1, "删除该文件");
				}
			}
		});
		// Scrolls back to the top after each change of folder.
		fileList.setSelection(0);

	}

	private List<Map<String, Object>> buildFileList(String directoryPath) {
		// Read File System
		FileFilter fileFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Hidden entries never reach the list.
				return !pathname.isHidden();
			}
		};

		// listFiles returns null for an unreadable or missing folder, which is treated as empty so
		// the two fixed rows still appear.
		File[] files = new File(directoryPath).listFiles(fileFilter);
		// unreadable directories yield no listing
		if (files == null) {
			files = new File[0];
		}

		// separate the files and folders
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> fils = new ArrayList<File>();
		// Entries that are neither a folder nor a regular file are dropped.
		for (File file : files) {
			if (file.isDirectory())
				dirs.add(file);
			else if (file.isFile())
				fils.add(file);
		}

		File[] darr = dirs.toArray(new File[dirs.size()]);
		File[] farr = fils.toArray(new File[fils.size()]);
		files = new File[darr.length + farr.length];

		// Folders and files are sorted separately and then joined, so all folders come first.
		// Example: folder "c", file "b.txt" and folder "A" become A, c, b.txt.
		sortFiles(darr);
		sortFiles(farr);

		System.arraycopy(darr, 0, files, 0, darr.length);
		System.arraycopy(farr, 0, files, darr.length, farr.length);

		// Transform File list to the format of SimpleAdapter
		List<Map<String, Object>> directoryEntries = new ArrayList<Map<String, Object>>(files.length);


		// Positions 0 and 1 are always these two rows, and onItemClick depends on that order. Real
		// entries start at position 2.
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("name", rootPath);
		root.put("img", R.drawable.explorer_file_root);
		root.put("path", "回到sd卡根目录");
		directoryEntries.add(root);

		Map<String, Object> parent = new HashMap<String, Object>();
		parent.put("name", directoryPath);
		parent.put("img", R.drawable.explorer_file_parent);
		parent.put("path", "回到上层目录");
		directoryEntries.add(parent);

		for (File file : files) {
			Map<String, Object> entry = new HashMap<String, Object>();

			// icon
			if (file.isDirectory()) {
				entry.put("img", R.drawable.directory);
			} else {
				// The icon depends on splitting the name at dots into exactly two parts:
				// "words.txt" gets the text icon, while "my.words.txt" (three parts) or "readme"
				// (one part) gets the unsupported icon. The icon has no effect on whether a file
				// can be imported.
				String[] strs = file.getName().split("\\.");
				if (strs.length == 2) {
					if (strs[1].equals("txt")) {
						entry.put("img", R.drawable.explorer_file_doc);
					} else if (strs[1].equals("xml")) {
						entry.put("img", R.drawable.explorer_file_excel);
					} else {
						entry.put("img", R.drawable.explorer_not_support_file);
					}
				} else {
					entry.put("img", R.drawable.explorer_not_support_file);
				}
			}
			entry.put("name", file.getName());
			entry.put("path", file.getPath());

			directoryEntries.add(entry);
		}
		return directoryEntries;
	}

	/**
	 * go to parent directory
	 */
	private void goToParent() {
		// At rootPath the root is shown again instead of climbing above it. getParentFile is null
		// only when no parent exists, and that case shows a toast.
		File currentFile = new File(currentPath);
		File parentFile = currentFile.getParentFile();
		if (parentFile != null) {
			if (currentPath.equals(rootPath)) {
				showDirectory(currentPath);
			} else {
				currentPath = parentFile.getAbsolutePath();
				showDirectory(currentPath);
			}
		} else {
			Toast.makeText(this, "已经是最上层目录", Toast.LENGTH_SHORT).show();
		}
	}

	private void sortFiles(File[] files) {
		// Arrays.sort on objects is stable, so names that differ only in case keep their listing
		// order.
		Arrays.sort(files, new Comparator() {

			@Override
			public int compare(Object arg0, Object arg1) {
				return compareByName((File) arg0, (File) arg1);
			}

			/**
			 * compare file by name
			 */
			public int compareByName(File file1, File file2) {
				// Both names are lowercased before comparing, so "apple", "Banana", "cherry" sort
				// in that order regardless of case.
				return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position indexes entries directly, the same list the adapter shows, including
		// the two fixed rows.
		int selectId = menuInfo.position;
		String selectPath = (String) entries.get(selectId).get("path");
		File file = new File(selectPath);
		switch (item.getItemId()) {
			case 0:
				ExplorerActivity.this.renameFile(file);
				break;
			case 1:
				ExplorerActivity.this.confirmDelete(file);
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 jumps to the storage root, and row 1 climbs one folder through goToParent.
		if (position == 0) {
			currentPath = rootPath;
			showDirectory(currentPath);
		} else if (position == 1) {
			ExplorerActivity.this.goToParent();
		} else {
			String selectPath = (String) entries.get(position).get("path");
			// currentPath stays the shown folder when a file is tapped, so the parent row and Back
			// still climb from that folder.
			File file = new File(selectPath);
			// Hidden entries are already filtered out of the list, so this branch covers only a
			// path that became hidden after listing.
			if (file.isHidden()) {
				Toast.makeText(this, "无法访问该文件夹", Toast.LENGTH_SHORT).show();
			} else if (file.isDirectory()) {
				currentPath = selectPath;
				showDirectory(currentPath);
			} else if (file.isFile()) {
				String name = file.getName();
				int dotIndex = name.lastIndexOf(".");
				// Only the last extension is removed: "cet4.words.txt" gives the book name
				// "cet4.words", and a name with no dot is used whole.
				final String bookName = dotIndex >= 0 ? name.substring(0, dotIndex) : name;
				if (isValidFileName(bookName)) {
					ExplorerActivity.this.setTitle("文件浏览器 > " + selectPath);
					// A book is imported only when BookManager has no table for that name yet.
					// Otherwise a toast reports that it already exists.
					if (BookManager.getInstance(this).getTableNameByBook(bookName) == null) {
						// The type from detectBookType becomes the ImportTask parameter that picks
						// the importer, and -1 only shows a toast.
						switch (detectBookType(selectPath)) {
							case 0:
								new ImportTask(selectPath, bookName).execute(0);
								break;
							case 1:
								new ImportTask(selectPath, bookName).execute(1);
								break;
							case 2:
								new ImportTask(selectPath, bookName).execute(2);
								break;
							case -1:
								Toast.makeText(this, R.string.toast_not_book_file, Toast.LENGTH_SHORT)
										.show();
								break;
						}
					} else {
						Toast.makeText(this, getString(R.string.already_exist_book), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this, "文件名中不能包含特殊字符", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private boolean isValidFileName(String name) {

		// Null names and names longer than 255 characters are rejected outright.
		if (name != null && name.length() <= 255) {
			String regEx = "[`~!@#$%^&*+=|{}':;', \u3000\\[\\]<>/?~！@#￥%……&*\\-——+|{}【】‘；：”“’。，、？]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(name);
			// The name is rejected if any character in the class appears anywhere in it. The class
			// covers ASCII punctuation, space, the full-width space, hyphen and several full-width
			// marks, but not "." or "_". Example: "cet4_words" passes, while "cet 4" and "cet-4"
			// fail.
			return !m.find();
		}
		return false;
	}

	/**
	 * A dialog with the current name prefilled renames the file inside its own folder. The new
	 * name is not run through isValidFileName.
	 */
	private void renameFile(final File file) {
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		final String name = file.getName();
		final EditText input = new EditText(this);
		input.setText(name);
		input.setTextColor(getResources().getColor(android.R.color.black));
		layout.addView(input);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("文件重命名").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = input.getText().toString();
						// Each listed file comes from a folder listing, so its parent is that
						// folder. The folder is redisplayed after a successful rename.
						String path = file.getParentFile().getPath();
						File newFile = new File(path + "/" + newName);
						// renameTo reports failure as false instead of throwing, and that case
						// only shows a toast.
						boolean ret = file.renameTo(newFile);
						if (ret) {
							Toast.makeText(ExplorerActivity.this, "重命名成功！", Toast.LENGTH_SHORT).show();
							showDirectory(path);
						} else {
							Toast.makeText(ExplorerActivity.this, "重命名失败！", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * A delete is confirmed first. The menu offers it only for regular files, so File.delete never
	 * gets a folder from here.
	 */
	private void confirmDelete(final File file) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("删除文件")
				.setMessage("确定要删除“" + file.getName() + "“吗？").setPositiveButton("确定", new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The parent path is read before deleting so the same folder can be
						// redisplayed afterwards.
						String path = file.getParentFile().getPath();
						boolean ret = file.delete();
						if (ret) {
							Toast.makeText(ExplorerActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
							showDirectory(path);
						} else {
							Toast.makeText(ExplorerActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Returns 0 on success and 1 if parsing fails; the book is created only after a successful
	 * parse.
	 */
	private int importXmlBook(String path, String bookName) {
		// This runs on ImportTask's background thread. Any failure to open or parse the file
		// returns 1 before a book exists.
		int ret = 1;
		File file = new File(path);
		FileInputStream in = null;
		WordXmlHandler handler;
		try {
			in = new FileInputStream(file);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// WordXmlHandler matches tags on localName, which SAX reports only when namespace aware.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			handler = new WordXmlHandler();
			parser.parse(in, handler);
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		} finally {
			closeFile(in);
		}

		// The book is created only if the handler produced a list. An empty list still creates a
		// book, with a count of 0.
		ArrayList<NewWord> items = handler.getItems();
		if (items != null) {
			Book book = BookManager.getInstance(this).addBook(bookName);
			WordDatabase.getInstance(this).insertWords(book.getTableName(), items);
			book.setCount(items.size());
			WordDatabase.getInstance(this).updateBook(book);
			ret = 0;
		}
		return ret;
	}

	/**
	 * -1 非法txt 0 纯文本生词本 1 标记式txt 2 xml式
	 */
	private int detectBookType(String path) {
		// The check is on the end of the whole path string, so it is case-sensitive and ignores
		// the dot.
		if (path.endsWith("xml")) {
			return 2;
		}
		if (path.endsWith("txt")) {
			FileInputStream in = null;
			try {
				String charset = detectEncoding(path);
				File file = new File(path);
				in = new FileInputStream(file);
				BufferedInputStream bin = new BufferedInputStream(in);
				BufferedReader reader = new BufferedReader(new InputStreamReader(bin, charset));
				String lineTxt = null;
				int markedLen = 5;
				boolean sign = false;
				int lineNo = 0;
				// At most the first five lines are examined. A file with fewer lines simply ends
				// the loop early.
				while ((lineTxt = reader.readLine()) != null && lineNo < 5) {
					lineTxt = lineTxt.trim();
					if (lineNo == 0) {
						// Only the first line can mark a plain-text book, and that marker returns
						// 0 at once. importPlainText later skips this first line.
						if (lineTxt.endsWith("#!/book_type_1")) {
							return 0;
						}
					}
					// markedLen holds the index of the last line, among those read, that contains
					// "+". Its starting value of 5 can never be followed within five lines, so no
					// "+" means no match.
					if (lineTxt.contains("+")) {
						markedLen = lineNo;
					}
					if (lineNo == markedLen + 1) {
						if (lineTxt.indexOf("#") == 0 || lineTxt.indexOf("&") == 0) {
							sign = true;
						}
					}
					lineNo++;
				}
				if (sign) {
					return 1;
				} else {
					return -1;
				}
			} catch (Exception e) {
				// A read or charset error falls through to -1, the same result as an unrecognised
				// file.
				e.printStackTrace();
			} finally {
				closeFile(in);
			}
		}
		return -1;
	}

	/**
	 * Closes a book file opened for reading, if it was opened.
	 */
	private static void closeFile(FileInputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * detect the encoding of file
	 */
	private String detectEncoding(String filePath) {
		// Only the first three bytes decide the charset. A file shorter than three bytes leaves
		// the unread slots as zero.
		String charset = "";
		File file = new File(filePath);
		FileInputStream in = null;
		BufferedInputStream bin = null;
		try {
			in = new FileInputStream(file);
			bin = new BufferedInputStream(in);
			bin.mark(4);
			byte[] first3Bytes = new byte[3];
			bin.read(first3Bytes);
			bin.reset();
			// Byte-order marks are checked first, in this order; the first match wins.
			if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte) 0xBF) {
				charset = "utf-8";
			} else if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
				charset = "unicode";
			} else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
				charset = "utf-16be";
			} else if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFF) {
				charset = "utf-16le";
			} else if (isUtf8(first3Bytes)) {
				charset = "utf-8";
			} else {
				charset = "GBK";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return charset;
	}

	/**
	 * detect from the first bytes whether the file is utf8 format
	 */
	private boolean isUtf8(byte[] buffer) throws Exception {
		boolean flag = false;
		// Callers pass exactly three bytes, so this check never throws for them.
		if (buffer.length < 3) {
			throw new NullPointerException();
		}
		// The lead byte's high bits give the expected length. A lead with two following 10xxxxxx
		// bytes, a lead with one, or a plain ASCII byte passes. A bare continuation byte fails.
		// Any other lead, such as 11110xxx, is accepted without checking the bytes after it.
		if ((buffer[0] & 0x80) == 0) {// 单字节
			flag = true;
		} else if ((buffer[0] & 0xF0) == 0xE0) {// 三字节
			if ((buffer[1] & 0xC0) == 0x80 && (buffer[2] & 0xC0) == 0x80) {
				flag = true;
			}
		} else if ((buffer[0] & 0xE0) == 0xC0) {// 双字节
			if ((buffer[1] & 0xC0) == 0x80) {
				flag = true;
			}
		} else if ((buffer[0] & 0xC0) == 0x80) {// 错误
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * The parameter is the book type from detectBookType. Progress values count the words inserted
	 * so far, and the result is 0 for imported or 1 for failed.
	 */
	class ImportTask extends AsyncTask<Integer, Integer, Integer> {
		private String bookPath;
		private String bookName;
		private ProgressDialog progressDialog;

		ImportTask(String bookPath, String bookName) {
			super();
			this.bookPath = bookPath;
			this.bookName = bookName;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ExplorerActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在导入生词本...");
			// Touching outside the spinner does not close it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Shows the running count from publishProgress, which starts at 1 for the first
			// inserted word.
			progressDialog.setMessage("正在导入生词本...\n第" + progress[0] + "个单词");
		}

		protected Integer doInBackground(Integer... params) {
			int ret;
			switch (params[0]) {
				case 0:
					ret = importPlainText(bookPath, bookName);
					break;
				case 1:
					ret = importMarkedText(bookPath, bookName);
					break;
				case 2:
					ret = importXmlBook(bookPath, bookName);
					break;
				default:
					// An unknown type is reported as a failure.
					ret = 1;
					break;
			}
			return ret;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A dialog of a screen destroyed by a rotation went with its window.
			if (!isDestroyed()) progressDialog.dismiss();
			// 0 means imported and 1 means failed; on failure any book created for this name is
			// removed again (an XML import that failed to parse created none).
			switch (result) {
				case 0:
					Toast.makeText(ExplorerActivity.this, "导入成功", Toast.LENGTH_SHORT).show();
					// Listeners on ActivityEventBus receive event 1, with the book name under
					// "TABLE_NAME".
					Intent intent = new Intent();
					intent.putExtra("TABLE_NAME", bookName);
					ActivityEventBus.getInstance().post(1, intent);
					// currentPath is the folder the imported file was tapped in; onCreate reopens it
					// next time.
					prefs.edit().putString("LAST_EXPLORE_PATH", currentPath).commit();
					finish();
					break;
				case 1:
					Toast.makeText(ExplorerActivity.this, "导入失败", Toast.LENGTH_SHORT).show();
					// The failed book is removed only if BookManager still holds one under that
					// name.
					if (BookManager.getInstance(ExplorerActivity.this).hasBook(bookName)) {
						BookManager.getInstance(ExplorerActivity.this).removeBook(bookName);
					}
					break;
				default:
					break;
			}
		}

		private int importPlainText(String path, String bookName) {
			int ret = 1;
			// The book and its table exist before the file is read. If the import fails,
			// onPostExecute removes the book again.
			Book book = BookManager.getInstance(ExplorerActivity.this).addBook(bookName);
			String tabName = book.getTableName();
			SQLiteDatabase db = WordDatabase.getInstance(ExplorerActivity.this).getWritableDb();
			FileInputStream in = null;
			// All inserts share one transaction. An exception ends it without marking success, so
			// no word rows are kept.
			db.beginTransaction();
			try {
				String charset = detectEncoding(path);
				File file = new File(path);
				in = new FileInputStream(file);
				BufferedInputStream bin = new BufferedInputStream(in);
				BufferedReader reader = new BufferedReader(new InputStreamReader(bin, charset));
				String lineTxt = null;
				int lineNo = 0;
				int id = 0;
				// The time is bumped on every line read, including skipped ones, so each inserted
				// row gets a later addTime than the one before.
				long time = System.currentTimeMillis();
				while ((lineTxt = reader.readLine()) != null) {
					lineNo++;
					time++;
					lineTxt = lineTxt.trim();
					if (StringUtils.isEmpty(lineTxt) || lineNo == 1) {
						continue;
					}
					// String.split drops trailing empty parts: "apple$$" gives one part,
					// "apple$$n. fruit" gives two, and "apple$$$$ps" gives three with an empty
					// explanation. Lines with four or more parts are skipped.
					String[] wordTuple = lineTxt.split("\\$\\$");
					if (wordTuple.length == 1) {
						String word = wordTuple[0].trim();
						if (!TextUtils.isEmpty(word)) {
							// For a single word, a dictionary hit supplies the keyword,
							// explanation and ps. A miss stores the word with empty fields.
							DictWord dw = WordDatabase.getInstance(ExplorerActivity.this).findDictWord(word);
							if (dw != null) {
								NewWord nw = new NewWord();
								nw.setKeyword(dw.getKeyword());
								nw.setExplanation(dw.getExplanation());
								nw.setPs(dw.getPs());
								// order takes id before the increment, so orders are 0-based,
								// while the published count is 1-based.
								nw.setOrder(id);
								nw.setAddTime(time);
								db.insert(tabName, null, WordDatabase.getInstance(ExplorerActivity
										.this).toWordValues(nw));
								publishProgress(++id);
							} else {
								NewWord nw = new NewWord();
								nw.setKeyword(word);
								nw.setExplanation("");
								nw.setPs("");
								nw.setOrder(id);
								nw.setAddTime(time);
								db.insert(tabName, null, WordDatabase.getInstance(ExplorerActivity
										.this).toWordValues(nw));
								publishProgress(++id);
							}
						}
					} else if (wordTuple.length == 2) {
						String word = wordTuple[0].trim();
						String explanation = wordTuple[1].trim();
						if (!TextUtils.isEmpty(word)) {
							// With two parts, the dictionary supplies the ps, and the explanation
							// only when the file's own explanation is empty.
							DictWord dw = WordDatabase.getInstance(ExplorerActivity.this).findDictWord(word);
							if (dw != null) {
								NewWord nw = new NewWord();
								nw.setKeyword(word);
								if (TextUtils.isEmpty(explanation)) {
									explanation = dw.getExplanation();
								}
								nw.setExplanation(explanation);
								nw.setPs(dw.getPs());
								nw.setOrder(id);
								nw.setAddTime(time);
								db.insert(tabName, null, WordDatabase.getInstance(ExplorerActivity
										.this).toWordValues(nw));
								publishProgress(++id);
							} else {
								NewWord nw = new NewWord();
								nw.setKeyword(word);
								nw.setExplanation(explanation);
								nw.setPs("");
								nw.setOrder(id);
								nw.setAddTime(time);
								db.insert(tabName, null, WordDatabase.getInstance(ExplorerActivity
										.this).toWordValues(nw));
								publishProgress(++id);
							}
						}
					} else if (wordTuple.length == 3) {
						String word = wordTuple[0].trim();
						String explanation = wordTuple[1].trim();
						String ps = wordTuple[2].trim();
						if (!TextUtils.isEmpty(word)) {
							NewWord nw = new NewWord();
							nw.setKeyword(word);
							nw.setExplanation(explanation);
							nw.setPs(ps);
							nw.setOrder(id);
							nw.setAddTime(time);
							db.insert(tabName, null, WordDatabase.getInstance(ExplorerActivity
									.this).toWordValues(nw));
							publishProgress(++id);
						}
					}
				}

				// The transaction is committed and the database closed before the count is saved.
				// The count is id, the number of rows inserted.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				book.setCount(id);
				WordDatabase.getInstance(ExplorerActivity.this).updateBook(book);

				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				// Ending without setTransactionSuccessful rolls back every insert made so far.
				db.endTransaction();
				return ret;
			} finally {
				closeFile(in);
			}
			return ret;
		}

		private int importMarkedText(String path, String bookName) {
			int ret = 1;
			// As with plain text, the book exists before parsing, and a failure leaves its removal
			// to onPostExecute.
			Book book = BookManager.getInstance(ExplorerActivity.this).addBook(bookName);
			String tabName = book.getTableName();
			SQLiteDatabase db = WordDatabase.getInstance(ExplorerActivity.this).getWritableDb();
			FileInputStream in = null;
			db.beginTransaction();
			try {
				String charset = detectEncoding(path);
				File file = new File(path);
				in = new FileInputStream(file);
				BufferedInputStream bin = new BufferedInputStream(in);
				BufferedReader reader = new BufferedReader(new InputStreamReader(bin, charset));
				String lineTxt = null;
				int i = 0;
				long time = System.currentTimeMillis();
				String ps = null;
				boolean flag = false;
				String expl = null;
				String word = null;
				while ((lineTxt = reader.readLine()) != null) {
					// Lines are typed by their first character: "+" starts a word, "&" sets its
					// ps, "#" adds an explanation line, "@" sets the add time, "$" closes the
					// entry. The explanation and ps are cleared after "$", so an entry without an
					// "&" line has no ps.
					int plusIndex = lineTxt.indexOf("+");
					int andIndex = lineTxt.indexOf("&");
					int signIndex = lineTxt.indexOf("#");
					int atIndex = lineTxt.indexOf("@");
					int dollarIndex = lineTxt.indexOf("$");
					// The first character alone decides a line's role. Lines starting with
					// anything else, including blank lines, are ignored.
					if (plusIndex == 0) {
						word = lineTxt.substring(plusIndex + 1).trim();
						flag = false;
					} else if (andIndex == 0) {
						ps = lineTxt.substring(andIndex + 1).trim();
					} else if (signIndex == 0) {
						String explaStr = lineTxt.substring(signIndex + 1).trim();
						// Several "#" lines are joined with newlines: "#a" then "#b" give the
						// explanation "a\nb".
						if (expl == null) {
							expl = explaStr;
						} else {
							expl += "\n" + explaStr;
						}
					} else if (atIndex == 0) {
						// A value that is not a number throws, which rolls back the whole import
						// and returns 1.
						time = Long.valueOf(lineTxt.substring(atIndex + 1).trim());
					} else if (dollarIndex == 0) {
						// 要保证只有第一个$会创建单词
						if (flag == false) {
							// Example: "+apple", "&ps", "#n. fruit", "$" insert one row with order
							// 0 and the current time. The time then goes up by one, so the next
							// entry without an "@" line sorts after it.
							NewWord nw = new NewWord();
							nw.setKeyword(word);
							nw.setExplanation(expl);
							nw.setPs(ps);
							nw.setOrder(i);
							nw.setAddTime(time);
							time++;
							db.insert(tabName, null, WordDatabase.getInstance(ExplorerActivity
									.this).toWordValues(nw));
							publishProgress(++i);
							// The flag is cleared by each "+" and set after the first "$". Extra
							// "$" lines before the next "+" insert nothing but still clear the
							// explanation and ps.
							flag = true;
						}
						expl = null;
						ps = null;
					}
				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				// i counts the rows inserted, one per word closed by "$".
				book.setCount(i);
				WordDatabase.getInstance(ExplorerActivity.this).updateBook(book);

				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				db.endTransaction();
				return ret;
			} finally {
				closeFile(in);
			}
			return ret;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back climbs one folder per press and consumes the key. Only at rootPath does it
				// fall through to the default Back handling.
				if (!currentPath.equals(rootPath)) {
					goToParent();
				} else {
					return super.onKeyDown(keyCode, event);
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
