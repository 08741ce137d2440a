/*
 * Shows a form for creating or editing a reminder's text, date, time and repeat mode, prefilled
 * from the launching intent's extras when they carry reminder text. onCreate binds views and
 * listeners in setup, then loadInput copies the extras into the widgets and into the shared
 * dateAndTime calendar. The time picker and the date picker each rewrite only their own fields of
 * that calendar, so choosing one keeps the other. Save validates the form, then returns the text,
 * repeat flag, mode and the calendar's millisecond time with RESULT_OK; delete returns
 * RESULT_DELETE; the mic button fills the text from speech recognition.
 */
package com.dalnotia.voicephonepro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AddReminderActivity extends AppCompatActivity {

    /**
     * Result code for the delete button, distinct from RESULT_OK (-1) and RESULT_CANCELED (0); it
     * is returned with no data intent, so the caller can act on the code alone.
     */
    public final static int RESULT_DELETE = 3044;

    /**
     * Extra keys used both to read the incoming reminder and to write the result; the strings
     * match the keys in AlarmMgr.
     */
    public static final String REMINDER_TEXT = "ReminderText";
    public static final String START_TIME = "StartTime";
    public static final String REPEAT = "Repeat";
    public static final String REPEAT_MODE = "RepeatMode";
    /**
     * Mode returned when the repeat box is unchecked, in place of the spinner's text.
     */
    public static final String REPEAT_OFF = "off";

    EditText reminderEdit, timeEdit, dateEdit;
    CheckBox repeatCheck;
    Spinner repeatModeSpinner;

    DateFormat formatDate = DateFormat.getDateInstance(DateFormat.LONG);
    DateFormat formatTime = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Single calendar holding the chosen date and time; it starts at the current moment, so a new
     * reminder defaults to now and both pickers open at its values.
     */
    Calendar dateAndTime = Calendar.getInstance();

    String reminderText;
    boolean repeat;
    String repeatMode;

    /**
     * Request code that lets onActivityResult recognise the speech recognition result.
     */
    int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_reminder);

        // setup must run first, because loadInput writes into the views that setup looks up.
        setup();
        Intent intent = this.getIntent();
        if (intent != null){
            loadInput(intent);
        }
    }

    /**
     * Prefills only when REMINDER_TEXT is present; without it the form stays empty and the
     * calendar keeps the current time. The spinner position comes from an exact string match of
     * the saved mode against the reminderRepeatArray resource.
     */
    private void loadInput(Intent intent) {
        String reminderText = intent.getStringExtra(REMINDER_TEXT);
        if (reminderText != null){
            // Falls back to 0 milliseconds when the start time extra is absent.
            long startTime = intent.getLongExtra(START_TIME, 0);
            Boolean repeat = intent.getBooleanExtra(REPEAT, false);
            String repeatMode = intent.getStringExtra(REPEAT_MODE);

            reminderEdit.setText(reminderText);
            repeatCheck.setChecked(repeat);

            String[] repeatModes = getResources().getStringArray(R.array.reminderRepeatArray);
            ArrayList<String> repeatModesList = new ArrayList<String>(Arrays.asList(repeatModes));
            repeatModeSpinner.setSelection(repeatModesList.indexOf(repeatMode));
            // Loading the calendar here means saving without touching the pickers returns the same
            // start time.
            dateAndTime.setTimeInMillis(startTime);
            dateEdit.setText(formatDate.format(this.dateAndTime.getTime()));
            timeEdit.setText(formatTime.format(this.dateAndTime.getTime()));
        }
    }

    private void setup() {
        reminderEdit = (EditText) findViewById(R.id.editTextReminder);
        repeatCheck = (CheckBox) findViewById(R.id.checkBoxRepeat);
        repeatModeSpinner = (Spinner) findViewById(R.id.spinnerRepeatMode);
        // A touch on the background closes the keyboard; returning false leaves the touch
        // unconsumed so normal handling continues.
        findViewById(R.id.addReminderLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });

        timeEdit = (EditText) findViewById(R.id.editTextTime);
        timeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                int hours = dateAndTime.get(Calendar.HOUR_OF_DAY);
                int minutes = dateAndTime.get(Calendar.MINUTE);

                TimePickerDialog timePicker = new TimePickerDialog(AddReminderActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
                        dateAndTime.set(Calendar.MINUTE, minutes);
                        timeEdit.setText(formatTime.format(dateAndTime.getTime()));
                    }
                }, hours, minutes, false);
                timePicker.setTitle(getString(R.string.reminder_selectTime));
                timePicker.show();
            }
        });

        dateEdit = (EditText) findViewById(R.id.editTextDate);
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                int year = dateAndTime.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, as is DatePickerDialog's month, so the value
                // passes through unchanged in both directions.
                int month = dateAndTime.get(Calendar.MONTH);
                int day = dateAndTime.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePicker = new DatePickerDialog(AddReminderActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        dateAndTime.set(Calendar.YEAR, year);
                        dateAndTime.set(Calendar.MONTH, month);
                        dateAndTime.set(Calendar.DAY_OF_MONTH, day);
                        dateEdit.setText(formatDate.format(dateAndTime.getTime()));
                    }
                }, year, month, day);
                datePicker.setTitle(getString(R.string.reminder_selectDate));
                datePicker.show();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.buttonDeleteReminder);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_DELETE);
                finish();
            }
        });

        Button saveButton = (Button) findViewById(R.id.buttonSaveReminder);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure validateInput has already shown an alert, and the activity stays
                // open.
                if (validateInput()){
                    reminderText = reminderEdit.getText().toString();
                    repeat = repeatCheck.isChecked();
                    // The spinner value is read only when repeat is checked.
                    if (repeat)
                        repeatMode = repeatModeSpinner.getSelectedItem().toString();
                    else
                        repeatMode = REPEAT_OFF;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(REMINDER_TEXT, reminderText);
                    returnIntent.putExtra(REPEAT, repeat);
                    returnIntent.putExtra(REPEAT_MODE, repeatMode);
                    // The pickers set only hour, minute and date, so seconds and milliseconds from
                    // when the calendar was created or loaded remain in this value.
                    returnIntent.putExtra(START_TIME, dateAndTime.getTimeInMillis());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        ImageButton micInputButton = (ImageButton) findViewById(R.id.micInputButton);
        micInputButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.reminder_miclistening));
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Asks the recogniser for a single best transcript.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultcode, Intent intent) {
        super.onActivityResult(requestCode, resultcode, intent);

        if (requestCode == REQUEST_CODE && resultcode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE){
                // Takes the first, and only requested, result; a blank transcript leaves the
                // existing text untouched.
                String resultSpeech = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
                if (!resultSpeech.trim().equalsIgnoreCase("")){
                    reminderEdit.setText(resultSpeech);
                }
            }
        }
    }

    /**
     * Checks the reminder text first and the time second, so only the first failing message is
     * shown. The date field is not checked, since the calendar always holds some date.
     */
    private Boolean validateInput() {
        Boolean isValid = true;
        String alertMsg = "";
        if (reminderEdit.getText().toString().trim().equals("")){
            isValid = false;
            alertMsg = getString(R.string.reminder_alertSetReminderText);
        }
        else if (timeEdit.getText().toString().trim().equals("")) {
            isValid = false;
            alertMsg = getString(R.string.reminder_alertSelectTime);
        }

        if (!isValid){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog dialog = builder.setMessage(alertMsg)
                    .setTitle(R.string.app_name)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.show();
        }
        return isValid;
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
}
