/*
 * Builds the app's dialogs on top of BaseActivity: a checklist picker whose entries can be renamed
 * by long press, a user-type chooser, and progress, GPS and back-to-menu notices, plus a launcher
 * for system settings panels. When one checklist index is excluded, list positions in the picker
 * are mapped back to real checklist indices. Checklist names come from either the current user or
 * Config, depending on Config.useIndividualCheckListNames. Choices are handed back through
 * listener or callback objects rather than return values.
 */
package com.belrinex.BioRes.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.CreateTestActivity;
import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.view.ProgressDialog;

public class PopupController {
    /**
     * Delegates with excludeIndex -1, which lists every checklist.
     */
    public static void showCheckListsDialog(BaseActivity act, final OnCheckListSelectedListener listener) {
        showCheckListsDialog(act, listener, (byte) -1);
    }


    public static void showCheckListsDialog(final BaseActivity act, final OnCheckListSelectedListener listener, final byte excludeIndex) {
        // With a single checklist there is nothing to pick, so the listener gets index 0
        // synchronously and no dialog is created.
        if (Features.getMaxChecklists() == 1) {
            listener.onListSelected((byte) 0);
            return;
        }
        final Dialog dialog = new Dialog(act);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(act, android.R.layout.simple_dropdown_item_1line);

        ListView lv = new ListView(act);
        dialog.addContentView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setTitle(R.string.pick_checklist);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // the excluded checklist is not listed, so later positions are shifted by one
                if (excludeIndex > -1 && position >= excludeIndex)
                    position++;
                // Example: with excludeIndex 2, clicked position 2 is the row for checklist 3, so
                // the listener receives 3. Positions 0 and 1 pass through unchanged.
                listener.onListSelected((byte) position);
            }
        });

        // Chosen once when the picker opens: the current user when the flag is exactly TRUE,
        // otherwise a new Config. A null flag therefore counts as false. Every rename in this
        // dialog goes through this provider.
        final CheckListNameProvider nameProvider = Boolean.TRUE.equals(Config.useIndividualCheckListNames) ? DataSingleton.get().currentUser : new Config();

        // Renaming by long press is offered only when checklist names are not fixed.
        if (!Features.hasFixedCheckListNames()) {
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Uses the same position-to-index mapping as the click handler, so the alias
                    // is read and written for the real checklist index.
                    final byte pos = (byte) (excludeIndex > -1 && position >= excludeIndex ? position + 1 : position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(act);

                    builder.setTitle(R.string.rename_checklist);
                    builder.setMessage(R.string.choose_checklist_name);
                    final EditText input = new EditText(act);
                    InputFilter[] filterArray = new InputFilter[1];
                    // Caps typed names at Config.MAX_CHECKLIST_NAME_LENGTH characters.
                    filterArray[0] = new InputFilter.LengthFilter(Config.MAX_CHECKLIST_NAME_LENGTH);
                    input.setFilters(filterArray);


                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    builder.setView(input);

                    input.setText(DataUtility.getCheckListAlias(pos, act));
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Any text is accepted, including an empty string.
                            String newName = input.getText().toString();
                            nameProvider.setAlias(newName, pos);
                            // Clears and refills the whole adapter, so the new name appears in the
                            // picker while it is still open.
                            adapter.clear();
                            addChecklistNamesToAdapter(adapter, act, excludeIndex);

                            //did the current checklist get renamed?
                            if (pos == DataSingleton.get().getCurrentChecklist() && CreateTestActivity.class.isInstance(act)) {
                                act.setTitle(String.format(act.getString(R.string.create_new_test), newName));
                            } else if (pos == DataSingleton.get().getCurrentChecklist() && SendActivity.class.isInstance(act)) {
                                act.setTitle(String.format(act.getString(R.string.create_send_job), newName));
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.Cancel, null);

                    builder.show();
                    // Returning true consumes the long press, so no item click fires for it.
                    return true;
                }
            });
        }

        // Filled after both listeners are attached, just before the dialog is shown.
        addChecklistNamesToAdapter(adapter, act, excludeIndex);
        dialog.show();
    }

    /**
     * Adds one row per checklist index from 0 up to getMaxChecklists() minus 1, skipping
     * excludeIndex. Each row is the alias followed by the entry count in parentheses, e.g. Work
     * (4). Rows keep index order with the excluded gap closed, which the click mapping relies on.
     */
    static void addChecklistNamesToAdapter(ArrayAdapter<String> adapter, Context ctx, byte excludeIndex) {
        for (byte a = 0; a < Features.getMaxChecklists(); a++) {
            if (a != excludeIndex)
                adapter.add(DataUtility.getCheckListAlias(a, ctx) + " (" + DataSingleton.get().getLength(a) + ")");
        }
    }

    public static ProgressDialog getProgressDialog(BaseActivity act) {
        // Uses the generic loading string as the title.
        return getProgressDialog(act, act.getString(R.string.loading));
    }

    public static ProgressDialog getProgressDialog(BaseActivity act, int resID) {
        return getProgressDialog(act, act.getString(resID));
    }

    public static ProgressDialog getProgressDialog(BaseActivity act, String msg) {
        ProgressDialog prog = new ProgressDialog(act);
        prog.setTitle(msg);
        // Not cancelable by the user, so the caller must dismiss it. It is returned unshown.
        prog.setCancelable(false);
        return prog;
    }

	@SuppressWarnings("SameParameterValue")
	// Select the type of a newly created user
	public static void showUserTypePopup(final User newUser, final BaseActivity act, final Runnable callback) {
		final Dialog dialog = new Dialog(act);
		ListView lv = new ListView(act);
		TextView hint = new TextView(act);
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
		// Converts 10 sp to pixels for this display, so the padding scales with font size. Top and
		// bottom get twice that value.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, act.getResources().getDisplayMetrics());
		hint.setPadding(pad, 2 * pad, pad, 2 * pad);
		hint.setClickable(false);
		hint.setText(R.string.no_user_type);

		dialog.setTitle(R.string.please_select);
		dialog.addContentView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The hint takes row 0, so adapter items start at row 1, which the switch below relies on.
		lv.addHeaderView(hint);

		final ArrayAdapter<String> aa = new ArrayAdapter<>(act, android.R.layout.simple_dropdown_item_1line);
		// This order must match the switch cases: human 1, group 2, animal 3, place 4, plant 5.
		aa.add(act.getString(R.string.human));
		aa.add(act.getString(R.string.group));
		aa.add(act.getString(R.string.animal));
		aa.add(act.getString(R.string.place));
		aa.add(act.getString(R.string.plant));
		lv.setAdapter(aa);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
				// row 0 is the header view
				switch (row) {
					case 1:
						newUser.setType(User.Type.HUMAN);
						break;
					case 2:
						newUser.setType(User.Type.GROUP);
						break;
					case 3:
						newUser.setType(User.Type.ANIMAL);
						break;
					case 4:
						newUser.setType(User.Type.PLACE);
						break;
					case 5:
						newUser.setType(User.Type.PLANT);
						break;
					// A click on the header leaves the type unset, the dialog open and skips the
					// callback.
					default:
						return;
				}
				// hide() only hides the dialog without dismissing it. The callback runs only after
				// a type has been set.
				dialog.hide();
				callback.run();
			}
		});
		dialog.show();
	}

	public static void showGPSWarning(BaseActivity act, int radius) {
		// The string resource is a format string whose placeholder receives the radius.
		String msg = String.format(act.getString(R.string.low_gps_accuracy), radius);

		new AlertDialog.Builder(act)
				.setNeutralButton(R.string.OK, null)
				.setTitle(R.string.warning)
				.setMessage(msg)
				.show();
	}

	public static void showBackToMainMenuPopup(TestActivity context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The neutral button reuses the activity's own listener for returning to the main screen.
		// The title is left empty.
		builder.setNeutralButton(R.string.back_to_main_menu, context.backToMainScreenListener);
		builder.setTitle("");
		builder.setMessage(msg);
		builder.show();
	}

	/**
	 * @param type Type of Settings panel that should be opened.
	 * @param ctx  Context Object to start action.
	 */
	public static void showSettingsPanel(String type, Context ctx) {
		// type is used as the Intent action. startActivity throws ActivityNotFoundException if no
		// activity handles it.
		Intent panelIntent = new Intent(type);
		ctx.startActivity(panelIntent);
	}
}
