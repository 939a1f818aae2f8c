/*
 * Records the user's own pronunciation for each word in one list of the current book. Words come
 * from a range of listCapacity entries picked by unit and list index. Tapping a row's record
 * button opens a dialog that records the microphone to a cache file named after the word. OK moves
 * that file into StorageHelper.recordVoiceDir, while Cancel or dismissing the dialog deletes it.
 * During recording a Handler polls the amplitude every 200 ms to drive the MicView. Unit, list and
 * scroll position are saved per book on pause and restored on create, in the order
 * loadPreferences, loadGroupInfo, loadWords.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.app.permission.PermissionHelper;

import zoz.reciteword.R;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.util.GroupPickDialog;
import zoz.reciteword.util.StorageHelper;
import zoz.reciteword.widget.MicView;

public class SoundActivity extends BaseActivity implements GroupPickDialog.GroupPickListener
{
    private SharedPreferences prefs;
    private String tableName;
    /**
     * Words per list, from a global setting with a default of 20; also the size of the range
     * loadWords queries.
     */
    private int listCapacity;
    private int sequenceMode;
    private GroupInfo groupInfo;
    private int unitIndex;
    private int listIndex;
    /**
     * Index of the first visible row, restored on create and saved on pause.
     */
    private int position;
    private List<NewWord> words;
    private ListView listView;
    private SoundListAdapter adapter;
    /**
     * Replaced by every record dialog; the meter and stopMeter always act on the most recent
     * dialog's view.
     */
    private MicView micView;
    /**
     * Null whenever no take is in progress; created lazily, then released and cleared after each
     * take or after a failed prepare.
     */
    private MediaRecorder recorder;
    private Handler handler = new Handler();
    /**
     * Reposts itself every 200 ms until stopMeter removes it, so exactly one chain runs per take.
     */
    private Runnable amplitudeUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Scale the recorder's amplitude down to the mic view's level range
            double level = recorder.getMaxAmplitude() / 2700.0;
            // Truncates toward zero, e.g. an amplitude of 13500 gives 5.0 and level 5, while
            // anything under 2700 gives 0.
            int progress = (int) level;
            micView.setLevel(progress);
            handler.postDelayed(amplitudeUpdater, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleView = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleView.setText(getString(R.string.remember_sound));

        LinearLayout emptyView = findViewById(R.id.sound_list_empty_layout);
        listView = findViewById(R.id.sound_list_view);
        // When the query returns no words, the empty layout is shown in place of the list.
        listView.setEmptyView(emptyView);

        // Order matters: loadGroupInfo needs tableName and listCapacity, and loadWords needs
        // groupInfo and the validated indexes.
        loadPreferences();
        loadGroupInfo();
        loadWords();
        adapter = new SoundListAdapter(this, words, new RecordClickListener());
        listView.setAdapter(adapter);
        // Scrolls back to the row saved for this book.
        listView.setSelection(position);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventLogger.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventLogger.onPause(this);
        // Saving on pause keeps the place even if the activity is destroyed afterwards.
        savePosition();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.sound_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The result of super is ignored, so every item is reported as handled.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.sound_action_choose_group)
        {
            // The picker calls back into onGroupPicked with the chosen indexes.
            GroupPickDialog.showGroupPicker(this, groupInfo, unitIndex, listIndex, this);
        }

        return true;
    }

    @Override
    public void onGroupPicked(int unitIndex, int listIndex)
    {
        this.unitIndex = unitIndex;
        this.listIndex = listIndex;
        // A different list starts at its top, not at the old scroll position.
        position = 0;

        loadWords();
        // A new adapter is built on the newly loaded list, replacing the one from onCreate.
        adapter = new SoundListAdapter(this, words, new RecordClickListener());
        listView.setAdapter(adapter);
        listView.setSelection(position);
    }

    private void loadPreferences()
    {
        prefs = getSharedPreferences("USER_DATA", MODE_PRIVATE);

        tableName = prefs.getString("TABLE_NAME", "我的生词本");
        // Keys are prefixed with the book name, so each book keeps its own unit, list and row.
        unitIndex = prefs.getInt(tableName + "_prefer_sound_unit", 0);
        listIndex = prefs.getInt(tableName + "_prefer_sound_list", 0);
        position = prefs.getInt(tableName + "_prefer_sound_index", 0);

        // Capacity and order mode are global, not per book.
        listCapacity = prefs.getInt("LIST_CAPACITY", 20);
        sequenceMode = prefs.getInt("SEQUENCE_MODE", 0);
    }

    public void loadGroupInfo ()
    {
        int wordCount = WordUtil.queryAllCount(this, tableName);
        groupInfo = new GroupInfo(wordCount,  listCapacity);

        // If the saved indexes don't fit the book's current size, all three reset to the first row
        // of the first list.
        if (!groupInfo.isValid(unitIndex, listIndex, position))
        {
            unitIndex = 0;
            listIndex = 0;
            position = 0;
        }
    }

    private void loadWords ()
    {
        int start = groupInfo.getStart(unitIndex, listIndex);
        // Last index of the list: a start of 40 with capacity 20 gives 59.
        int end = start + listCapacity -1;
        words = WordUtil.specifyQueryWithSeq(this, tableName, start, end, sequenceMode);
    }

    class RecordClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Without microphone permission the tap only requests it; the user must tap again
            // after granting.
            if (!PermissionHelper.hasMicrophone(SoundActivity.this)) {
            PermissionHelper.request(SoundActivity.this).requestMicrophone();
            return;
            }
            // The row's word travels in the clicked view's tag, and its keyword becomes the
            // recording's file name.
            NewWord word = (NewWord)v.getTag();
            showRecordDialog(word.getKeyword());
        }
    }

    private void showRecordDialog(final String fileName)
    {
        // Each dialog inflates a fresh meter view, which the recorder methods then drive.
        View view = LayoutInflater.from(this).inflate(R.layout.record_layout, null);
        micView = view.findViewById(R.id.mic_level_view);
        new AlertDialog.Builder(this).setTitle(R.string.record_dialog_title).setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        stopRecorder();
                        deleteRecord(SoundActivity.this, fileName);
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                stopRecorder();
                saveRecord(SoundActivity.this, fileName);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Back or a tap outside counts as Cancel, so the recorder never stays running.
                stopRecorder();
                deleteRecord(SoundActivity.this, fileName);
            }
        }).create().show();
        // Recording starts only after the dialog is up, so micView already points at this dialog's
        // meter.
        startRecorder(fileName);
    }

    private void startRecorder(final String fileName)
    {
        // With storage unavailable a toast is shown and nothing records, but the dialog stays
        // open.
        if (!StorageHelper.isStorageMounted())
        {
            Toast.makeText(this, "sd卡暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        if (recorder == null)
        {
            recorder = new MediaRecorder();
        }
        // MediaRecorder needs source and format set before the output file and encoder, and all of
        // them before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        // Takes go to the app's external cache first and move to the voice folder only on OK.
        String path = this.getExternalCacheDir() + File.separator + fileName;
        recorder.setOutputFile(path);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try
        {
            recorder.prepare();
        }
        catch (IOException e)
        {
            Log.e("SoundActivity", "prepare() failed");
            // An unprepared recorder can't start; the dialog's buttons then only close it.
            recorder.release();
            recorder = null;
            return;
        }

        // start is valid only after a successful prepare, which the early return above ensures.
        recorder.start();

        startMeter();
    }

    private void stopRecorder()
    {
        // The null check lets this run after a failed or skipped start without touching a released
        // recorder.
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            }
            catch (RuntimeException e)
            {
                // A take closed before any sound was written, e.g. Cancel tapped at once, fails here.
                Log.e("SoundActivity", "stop() failed");
            }
            // Release runs even when stop threw, so the microphone is freed either way.
            recorder.release();
            recorder = null;
        }

        // The meter is stopped and reset to 0 whether or not a take was running.
        stopMeter();
    }

    private boolean saveRecord(Context context, final String fileName)
    {
        String srcPath = context.getExternalCacheDir() + File.separator + fileName;
        // The directory and name are joined with no separator, so recordVoiceDir must already end
        // with one.
        String desPath = StorageHelper.recordVoiceDir +  fileName;
        File srcFile = new File(srcPath);
        if (srcFile.exists() && srcFile.isFile())
        {
            File desFile = new File(desPath);
            // Moves the take rather than copying it, so the cache file is gone after a successful
            // rename; callers don't use the result.
            return srcFile.renameTo(desFile);
        }
        return false;
    }

    private boolean deleteRecord(Context context, final String fileName)
    {
        String srcPath = context.getExternalCacheDir() + File.separator + fileName;
        File srcFile = new File(srcPath);
        if (srcFile.exists())
        {
            return srcFile.delete();
        }
        // A missing file counts as deleted.
        return true;
    }

    private void startMeter()
    {
        // The first reading comes 200 ms after recording starts.
        handler.postDelayed(amplitudeUpdater, 200);
    }

    private void stopMeter()
    {
        handler.removeCallbacks(amplitudeUpdater);
        micView.setLevel(0);
    }

    private void savePosition()
    {
        // The first visible row is taken as the position to restore.
        position = listView.getFirstVisiblePosition();
        prefs.edit()
                .putInt(tableName + "_prefer_sound_unit", unitIndex)
                .putInt( tableName + "_prefer_sound_list", listIndex)
                .putInt(tableName +"_prefer_sound_index", position)
                .commit();
    }
}
