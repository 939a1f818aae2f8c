/*
 * Shows a dialog with two number wheels for choosing a unit and a list within it, starting at the
 * given zero-based positions. Turning the unit wheel rebuilds the list wheel for that unit's list
 * count, and pressing OK reports the new pair to the listener only when it differs from the
 * starting one; cancel does nothing.
 */
package zoz.reciteword.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import zoz.reciteword.R;
import zoz.reciteword.data.GroupInfo;
import zoz.reciteword.widget.wheel.NumericWheelAdapter;
import zoz.reciteword.widget.wheel.OnWheelScrollListener;
import zoz.reciteword.widget.wheel.WheelView;

public class GroupPickDialog {

    public interface GroupPickListener {
        void onGroupPicked(int unitI, int listI);
    }

    public static void showGroupPicker(final Context context,
                                       final GroupInfo groupInfo,
                                       final int unitI, final int listI,
                                       final GroupPickListener listener) {
        // The layout is inflated with no parent because the dialog takes the view through setView.
        View view = LayoutInflater.from(context).inflate(
                R.layout.group_pick_layout, null);
        final WheelView unitWheel = (WheelView) view.findViewById(R.id.group_pick_unit);
        final WheelView listWheel = (WheelView) view.findViewById(R.id.group_pick_list);

        // Wheels use zero-based item indexes while labels count from 1, so unitI 2 shows as Unit3;
        // getListCount takes the same index as the wheel position.
        NumericWheelAdapter unitAdapter = new NumericWheelAdapter(
                context, 1, groupInfo.getUnitCount(), "Unit%d");
        NumericWheelAdapter listAdapter = new NumericWheelAdapter(
                context, 1, groupInfo.getListCount(unitI), "List%d");
        unitAdapter.setItemResource(R.layout.wheel_item_layout);
        listAdapter.setItemResource(R.layout.wheel_item_layout);
        unitWheel.setViewAdapter(unitAdapter);
        listWheel.setViewAdapter(listAdapter);
        unitWheel.setCurrentItem(unitI);
        listWheel.setCurrentItem(listI);

        // Rebuild the list wheel when the selected unit changes
        unitWheel.addScrollingListener(new OnWheelScrollListener() {
            // Unit position when a scroll begins, compared at the end to skip a rebuild when the
            // wheel settles back on the same unit.
            private int scrollStartItem;
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrollStartItem = wheel.getCurrentItem();
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                if (scrollStartItem != wheel.getCurrentItem()) {
                    NumericWheelAdapter listAdapter = new NumericWheelAdapter(
                            context, 1, groupInfo.getListCount(wheel.getCurrentItem()), "List%d");
                    listAdapter.setItemResource(R.layout.wheel_item_layout);
                    listWheel.setViewAdapter(listAdapter);
                    // The old list position may not exist in the new unit, so selection goes back
                    // to the first list.
                    listWheel.setCurrentItem(0);
                }
            }
        });

        new AlertDialog.Builder(context)
                .setTitle(R.string.pick_group_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int nUnitI = unitWheel.getCurrentItem();
                                int nListI = listWheel.getCurrentItem();
                                // An unchanged selection counts as no pick, so the listener is not
                                // called.
                                if (nUnitI != unitI || nListI != listI) {
                                    listener.onGroupPicked(nUnitI, nListI);
                                }
                            }
                        }).create().show();
    }
}
