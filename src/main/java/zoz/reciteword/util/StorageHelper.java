/*
 * Manages the app's folder tree on external storage and the file work around it: creating the
 * folders, finding a word's pronunciation in per-letter zip archives and copying it to the cache,
 * locating an .mdx dictionary, reading asset text, and unpacking a bundled database zip. It also
 * exports a word book's rows as text or HTML. Both exports build a query from a familiarity filter
 * and a sort code, then append rows in batches of 1000 through appendToFile to one timestamped
 * file in exportDir. The two voice lookups share the same archive and entry search order.
 */
package zoz.reciteword.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import zoz.reciteword.common.MyApplication;
import zoz.reciteword.model.BookDbHelper;
import zoz.reciteword.model.BookManager;

public class StorageHelper {
	/**
	 * Each path ends with a slash, so callers append file names directly; the values are fixed
	 * once, when the class loads.
	 */
	public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReciteWord/";
	public static final String recordVoiceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReciteWord/RecordVoice/";
	public static final String realVoiceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReciteWord/RealVoice/";
	public static final String starDictDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReciteWord/LocalDict/StarDict/";
	public static final String mdictDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReciteWord/LocalDict/Mdict/";
	public static final String exportDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReciteWord/ExportBook/";
	public static final String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReciteWord/Backup/";

  /**
   * mkdirs also creates missing parents, so the order of these blocks doesn't matter; its results
   * are ignored, so a failure shows up only when a file is later written there.
   */
  public static void ensureDirectories() {
    File rootDirFile = new File(StorageHelper.rootDir);
    if(!rootDirFile.exists()){
      rootDirFile.mkdirs();
    }
    File recordVoiceDirFile = new File(StorageHelper.recordVoiceDir);
    if(!recordVoiceDirFile.exists()){
      recordVoiceDirFile.mkdirs();
    }
    File realVoiceDirFile = new File(StorageHelper.realVoiceDir);
    if(!realVoiceDirFile.exists()){
      realVoiceDirFile.mkdirs();
    }
    File starDictDirFile = new File(StorageHelper.starDictDir);
    if(!starDictDirFile.exists()){
      starDictDirFile.mkdirs();
    }
    File mdictDirFile = new File(StorageHelper.mdictDir);
    if(!mdictDirFile.exists()){
      mdictDirFile.mkdirs();
    }
    File exportDirFile = new File(StorageHelper.exportDir);
    if(!exportDirFile.exists()){
      exportDirFile.mkdirs();
    }
    File backupDirFile = new File(StorageHelper.backupDir);
    if(!backupDirFile.exists()){
      backupDirFile.mkdirs();
    }
  }  
  /**
   * True only in the MEDIA_MOUNTED state; a read-only mount reports a different state and counts
   * as not mounted.
   */
  public static  boolean isStorageMounted() {
    if (Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED)) {
      return true;
    } else {
      return false;
    }
  }
  
  //play real voice
  public static boolean playRealVoice(Context context, String word) {
    // An empty word is rejected here because charAt(0) below needs at least one character.
    if (context == null || StringUtils.isEmpty(word)) {
      return false;
    }
    boolean exist = false;

    if(isStorageMounted()){
      // The archive is chosen by the word's first letter in upper case: for "apple" the code looks
      // for A.dat in realVoiceDir, then for A.zip.
      char firstLetter = Character.toUpperCase(word.charAt(0));
      String dat = StorageHelper.realVoiceDir + firstLetter + ".dat";
      File f = new File(dat);
      if (!f.exists()) {
        dat = StorageHelper.realVoiceDir + firstLetter + ".zip";
        f = new File(dat);
      }

      if (f.exists()) {
        // Entries are tried in this order: A/apple.mp3, A/apple.wav, a/apple.mp3, a/apple.wav, and
        // the first match wins; the word itself keeps its case.
        String relativePath = firstLetter + "/" + word + ".mp3";
        ZipFile zFile;
        try {
          zFile = new ZipFile(f);
          ZipEntry zipEntry = zFile.getEntry(relativePath);

          if (zipEntry == null) {
            //try another path
            relativePath = firstLetter + "/" + word + ".wav";
            zipEntry = zFile.getEntry(relativePath);
          }
          if (zipEntry == null) {
            //try another path
            relativePath = Character.toLowerCase(firstLetter) + "/" + word + ".mp3";
            zipEntry = zFile.getEntry(relativePath);
          }

          if (zipEntry == null) {
            //try another path
            relativePath = Character.toLowerCase(firstLetter) + "/" + word + ".wav";
            zipEntry = zFile.getEntry(relativePath);
          }
          if (zipEntry != null) {
            InputStream inputStream = zFile.getInputStream(zipEntry);
            // SoundPlayer needs a file path, not a stream, so the entry is first copied to the
            // cache as <word>.dat.
            SoundPlayer.play(StorageHelper.writeStreamToFile(inputStream, context.getCacheDir(), word)); 
            exist = true;         
          }
          // Closing the archive also closes the entry stream.
          zFile.close();
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
    }
    // False when storage is not mounted, when neither archive exists, or when no entry name
    // matches.
    return exist;
  }   
  
  //extract real voice
  public static File extractRealVoice(Context context, String word) {
    // Uses the same lookup as playRealVoice but returns the cached copy instead of playing it; the
    // result is null for an empty word, a missing archive or entry, or a read error.
    if (context == null || StringUtils.isEmpty(word)) {
      return null;
    }
    File realVoiceFile = null;
    
    if(isStorageMounted()){
      char firstLetter = Character.toUpperCase(word.charAt(0));
      String dat = StorageHelper.realVoiceDir + firstLetter + ".dat";
      File f = new File(dat);
      if (!f.exists()) {
        dat = StorageHelper.realVoiceDir + firstLetter + ".zip";
        f = new File(dat);
      }

      if (f.exists()) {
        String relativePath = firstLetter + "/" + word + ".mp3";
        ZipFile zFile;
        try {
          zFile = new ZipFile(f);
          ZipEntry zipEntry = zFile.getEntry(relativePath);

          if (zipEntry == null) {
            //try another path
            relativePath = firstLetter + "/" + word + ".wav";
            zipEntry = zFile.getEntry(relativePath);
          }
          if (zipEntry == null) {
            //try another path
            relativePath = Character.toLowerCase(firstLetter) + "/" + word + ".mp3";
            zipEntry = zFile.getEntry(relativePath);
          }

          if (zipEntry == null) {
            //try another path
            relativePath = Character.toLowerCase(firstLetter) + "/" + word + ".wav";
            zipEntry = zFile.getEntry(relativePath);
          }
          if (zipEntry != null) {
            InputStream inputStream = zFile.getInputStream(zipEntry);
            realVoiceFile = StorageHelper.writeStreamToFile(inputStream, context.getCacheDir(), word); 
          }
          zFile.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return realVoiceFile;
  }  
  /**
   * Appends .dat to the name, so "apple" maps to apple.dat; each later lookup of the same word
   * overwrites that one file.
   */
  public static File getDatCacheFile(File path, String name){
    name = name + ".dat";
    File f = new File(path, name);
    return f;
  }

  /**
   * Copies the stream in 16 KB chunks until read returns -1, and returns null on any exception;
   * the input stream is left open for the caller, who closes it through its ZipFile.
   */
  public static File writeStreamToFile(InputStream inputStream, File cachePath, String name) {
    try {
        File f = getDatCacheFile(cachePath, name);
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        byte buf[] = new byte[16384];
        int len;
        while((len = inputStream.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        out.close();
        return f;
    } catch(Exception e) {
      Log.e("FileUtils", e.toString());
      e.printStackTrace();
    }
    return null;
  }    
  /**
   * Returns the first regular .mdx file that listFiles reports, in no guaranteed order. The result
   * is an empty string when there is none or when the folder can't be listed, because listFiles
   * returns null then.
   */
  public static String findMdxFile() {
    File parentDir = new File(mdictDir);
    File[] mdxFiles = parentDir.listFiles(new FileFilter(){
        @Override
        public boolean accept(File pathname) {
            //只保留.mdx文件
            return pathname.isFile() 
                    && pathname.getName().endsWith(".mdx");
        }
    });
    if (mdxFiles != null && mdxFiles.length >= 1) {
        return mdxFiles[0].getAbsolutePath();
    }

    return "";
  }
  /**
   * Reads the asset into one buffer sized by available(), then decodes it as UTF-8 through
   * TextCodec; any failure yields an empty string.
   */
  public static String readAssetText(Context context, String assetsFile) {
    String result = "";
    try {
        InputStream is = context.getResources().getAssets().open(assetsFile);
        int size = is.available();
        // 读取输入流中的所有字节  
        byte[] buffer = new byte[size];  
        is.read(buffer);  
        is.close();  
        result = TextCodec.decode(buffer, "UTF-8");  
    } catch (Exception e) {  
        e.printStackTrace();  
    } 
    return result;
  }  
	
  //解压assets中的数据库文件
  public static void extractDatabaseZip(Context context, String assetFilePath){
    // Each zip entry is written to the app's database path under its entry name, replacing any
    // file already there; errors are only printed, so a failure can leave some entries unpacked.
    try {
      //获取assets目录下的zip输入流
      InputStream inputStream = context.getAssets().open(assetFilePath);

      ZipInputStream zipInputStream = new ZipInputStream(inputStream);
      ZipEntry zipEntry;
      String entryName = "";
      //字节数为2K
      int bufferSize = 1024 * 2;
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        entryName = zipEntry.getName();
        // Each entry gets a 2 KB buffer, which also sets the size of the buffered writer.
        byte[] buffer = new byte[bufferSize];
        String localFileName = context.getDatabasePath(entryName).getPath();
        FileOutputStream localFileOutputStream = new FileOutputStream(localFileName);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(localFileOutputStream, buffer.length);
        int readLen = 0;
        while ((readLen = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
          bufferedOutputStream.write(buffer, 0, readLen);
        }
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
      }
      inputStream.close();
    }catch (IOException e) {
      e.printStackTrace();
    }
  }

  //导出生词本为txt
  public static int exportTxt(Context context, String book, int state, int order) {
    // Returns 2 when the query finds no rows, 1 when the last append succeeded, 0 when storage is
    // unmounted and -1 on a write error. The name carries the time to the second, so each call
    // starts a new file.
    String fileName = book + "_export_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                    + ".txt"; 

    BookDbHelper bookDbHelper = new BookDbHelper(context);
    String tableName = BookManager.getInstance(context).getTableNameByBook(book);
    SQLiteDatabase db = bookDbHelper.getReadableDatabase();
    String sql = "";
    // state 0 keeps words not yet marked familiar (familiar 0 or NULL), state 1 keeps familiar
    // ones, and any other value exports all rows.
    switch(state){
      case 0:
        sql = "select * from " + tableName + " where familiar=0 or familiar is NULL ";
        break;
      case 1:
        sql = "select * from " + tableName + " where familiar=1 ";
        break;
      default:
        sql = "select * from " + tableName;
        break;
    }
    
    // order 1 sorts by seq, while 2 and 3 sort keyword case-insensitively ascending and
    // descending; any other value keeps the database's own order.
    switch(order){
      case 1:
        sql = sql + " order by seq asc";
        break;
      case 2:
        sql = sql + " order by keyword COLLATE NOCASE ASC";
        break;
      case 3:
        sql = sql + " order by keyword COLLATE NOCASE DESC ";
        break;
      default:
        break;
    }

    Cursor cursor = db.rawQuery(sql, null);

    int ret = -1;
    String allText = "";
    int count = 0;
    if (cursor.moveToFirst()) {
      do {
        String word = cursor.getString(cursor.getColumnIndex("keyword"));
        String ps = cursor.getString(cursor.getColumnIndex("ps"));
        // ps is nullable; a missing one is written empty, not as the text "null".
        if (ps == null) {
          ps = "";
        }
        String explanation = cursor.getString(cursor.getColumnIndex("explanation"));

        // Every line after the first gets a leading #, and the record adds one to the first line,
        // so "n. fruit\nv. eat" is written as "#n. fruit\n#v. eat".
        if (explanation.contains("\n")) {
            String nowExplanation = "";
            String[] explanationLines = explanation.split("\n");
            for (int i = 0; i < explanationLines.length; i++) {
                if (i == 0) {
                    nowExplanation = explanationLines[i];
                } else {
                    nowExplanation = nowExplanation + "\n" + "#" + explanationLines[i];
                }
            }
            explanation = nowExplanation;
        }

        // Each record is four CRLF-ended lines: +word, #explanation, &phonetic, and the fixed $1.
        String text = "+" + word + "\r\n" + "#" + explanation + "\r\n" + "&" + ps + "\r\n" + "$1" + "\r\n";
        allText += text;

        count++;
        // Every 1000 rows the batch is appended and cleared, so the string holds at most one batch
        // instead of the whole book; ret keeps the latest append's result.
        if(count == 1000){
          ret = appendToFile(fileName, allText);
          allText = "";
          count = 0;
        }
      } while (cursor.moveToNext());

      cursor.close();
      db.close();
    } else {
      cursor.close();
      db.close();
      // With no rows nothing is written and no file is created.
      return 2;
    }

    //最后一次可能不满1000条，也需要导出
    if(!allText.equals("")){
      ret = appendToFile(fileName, allText);
    }

    return ret;
  }

  //导出生词本为html
  public static int exportHtml(Context context, String book, int state, int order) {
    // Uses the same filter, sort, batching and return codes as exportTxt, but each row becomes an
    // HTML list item.
    String fileName = book + "_export_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                    + ".html"; 

    BookDbHelper bookDbHelper = new BookDbHelper(context);
    String tableName = BookManager.getInstance(context).getTableNameByBook(book);
    SQLiteDatabase db = bookDbHelper.getReadableDatabase();
    String sql = "";
    switch(state){
      case 0:
        sql = "select * from " + tableName + " where familiar=0 or familiar is NULL ";
        break;
      case 1:
        sql = "select * from " + tableName + " where familiar=1 ";
        break;
      default:
        sql = "select * from " + tableName;
        break;
    }
    
    switch(order){
      case 1:
        sql = sql + " order by seq asc";
        break;
      case 2:
        sql = sql + " order by keyword COLLATE NOCASE ASC";
        break;
      case 3:
        sql = sql + " order by keyword COLLATE NOCASE DESC ";
        break;
      default:
        break;
    }

    Cursor cursor = db.rawQuery(sql, null);

    int ret = -1;
    // The head, stylesheet and list opening go into the first batch, so they land at the start of
    // the file.
    String allText = "<html>" + "<head>\n" + htmlStyle() + "\n" + "</head>" + "<div>" + "<ul>\n";
    int count = 0;

    if (cursor.moveToFirst()) {
        do {
          String word = cursor.getString(cursor.getColumnIndex("keyword"));
          String ps = cursor.getString(cursor.getColumnIndex("ps"));
          if (ps == null) {
            ps = "";
          }
          String explanation = cursor.getString(cursor.getColumnIndex("explanation"));

          String text = formatHtmlEntry(word, explanation, ps);
          allText += text;

          count++;
          if(count == 1000){
            ret = appendToFile(fileName, allText);
            allText = "";
            count = 0;
          }
        } while (cursor.moveToNext());

        cursor.close();
        db.close();
    } else {
        cursor.close();
        db.close();
        return 2;
    }
    // The closing tags are added after the loop, so the final append always has text and the file
    // ends with them even when the row count is a multiple of 1000.
    allText = allText + "\n</ul>" + "</div>" + "</html>";

    //最后一次可能不满1000条，也需要导出
    if(!TextUtils.isEmpty(allText)){
      ret = appendToFile(fileName, allText);
    }

    return ret;
  }  

	/**
	 * Builds one list item: the word as a heading, then paragraphs for the phonetic and the
	 * meaning, inserted as given.
	 */
	private static String formatHtmlEntry(String wordInfo, String meaning, String ps) {
		return "<li><h3>" + wordInfo + "</h3>\n" + "<p>" + ps + "</p>\n" + "<p>" + meaning
				+ "</p></li>\n";
	}  
	
	//将text文本追加写到filename文件中
	private static int appendToFile(String filename, String text) {  
		// Returns 1 on success, 0 when storage isn't mounted and -1 on an IO error; append mode
		// lets each batch extend the same file.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			try {
        File dir = new File(exportDir);
        if (!dir.exists()) {
          // mkdir creates only exportDir itself, not its parents, so this works only when rootDir
          // already exists.
          dir.mkdir();
        }
        
				FileOutputStream outputStream = new FileOutputStream(exportDir + filename, true);
				OutputStreamWriter ow;
				ow = new OutputStreamWriter(outputStream, "utf-8");
				ow.write(text);
				ow.flush();
				ow.close();
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    else{
      return 0;
    }
		return -1;
	}  
 
  /**
   * Deletes the app's "dict" database file; returns false when the file is absent or the delete
   * fails.
   */
  public static boolean deleteDictDatabase() {
    File dictDb = MyApplication.getInstance().getDatabasePath("dict");
    if (dictDb.exists()) {
      return dictDb.delete();
    }
    return false;
  }

  /**
   * Inline stylesheet for the HTML export: a 500px list without bullets, bold headings, small
   * serif paragraphs and a grey highlight on hover.
   */
  private static String htmlStyle() {
    String text = "<style type=\"text/css\">" + "* {margin: 0; padding: 0;}" + "\n" + "\n"
                + "div {" + "\n" + "  margin: 20px;" + "\n" + "}" + "\n" + "\n" + "ul {" + "\n" + "  list-style-type: none;"
                + "\n" + "  width: 500px;" + "\n" + "}" + "\n" + "\n" + "h3 {" + "\n"
                + "  font: bold 20px/1.5 Helvetica, Verdana, sans-serif;" + "\n" + "}" + "\n" + "\n" + "li img {" + "\n"
                + "  float: left;" + "\n" + "  margin: 0 15px 0 0;" + "\n" + "}" + "\n" + "\n" + "li p {" + "\n"
                + "  font: 200 12px/1.5 Georgia, Times New Roman, serif;" + "\n" + "}" + "\n" + "\n" + "li {" + "\n"
                + "  padding: 10px;" + "\n" + "  overflow: auto;" + "\n" + "}" + "\n" + "\n" + "li:hover {" + "\n"
                + "  background: #eee;" + "\n" + "  cursor: pointer;" + "\n" + "}"
                + "</style>";
    return text;
  }
}
