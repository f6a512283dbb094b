/*
 * Lets the user browse their own visit log: it reads a JSON array of visits from external storage,
 * shows the visits newest first, and displays a comment editor, tag check boxes and a pager
 * through the selected visit's tests with results, images and a PDF panel. The state shared across
 * methods is `json` (the whole log in file order), `visitIndex` (the list position), `buffer` (a
 * working copy of the selected visit), `index` (the position in that visit's tests) and the `tags`
 * bit mask. Edits change `buffer` or the current test's JSON, then `saveLog` writes `buffer` back
 * into `json`, stores the whole array and refreshes the list row. `canClose` detects unsaved
 * report or tag edits, and the user is asked before leaving or switching visits.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.VisitListAdapter;
import com.belrinex.BioRes.interfaces.LogSaver;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.LogResult;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.AltImageView;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unified Logview. Enables browsing through logs and shows results and
 * comments.
 */
public class ExtendedLogviewActivity extends AJAX_Activity implements
		CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, View.OnClickListener,
		DialogInterface.OnClickListener, TextWatcher,
		AdapterView.OnItemLongClickListener, LogSaver {

	/**
	 * Holds the visits in reverse file order, so row 0 is the last element of `json`.
	 */
	private VisitListAdapter adapter;
	ListView list;
	private EditText etComment;
	private Button saveComment, buyResult;
	private CheckBox cbTest, cbExaminations, cbLab, cbMedication, cbSend;
	private LinearLayout thumbnails;
	private TextView time;
	private TextView text;
	private TextView dbs;
	private GridLayout grid;
	private Button next, prev, next2, prev2;
	/**
	 * False while `loadData` sets the check boxes itself, so those calls neither change `tags` nor
	 * show the save button.
	 */
	private boolean isCheckedChangedActive = false;
	/**
	 * List row of the selected visit. Its `json` index is `json.length() - (visitIndex + 1)`; with
	 * 5 visits, row 0 is `json` index 4.
	 */
	short visitIndex = 0;
	/**
	 * Bit mask of the comment tags: 1 test, 2 send, 4 medication, 8 lab, 16 examinations. For
	 * example, checking test and lab gives 9.
	 */
	private byte tags = 0;
	private JSONArray json = null;
	/**
	 * Working copy of the selected visit. Tag and report edits are compared against it in
	 * `canClose` and written back into `json` by `saveLog(true)`.
	 */
	private ExtendedLogEntry buffer;
	private AlertDialog deleteDialog;
	private ToggleButton tbPDF;
	private String filename = null;
	/**
	 * List row chosen by a long click for deletion; the dialog handler turns it into a `json`
	 * index.
	 */
	private int longClickPos = -1;
	private long testID = 0;
	/**
	 * Position of the shown test within `buffer.getTests()`. `loadData` starts at the last one,
	 * next lowers it and prev raises it; it is -1 when the visit has no tests.
	 */
	private int index = 0;
	/**
	 * Result picked from the grid, kept until the task 10 branch of `onFinishedRequest` uses it
	 * and clears it.
	 */
	private LogResult resultToAdd = null;
	/**
	 * Result toggle buttons passed to `LogviewActivity.generateList`; the `tb_pdf` listener
	 * enables or disables all of them together.
	 */
	private final ArrayList<ToggleButton> toggles = new ArrayList<ToggleButton>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Computed once for loading; `saveLog` builds the same name again from the current user's
		// ID.
		filename = IO_Util.generateLogFilename(DataSingleton.get().currentUser
				.getID());
		// Placeholder so `buffer` is not null before `loadData` replaces it with the selected
		// visit.
		buffer = new ExtendedLogEntry();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_extended_log);
		thumbnails = (LinearLayout) findViewById(R.id.thumbnails);

		etComment = (EditText) findViewById(R.id.et_comment);
		saveComment = (Button) findViewById(R.id.btn_saveComment);
		saveComment.setOnClickListener(this);

		((TextView) findViewById(R.id.tv_logHead)).setText(R.string.result_head);
		cbTest = (CheckBox) findViewById(R.id.cb_tag_test);
		cbTest.setOnCheckedChangeListener(this);
		cbSend = (CheckBox) findViewById(R.id.cb_tag_send);
		cbSend.setOnCheckedChangeListener(this);
		cbMedication = (CheckBox) findViewById(R.id.cb_tag_medication);
		cbMedication.setOnCheckedChangeListener(this);
		cbLab = (CheckBox) findViewById(R.id.cb_tag_lab);
		cbLab.setOnCheckedChangeListener(this);
		cbExaminations = (CheckBox) findViewById(R.id.cb_tag_examinations);
		cbExaminations.setOnCheckedChangeListener(this);
		findViewById(R.id.btn_saveLog).setOnClickListener(this);
		((EditText) findViewById(R.id.et_report)).addTextChangedListener(this);

		findViewById(R.id.btn_tab_comment).setOnClickListener(this);
		findViewById(R.id.btn_tab_tests).setOnClickListener(this);
		findViewById(R.id.btn_tab_pdf).setOnClickListener(this);
		findViewById(R.id.btn_pdf).setOnClickListener(this);
		findViewById(R.id.btn_delete_pdf).setOnClickListener(this);
		findViewById(R.id.btn_open_pdf).setOnClickListener(this);
		findViewById(R.id.btn_send_pdf).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_name)).setText(DataSingleton.get().currentUser
				.getFullName());

		// Load new JSON array
		if (FS_Utility.fileExistsExternal(filename, this)) {
			String raw = null;
			try {
				raw = FS_Utility.fileGetContentExternal(filename,
						this.getApplicationContext());
			} catch (IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			// `raw` is still null only when reading threw, so the activity closes with a read
			// error.
			if (raw == null) {
				Toast.makeText(this.getApplicationContext(),
						R.string.error_io_read, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Empty content gives an empty array, which the length check below turns into a "no
			// data" close.
			if (raw.isEmpty() || raw.equals("[]")) {
				json = new JSONArray();
			} else {
				try {
					// Content that starts with "[" is parsed directly. Otherwise it goes through
					// `IO_Util.decodeLog` and `IO_Util.transformLog`, and `json` ends up parsed
					// from the text `transformLog` returns.
					if (raw.startsWith("[")) {
						json = new JSONArray(raw);
					} else {
						json = IO_Util.decodeLog(raw);
						raw = IO_Util.transformLog(raw, this);
						json = new JSONArray(raw);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this.getApplicationContext(),
							R.string.log_data_flawed, Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					finish();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this.getApplicationContext(),
							R.string.error_while_saving, Toast.LENGTH_LONG)
							.show();
					DebugUtility.logException(e);
					finish();
					return;
				}
			}
		} else {
			// With no file yet, "[]" is written so the file exists; the empty array then closes
			// the activity below.
			try {
				FS_Utility.filePutContentExternal("[]", filename, false, this);
			} catch (IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			json = new JSONArray();
		}

		if (json.length() == 0) {
			Toast.makeText(this.getApplicationContext(), R.string.no_data_yet,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Reverses the order: `json` element i goes to `entries[length - 1 - i]`. With 3 visits,
		// element 0 lands at 2, which matches the `visitIndex` mapping.
		ExtendedLogEntry[] entries = new ExtendedLogEntry[json.length()];

		for (short i = 0; i < json.length(); i++) {
			try {
				entries[json.length() - (i + 1)] = new ExtendedLogEntry(
						json.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this.getApplicationContext(),
						R.string.log_data_flawed, Toast.LENGTH_LONG).show();
				DebugUtility.logException(e);
				finish();
			}
		}

		list = (ListView) findViewById(R.id.lv_visits);

		adapter = new VisitListAdapter(entries, this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		findViewById(R.id.btn_deleteLog).setOnClickListener(this);
		findViewById(R.id.btn_deleteLog2).setOnClickListener(this);

		time = (TextView) findViewById(R.id.tv_datetime);
		text = (TextView) findViewById(R.id.tv_extratext);
		dbs = (TextView) findViewById(R.id.tv_DBs);
		grid = (GridLayout) findViewById(R.id.gl_results);
		buyResult = (Button) findViewById(R.id.btn_buyResult);
		buyResult.setOnClickListener(this);

		next = (Button) findViewById(R.id.btn_next);
		prev = (Button) findViewById(R.id.btn_prev);
		next2 = (Button) findViewById(R.id.btn_next2);
		prev2 = (Button) findViewById(R.id.btn_prev2);
		// Shows row 0, the newest visit, since `visitIndex` starts at 0.
		loadData();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ignores changes made by `loadData`. Each box sets its bit when checked and clears it
		// when unchecked.
		if (isCheckedChangedActive) {
			switch (buttonView.getId()) {
			case R.id.cb_tag_test:
				if (isChecked) {
					tags |= 1;
				} else {
					tags &= ~1;
				}
				break;
			case R.id.cb_tag_send:
				if (isChecked) {
					tags |= 2;
				} else {
					tags &= ~2;
				}
				break;
			case R.id.cb_tag_medication:
				if (isChecked) {
					tags |= 4;
				} else {
					tags &= ~4;
				}
				break;
			case R.id.cb_tag_lab:
				if (isChecked) {
					tags |= 8;
				} else {
					tags &= ~8;
				}
				break;
			case R.id.cb_tag_examinations:
				if (isChecked) {
					tags |= 16;
				} else {
					tags &= (~16);
				}
				break;
			default:
				DebugUtility.log("Unbekannte ID!");
			}

			// The save button is visible exactly while the tags or report text differ from the
			// saved visit.
			if (!canClose())
				((Button) findViewById(R.id.btn_saveLog))
						.setVisibility(View.VISIBLE);
			else
				((Button) findViewById(R.id.btn_saveLog))
						.setVisibility(View.GONE);
		}
		DebugUtility.log("tags: " + buffer.getCommentType());
	}

	/**
	 * Only an entry that `DataUtility.isLastEntryUsable` accepts can be edited, so any other entry
	 * always counts as closable. An editable one is closable when both the report text and `tags`
	 * equal what `buffer` holds.
	 */
	private boolean canClose() {
		boolean canClose = true;
		if (DataUtility.isLastEntryUsable(buffer)) {
			String comment = ((EditText) findViewById(R.id.et_report))
					.getText().toString();
			canClose = comment.equals(buffer.getCommentText())
					&& tags == buffer.getCommentType();
		}
		return canClose;
	}

	void loadData() {
		try {
			// Turned off before the boxes are set programmatically and back on after, so loading
			// never marks the visit as changed.
			isCheckedChangedActive = false;

			selectEntry(visitIndex);

			// Rebuilt from `json`, which drops any unsaved edits of the previously shown visit.
			buffer = new ExtendedLogEntry(
					json.getJSONObject(json.length() - (visitIndex + 1)));
			((EditText) findViewById(R.id.et_report)).setText(buffer
					.getCommentText());
			tags = buffer.getCommentType();
			// The open, send and delete PDF buttons are enabled only if a PDF for this user and
			// visit date exists on disk.
			final boolean PDFexists = IO_Util.getPDF(
					DataSingleton.get().currentUser.getID(), buffer.getDate(),
					this).exists();
			findViewById(R.id.btn_delete_pdf).setEnabled(PDFexists);
			findViewById(R.id.btn_open_pdf).setEnabled(PDFexists);
			findViewById(R.id.btn_send_pdf).setEnabled(PDFexists);
			DebugUtility.log(buffer.toJSON().toString());
			final boolean isEditable = DataUtility
					.isLastEntryUsable(buffer);

			// Each box reflects one bit of the loaded `tags`. The boxes are locked when the entry
			// isn't editable.
			cbTest.setChecked((tags & 1) > 0);
			cbTest.setEnabled(isEditable);
			cbSend.setChecked((tags & 2) > 0);
			cbSend.setEnabled(isEditable);
			cbMedication.setChecked((tags & 4) > 0);
			cbMedication.setEnabled(isEditable);
			cbLab.setChecked((tags & 8) > 0);
			cbLab.setEnabled(isEditable);
			cbExaminations.setChecked((tags & 16) > 0);
			cbExaminations.setEnabled(isEditable);

			isCheckedChangedActive = true;
			// Starts at the last test. With no tests this is -1, and `loadTestData` then shows the
			// comment tab.
			index = buffer.getTests().length() - 1;

			// The pager listeners are attached only when the visit has at least two tests. Once
			// attached they stay in place for later visits.
			if (index > 0) {
				next.setOnClickListener(this);
				prev.setOnClickListener(this);
				next2.setOnClickListener(this);
				prev2.setOnClickListener(this);
			}

			loadTestData();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(),
					R.string.log_data_flawed, Toast.LENGTH_LONG).show();
			DebugUtility.logException(e);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog's three buttons are handled by the listener below: save and leave, leave, or
		// stay.
		if (canClose()) {
			super.onBackPressed();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_unsaved_changes);
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Positive saves, and leaves only if the save worked. Negative leaves without
					// saving. Neutral (cancel) just closes the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						if (saveLog(true)) {
							ExtendedLogviewActivity.super.onBackPressed();
						}
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						ExtendedLogviewActivity.super.onBackPressed();
					}
				}
			};
			builder.setNeutralButton(R.string.cancel, listener);
			builder.setPositiveButton(
					getString(R.string.yes).toUpperCase(Locale.getDefault()),
					listener);
			builder.setNegativeButton(
					getString(R.string.no).toUpperCase(Locale.getDefault()),
					listener);
			builder.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {
		DebugUtility.log("selected item " + position);
		// Tapping the row already shown does nothing.
		if (position != visitIndex) {
			if (canClose()) {
				visitIndex = (short) position;
				loadData();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						boolean saved = false;
						// Positive saves before switching, negative switches and discards the
						// edits, neutral stays. Whenever the activity stays on the current visit,
						// that visit's row is marked selected again.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							saved = saveLog(true);
							if (!saved) {
								selectEntry(visitIndex);
							}
						}
						if (saved || which == DialogInterface.BUTTON_NEGATIVE) {
							visitIndex = (short) position;
							loadData();
						} else if (which == DialogInterface.BUTTON_NEUTRAL) {
							selectEntry(visitIndex);
						}
					}
				};
				builder.setTitle(R.string.error_unsaved_changes)
						.setNeutralButton(R.string.cancel, listener)
						.setPositiveButton(
								getString(R.string.yes).toUpperCase(
										Locale.getDefault()), listener)
						.setNegativeButton(
								getString(R.string.no).toUpperCase(
										Locale.getDefault()), listener).show();
			}
		}
	}

	/**
	 * Marks row `j` as selected and every other row as not selected.
	 */
	void selectEntry(short j) {
		for (short i = 0; i < adapter.getCount(); i++) {
			if (i == j) {
				adapter.setSelected(i, true);
			} else {
				adapter.setSelected(i, false);
			}
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.btn_tab_tests:
			// The tests tab opens only when the visit has tests; otherwise a toast is shown.
			if (buffer.getTests().length() > 0) {
				((Button) view).setEnabled(false);
				((Button) findViewById(R.id.btn_tab_comment)).setEnabled(true);
				((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);
				findViewById(R.id.frame).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_report).setVisibility(View.GONE);
				findViewById(R.id.ll_pdf).setVisibility(View.GONE);
			} else {
				Toast.makeText(this.getApplicationContext(),
						R.string.no_tests, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_tab_comment:
			((Button) view).setEnabled(false);
			((Button) findViewById(R.id.btn_tab_tests)).setEnabled(true);
			((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);
			findViewById(R.id.frame).setVisibility(View.GONE);
			findViewById(R.id.ll_report).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_pdf).setVisibility(View.GONE);
			break;
		case R.id.btn_tab_pdf:
			((Button) view).setEnabled(false);
			((Button) findViewById(R.id.btn_tab_tests)).setEnabled(true);
			((Button) findViewById(R.id.btn_tab_comment)).setEnabled(true);
			findViewById(R.id.frame).setVisibility(View.GONE);
			findViewById(R.id.ll_report).setVisibility(View.GONE);
			findViewById(R.id.ll_pdf).setVisibility(View.VISIBLE);
			break;
		// Prev moves towards the end of the tests array and next towards index 0. `loadTestData`
		// hides whichever direction has no further test.
		case R.id.btn_prev:
		case R.id.btn_prev2:
			// Leaves comment edit mode without saving. `loadTestData` then overwrites the field
			// with the new test's comment.
			disableCommentIfNeeded();
			index++;
			loadTestData();
			break;
		case R.id.btn_next:
		case R.id.btn_next2:
			disableCommentIfNeeded();
			index--;
			loadTestData();
			break;
		// Passes this button's ID as "task" and the current test's ID to `WebViewActivity`.
		case R.id.btn_buyResult:
			Intent i = new Intent(this.getApplicationContext(),
					WebViewActivity.class);
			i.putExtra("task", view.getId());
			i.putExtra("ID", testID);
			startActivity(i);
			break;
		// Its buttons mean: "1" (neutral) deletes only the shown test, "2" (positive) deletes all
		// tests of this visit, and cancel does nothing. `onClick(DialogInterface, int)` tells this
		// dialog apart by comparing against `deleteDialog`.
		case R.id.btn_deleteLog:
		case R.id.btn_deleteLog2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_what);
			builder.setMessage(getString(R.string.this_entry)
					+ System.getProperty("line.separator")
					+ getString(R.string.all_session_entries));
			builder.setPositiveButton("2", this);
			builder.setNeutralButton("1", this);
			builder.setNegativeButton(R.string.cancel, this);
			deleteDialog = builder.create();
			deleteDialog.show();
			break;
		case R.id.btn_saveComment:
			// The first press switches the field to edit mode with a save icon. The second press
			// stores the trimmed text in the current test, removing the key when it is empty, and
			// then saves.
			if (!etComment.isEnabled()) {
				etComment.setEnabled(true);
				saveComment.setCompoundDrawablesWithIntrinsicBounds(
						android.R.drawable.ic_menu_save, 0, 0, 0);
			} else {
				try {
					JSONObject test = buffer.getTests().getJSONObject(index);
					String comment = etComment.getText().toString().trim();
					if (comment.isEmpty()) {
						test.remove("comment");
					} else {
						test.put("comment", comment);
					}
					// saveLog shows its own error; the field stays in edit mode then too.
					if (!saveLog(true))
						break;
				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtility.logException(e);
					Toast.makeText(getApplicationContext(), R.string.error,
							Toast.LENGTH_LONG).show();
					break;
				}
				saveComment.setCompoundDrawablesWithIntrinsicBounds(
						android.R.drawable.ic_menu_edit, 0, 0, 0);
				etComment.setEnabled(false);
			}
			break;
		case R.id.btn_pdf:
			// Checks run in order: offline mode, network connection, then a session ID. Only then
			// is task 15 sent with the visit date and filtered visit JSON; `onFinishedRequest`
			// enables the PDF buttons if it succeeds.
			if (Config.offline) {
				Toast.makeText(this.getApplicationContext(),
						R.string.not_when_offline, Toast.LENGTH_LONG).show();
			} else if (!NetworkUtility.isOnline(this.getApplicationContext())) {
				Toast.makeText(this.getApplicationContext(),
						R.string.connect_to_internet, Toast.LENGTH_SHORT)
						.show();
			} else if (DataSingleton.get().SID.isEmpty()) {
				Toast.makeText(this.getApplicationContext(),
						R.string.please_login, Toast.LENGTH_SHORT).show();
			} else {
				final ProgressDialog dialog = PopupController.getProgressDialog(
						this, getString(R.string.creating_pdf));
				(new NetworkUtility((byte) 15))
						.setDialog(dialog)
						.setInputData(buffer.getDate())
						.execute(buffer.toFilteredJSON().toString());
			}
			break;
		case R.id.btn_open_pdf:
			IO_Util.openPDF(IO_Util.getPDF(
					DataSingleton.get().currentUser.getID(), buffer.getDate(),
					this), this);
			break;
		case R.id.btn_send_pdf:
			Intent intent = new Intent(this.getApplicationContext(),
					EmailActivity.class);
			intent.putExtra("mode", "PDF");
			intent.putExtra("filename",
					IO_Util.getPDF(DataSingleton.get().currentUser.getID(),
							buffer.getDate(), this).getAbsolutePath());
			startActivity(intent);
			break;
		// On success the three PDF buttons are disabled, since no file remains.
		case R.id.btn_delete_pdf:
			if (IO_Util.getPDF(DataSingleton.get().currentUser.getID(),
					buffer.getDate(), this).delete()) {
				((Button) view).setEnabled(false);
				findViewById(R.id.btn_open_pdf).setEnabled(false);
				findViewById(R.id.btn_send_pdf).setEnabled(false);
			} else {
				Toast.makeText(this.getApplicationContext(),
						R.string.error_delete, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_saveLog:
			// Hidden only after a successful save, so it stays available after a failed one.
			if (saveLog(true))
				((Button) view).setVisibility(View.GONE);
			break;
		default:
			// Negative view IDs map to result positions as `-id - 1`: -1 is item 0 and -3 is item
			// 2. The built result is kept in `resultToAdd` for `onFinishedRequest`.
			if (view.getId() < 0) {
				int itemIndex = view.getId() * -1 - 1;
				try {
					resultToAdd = new LogResult(buffer.getTests()
							.getJSONObject(index).getJSONArray("res")
							.getJSONObject(itemIndex),
							DataUtility.getLogEntryVersion(buffer.getTests()
									.getJSONObject(index)));
					LogviewActivity.getCurrentDetails(this, resultToAdd);
				} catch (JSONException e) {
				}
			} else {
				DebugUtility.log("Unbekannte ID!");
			}
		}
	}

	/**
	 * Leaves comment edit mode and restores the edit icon, without saving the typed text.
	 */
	private void disableCommentIfNeeded() {
		if (etComment.isEnabled()) {
			saveComment.setCompoundDrawablesWithIntrinsicBounds(
					android.R.drawable.ic_menu_edit, 0, 0, 0);
			etComment.setEnabled(false);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any dialog other than `deleteDialog` is the visit delete dialog from `onItemLongClick`.
		// Only its positive button reaches this method.
		if (dialog != deleteDialog) {
			try {
				// Converts the list row to a `json` index. With 4 visits, row 1 becomes index 2.
				longClickPos = json.length() - longClickPos - 1;
				// Deletes the image files of each test in the removed visit before the entry is
				// dropped.
				JSONArray tests = json.getJSONObject(longClickPos).getJSONArray(
						"tests");
				for (short i = 0; i < tests.length(); i++) {
					try {
						if (!tests.getJSONObject(i).isNull("img")) {
							IO_Util.deleteTestImages(tests.getJSONObject(i)
									.get("img"), this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtility.logException(e);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			// Copies every other visit into a new array; the shown visit is not touched, because
			// long click refuses it.
			JSONArray newArray = new JSONArray();
			for (short i = 0; i < json.length(); i++) {
				if (i != longClickPos) {
					newArray.put(json.optJSONObject(i));
				}
			}
			json = newArray;
			// `saveLog(false)` writes `json` as is, without copying `buffer` into it. `recreate`
			// then reloads the activity from the file.
			if (saveLog(false))
				recreate();
			dialog.dismiss();
			return;
		} else {
			disableCommentIfNeeded();
			switch (which) {
			// Removes the shown test's images and the visit's PDF, then the test itself, and
			// saves.
			case DialogInterface.BUTTON_NEUTRAL:
				try {
					if (!buffer.getTests().getJSONObject(index).isNull("img")) {
						IO_Util.deleteTestImages(buffer.getTests()
								.getJSONObject(index).get("img"), this);
					}
					File pdf = IO_Util.getPDF(
							DataSingleton.get().currentUser.getID(),
							buffer.getDate(), this);
					if (pdf.exists()) {
						if (pdf.delete()) {
							findViewById(R.id.btn_open_pdf).setEnabled(false);
							findViewById(R.id.btn_send_pdf).setEnabled(false);
							findViewById(R.id.btn_delete_pdf).setEnabled(false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtility.logException(e);
				}
				buffer.setTests(DataUtility.removeJSONItem(buffer.getTests(),
						index));
				saveLog(true);
				break;
			// Removes the images of each test and clears the test list. The PDF is deleted only if
			// the save succeeded.
			case DialogInterface.BUTTON_POSITIVE:
				for (int i = 0; i < buffer.getTests().length(); i++) {
					try {
						if (!buffer.getTests().getJSONObject(i).isNull("img")) {
							IO_Util.deleteTestImages(buffer.getTests()
									.getJSONObject(i).get("img"), this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtility.logException(e);
					}
				}
				buffer.setTests(new JSONArray());
				if (saveLog(true)) {
					File pdf = IO_Util.getPDF(
							DataSingleton.get().currentUser.getID(),
							buffer.getDate(), this);
					if (pdf.exists() && pdf.delete()) {
						findViewById(R.id.btn_open_pdf).setEnabled(false);
						findViewById(R.id.btn_send_pdf).setEnabled(false);
						findViewById(R.id.btn_delete_pdf).setEnabled(false);
					}
				}
				break;
			}
		}
		// After either delete the view jumps to the last remaining test. With none left, `index`
		// becomes -1 and the comment tab is shown.
		dialog.dismiss();
		if (which != DialogInterface.BUTTON_NEGATIVE) {
			index = buffer.getTests().length() - 1;
			loadTestData();
		}
	}

	private void loadImages() throws JSONException {
		String[] paths;
		// "img" holds either one path string or an array of paths. A visit without tests, or a
		// null "img", shows no images.
		if (buffer.getTests().length() != 0) {
			if (!buffer.getTests().getJSONObject(index).isNull("img")) {

				if (buffer.getTests().getJSONObject(index).get("img") instanceof String) {
					paths = new String[] { buffer.getTests()
							.getJSONObject(index).getString("img") };
				} else {
					final JSONArray pathList = buffer.getTests()
							.getJSONObject(index).getJSONArray("img");
					paths = new String[pathList.length()];
					for (byte i = 0; i < pathList.length(); i++) {
						paths[i] = pathList.getString(i);
					}
				}
			} else {
				paths = new String[] {};
			}
		} else {
			paths = new String[] {};
		}
		// make sure, that views for each image exists
		while (thumbnails.getChildCount() < paths.length) {
			final AltImageView child = new AltImageView(this);
			thumbnails.addView(child);
			child.setText(getString(R.string.no_image));
		}
		// hide unneeded views
		for (byte ii = (byte) paths.length; ii < thumbnails.getChildCount(); ii++) {
			final AltImageView child = (AltImageView) thumbnails
					.getChildAt(ii);
			child.setVisibility(View.GONE);
			child.setImageBitmap(null);
		}
		// load images
		for (byte i = 0; i < paths.length; i++) {
			final AltImageView myImage = (AltImageView) thumbnails
					.getChildAt(i);
			File imgFile = FS_Utility.getImage(this, paths[i]);
			myImage.setVisibility(View.VISIBLE);
			// A missing file shows the no-image text and a file that fails to decode shows the
			// damaged text, so each path always gets a visible view.
			if (imgFile.exists()) {
				final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
						.getAbsolutePath());
				if (myBitmap == null) {
					myImage.setImageBitmap(null);
					myImage.setText(getString(R.string.pic_damaged));
				} else {
					myImage.setImageBitmap(myBitmap);
				}
			} else {
				myImage.setImageBitmap(null);
				myImage.setText(getString(R.string.no_image));
			}
		}
	}

	/**
	 * Saves the Log to the Filesystem.
	 * 
	 * @param isEdit
	 *            In case of true the currently loaded entry is overwritten
	 *            first.
	 * @return True if Log got saved successfully. False on Error.
	 */
	boolean saveLog(boolean isEdit) {
		// 1. Update JSON
		// 2. Save JSON
		if (isEdit) {
			// With `isEdit`, the report text and tags are copied into `buffer`, and `buffer`
			// replaces its entry in `json` before writing.
			String comment = ((EditText) findViewById(R.id.et_report))
					.getText().toString();
			// Non-empty report text requires at least one tag. For example, text "x" with `tags` 0
			// is rejected, while empty text with no tags is allowed.
			if (!(comment.isEmpty() || tags != 0)) {
				Toast.makeText(this.getApplicationContext(),
						R.string.error_no_tag, Toast.LENGTH_LONG).show();
				return false;
			} else {
				buffer.setCommentText(comment);
				buffer.setCommentType(tags);
				try {
					// `JSONArray.put` at an existing index replaces that element, using the same
					// reversed mapping as `loadData`.
					json.put(json.length() - (visitIndex + 1), buffer.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this.getApplicationContext(),
							R.string.error_while_saving, Toast.LENGTH_LONG)
							.show();
					DebugUtility.logException(e);
					return false;
				}
			}
		}
		try {
			// The whole array is written, replacing the file. A false return or an `IOException`
			// both count as failure.
			if (!FS_Utility.filePutContentExternal(json.toString(),
					IO_Util.generateLogFilename(DataSingleton.get().currentUser
							.getID()), false, this)) {
				Toast.makeText(this.getApplicationContext(),
						R.string.error_while_saving, Toast.LENGTH_LONG).show();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(),
					R.string.error_while_saving, Toast.LENGTH_LONG).show();
			DebugUtility.logException(e);
			return false;
		}
		((VisitListAdapter) list.getAdapter()).setEntry(visitIndex, buffer);
		return true;
	}

	private void loadTestData() {
		// With no tests, only the comment and PDF tabs are usable, the result grid is emptied and
		// the thumbnails are hidden.
		if (buffer.getTests().length() == 0) {
			findViewById(R.id.frame).setVisibility(View.GONE);
			findViewById(R.id.ll_report).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_pdf).setVisibility(View.GONE);
			((Button) findViewById(R.id.btn_tab_comment)).setEnabled(false);
			((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);

			grid.removeAllViews();
			try {
				loadImages();
			} catch (JSONException e) {
			}
		} else {
			findViewById(R.id.frame).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_report).setVisibility(View.GONE);
			findViewById(R.id.ll_pdf).setVisibility(View.GONE);
			((Button) findViewById(R.id.btn_tab_tests)).setEnabled(false);
			((Button) findViewById(R.id.btn_tab_comment)).setEnabled(true);
			((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);

			// Next is hidden at index 0 and prev at the last index. With 3 tests, index 2 hides
			// prev, index 0 hides next, and index 1 shows both.
			next.setVisibility(View.VISIBLE);
			next2.setVisibility(View.VISIBLE);
			prev.setVisibility(View.VISIBLE);
			prev2.setVisibility(View.VISIBLE);
			if (index == 0) {
				next.setVisibility(View.GONE); // -
				next2.setVisibility(View.GONE);
			}

			if (index == buffer.getTests().length() - 1) {
				prev.setVisibility(View.GONE); // +
				prev2.setVisibility(View.GONE);
			}

			try {
				final JSONObject test = buffer.getTests().getJSONObject(index); // Current
																	// test.
				Date time = new Date(test.getLong("time") * 1000);
				String theTime = IO_Util.formatDateTime(this, time, TimeZone
						.getDefault().getID());
				this.time.setText(theTime);
				etComment.setText(test.optString("comment"));

				tbPDF = (ToggleButton) findViewById(R.id.tb_pdf);
				// The old listener is removed before `setChecked`, so showing a test does not save
				// it. The button is checked when the test has no "ex" key.
				tbPDF.setOnCheckedChangeListener(null);
				tbPDF.setChecked(test.isNull("ex"));
				tbPDF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking enables the result toggles and removes "ex"; unchecking
						// disables them and sets "ex" to 1. Both paths then save the log.
						if (isChecked) {
							for (ToggleButton btn : toggles) {
								btn.setEnabled(true);
							}
							test.remove("ex");
						} else {
							for (ToggleButton btn : toggles) {
								btn.setEnabled(false);
							}
							try {
								test.put("ex", 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						saveLog(true);
					}
				});
				if (!Features.hasNoExtraText()) {
					text.setText(test.getString("text"));
				}
				// DBs
				if (Features.logTestDBs()) {
					this.dbs.setText(test.getString("DBs"));
				}
				// Results:

				JSONArray resObj = test.optJSONArray("res");
				int dbID = 0;
				// A single database ID is parsed as a number. A comma-separated list leaves `dbID`
				// at 0.
				if (!test.getString("db_IDs").contains(",")) {
					dbID = test.getInt("db_IDs");
				}
				boolean isLightTest = false;
				// Also checks the database label's text, which is set above only when
				// `Features.logTestDBs()` is true.
				if (dbID == TestActivity.LIGHT_DB
						|| this.dbs.getText().toString()
								.equalsIgnoreCase("LICHTTHERAPIE")
						|| this.dbs.getText().toString()
								.equalsIgnoreCase("FARBTHERAPIE"))
					isLightTest = true;
				// For this database ID the results heading and grid are hidden even when results
				// exist.
				if (resObj != null && dbID == 80059) {
					findViewById(R.id.tv_resultsHead).setVisibility(View.GONE);
					grid.setVisibility(View.GONE);
				} else if (resObj != null && !isLightTest) {
					byte logVersion = DataUtility.getLogEntryVersion(test);
					LogviewActivity.generateList(resObj, logVersion, grid,
							this, this, toggles, tbPDF.isChecked());
					findViewById(R.id.tv_resultsHead).setVisibility(
							View.VISIBLE);
					grid.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.tv_resultsHead).setVisibility(View.GONE);
					grid.setVisibility(View.GONE);
				}
				testID = test.optLong("ID", 0);
				int[] dbs = DataUtility.parseList(test.getString("db_IDs"), ",");
				// The buy button appears only for a positive test ID whose databases
				// `DataUtility.areDBsBuyable` accepts.
				if (testID > 0 && DataUtility.areDBsBuyable(dbs)) {
					buyResult.setVisibility(View.VISIBLE);
				} else {
					buyResult.setVisibility(View.GONE);
				}
				// imgpath (fully qualified):
				loadImages();
			} catch (JSONException e) {
				Toast.makeText(this.getApplicationContext(),
						R.string.log_data_flawed, Toast.LENGTH_LONG).show();
				e.printStackTrace();
				DebugUtility.logException(e);
				finish();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// While `loadData` sets the report text the flag is false, so loading hides the button
		// instead of showing it.
		if (isCheckedChangedActive) {
			((Button) findViewById(R.id.btn_saveLog)).setVisibility(canClose() ? View.GONE
					: View.VISIBLE);
		} else {
			((Button) findViewById(R.id.btn_saveLog)).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The shown visit can't be deleted; this also keeps `buffer` valid after the `json`
		// rebuild. Returning true consumes the long press so no item click follows.
		if (visitIndex == position) {
			Toast.makeText(this.getApplicationContext(),
					R.string.cant_delete_current, Toast.LENGTH_LONG).show();
		} else {
			longClickPos = position;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.delete_visit);
			builder.setPositiveButton(getString(R.string.yes).toUpperCase(
					Locale.getDefault()), this);
			builder.setNegativeButton(getString(R.string.no).toUpperCase(
					Locale.getDefault()), null);
			builder.show();
		}

		return true;
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData) {
		// Task 15 is the PDF request sent from the `btn_pdf` case. Task 10 adds `resultToAdd` to
		// the list, using the current test's time, and then clears it.
		if (task == 15) {
			if (success) {
				findViewById(R.id.btn_delete_pdf).setEnabled(true);
				findViewById(R.id.btn_open_pdf).setEnabled(true);
				findViewById(R.id.btn_send_pdf).setEnabled(true);
			}
		} else if (task == 10) {
			try {
				JSONObject test = buffer.getTests().getJSONObject(index);
				Date time = new Date(test.getLong("time") * 1000);
				LogviewActivity.addToList(success, this, resultToAdd,
						(Result) resultData, time, false);
			} catch (JSONException e) {
			}
			resultToAdd = null;
		}
	}

	@Override
	boolean _isTestLogViewer() {
		return true;
	}

	@Override
	public void triggerSave() {
		// Saves through `saveLog(true)`, so the tag rule applies and a failure shows a toast.
		saveLog(true);
	}
}
