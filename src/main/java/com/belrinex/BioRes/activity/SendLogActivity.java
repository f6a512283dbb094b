package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.CalendarAdapter;
import com.belrinex.BioRes.adapter.JobListAdapter;
import com.belrinex.BioRes.adapter.RepetitionsAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.CalendarView;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * shows the recorded jobs of the current user with their repetitions and a calendar;
 * repetitions can be skipped or cancelled and the results of a job can be created as PDF
 */
public class SendLogActivity extends AJAX_Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener, AlertDialog.OnClickListener {

    /**
     * When true, only the calendar is shown even if a user is logged in.
     */
    public static final String EXTRA_ANONYMOUS = "anonymous";

    private RepetitionsAdapter adapter;
    private JobListAdapter jobsAdapter;
    ViewSwitcher switcher;

    // used to detect time changes (e.g. change from winter to summer time), so that the layout can be updated accordingly
    private int minutesPerDay = 0;
    // save the currently selected job
    private short jobPosition = -1;

    ProgressDialog dialog;
    Dialog pdfDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = PopupController.getProgressDialog(this, R.string.loading);
        dialog.show();

        // Both screens require a non-anonymous start and a logged-in user whose ID is not -1.
        // Otherwise only the calendar is shown and no job adapters are created.
        final boolean showBothScreens = !getIntent().getBooleanExtra(EXTRA_ANONYMOUS, false) && DataSingleton.get().currentUser != null && DataSingleton.get().currentUser.getID() != -1;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // This is the reference value that onWindowFocusChanged compares against to detect
                // a changed day length.
                minutesPerDay = CalendarAdapter.calcMinutesPerDay();

                if (showBothScreens) {
                    // get the job-list for the logged in user
                    RepetitionJob[] jobs = null;
                    try {
                        jobs = IO_Util.getJobs(SendLogActivity.this, DataSingleton.get().currentUser.getID(), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new AsyncToast(getApplicationContext(), R.string.damaged_jobs));
                        DebugUtility.logException(e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_io_read));
                        DebugUtility.logException(e);
                    }
                    // jobs stays null only when reading failed. Returning false makes
                    // onPostExecute skip setContentView and dismiss the progress dialog while the
                    // activity finishes.
                    if (jobs == null) {
                        finish();
                        return false;
                    }

                    // create adapters
                    jobsAdapter = new JobListAdapter(jobs);
                    adapter = new RepetitionsAdapter(SendLogActivity.this);

                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (result) { // no errors occured
                    setContentView(R.layout.activity_send_log);
                    // initialize all views
                    switcher = (ViewSwitcher) findViewById(R.id.switcher);
                    switcher.setInAnimation(SendLogActivity.this, android.R.anim.fade_in);
                    switcher.setOutAnimation(SendLogActivity.this, android.R.anim.fade_out);
                    ToggleButton tb = (ToggleButton) findViewById(R.id.tb_send_log);
                    findViewById(R.id.btn_tab_pdf).setOnClickListener(SendLogActivity.this);


                    if (showBothScreens) {
                        tb.setOnCheckedChangeListener(SendLogActivity.this);

                        //create list for repetitions
                        ListView listview = (ListView) findViewById(R.id.lv_repetitions);
                        listview.setAdapter(adapter);
                        listview.setOnItemClickListener(SendLogActivity.this);

                        //create list for jobs
                        listview = (ListView) findViewById(R.id.lv_jobs);
                        listview.setAdapter(jobsAdapter);
                        // jobPosition stays -1 until a job is clicked. The simulated click on item
                        // 0 below sets it and loads that job into the repetitions adapter.
                        listview.setOnItemClickListener(SendLogActivity.this);
                        // simulate click on first item so that the repetitions are shown as well
                        onItemClick(listview, null, 0, jobsAdapter.getItemId(0));


                        findViewById(R.id.btn_skip).setOnClickListener(SendLogActivity.this);
                        findViewById(R.id.btn_cancel).setOnClickListener(SendLogActivity.this);
                        findViewById(R.id.btn_show).setOnClickListener(SendLogActivity.this);

                        findViewById(R.id.btn_resend).setOnClickListener(SendLogActivity.this);
                    } else {
                        tb.setVisibility(View.GONE);
                        // show the calendar instead
                        switcher.showNext();
                    }

                    // The progress dialog is hidden only after the calendar has its start and end
                    // set.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            //initialize calendar-view so that it cann be easily used by the user
                            CalendarView cal = (CalendarView) findViewById(R.id.cal);
                            cal.setStart(new Date());
                            // 1000L makes the product a long: 1000*60*60*24*7*4 = 2,419,200,000 ms
                            // (28 days), which is larger than Integer.MAX_VALUE (2,147,483,647).
                            cal.setEnd(new Date(new Date().getTime() + 1000L * 60l * 60l * 24l * 7l * 4l)); // roughly 1 month
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            dialog.hide();
                        }
                    }.execute();

                } else dialog.dismiss();
            }
        }.execute();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // when time changes (for example from winter time to summer time), the activity will recreate its views to show
            // the changes live
            if (minutesPerDay != CalendarAdapter.calcMinutesPerDay()) {
                recreate();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Checked shows the second child of the switcher, and unchecked returns to the first.
            switcher.showNext();
        } else {
            switcher.showPrevious();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Job clicks and repetition clicks share this listener and are told apart by the adapter's
        // identity. A repetition click only ever marks an item as selected. It never clears one.
        if (parent.getAdapter() == jobsAdapter) {
            // only do this, if a main job was clicked (instead of an item in adapter)
            jobPosition = (short) position;

            // save job (clicked item)
            RepetitionJob job = jobsAdapter.getItem(position);
            // add to adapter and show its states
            adapter.setJob(job);
            adapter.notifyDataSetChanged();
        } else {
            adapter.getSelected()[position] = true;
            adapter.notifyDataSetChanged();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any result for request code 110 recreates the activity, regardless of resultCode.
            case 110:
                recreate();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tab_pdf:

                pdfDialog = new Dialog(this);
                pdfDialog.setContentView(R.layout.layout_pdf);
                pdfDialog.findViewById(R.id.btn_pdf).setOnClickListener(this);
                // The file depends on the user ID and the selected job's PDF_ID. Open, send and
                // delete are enabled only when that file already exists.
                File pdf = IO_Util.getSendingPDF(DataSingleton.get().currentUser.getID(), getPDF_ID(), this);

                Button btnDeletePdf = ((Button) pdfDialog.findViewById(R.id.btn_delete_pdf));
                btnDeletePdf.setOnClickListener(this);
                if (pdf.exists()) {
                    btnDeletePdf.setEnabled(true);
                }
                Button btnOpenPdf = ((Button) pdfDialog.findViewById(R.id.btn_open_pdf));
                btnOpenPdf.setOnClickListener(this);
                if (pdf.exists()) {
                    btnOpenPdf.setEnabled(true);
                }
                Button btnSendPdf = ((Button) pdfDialog.findViewById(R.id.btn_send_pdf));
                btnSendPdf.setOnClickListener(this);
                if (pdf.exists()) {
                    btnSendPdf.setEnabled(true);
                }
                pdfDialog.show();
                break;
            case R.id.btn_show:

                // show a dialog that shows the selected job-details like duration and mode:

                String content = getString(R.string.duration) + ": " + adapter.getJob().getDuration() / 1000 / 60 + " ";
                // Integer division truncates, so 119,999 ms gives 1 and uses the singular word.
                if (adapter.getJob().getDuration() / 1000 / 60 == 1) {
                    content += getString(R.string.minute);
                } else {
                    content += getString(R.string.minutes);
                }
                content += "\n";
                switch (adapter.getJob().getMode()) {
                    // BOX shares the default branch. CALIBRATE adds no mode text but still ends
                    // the line.
                    case BOX:
                    default:
                        content += getString(R.string.single_box);
                        break;
                    case GRID:
                        content += getString(R.string.grid);
                        break;
                    case FULL:
                        content += getString(R.string.fullscreen);
                        break;
                    case CALIBRATE:
                        // nothing to do
                        break;
                    case MONO:
                        content += getString(R.string.monochrome);
                        break;
                    case ORGON:
                        content += getString(R.string.orgon_device);
                        break;
                }
                content += "\n\n";
                // Titles and potencies are read by the same index. An empty potency leaves out the
                // parentheses.
                for (short i = 0; i < adapter.getJob().getResultTitles().length; i++) {
                    final String title = adapter.getJob().getResultTitles()[i];
                    final String potence = adapter.getJob().getResultPotencies()[i];
                    content += title + (potence.isEmpty() ? "" : "(" + potence + ")") + "\n";
                }
                AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(this);
                detailsBuilder.setNeutralButton(R.string.OK, null)
                        .setTitle(R.string.details)
                        .setMessage(content);
                detailsBuilder.show();
                break;
            case R.id.btn_cancel:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // This activity is the positive listener, so "yes" runs the cancel loop in
                // onClick(DialogInterface, int). "No" only dismisses the dialog.
                builder.setPositiveButton(getString(R.string.yes).toUpperCase(Locale.getDefault()), this)
                        .setNegativeButton(getString(R.string.no).toUpperCase(Locale.getDefault()), null)
                        .setMessage(R.string.really_cancel_job).show();
                break;
            case R.id.btn_pdf:
                // Checks run in this order: offline configuration, then network connection, then a
                // session ID. Only when all pass is a request made.
                if (Config.offline) {
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                } else if (!NetworkUtility.isOnline(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
                } else if (DataSingleton.get().SID.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
                } else {
                    ProgressDialog dialog = PopupController.getProgressDialog(SendLogActivity.this, getString(R.string.creating_pdf));
                    String json;
                    try {
                        // A PDF_ID of 0 means the job has no PDF yet. It gets the current time in
                        // Unix seconds, and getPDF_ID keeps returning that value for locating
                        // the file until a failed request sets it back to 0.
                        if (jobsAdapter.getItem(jobPosition).PDF_ID == 0) {
                            jobsAdapter.getItem(jobPosition).PDF_ID = new Date().getTime() / 1000l;
                        }
                        json = jobsAdapter.getItem(jobPosition).toFilteredJSON().toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DebugUtility.logException(e);
                        Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                        // On a JSON error the request is not sent, but a PDF_ID assigned just
                        // before is kept.
                        break;
                    }
                    // The PDF_ID is passed as input data so that the result is stored under the
                    // same file that getPDF_ID later resolves.
                    new NetworkUtility((byte) 26).setDialog(dialog).setInputData(getPDF_ID()).execute(json);
                }
                break;
            case R.id.btn_open_pdf:
                IO_Util.openPDF(IO_Util.getSendingPDF(DataSingleton.get().currentUser.getID(), getPDF_ID(), this), this);
                break;
            case R.id.btn_send_pdf:
                Intent sendIntent = new Intent(getApplicationContext(), EmailActivity.class);
                sendIntent.putExtra("mode", "PDF");
                sendIntent.putExtra("filename", IO_Util.getSendingPDF(DataSingleton.get().currentUser.getID(), getPDF_ID(), this).getAbsolutePath());
                startActivity(sendIntent);
                break;
            case R.id.btn_delete_pdf:
                // The dialog buttons are disabled only if the file was actually deleted.
                if (IO_Util.getSendingPDF(DataSingleton.get().currentUser.getID(), getPDF_ID(), this).delete()) {
                    ((Button) v).setEnabled(false);
                    pdfDialog.findViewById(R.id.btn_open_pdf).setEnabled(false);
                    pdfDialog.findViewById(R.id.btn_send_pdf).setEnabled(false);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_skip:
                if (adapter.getSelectionCount() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.please_pick_one_item, Toast.LENGTH_LONG).show();
                } else {
                    int changed = 0;
                    for (int i = 0; i < adapter.getSelected().length; i++) {
                        // The action stops at the first selected repetition that is done or
                        // cancelled, keeping the ones skipped before it. Skipped, aborted and
                        // started ones already count as skipped and are not counted again.
                        if (adapter.getSelected()[i]) {
                            byte state = adapter.getItem(i);
                            if (state == RepetitionJob.JOB_DONE) {
                                Toast.makeText(getApplicationContext(), R.string.job_already_done, Toast.LENGTH_LONG).show();
                                break;
                            } else if (state == RepetitionJob.JOB_CANCELLED) {
                                Toast.makeText(getApplicationContext(), R.string.job_already_cancelled, Toast.LENGTH_LONG).show();
                                break;
                            } else if (state == RepetitionJob.JOB_SKIPPED || state == RepetitionJob.JOB_ABORTED || state == RepetitionJob.JOB_STARTED) {
                                // this item has already been skipped
                            } else {
                                // skip selected item
                                adapter.getJob().getJobs()[i] = RepetitionJob.JOB_SKIPPED;
                                changed++;
                            }
                        }
                    }
                    // saveChanges runs only when at least one repetition was newly skipped.
                    if (changed > 0) {
                        saveChanges();
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.btn_resend:
                // The resend is based on the currently selected job index.
                FlowController.triggerResend(this, jobPosition);
                break;
            default:
                DebugUtility.log("not implemented");
                break;
        }
    }

    /**
     * The selected job's PDF_ID. It is 0 while no PDF has been requested.
     */
    private long getPDF_ID() {
        return jobsAdapter.getItem(jobPosition).PDF_ID;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel a job:
        int changed = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            byte val = adapter.getItem(i);
            // Done, skipped, aborted and started repetitions are kept. The loop stops at the first
            // cancelled one, so repetitions after it stay unchanged. Every other state becomes
            // cancelled.
            if (val == RepetitionJob.JOB_DONE || val == RepetitionJob.JOB_SKIPPED || val == RepetitionJob.JOB_ABORTED || val == RepetitionJob.JOB_STARTED) {
                // do nothing, job has already been done
            } else if (val == RepetitionJob.JOB_CANCELLED) {
                break;// do nothing, job has already been cancelled
            } else {
                // cancel the job
                adapter.getJob().getJobs()[i] = RepetitionJob.JOB_CANCELLED;
                changed++;
            }
        }
        // The job list is refreshed as well, because cancelling changes the job's overall state.
        if (changed > 0) {
            adapter.notifyDataSetChanged();
            saveChanges();
            jobsAdapter.notifyDataSetChanged();
        }
    }

    // save any changes made to the job (e.g. canceled, skipped..)
    public void saveChanges() {
        JSONStringer array = new JSONStringer();
        try {
            // save the whole JSON to the hard disk every time the jobs have changed
            array.array();
            for (int i = 0; i < jobsAdapter.getCount(); i++) {
                array.value(jobsAdapter.getItem(i).toJSON());
            }
            array.endArray();
            // A false result from the write is reported the same way as an exception.
            if (!FS_Utility.filePutContentExternal(array.toString(), IO_Util.getJobFilename(DataSingleton.get().currentUser.getID()), false, this)) {
                Toast.makeText(this, R.string.error_while_saving, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_while_saving, Toast.LENGTH_SHORT).show();
        }

        // update calendar-view adapter
        ((CalendarAdapter) ((CalendarView) findViewById(R.id.cal)).getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onFinishedRequest(byte task, Boolean success, Object resultData) {
        // Task 26 is the PDF request started from btn_pdf. A null success counts as failure, and
        // resetting PDF_ID makes the next request use a fresh ID.
        if (task == 26) {
            if (success != null && success) {
                pdfDialog.findViewById(R.id.btn_open_pdf).setEnabled(true);
                pdfDialog.findViewById(R.id.btn_send_pdf).setEnabled(true);
                pdfDialog.findViewById(R.id.btn_delete_pdf).setEnabled(true);
            } else {
                // do not use this date any more (it has been deleted or did not complete correctly)
                jobsAdapter.getItem(jobPosition).PDF_ID = 0;
            }
        }
    }
}
