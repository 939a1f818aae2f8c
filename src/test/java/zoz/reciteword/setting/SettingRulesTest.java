/*
 * Pins down the rules that the settings jobs rest on: text and XML import formats and how failures
 * roll back, TXT and HTML export, the four merge kinds, shuffling, and day and night themes. Two
 * more tests check that tasks still report after the screens rotate and that reading the voice
 * archive leaves no file handle open. Most tests open the screen they need directly with
 * Robolectric.buildActivity, not through the home screen. Background results are usually polled
 * with waitFor. One test instead captures the AsyncTask work with a custom executor and runs it by
 * hand once both screens are recreated.
 */
package zoz.reciteword.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zoz.reciteword.R;
import zoz.reciteword.frame.MainActivity;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.frame.setting.BookMergeActivity;
import zoz.reciteword.frame.setting.ExplorerActivity;
import zoz.reciteword.frame.setting.HelpActivity;
import zoz.reciteword.frame.setting.SettingActivity;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.util.StorageHelper;
import zoz.reciteword.util.UserPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the settings jobs rest on: import formats and failures, export, merge kinds, shuffle, theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest extends SettingTestBase {

    private String importFile(String name, String text) throws Exception {
        // The file is written at the external storage root, which is what the explorer built
        // without an intent is expected to list.
        writeFile(name, text);
        Activity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        ListView files = explorer.findViewById(R.id.itemlist);
        shadowOf(files).populateItems();
        // The toast is reset before the click, so waitFor cannot take an earlier test's toast for
        // this import's result. The book is named after the file without its extension.
        ShadowToast.reset();
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText(name));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void importFormatsAndFailures() throws Exception {
        // After the header line, each line holds a keyword, optionally followed by an explanation
        // and a phonetic, all separated by "$$". column sorts by keyword, so pear comes last.
        assertEquals("导入成功", importFile("plain.txt", "my words #!/book_type_1\npear\nfig$$无花果\nkiwi$$猕猴桃$$ˈkiːwiː\n"));
        assertEquals(Arrays.asList("fig", "kiwi", "pear"), column("plain", "keyword"));
        // What a line leaves out comes from the dictionary.
        assertEquals(Arrays.asList("无花果", "猕猴桃", "梨；梨子；黄梨"), column("plain", "explanation"));
        assertEquals(Arrays.asList("fɪg", "ˈkiːwiː", "pɛr"), column("plain", "ps"));

        // Marked format: "+" starts a word, "&" gives its phonetic and each "#" adds an
        // explanation line. Two "#" lines are joined with "\n".
        assertEquals("导入成功", importFile("marked.txt",
                "+alpha\n&ˈælfə\n#first\n#letter\n$1\n+beta\n#second\n$1\n"));
        assertEquals(Arrays.asList("alpha", "beta"), column("marked", "keyword"));
        assertEquals(Arrays.asList("first\nletter", "second"), column("marked", "explanation"));
        assertEquals("a word without & has no phonetic", Arrays.asList("ˈælfə", null), column("marked", "ps"));

        // Truncated XML fails, and no book named after the file is left behind.
        assertEquals("导入失败", importFile("broken.xml", "<wordbook><item><word>x</word>"));
        assertFalse(BookManager.getInstance(app).hasBook("broken"));

        // A failed text import rolls back and the book goes; the database stays usable.
        assertEquals("导入失败", importFile("badtime.txt", "+gamma\n#g\n@soon\n$1\n"));
        assertFalse(BookManager.getInstance(app).hasBook("badtime"));
        // A later import succeeds, which shows the database still accepts writes after the
        // rollback.
        assertEquals("导入成功", importFile("after.txt", "+delta\n#d\n$1\n"));
        assertEquals(Collections.singletonList("delta"), column("after", "keyword"));
    }

    /** Chooses the book, exports it as TXT, then as HTML; returns the two toasts. */
    private List<String> exportTxtAndHtml(Activity settings, String book) throws Exception {
        // Export runs once per button. Each press shows a confirmation, and the toast is reset
        // first, so the wait only ends on the toast of that export.
        select(settings, R.id.select_spinner, book);
        List<String> toasts = new ArrayList<>();
        for (int id : new int[]{R.id.export, R.id.export_print}) {
            ShadowToast.reset();
            settings.findViewById(id).performClick();
            clickDialogOk();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        return toasts;
    }

    @Test
    public void exportWritesTxtAndHtml() throws Exception {
        makeBook("out", "apple");
        makeBook("none");
        Activity settings = openSettings();
        for (String toast : exportTxtAndHtml(settings, "out")) {
            assertTrue(toast, toast.startsWith("导出成功"));
        }
        String txt = null, html = null;
        // Export files are named from the book, then "_export_", then the extension. The loop
        // keeps the text of the TXT and the HTML file for "out".
        for (File f : new File(StorageHelper.exportDir).listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (f.getName().startsWith("out_export_") && f.getName().endsWith(".txt")) txt = text;
            if (f.getName().startsWith("out_export_") && f.getName().endsWith(".html")) html = text;
        }
        // TXT export writes CRLF lines: "+" keyword, "#" explanation, a bare "&" for the empty
        // phonetic, then "$1".
        assertEquals("+apple\r\n#expl apple\r\n&\r\n$1\r\n", txt);
        assertTrue(html, html.contains("<li><h3>apple</h3>\n<p></p>\n<p>expl apple</p></li>"));

        // An empty book writes no file.
        assertEquals(Arrays.asList("生词本为空,未导出", "生词本为空,未导出"), exportTxtAndHtml(settings, "none"));
        // Both toasts report an empty book, and no file whose name starts with "none_" appears in
        // the export folder.
        assertFalse(Arrays.stream(new File(StorageHelper.exportDir).list()).anyMatch(n -> n.startsWith("none_")));
    }

    @Test
    public void exportShuffleAndImportFinishAfterRotation() throws Exception {
        makeBook("turn", "apple", "pear");
        writeFile("turned.txt", "+delta\n#d\n$1\n");
        List<Runnable> background = new ArrayList<>();
        // The executor only collects the tasks. Export, shuffle and import are therefore all still
        // pending when the two screens are recreated.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        select(settings.get(), R.id.select_spinner, "turn");
        settings.get().findViewById(R.id.export).performClick();
        clickDialogOk();
        settings.get().findViewById(R.id.btn_random_within_table).performClick();
        clickDialogOk();
        ActivityController<ExplorerActivity> explorer = Robolectric.buildActivity(ExplorerActivity.class).setup();
        ListView files = explorer.get().findViewById(R.id.itemlist);
        shadowOf(files).populateItems();
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText("turned.txt"));
        rotate(settings); // the device turns while the three tasks run
        rotate(explorer);
        // Runs the three collected tasks on this thread, then idles, so their results reach the
        // main looper after rotation. Each of the three toasts must still appear.
        for (Runnable work : background) work.run();
        idle();
        assertTrue(ShadowToast.showedToast("导出成功！保存目录" + StorageHelper.exportDir));
        assertTrue(ShadowToast.showedToast("Success！"));
        assertTrue(ShadowToast.showedToast("导入成功"));
    }

    /** Recreates the screen; as on a device, the old one's windows, its progress dialogs too, go with it. */
    private static void rotate(ActivityController<?> screen) {
        // closeAll drops every window tied to the old instance's token, so a progress dialog it
        // opened is gone by the time the held-back tasks finish.
        Activity old = screen.get();
        screen.recreate();
        WindowManagerGlobal.getInstance().closeAll(old.getActivityToken(), null, null);
    }

    @Test
    public void realVoiceLeavesNoArchiveOpen() throws Exception {
        File archive = new File(StorageHelper.realVoiceDir, "A.zip");
        // The archive holds one entry, "A/apple.mp3", with three bytes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("A/apple.mp3"));
            zip.write(new byte[]{1, 2, 3});
        }
        // Registers the cache file apple.dat with ShadowMediaPlayer (duration 100, no preparation
        // delay), so playing it can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getCacheDir(), "apple.dat").getPath()),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        assertTrue(StorageHelper.playRealVoice(app, "apple"));
        assertEquals(0, openHandles(archive));
        // The extracted file holds exactly the three bytes written into the archive. Neither call
        // leaves a descriptor on the archive.
        assertEquals(3, StorageHelper.extractRealVoice(app, "apple").length());
        assertEquals(0, openHandles(archive));
    }

    /** How many of this process's file descriptors point at the file. */
    private static int openHandles(File file) throws Exception {
        // Each entry under /proc/self/fd is a symbolic link to an open file. The count rises when
        // the link resolves to the archive's canonical path; a descriptor closed while listing
        // throws IOException and is skipped.
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) n++;
            } catch (java.io.IOException gone) {
                // closed while listing
            }
        }
        return n;
    }

    @Test
    public void mergeKinds() throws Exception {
        // first = {a, b, c}, second = {b, c, d}. union gives a, b, c, d; common gives b, c; diff
        // gives the words in only one book, a and d; sub gives first minus second, a.
        makeBook("first", "a", "b", "c");
        makeBook("second", "b", "c", "d");
        Activity merge = Robolectric.buildActivity(BookMergeActivity.class).setup().get();
        select(merge, R.id.spinner_book1, "first");
        select(merge, R.id.spinner_book2, "second");
        int[] kinds = {R.id.radio_merge, R.id.radio_same, R.id.radio_diff, R.id.radio_sub};
        String[] names = {"union", "common", "diff", "sub"};
        for (int i = 0; i < kinds.length; i++) {
            ((RadioGroup) merge.findViewById(R.id.radio_group)).check(kinds[i]);
            ((EditText) merge.findViewById(R.id.et_dst_book)).setText(names[i]);
            // The toast is reset each round, so every kind has to report success on its own.
            ShadowToast.reset();
            merge.findViewById(R.id.btn_start).performClick();
            waitFor(() -> "合并成功".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(Arrays.asList("a", "b", "c", "d"), column("union", "keyword"));
        assertEquals(Arrays.asList("b", "c"), column("common", "keyword"));
        assertEquals(Arrays.asList("a", "d"), column("diff", "keyword"));
        assertEquals(Collections.singletonList("a"), column("sub", "keyword"));

        // The name field still holds "sub" from the last round, so this start meets an existing
        // book and reports the duplicate name.
        merge.findViewById(R.id.btn_start).performClick(); // "sub" again
        waitFor(() -> "已存在同名词库".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shuffleRewritesSeq() throws Exception {
        String[] words = new String[30];
        List<String> inOrder = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            // Builds 30 alphabetical names, for example i = 0 gives "waa" and i = 27 gives "wbb".
            // Keyword order then equals insertion order, so before shuffling the seq column reads
            // "0" to "29", as inOrder does.
            words[i] = "w" + (char) ('a' + i / 26) + (char) ('a' + i % 26);
            inOrder.add(String.valueOf(i));
        }
        makeBook("deck", words);
        Activity settings = openSettings();
        select(settings, R.id.select_spinner, "deck");
        settings.findViewById(R.id.btn_random_within_table).performClick();
        clickDialogOk();
        waitFor(() -> "Success！".equals(ShadowToast.getTextOfLatestToast()));
        List<String> seq = column("deck", "seq");
        // The order must change. With 30 words, a shuffle that returns the same order is very
        // unlikely.
        assertNotEquals(inOrder, seq);
        List<Integer> sorted = new ArrayList<>();
        for (String s : seq) sorted.add(Integer.valueOf(s));
        Collections.sort(sorted);
        // After sorting, the values are exactly 0 to 29, so the shuffle only permuted the existing
        // seq values.
        for (int i = 0; i < sorted.size(); i++) assertEquals(i, (int) sorted.get(i));
    }

    @Test
    public void themeSwitchRestartsAndHelpFollows() throws Exception {
        Activity settings = openSettings();
        // One tap turns night mode on, switches the theme resource and restarts at MainActivity in
        // a new task.
        settings.findViewById(R.id.change_theme_btn).performClick();
        assertTrue(UserPrefs.isNightMode());
        assertEquals(R.style.my_theme_night, ThemeManager.getInstance(app).getThemeResId());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        WebView web = Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(R.id.help_web);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The help page, opened afterwards, carries the night CSS colours.
        assertTrue(page, page.contains("body{color:#aaaaaa;background-color:#444444;"));
    }

    @Test
    public void nightModeDarkensTheScreensAndDayComesBack() {
        // The first settings screen is left behind after the restart, so each check opens a fresh
        // one.
        openSettings().findViewById(R.id.change_theme_btn).performClick();
        // After the restart the user is back at home and opens the settings again.
        Activity night = openSettings();
        // Night: dark page, light text, toolbar 0xff333333. Day: light page, dark text, toolbar
        // 0xff3f7fbf.
        assertEquals(Arrays.asList(true, false, 0xff333333), look(night));
        night.findViewById(R.id.change_theme_btn).performClick();
        assertEquals(Arrays.asList(false, true, 0xff3f7fbf), look(openSettings()));
    }

    /** Whether the page is dark, whether its text is dark, and the toolbar's colour. */
    private static List<Object> look(Activity a) {
        // A luminance below 0.5 counts as dark. Both backgrounds are cast to ColorDrawable, so any
        // other kind of drawable makes the cast throw.
        return Arrays.asList(
                Color.luminance(((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor()) < 0.5,
                Color.luminance(((TextView) a.findViewById(R.id.help)).getCurrentTextColor()) < 0.5,
                ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor());
    }
}
