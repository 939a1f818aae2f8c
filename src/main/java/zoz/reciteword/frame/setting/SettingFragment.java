/*
 * Settings screen hosted by SettingActivity. It fills three spinners (current table, list
 * capacity, sequence mode) and wires text buttons to dialogs, other activities or background
 * tasks. The spinners read and write the "USER_DATA" shared preferences. onResume reloads the
 * table names from BookManager and restores each spinner from those prefs, while the selection
 * listeners write back only values that differ from the stored ones. An event-bus listener keeps
 * the table list in step with tables added or deleted elsewhere. Shuffling and export run in
 * AsyncTasks that read spinner state on the UI thread before working in the background.
 */
package zoz.reciteword.frame.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import com.app.permission.PermissionHelper;
import zoz.reciteword.R;
import zoz.reciteword.frame.ActivityEventBus;
import zoz.reciteword.frame.ActivityEventBus.TableChangeListener;
import zoz.reciteword.frame.MainActivity;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.util.StorageHelper;
import zoz.reciteword.util.UserPrefs;

public class SettingFragment extends Fragment implements OnClickListener {

    /**
     * A mode is stored in prefs as its index in this array (0 to 3), so reordering it would change
     * the meaning of values already saved.
     */
    private static final String[] SEQUENCE_MODE_NAMES;
    /**
     * Unlike the mode, the chosen value itself (e.g. 50) is stored, not its index, so
     * restoreSelections has to search this array to find the position.
     */
    private static final Integer[] LIST_CAPACITIES;
    /**
     * The table spinner's adapter wraps this same list, so loadTables and the table-change
     * listener edit it in place and then notify or rebuild the adapter.
     */
    public List<String> tableNames = new ArrayList<>();
    private TextView addTextView;
    private TextView aboutTextView;
    private TextView clearHistoryTextView;
    private TextView tablesTextView;
    private TextView helpTextView;
    private TextView themeTextView;
    private TextView randomWithinTableTextView;
    private TextView realVoiceTextView;
    private TextView offlineDictTextView;
    private TextView exportTextView;
    private TextView exportPrintTextView;
    private Spinner tableSpinner;
    private Spinner capacitySpinner;
    private Spinner modeSpinner;
    private ArrayAdapter<String> tableAdapter;
    private SharedPreferences prefs;
    private SettingActivity settingActivity;
    /**
     * Position in tableNames of the table saved under "TABLE_NAME". loadTables sets it and
     * restoreSelections uses it; it is 0 when no table has the saved name.
     */
    private int currentTableIndex;
    /**
     * Event type 1 appends the new table name carried in the intent. Type 2 rebuilds the whole
     * list, but only when the "tableDelted" extra is true. Other types are ignored.
     */
    private TableChangeListener tableChangeListener = new TableChangeListener() {
        @Override
        public void onTableChanged(int type, Intent extras) {
            if (type == 1) {
                String tableName = extras.getStringExtra("TABLE_NAME");
                // Only the list grows here; currentTableIndex keeps its old value.
                tableNames.add(tableName);
                tableAdapter.notifyDataSetChanged();
            } else if (type == 2) {
                boolean tableDelted = extras.getBooleanExtra("tableDelted", false);
                if (tableDelted) {
                    // loadTables clears tableNames and refills it from BookManager, so the deleted
                    // table drops out before a fresh adapter is attached.
                    loadTables();
                    tableAdapter = new ArrayAdapter<>(settingActivity, R.layout.spinnerlayout, tableNames);
                    tableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    tableSpinner.setAdapter(tableAdapter);
                    // When the spinner reports this selection, its listener stores the first
                    // table's name as "TABLE_NAME" if it differs from the saved one.
                    tableSpinner.setSelection(0);
                }
            }
        }
    };
    private OnClickListener randomClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showRandomDialog();
        }
    };
    private OnClickListener realVoiceClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showRealVoiceHelp();
        }
    };
    private OnClickListener importClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without storage permission the listener only requests it and returns, so the user
            // has to tap again once permission is granted.
            if (!PermissionHelper.hasStorage(getActivity())) {
                PermissionHelper.request(getActivity()).requestStorage();
                return;
            }
            // The explorer opens only when StorageHelper reports mounted storage; otherwise a
            // short toast is shown.
            if (StorageHelper.isStorageMounted()) {
                Intent intent = new Intent();
                intent.setClass(settingActivity, ExplorerActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.sd_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    private OnClickListener clearHistoryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showClearHistoryDialog();
        }
    };
    private OnClickListener aboutClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showAboutDialog();
        }
    };
    private OnClickListener helpClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }
    };
    private OnClickListener bookManageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), BookManageActivity.class);
            startActivity(intent);
        }
    };
    private OnClickListener themeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!UserPrefs.isNightMode()) {//夜间模式
                // The ThemeManager theme and the stored night-mode flag switch together, because
                // bindViews picks the button label from that flag after the restart.
                ThemeManager.getInstance(getActivity()).setTheme(R.style.my_theme_night);
                themeTextView.setText("白天模式");
                UserPrefs.setNightMode(true);
            } else {//日间模式
                ThemeManager.getInstance(getActivity()).setTheme(R.style.my_theme_day);
                themeTextView.setText("夜晚模式");
                UserPrefs.setNightMode(false);
            }
            // 重启应用
            Intent intent = new Intent();
            intent.setClass(settingActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingActivity.startActivity(intent);
            // This must stay the last step, since nothing after killProcess runs. The night-mode
            // flag and button text are already set above, so the relaunched MainActivity starts
            // the app with the new theme.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
    private OnClickListener exportClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same order as the import listener: the permission check comes first, then the
            // mounted-storage check.
            if (!PermissionHelper.hasStorage(getActivity())) {
                PermissionHelper.request(getActivity()).requestStorage();
                return;
            }
            if (StorageHelper.isStorageMounted()) {
                // This path leads to a text export; the print path below leads to an HTML export
                // through ExportTask's second parameter.
                showExportDialog();
            } else {
                Toast.makeText(getActivity(), getString(R.string.sd_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    private OnClickListener exportPrintClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!PermissionHelper.hasStorage(getActivity())) {
                PermissionHelper.request(getActivity()).requestStorage();
                return;
            }
            if (StorageHelper.isStorageMounted()) {
                showExportPrintDialog();
            } else {
                Toast.makeText(getActivity(), getString(R.string.sd_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };


    static {
        SEQUENCE_MODE_NAMES = new String[]{"导入顺序", "随机排列", "字母升序排列", "字母降序排列"};
        LIST_CAPACITIES = new Integer[]{10, 15, 20, 25, 30, 50, 100, 150, 200, 500, 1000, 2000, 5000,
                10000};
    }

    /**
     * The host activity must be a SettingActivity, or the cast throws ClassCastException. The
     * table listener is registered here and unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingActivity = (SettingActivity) getActivity();
        prefs = settingActivity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        ActivityEventBus.getInstance().register(tableChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned inside a wrapper carrying ThemeManager's current theme, so the
        // views in this layout are styled by that theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), ThemeManager.getInstance(getActivity()).getThemeResId());
        LayoutInflater localInflater = inflater.cloneInContext(ctw);
        View view = localInflater.inflate(R.layout.setting_main_fragment,
                container, false);

        bindViews(view);
        bindListeners();
        // The adapter wraps tableNames itself, and onResume fills that list through loadTables.
        tableAdapter = new ArrayAdapter<>(settingActivity, R.layout.spinnerlayout, tableNames);
        tableAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        tableSpinner.setAdapter(tableAdapter);

        //单词表最大容量,滑动列表
        ArrayAdapter<Integer> defaultNumberAdapter =
                new ArrayAdapter<>(settingActivity, R.layout.spinnerlayout, LIST_CAPACITIES);
        defaultNumberAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        capacitySpinner.setAdapter(defaultNumberAdapter);

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(settingActivity, R.layout.spinnerlayout, SEQUENCE_MODE_NAMES);
        modeAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        modeSpinner.setAdapter(modeAdapter);

        // The picked table is written only when it differs from the stored one, so a
        // restoreSelections that reselects the saved index causes no extra commit. The default
        // string matches the fallback used throughout this class.
        tableSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                String prevTable = prefs.getString("TABLE_NAME", "我的生词本");
                String curTable = tableNames.get(position);
                if (!prevTable.equals(curTable)) {
                    prefs.edit().putString("TABLE_NAME", curTable).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        capacitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Compares the stored capacity (default 20) with the value at the picked position;
                // for example, picking position 5 stores 50.
                int prevChoice = prefs.getInt("LIST_CAPACITY", 20);
                if (prevChoice != LIST_CAPACITIES[position]) {
                    prefs.edit().putInt("LIST_CAPACITY", LIST_CAPACITIES[position]).commit();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        modeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // A changed mode first clears the saved positions of the current table and then
                // stores the new index. Restoring the stored mode never enters this branch, so
                // saved positions survive an ordinary onResume.
                int prevMode = prefs.getInt("SEQUENCE_MODE", 0);
                if (prevMode != position) {
                    String table = prefs.getString("TABLE_NAME", "我的生词本");
                    clearTablePositions(table);
                    prefs.edit().putInt("SEQUENCE_MODE", position).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * The order matters: loadTables refills the list and sets currentTableIndex before the adapter
     * is notified and restoreSelections uses that index. Running this on every resume picks up
     * tables changed while other screens were open.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadTables();
        tableAdapter.notifyDataSetChanged();
        restoreSelections();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityEventBus.getInstance().unregister();
    }

    /**
     * Clears the saved positions of the given table through UserPrefs.
     */
    private void clearTablePositions(String table) {
        UserPrefs.clearBookPositions(settingActivity, table);
    }

    /**
     * Looks up every view that bindListeners and restoreSelections use, so it has to run before
     * them. The theme label names the mode a tap switches to, chosen from the stored night-mode
     * flag. The merge entry is the only view routed to this fragment's own onClick.
     */
    private void bindViews(View view) {
        addTextView = view.findViewById(R.id.add_txt);
        aboutTextView = view.findViewById(R.id.about);
        helpTextView = view.findViewById(R.id.help);
        themeTextView = view.findViewById(R.id.change_theme_btn);
        if (UserPrefs.isNightMode()) {
            themeTextView.setText("白天模式");
        } else {
            themeTextView.setText("夜晚模式");
        }

        exportTextView = view.findViewById(R.id.export);
        exportPrintTextView = view.findViewById(R.id.export_print);

        clearHistoryTextView = view.findViewById(R.id.clear_history);
        tablesTextView = view.findViewById(R.id.tables);
        tableSpinner = view.findViewById(R.id.select_spinner);
        capacitySpinner = view.findViewById(R.id.select_number);
        modeSpinner = view.findViewById(R.id.select_mode);
        randomWithinTableTextView = view.findViewById(R.id.btn_random_within_table);
        realVoiceTextView = view.findViewById(R.id.real_voice);
        offlineDictTextView = view.findViewById(R.id.setting_offline_dict);

        view.findViewById(R.id.merge_book).setOnClickListener(this);
    }

    /**
     * Each text button gets its matching listener field, except the offline-dictionary entry,
     * which gets an inline listener.
     */
    private void bindListeners() {
        addTextView.setOnClickListener(importClickListener);
        aboutTextView.setOnClickListener(aboutClickListener);
        clearHistoryTextView.setOnClickListener(clearHistoryClickListener);
        tablesTextView.setOnClickListener(bookManageClickListener);
        helpTextView.setOnClickListener(helpClickListener);
        themeTextView.setOnClickListener(themeClickListener);
        exportTextView.setOnClickListener(exportClickListener);
        exportPrintTextView.setOnClickListener(exportPrintClickListener);
        randomWithinTableTextView.setOnClickListener(randomClickListener);
        realVoiceTextView.setOnClickListener(realVoiceClickListener);
        offlineDictTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showOfflineDictHelp();
            }
        });
    }

    /**
     * Shuffling starts only after the user confirms; cancel just closes the dialog.
     */
    private void showRandomDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.random_all)
                .setMessage(R.string.confirm_random)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        new RandomTask().execute();
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    private void showAboutDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_msg)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    private void showRealVoiceHelp() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.real_voice)
                .setMessage(R.string.real_voice_help)
                .setPositiveButton(android.R.string.ok, null).create().show();

    }

    /**
     * The checked radio button is read only when OK is pressed, so whatever choice the dialog
     * shows at that moment is used.
     */
    private void showExportDialog() {
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_content_export, null);
        final RadioGroup exportTypeGroup = dialogContent.findViewById(R.id.export_type);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.setting_export_title)
                .setView(dialogContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int radioValue = 0;
                        // export_type_all maps to -1 and export_type_crossed to 1; any other id,
                        // including no checked button, leaves 0.
                        switch (exportTypeGroup.getCheckedRadioButtonId()) {
                            case R.id.export_type_all:
                                radioValue = -1;//全部导出
                                break;

                            case R.id.export_type_crossed:
                                radioValue = 1;
                                break;
                        }
                        // A second argument of 1 selects the text export in ExportTask.
                        new ExportTask().execute(radioValue, 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Uses the same dialog layout and type mapping as showExportDialog; only the format argument
     * differs.
     */
    private void showExportPrintDialog() {
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_content_export, null);
        final RadioGroup exportTypeGroup = dialogContent.findViewById(R.id.export_type);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.setting_export_title)
                .setView(dialogContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int radioValue = 0;
                        switch (exportTypeGroup.getCheckedRadioButtonId()) {
                            case R.id.export_type_all:
                                radioValue = -1;//全部导出
                                break;

                            case R.id.export_type_crossed:
                                radioValue = 1;
                                break;
                        }
                        // A second argument of 2 takes ExportTask's HTML branch.
                        new ExportTask().execute(radioValue, 2);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    private void showOfflineDictHelp() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.setting_offline_dict)
                .setMessage(R.string.setting_offline_dict_help)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * clearHistory runs on the UI thread when OK is tapped. A result of 0 gives the "no records"
     * toast, and any other value gives the success toast. The cancel listener is empty, so cancel
     * only dismisses the dialog.
     */
    private void showClearHistoryDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting_clear)
                .setMessage(R.string.setting_clear_history_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int affected = WordDatabase.getInstance(getActivity()).clearHistory();
                        if (affected == 0) {
                            Toast.makeText(getActivity(), "没有查询记录!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Success!", Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create().show();
    }

    /**
     * Only the merge entry is registered with this listener, in bindViews; any other id reaches
     * the default and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge_book:
                Intent intent = new Intent(settingActivity, BookMergeActivity.class);
                settingActivity.startActivity(intent);
            default:
                break;
        }
    }

    /**
     * The loop finds the position whose value equals the stored capacity. For example, a stored
     * 100 gives position 6, while a value not in the array, such as 40, leaves position 0 (10).
     * The false arguments move the selections without animation.
     */
    private void restoreSelections() {
        int mode = prefs.getInt("SEQUENCE_MODE", 0);
        int userChoice = prefs.getInt("LIST_CAPACITY", 20);
        int choicePosition = 0;
        for (int i = 0; i < LIST_CAPACITIES.length; i++) {
            if (LIST_CAPACITIES[i] == userChoice) {
                choicePosition = i;
            }
        }

        capacitySpinner.setSelection(choicePosition, false);
        tableSpinner.setSelection(currentTableIndex, false);
        // The stored mode is used directly as a position, so it has to lie within 0 to 3 to match
        // SEQUENCE_MODE_NAMES.
        modeSpinner.setSelection(mode, false);
    }

    /**
     * Rebuilds tableNames in BookManager's order and records the position of the stored
     * "TABLE_NAME". If no book has that name the index stays 0; if several do, the last match
     * wins.
     */
    private void loadTables() {
        tableNames.clear();
        List<Book> books = BookManager.getInstance(getActivity()).getBooks();
        String current = prefs.getString("TABLE_NAME", "我的生词本");
        currentTableIndex = 0;
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            if (book.getBookName().equals(current)) {
                currentTableIndex = i;
            }
            tableNames.add(book.getBookName());
        }
    }

    /**
     * Shuffles the selected table's words in the background while a spinner dialog is shown, then
     * reports the Boolean result in a toast.
     */
    private class RandomTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private String tableName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在打乱顺序，请稍候...");
            progressDialog.show();
            // The table name is read here on the UI thread, so doInBackground works on a fixed
            // value even if the selection changes while it runs.
            tableName = tableSpinner.getSelectedItem().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return WordUtil.randomAll(settingActivity, tableName);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            String table = prefs.getString("TABLE_NAME", "我的生词本");
            // Positions are cleared for the table named in prefs. The table spinner's listener
            // keeps that name in step with the selection, so this is the table that was just
            // shuffled.
            clearTablePositions(table);
            // A dialog of a screen destroyed by a rotation went with its window.
            if (!settingActivity.isDestroyed()) progressDialog.dismiss();
            Toast.makeText(settingActivity, result ? "Success！" : "Failed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the export type and format as its two Integer params and returns StorageHelper's
     * status code, which onPostExecute turns into a toast.
     */
    private class ExportTask extends AsyncTask<Integer, Void, Integer> {

        private ProgressDialog progressDialog;
        private String tableName;
        private int sequenceMode;//顺序模式

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // cancels it or its screen is destroyed.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Exporting...Please wait...");
            progressDialog.show();
            tableName = tableSpinner.getSelectedItem().toString();
            // The mode spinner's position is passed as the sequence mode, the same index that is
            // stored as "SEQUENCE_MODE".
            sequenceMode = modeSpinner.getSelectedItemPosition();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int exportType = params[0];
            // params[0] is the export type (-1 all, 1 crossed, 0 when no button is checked).
            // params[1] picks the format: 1 for text, anything else for HTML. settingActivity is
            // used because the fragment may be detached (e.g. rotated) before the work finishes.
            if (params[1] == 1) {
                return StorageHelper.exportTxt(settingActivity, tableName, exportType, sequenceMode);
            } else {
                return StorageHelper.exportHtml(settingActivity, tableName, exportType, sequenceMode);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (!settingActivity.isDestroyed()) progressDialog.cancel();
            // Codes handled: 1 success, with the export directory shown; 0 storage not mounted; -1
            // failure; 2 empty table, with a short toast. Any other code shows no message.
            switch (result) {
                case 1:
                    Toast.makeText(settingActivity, "导出成功！保存目录" + StorageHelper.exportDir, Toast.LENGTH_LONG).show();
                    break;
                case 0:
                    Toast.makeText(settingActivity, "Please Mount SD Card First",
                            Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    Toast.makeText(settingActivity, "导出失败！", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(settingActivity, "生词本为空,未导出", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    }
}
