/*
 * Lets the user pick a quiz range and style for the current word book, then hands that choice to
 * QuizModeFragment. onCreate reads the saved book name, spinner positions and list capacity from
 * the USER_DATA preferences. onCreateView then sizes the unit and list spinners from the book's
 * word count through GroupInfo and restores those positions. Listeners keep unitPos and listPos
 * current, and the begin button packs every setting into a QuizInfo. onPause writes the spinner
 * positions back, so the next visit starts where this one left off.
 */
package zoz.reciteword.frame.quiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import zoz.reciteword.R;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.quiz.model.QuizInfo;
import zoz.reciteword.util.UserPrefs;

public class QuizSetFragment extends Fragment {
	private static final String[] modeLabels = { "英中", "中英" };
	private static final String[] filterLabels = { "全部", "保留", "划去" };
	private Spinner unitSpinner;
	private Spinner listSpinner;
	private Spinner modeSpinner;
	private Spinner filterSpinner;
	private Button beginButton;

	/**
	 * Spinner indices loaded by readPreferences; unitPos and listPos are then kept current by the
	 * spinner listeners, while modePos and filterPos are read from their spinners only when the
	 * quiz begins.
	 */
	private int unitPos;
	private int listPos;
	private int modePos;
	private int filterPos;
	private int capacity;
	private String bookName;
	/**
	 * Built in setupSpinners from the book's word count and capacity; the unit listener and the
	 * begin button both read it later.
	 */
	private GroupInfo groupInfo;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// QuizTestFragment opens the same USER_DATA preference file, so the book name and capacity
		// chosen here are read from one place.
		prefs = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		// This must run before onCreateView, because setupSpinners needs bookName, capacity and
		// the saved positions.
		readPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater lf, ViewGroup parent, Bundle bundle) {
		int theme;
		if (UserPrefs.isNightMode()) {
			theme = R.style.my_theme_night;
		} else {
			theme = R.style.my_theme_day;
		}
		// Cloning the inflater with a themed context applies the day or night style to this layout
		// only, without changing the activity's theme.
		LayoutInflater lfLocal = lf.cloneInContext(new ContextThemeWrapper(getActivity(), theme));
		View view = lfLocal.inflate(R.layout.quiz_set_layout, parent, false);

		unitSpinner = (Spinner) view.findViewById(R.id.sp_test_unit);
		listSpinner = (Spinner) view.findViewById(R.id.sp_test_list);
		modeSpinner = (Spinner) view.findViewById(R.id.sp_test_mode);
		filterSpinner = (Spinner) view.findViewById(R.id.sp_test_filter);
		beginButton = (Button) view.findViewById(R.id.begin_test);

		setupSpinners();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			getActivity().setTitle("单词测试");
		}

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void readPreferences() {
		bookName = prefs.getString("TABLE_NAME", "我的生词本");
		// Unit and list keys are prefixed with the book name, so each book keeps its own range;
		// the mode and filter keys are shared by all books.
		unitPos = prefs.getInt(bookName + "_TEST_Unit_SP_POSI", 0);
		listPos = prefs.getInt(bookName + "_TEST_LIST_SP_POSI", 0);
		modePos = prefs.getInt("TEST_MODE_SP_POSI", 0);
		filterPos = prefs.getInt("TEST_FILTER_SP_POSI", 0);
		// Default of 20 words per list, as on the other screens. The same key is read again when the quiz starts.
		capacity = prefs.getInt("LIST_CAPACITY", 20);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
		}

		// Returns true for every item, so this fragment consumes every menu selection, not only
		// Home.
		return true;
	}

	private void setupSpinners() {
		// The unit and list counts come from the total number of words in the selected book split
		// by capacity.
		int wordCount = WordUtil.queryAllCount(getActivity(), bookName);
		groupInfo = new GroupInfo(wordCount, capacity);

		// If GroupInfo rejects the saved pair, for example after words were removed, both
		// positions restart at the first unit and list.
		if (!groupInfo.isValid(unitPos, listPos, 0)) {
			unitPos = 0;
			listPos = 0;
		}

		// The clamps below pull a position that is past the end back to the last index; for
		// example, unitPos 5 with 3 units becomes 2.
		int unitCount = groupInfo.getUnitCount();
		if (unitPos >= unitCount) {
			unitPos = unitCount - 1;
		}

		int listCount = groupInfo.getListCount(unitPos);
		if (listPos >= listCount) {
			listPos = listCount - 1;
		}

		/** 填充spinner数据 */
		ArrayList<String> unitLabels = buildLabels(unitCount, "Unit");
		// The list labels cover only the lists of the unit that is selected at this point.
		ArrayList<String> listLabels = buildLabels(listCount, "List");

		// Step 2: 创建Adapter适配
		ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinnerlayout_center, unitLabels);
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinnerlayout_center, listLabels);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinnerlayout_center, modeLabels);
		ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinnerlayout_center, filterLabels);

		// Step3: 可以选择性地设置更漂亮的下拉框样式
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Step4: 加载适配器
		unitSpinner.setAdapter(unitAdapter);
		listSpinner.setAdapter(listAdapter);
		modeSpinner.setAdapter(modeAdapter);
		filterSpinner.setAdapter(filterAdapter);

		// Step5: 设置默认值
		unitSpinner.setSelection(unitPos, false);
		// Passing false for the animate flag restores each saved position without an animation.
		listSpinner.setSelection(listPos, false);
		modeSpinner.setSelection(modePos, false);
		filterSpinner.setSelection(filterPos, false);

		// Step6: 设置监听器
		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The list spinner gets a fresh adapter sized to this unit's list count, because
				// units can hold different numbers of lists.
				unitPos = position;
				int listCount = groupInfo.getListCount(unitPos);

				ArrayList<String> listLabels = buildLabels(listCount, "List");

				// 加载list数组适配数据
				ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinnerlayout_center,
						listLabels);
				listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// A spinner given a new adapter starts again at its first item, and the list
				// listener then updates listPos.
				listSpinner.setAdapter(listAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// listPos is only stored here; it is read when the quiz begins and saved again in
				// onPause.
				listPos = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		beginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty book gives zero units, so a toast is shown and no quiz starts.
				if (groupInfo.getUnitCount() == 0) {
					Toast.makeText(getActivity(), "生词本为空", Toast.LENGTH_SHORT).show();
					return;
				}

				// Mode and filter are read from their spinners only now, because neither spinner
				// has a selection listener.
				modePos = modeSpinner.getSelectedItemPosition();
				filterPos = filterSpinner.getSelectedItemPosition();
				capacity = prefs.getInt("LIST_CAPACITY", 20);

				QuizInfo quizInfo = new QuizInfo();
				quizInfo.setBookName(bookName);
				quizInfo.setUnit(unitPos);
				quizInfo.setList(listPos);
				quizInfo.setFilter(filterPos);
				quizInfo.setMode(modePos);
				quizInfo.setCapacity(capacity);

				// The QuizInfo goes on to the next screen; QuizTestFragment later recomputes the
				// word range from unit, list and capacity.
				QuizModeFragment modeFragment = QuizModeFragment.newInstance(quizInfo);
				((QuizActivity) getActivity()).showFragment(modeFragment);
			}
		});
	}

	/**
	 * With count 0 a single label with no space, such as "Unit0", is returned so the spinner is
	 * never empty; count 3 with prefix "List" gives "List 1", "List 2", "List 3".
	 */
	private ArrayList<String> buildLabels(int count, String prefix) {
		ArrayList<String> labels;
		if (count == 0) {
			labels = new ArrayList<>(1);
			labels.add(prefix + "0");
		} else {
			labels = new ArrayList<>(count);
			for (int i = 1; i < count + 1; i++) {
				labels.add(prefix + " " + i);
			}
		}
		return labels;
	}

	@Override
	public void onPause() {
		// commit writes the positions at once, before the fragment can be destroyed, and the keys
		// match those read in readPreferences.
		super.onPause();
		/* Quiz Info 写入prefs */
		prefs.edit().putInt(bookName + "_TEST_Unit_SP_POSI", unitSpinner.getSelectedItemPosition())
				.putInt(bookName + "_TEST_LIST_SP_POSI", listSpinner.getSelectedItemPosition())
				.putInt("TEST_MODE_SP_POSI", modeSpinner.getSelectedItemPosition())
				.putInt("TEST_FILTER_SP_POSI", filterSpinner.getSelectedItemPosition()).commit();
	}

}
