/*
 * Shows the current word book as an expandable list of units, each holding fixed-size lists of
 * words, with every row showing how many of its words are selected. Preferences supply the table
 * name, the last browsed unit and list, and the list size; loadGroupData turns the per-word status
 * list into the row maps that GroupAdapter binds, and only the row at the saved position keeps its
 * marker image. Tapping a list opens a WordListFragment for it through the hosting GlanceActivity,
 * and the discard action deletes crossed-out words after confirmation and rebuilds the rows.
 */
package zoz.reciteword.frame.remember;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.ThemeManager;

public class GroupListFragment extends Fragment {

    /**
     * Words per list, read in loadPreferences; it sets how GroupInfo splits the table.
     */
    private int listCapacity;

    private SharedPreferences preferences;

    private ExpandableListView groupListView;

    private String tableName;
    /**
     * Unit and list of the marked row: loaded from preferences, replaced on each list tap, and
     * reset to the first list after a clear.
     */
    private int parentPosition;
    private int childPosition;
    private int listCount;

    private GroupInfo groupInfo;
    private GroupAdapter adapter;
    /**
     * Row data shared with the adapter: one map per unit in groupData and one list of maps per
     * unit in childData, filled in the same unit order.
     */
    private ArrayList<Map<String, String>> groupData;
    private ArrayList<List<Map<String, String>>> childData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        groupData = new ArrayList<>();
        childData = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeManager manager = ThemeManager.getInstance(getActivity());
        // Cloning the inflater with a ContextThemeWrapper makes the layout use ThemeManager's
        // current theme rather than only the activity's.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), manager.getThemeResId()));
        View view = themedInflater.inflate(R.layout.layout2_grouplist_layout, container, false);
        groupListView = (ExpandableListView) view.findViewById(R.id.listlist);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences are read first because the title, the status lookup and the GroupInfo split
        // below all need tableName and listCapacity.
        loadPreferences();
        getActivity().setTitle(tableName);

        loadGroupData();
        adapter = new GroupAdapter(getActivity(), groupData,
                R.layout.listview_parent, new String[]{"UNIT", "UNIT_INFO1", "UNIT_INFO2"},
                new int[]{R.id.unit, R.id.unit_info1, R.id.unit_info2},
                childData,
                R.layout.listview_child, new String[]{"LIST", "LIST_INFO1"}, new int[]{R.id.list, R.id.list_info1});

        groupListView.setAdapter(adapter);
        groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView exlistview, View view, int groupPos, int childPos, long l) {

                // The tapped unit and list are stored so that later redraws mark that row; the
                // bundle gives the new fragment the positions, the list count, the tapped list's
                // word count and the GroupInfo itself.
                listCount = groupInfo.getListCount(groupPos);
                childPosition = childPos;
                parentPosition = groupPos;
                // With no units there is nothing to open, so a toast reports that the word book is
                // empty.
                if (groupInfo.getUnitCount() != 0) {
                    Fragment fragment = new WordListFragment();
                    Bundle data = new Bundle();
                    data.putString("TableName", tableName);
                    data.putInt("ParentPosition", groupPos);
                    data.putInt("ChildPosition", childPos);
                    data.putInt("ListCount", listCount);
                    data.putInt("totalWordCount", groupInfo.getWordCountInList(groupPos, childPos));
                    data.putSerializable("groupInfo", groupInfo);
                    fragment.setArguments(data);

                    ((GlanceActivity) getActivity()).addFragment(fragment);
                } else {
                    Toast.makeText(getActivity(), "生词本为空", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.glance_group_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the whole activity rather than popping a fragment; in every case the
        // superclass result is returned.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (item.getItemId() == R.id.action_discard) {
            confirmClearCrossed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmClearCrossed() {
        // The count is taken once, before the dialog opens, and captured as final by the button
        // listener, so the message and the zero check agree.
        final int crossedCount = WordUtil.queryCrossedCount(getActivity(), tableName);
        String message = "给词库做做减法吧...\n当前词库共有" + crossedCount + "个划去的词汇，确定要删除它们吗？";
        Spannable span = new SpannableString(message);
        // highlight the crossed-word count in the message
        span.setSpan(new RelativeSizeSpan(1.3f), 18, 18 + String.valueOf(crossedCount).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 18, 18 + String.valueOf(crossedCount).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reconcile_cross_word)
                .setMessage(span)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (crossedCount == 0) {
                            Toast.makeText(getActivity(), "没有需要清理的单词！", Toast.LENGTH_SHORT).show();
                        } else {
                            EventLogger.logEvent(getActivity(), "clear_crossed_word");
                            // After a successful delete the marked position falls back to the
                            // first unit and list, since deleting words can shift or remove units
                            // and lists; the rows are then rebuilt in place before the adapter is
                            // notified.
                            if (WordUtil.delCrossed(getActivity(), tableName)) {
                                parentPosition = 0;
                                childPosition = 0;
                                loadGroupData();
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), "清理成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "清理失败！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Counts entries equal to 1; any other status value counts as not selected, so [1, 0, 1] gives
     * 2.
     */
    private int countSelected(List<Integer> selectedList) {
        int cnt = 0;
        for (int i : selectedList) {
            if (i == 1) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Copies one list's slice of per-word statuses, starting at GroupInfo's offset for that unit
     * and list; start + groupSize must stay within allStatus, or subList throws.
     */
    private ArrayList<Integer> sliceStatus(List<Integer> allStatus, int unit, int group, int groupSize) {
        int start = groupInfo.getStart(unit, group);
        List<Integer> subList = allStatus.subList(start, start + groupSize);
        return new ArrayList<>(subList);
    }

    private void loadPreferences() {
        tableName = preferences.getString("TABLE_NAME", "我的生词本");
        // Browse positions are stored under keys prefixed with the table name, so each word book
        // keeps its own place.
        parentPosition = preferences.getInt(tableName + "_BROWSE_PARENT_POSITION", 0);
        childPosition = preferences.getInt(tableName + "_BROWSE_CHILD_POSITION", 0);
        listCapacity = preferences.getInt("LIST_CAPACITY", 20);
    }

    private void loadGroupData() {
        // The adapter was built on these same list objects, so they are cleared and refilled
        // rather than replaced; notifyDataSetChanged then shows the new rows.
        groupData.clear();
        childData.clear();
        // One status per word in the table; its size alone, together with listCapacity, decides
        // how GroupInfo splits units and lists.
        List<Integer> allStatus = WordUtil.getAllSelectedStatus(getActivity(), tableName);
        int wordCount = allStatus.size();
        int unitCount;
        int listCount;

        groupInfo = new GroupInfo(wordCount, listCapacity);

        unitCount = groupInfo.getUnitCount();

        for (int unit = 0; unit < unitCount; unit++) {
            int unitWordCount = groupInfo.getWordCountInUnit(unit);
            int unitSelectedCount = 0;
            int listWordCount;
            int listSelectedCount;

            ArrayList<Map<String, String>> childDataList = new ArrayList<>();

            // This local listCount hides the field of the same name, which only the click handler
            // sets.
            listCount = groupInfo.getListCount(unit);
            for (int list = 0; list < listCount; list++) {
                listWordCount = groupInfo.getWordCountInList(unit, list);

                List<Integer> listStatus = sliceStatus(allStatus, unit, list, listWordCount);

                listSelectedCount = countSelected(listStatus);
                unitSelectedCount += listSelectedCount;

                Map<String, String> listData = new HashMap<>();
                listData.put("LIST", "list " + (list + 1));
                Log.d("zoz", String.format("unit=%d list=%d size=%d", unit, list, listWordCount));
                // Each list label reads selected/total, for example 12/20 for a full list with 12
                // selected words; the unit label sums the same counts over its lists.
                listData.put("LIST_INFO1", listSelectedCount + "/" + listWordCount + "词汇");
                listData.put("LIST_INFO2", "list_info2" + list);
                childDataList.add(listData);
            }
            childData.add(childDataList);

            Map<String, String> unitData = new HashMap<>();
            unitData.put("UNIT", "unit " + (unit + 1));
            unitData.put("UNIT_INFO1", unitSelectedCount + "/" + unitWordCount + "词汇");
            unitData.put("UNIT_INFO2", "共" + groupInfo.getListCount(unit) + "组");
            groupData.add(unitData);
        }
    }

    class GroupAdapter extends SimpleExpandableListAdapter {
        private LayoutInflater inflater;

        public GroupAdapter(
                Context context, List<Map<String, String>> groupData,
                int groupLayout, String[] groupFrom, int[] groupTo,
                List<List<Map<String, String>>> childData, int childLayout,
                String[] childFrom, int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData,
                    childLayout, childFrom, childTo);
            // Rows are inflated with the themed context, as in onCreateView, rather than with the
            // plain context handed to the superclass.
            inflater = LayoutInflater.from(
                    new ContextThemeWrapper(getActivity(), ThemeManager.getInstance(getActivity()).getThemeResId()));
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and passed to the superclass as the view to
            // bind, so convertView is never reused and no row keeps an earlier visibility.
            View view = inflater.inflate(R.layout.listview_parent, parent, false);
            view = super.getGroupView(groupPosition, isExpanded, view, parent);
            ItemViewHolder itemHolder = (ItemViewHolder) view.getTag();
            if (itemHolder == null) {
                itemHolder = new ItemViewHolder();
                view.setTag(itemHolder);
                itemHolder.unitName = (TextView) view.findViewById(R.id.unit);
                itemHolder.unitInfo1 = (TextView) view.findViewById(R.id.unit_info1);
                itemHolder.unitInfo2 = (TextView) view.findViewById(R.id.unit_info2);
                itemHolder.groupImage = (ImageView) view.findViewById(R.id.img_par);
            }
            // Only the saved unit keeps its group image; others are hidden, and because the view
            // is new, no case has to make the image visible again.
            if (groupPosition != parentPosition) {
                itemHolder.groupImage.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            View  view = inflater.inflate(R.layout.listview_child, parent, false);
            view = super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
            ItemViewHolder itemHolder = (ItemViewHolder) view.getTag();
            if (itemHolder == null) {
                itemHolder = new ItemViewHolder();
                view.setTag(itemHolder);
                itemHolder.listName = (TextView) view.findViewById(R.id.list);
                itemHolder.listInfo1 = (TextView) view.findViewById(R.id.list_info1);
                itemHolder.childImage = (ImageView) view.findViewById(R.id.img_child);
            }
            // A child keeps its image only when both its unit and its list match the saved
            // position; the childPosition parameter hides the fragment field, so the field is
            // named in full.
            if (groupPosition != parentPosition || childPosition != GroupListFragment.this.childPosition) {
                itemHolder.childImage.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    /**
     * Holds a row's views in its tag; group rows fill only the unit fields and child rows only the
     * list fields.
     */
    static class ItemViewHolder {
        TextView unitName;
        TextView unitInfo1;
        TextView unitInfo2;
        TextView listName;
        TextView listInfo1;
        ImageView groupImage;
        ImageView childImage;
    }
}
