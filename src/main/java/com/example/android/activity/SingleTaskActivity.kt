/*
 * Runs the answering flow for one task on one geo object, or shows the recap of a task that is
 * already completed. In answering mode, onCreate reads the intent extras, looks up the task in
 * DbOpenHelper and adds the first step fragment, chosen by the question's reply type. Each press
 * of the next button reads the current fragment's selection into questionAnsweredExtended and
 * follows the chosen answer's go_to to the next question, built by getNextFragment. Once a go_to
 * contains "LAST", a TaskRecapFragment is shown. Pressing the button on the recap stores
 * everything through saveInLocalDb and then sends it to the server after a Firebase token is
 * fetched. The previous button and onBackPressed shrink or clear that same shared list.
 */
package com.example.android.activity

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Toast
import com.example.android.R
import com.example.android.fragment.TaskRecapFragment
import com.example.android.fragment.UpdatingTaskRecapFragment
import com.example.android.fragment.step.CheckBoxStepFragment
import com.example.android.fragment.step.CounterStepFragment
import com.example.android.fragment.step.DatepickerStepFragment
import com.example.android.fragment.step.EmptyQuestionStepFragment
import com.example.android.fragment.step.GenericQuestionStepFragment
import com.example.android.fragment.step.PhotoStepFragment
import com.example.android.fragment.step.RadioButtonStepFragment
import com.example.android.fragment.step.SpinnerStepFragment
import com.example.android.fragment.step.TextStepFragment
import com.example.android.model.GivenAnswerBSMS
import com.example.android.model.PictureGivenAnswerBMSB
import com.example.android.model.QuestionAnsweredExtendedBMSM
import com.example.android.model.QuestionExtendedBSMS
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.model.TaskOnGeoObjectExtended
import com.example.android.service.StoreTaskOnGeoObjectAnswerService
import com.example.android.utility.CACHE
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.REPLY_TYPE
import com.example.android.utility.STATE
import com.example.android.utility.TASK_IDS
import com.example.android.utility.TASK_TYPE
import com.example.android.utility.deleteFileFromPath
import com.example.android.utility.toGson
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONArray
import org.json.JSONObject

/**
 * The state below is filled in once by onCreate and then shared by the next-button handler,
 * saveInLocalDb and onBackPressed. The click handler reads these fields when it runs, not when it
 * is created.
 */
class SingleTaskActivity : BaseActivity() {

    /**
     * Left unset when the recap lookup reports an updating task, so nothing on that path may read
     * it.
     */
    private lateinit var taskName: String
    /**
     * Assigned at the start of onCreate, before any lookup, and used by every database step in
     * this activity.
     */
    lateinit var myDb: DbOpenHelper
    /**
     * True only when the activity opens on the stored recap of a completed task. onBackPressed
     * reads it so that it touches no picture files in that mode.
     */
    private var showRecap = false
    /**
     * Put into the arguments of every step and recap fragment this activity creates.
     */
    lateinit var geoObjectName: String
    /**
     * Read from the database only in answering mode, so it stays null while a recap is shown.
     */
    var userID: Int? = null
    /**
     * GeoJSON Feature string from generateGeoJsonPosition, or null when the intent carries no
     * position. saveInLocalDb also uses a non-null value to decide whether to move the geo object
     * itself.
     */
    var stringGeom: String? = null
    /**
     * Whole metres, truncated from the intent's double by toInt. For example, 12.8 becomes 12. It
     * is null when there is no position or no accuracy extra.
     */
    var taskPositionAccuracy: Int? = null
    /**
     * One QuestionAnsweredExtendedBMSM per answered step, in the order the steps were answered, so
     * it always matches the fragment back stack. It is typed as Parcelable so that toTypedArray
     * can go straight into the recap bundle, and every reader casts each element back.
     */
    var questionAnsweredExtended: MutableList<Parcelable> = mutableListOf<Parcelable>()
    /**
     * Stays -1 when the intent has no "gid" extra.
     */
    var gid: Int = -1
    /**
     * Comes from the intent for scheduled tasks. For not-scheduled tasks onCreate replaces it with
     * an id from the database, and that id becomes the key of the new row inserted by
     * saveInLocalDb.
     */
    var taskOnGeoObjectId: Int = -1
    var taskID: Int = -1
    /**
     * Starts at the intent value and is then set explicitly in each branch. saveInLocalDb uses it
     * to choose between insert and update.
     */
    var scheduled: Int = TASK_TYPE.SCHEDULED.value

    /**
     * Has two modes. With "show_recap" it shows a read-only summary and hides the next button.
     * Otherwise it prepares the task, its position and the first question, then installs one click
     * handler that moves the flow forward step by step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_activity)
        /* Use the Italian symbols for Decimal and Thousands separators */
        Locale.setDefault(Locale.ITALY)
        // When the back stack is empty, the first question is on screen, because that question is
        // added without addToBackStack. Going back from there runs onBackPressed, which clears the
        // answers and finishes. Otherwise a single step is popped.
        findViewById<Button>(R.id.button_prev_step).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When a button is clicked, it loads the previous question
                if (supportFragmentManager.backStackEntryCount == 0) {
                    onBackPressed()
                } else {
                    supportFragmentManager.popBackStack()
                }
                val mActionButton: Button = findViewById(R.id.button_next_step)
                // Reaching the recap changes the button text, so it is set back whenever the user
                // moves back a step.
                mActionButton.setText(getString(R.string.next_step_button))
                // Remove the question answered from the stack
                if (questionAnsweredExtended.isNotEmpty()) {
                    // Keeps the list the same length as the back stack. For example, with Q1 and
                    // Q2 answered and Q3 on screen, both have two entries. Going back shows Q2 and
                    // leaves only Q1's answer, and pressing next on Q2 adds it again.
                    questionAnsweredExtended = questionAnsweredExtended.dropLast(1).toMutableList()
                }
                Log.v(SINGLE_TASK_TAG, "Del - Current answers: ${questionAnsweredExtended.toString()}")
            }
        })
        /*
            If showRecap intent argument is passed, it means that we come from a single completed task on the Map,
            so we directly perform the TaskRecapFragment
         */
        myDb = DbOpenHelper.getInstance(this)
        // Missing extras fall back to -1 for ids and to SCHEDULED for the task type.
        taskOnGeoObjectId = intent.getIntExtra("togo_id", -1)
        showRecap = intent.getBooleanExtra("show_recap", false)
        scheduled = intent.getIntExtra("scheduled", TASK_TYPE.SCHEDULED.value)
        gid = intent.getIntExtra("gid", -1)
        Log.v("[Single] togo", taskOnGeoObjectId.toString())
        Log.v("[Single] gid", gid.toString())
        if (showRecap) {
            val taskNameAndGeoObjectNamePair = myDb.getTaskNameAndGeoObjectNameByTaskOnGeoObjectId(taskOnGeoObjectId)
            // Pair is a data class, so this compares the contents, matching a result where both
            // names are empty strings.
            if (taskNameAndGeoObjectNamePair == Pair("","")) {
                // Task is updating, spawn the error
                val frag = UpdatingTaskRecapFragment()
                frag.arguments = Bundle().apply {
                    putInt("messageToShowId", R.string.error_task_updating)
                }
                // The container is still empty, so add is enough and nothing goes on the back
                // stack.
                supportFragmentManager.beginTransaction().add(R.id.step_container, frag).commit()
            } else {
                taskName = taskNameAndGeoObjectNamePair.first
                setToolbar(true, taskName)
                geoObjectName = taskNameAndGeoObjectNamePair.second
                // Launching a Recap Fragment to suit a standard Fragment
                val newFragment = TaskRecapFragment()
                val recapBundle = Bundle()
                Log.v("[Recap]", "Asking task $taskOnGeoObjectId")
                // The recap answers come from the stored rows, not from questionAnsweredExtended,
                // which is empty in this mode.
                val answerList: List<QuestionAnsweredExtendedBMSM> =
                    myDb.getRecapInfosForTask(taskOnGeoObjectId)
                recapBundle.putParcelableArray("answerList", answerList.toTypedArray())
                recapBundle.putString("geoObjectName", geoObjectName)
                newFragment.arguments = recapBundle
                supportFragmentManager.beginTransaction()
                    .replace(R.id.step_container, newFragment)
                    .commit()
            }
            val button: Button = findViewById(R.id.button_next_step)
            // A completed task has nothing to submit, so the next button is hidden in this mode.
            button.visibility = View.INVISIBLE
        } else {
            userID = myDb.getUserID()
            Log.v(SINGLE_TASK_TAG, "USERID: ${userID}")
            // A not-scheduled task has no existing task_on_geo_object row yet. Both its id and its
            // task id are looked up here, and the row is inserted later by saveInLocalDb.
            if (scheduled == TASK_TYPE.NOT_SCHEDULED.value) {
                // Fetch from the db the id for the not scheduled task on geo object
                taskOnGeoObjectId = myDb.getIdForNotScheduledTaskOnGeoObject()
                taskID = myDb.getNotScheduledTaskIdByGid(gid)
                scheduled = TASK_TYPE.NOT_SCHEDULED.value
                val trap_options = myDb.getDynamicAnswers(gid)
                Log.v(SINGLE_TASK_TAG, "Options ")
                Log.v(SINGLE_TASK_TAG, "gid " + gid.toString())
                Log.v(SINGLE_TASK_TAG, trap_options.toString())
            } else {
                // Get the task-ToGO associated and from that the Task ID
                val taskOnGeoObject: TaskOnGeoObjectExtended = myDb.getTogoById(taskOnGeoObjectId)
                taskID = taskOnGeoObject.id_task
                scheduled = TASK_TYPE.SCHEDULED.value
            }
            taskName = myDb.getTaskNameByTaskId(taskID)
            setToolbar(true, taskName)
            geoObjectName = myDb.getGeoObjectNameByGid(gid)
            /*
                The task execution position may be missing:
                    - if it is missing, no geom and accuracy are stored
                    - otherwise the position is stored as a GeoJSON string with its accuracy
             */
            val taskExecutionPosition: LatLng? = intent.getParcelableExtra("task_position")
            // A missing position leaves both stringGeom and accuracy null. The null stringGeom
            // then also skips the geo_object geometry update in saveInLocalDb.
            if (taskExecutionPosition == null) {
                stringGeom = null
                taskPositionAccuracy = null
            } else {
                stringGeom = generateGeoJsonPosition(gid, taskExecutionPosition)
                // -1.0 is the fallback when "position_accuracy" is absent, and it is treated as
                // "no accuracy".
                val doubleAcc = intent.getDoubleExtra("position_accuracy", -1.0)
                if (doubleAcc == -1.0) {
                    taskPositionAccuracy = null
                } else {
                    taskPositionAccuracy = doubleAcc.toInt()
                }
            }
            val extendedQuestion: QuestionExtendedBSMS =
                myDb.getQuestionWithAnswers(myDb.getFirstQuestionFromTaskId(taskID), gid)
            // With no answers to choose from, no step can be completed. The button is removed
            // below, so the flow cannot move past this screen.
            if (extendedQuestion.answers.isEmpty()) {
                val frag = EmptyQuestionStepFragment()
                frag.arguments = Bundle().apply {
                    putParcelable("question_extended", extendedQuestion)
                    putString("geo_object_name", geoObjectName)
                }
                // Different messages on the basis of the task assigned to the Geo Object
                if (taskID == TASK_IDS.TRAP_ACTIVE.value) {
                    frag.arguments?.putInt("messageToShowId", R.string.error_no_active_task)
                } else {
                    frag.arguments?.putInt("messageToShowId", R.string.error_empty_answers)
                }
                supportFragmentManager.beginTransaction().add(R.id.step_container, frag).commit()
                val button: Button = findViewById(R.id.button_next_step)
                button.visibility = View.GONE
            } else {
                // Load the correct QuestionFragment in accord to Reply Type value
                val replyType = extendedQuestion.reply_type
                // Picks the step fragment from the reply type. QUERY reuses the radio step, and
                // any unknown type falls back to the generic fragment. getNextFragment uses the
                // same table, so any change must be made in both places.
                val frag = when (replyType) {
                    REPLY_TYPE.TEXT.value -> TextStepFragment()
                    REPLY_TYPE.SPINNER.value -> SpinnerStepFragment()
                    REPLY_TYPE.PICTURE.value -> PhotoStepFragment()
                    REPLY_TYPE.CHECK_BOX.value -> CheckBoxStepFragment()
                    REPLY_TYPE.RADIO.value -> RadioButtonStepFragment()
                    REPLY_TYPE.QUERY.value -> RadioButtonStepFragment()
                    REPLY_TYPE.COUNTER.value -> CounterStepFragment()
                    REPLY_TYPE.DATEPICKER.value -> DatepickerStepFragment()
                    else -> GenericQuestionStepFragment()
                }
                frag.arguments = Bundle().apply {
                    putParcelable("question_extended", extendedQuestion)
                    putString("geo_object_name", geoObjectName)
                }

                // Added without a back stack entry. The previous button relies on this to detect
                // the first question through backStackEntryCount == 0.
                supportFragmentManager.beginTransaction().add(R.id.step_container, frag).commit()
                val button: Button = findViewById(R.id.button_next_step)
                // A single handler serves every step, because the button belongs to the activity
                // while the fragments inside step_container change. It looks at whichever fragment
                // is current each time it runs. return@onClick leaves the handler without moving
                // forward when a step is incomplete.
                button.onClick {
                    /*
                    As soon as we have displayed a fragment, the onClick action is released on the button placed outside
                    the Fragment
                     */
                    if (supportFragmentManager.fragments[0].javaClass == TaskRecapFragment::class.java) {
                        val mActionButton: Button = findViewById(R.id.button_next_step)
                        mActionButton.text = "Fine"
                        // Builds the server payload from the in-memory answers. It uses different
                        // text rules from saveInLocalDb.
                        val givenAnswersToSend: MutableList<Any> = mutableListOf()
                        // pair is <photonumber, photo path>
                        val photosToSend = mutableListOf<Pair<Int, String>>()
                        // Counts pictures across all picture questions of the task, starting at 1.
                        // For example, answers "a.jpg,b.jpg" and then "c.jpg" are sent as the
                        // texts "1,2" and "3", with photosToSend holding (1,a.jpg), (2,b.jpg) and
                        // (3,c.jpg).
                        var photoNumber = 1
                        questionAnsweredExtended.forEach { parc ->
                            val questionAnswered = parc as QuestionAnsweredExtendedBMSM
                            questionAnswered.givenAnswers.forEach { givenAnswer ->
                                if (questionAnswered.reply_type == REPLY_TYPE.SPINNER.value
                                    || questionAnswered.reply_type == REPLY_TYPE.CHECK_BOX.value
                                    || questionAnswered.reply_type == REPLY_TYPE.RADIO.value) {
                                    // For answers that require choice, we add a givenAnswer with empty text
                                    givenAnswersToSend.add(GivenAnswerBSMS(givenAnswer.answer_id, taskOnGeoObjectId, givenAnswer.cache, ""))
                                } else if (questionAnswered.reply_type == REPLY_TYPE.PICTURE.value) {
                                    // Write the text of the given answer associated to a picture with an incremental series of numbers
                                    var pictureGivenAnswerText = ""
                                    val photosArray = givenAnswer.text!!.split(',')
                                    photosArray.forEach { photoPath ->
                                        photosToSend.add(Pair(photoNumber, photoPath))
                                        pictureGivenAnswerText += photoNumber
                                        // Adds a comma after every path except the last one, so
                                        // the numbers line up with the stored path order.
                                        if (photoPath != photosArray[photosArray.size-1])
                                            pictureGivenAnswerText += ","
                                        photoNumber++
                                    }
                                    givenAnswersToSend.add(PictureGivenAnswerBMSB(givenAnswer.answer_id, taskOnGeoObjectId, givenAnswer.cache, pictureGivenAnswerText))
                                } else {
                                    givenAnswersToSend.add(GivenAnswerBSMS(givenAnswer.answer_id, taskOnGeoObjectId, givenAnswer.cache, givenAnswer.text))
                                }
                            }
                        }
                        // One timestamp fills the assignment, end and completed fields of the
                        // payload object. Scheduled rows keep their stored assignment and end
                        // values, because saveInLocalDb only updates timestamp_completed.
                        val dateFormat = SimpleDateFormat(TIMESTAMP_FORMAT)
                        val calendar = Calendar.getInstance()
                        val timestampCompleted = dateFormat.format(calendar.time).toString()
                        val taskOnGeoObject = TaskOnGeoObjectBSMS(
                            taskOnGeoObjectId,
                            timestampCompleted,
                            timestampCompleted,
                            timestampCompleted,
                            STATE.COMPLETED.value,
                            userID,
                            gid,
                            stringGeom,
                            taskPositionAccuracy,
                            taskID,
                            scheduled
                        )
                        Log.v("[TaskActivity] THE TASK", taskOnGeoObject.toString())
                        Log.v("[TaskActivity] POINT", taskOnGeoObject.geom.toString())
                        Log.v("[TaskActivity] USER", taskOnGeoObject.user_id.toString())
                        // Saves locally before asking for a token. The task is therefore COMPLETED
                        // in the database even if the token or the network call below fails.
                        saveInLocalDb(taskOnGeoObject)
                        // The listener runs asynchronously. Every branch ends with finish(), so
                        // the activity closes only after the token attempt.
                        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
                            OnCompleteListener<InstanceIdResult> { task ->
                                if (!task.isSuccessful) {
                                    // The task is stored as COMPLETED, so it is sent again once
                                    // back online.
                                    finish()
                                    return@OnCompleteListener
                                }
                                // If the result or its token is null, toString() turns it into the
                                // text "null".
                                val token = task.result?.token.toString()
                                // Send data to server if connection is available
                                val params = listOf(
                                    "sender_token" to token,
                                    "task_on_geo_object" to taskOnGeoObject.toGson(),
                                    "answers" to givenAnswersToSend.toGson()
                                )
                                // When offline, no request is made now. The stored COMPLETED row
                                // is all that remains of this submission.
                                if (checkInternetConnection()) {
                                    Log.v("[TaskActivity] params", params.toString())
                                    val storeTaskOnGeoObjectAnswerService = StoreTaskOnGeoObjectAnswerService(params, photosToSend, myDb)
                                    // Runs on the IO dispatcher in GlobalScope, so the request is
                                    // not tied to this activity and keeps going after finish()
                                    // below.
                                    GlobalScope.launch(Dispatchers.IO) {
                                        storeTaskOnGeoObjectAnswerService.makeRequest()
                                    }
                                }
                                finish()
                            })
                    }
                    /*
                        The onClick is performed when we deal with QuestionStepFragment that need to refer to another Fragment
                        provide the previous and the next fragment of the system
                     */
                    else {
                        /*
                            Check and store the information inserted in the currentFragment,
                            according to the type of the fragment
                         */
                        // Get the current fragment
                        val currentFragment =
                            supportFragmentManager.fragments[0]
                        // Declue what type of fragment is to easy perform the preliminary operations to
                        // give the information needed to register the givenAnswer in the database local
                        val givenAnswerList: MutableList<GivenAnswerBSMS> = mutableListOf()
                        // Each branch sets this from the go_to of the first selected or only
                        // answer. It stays empty for an unknown step type.
                        var nextQuestion: String = ""
                        when (currentFragment.javaClass) {
                            TextStepFragment::class.java -> {
                                val currentTextStepFragment = currentFragment as TextStepFragment
                                // Text steps provide one answer entry for the id and go_to. The
                                // typed text itself is read from the EditText in the activity's
                                // view hierarchy.
                                val answer = currentTextStepFragment.answerList[0]
                                givenAnswerList.add(
                                    GivenAnswerBSMS(
                                        answer.answer_id,
                                        taskOnGeoObjectId,
                                        CACHE.CACHED.value,
                                        findViewById<EditText>(R.id.edit_text_answer).text.toString()
                                    )
                                )
                                nextQuestion =
                                    currentTextStepFragment.answerList[0].go_to!!
                            }
                            RadioButtonStepFragment::class.java -> {
                                val currentRadioButtonFragment =
                                    currentFragment as RadioButtonStepFragment
                                // A radio step needs exactly one selected answer. Any other count
                                // shows the alert and keeps the user on this step.
                                if(currentRadioButtonFragment.answerList.size != 1) {
                                    showAlertDialog(R.string.radio_missing)
                                    return@onClick
                                }
                                givenAnswerList.add(
                                    GivenAnswerBSMS(
                                        currentRadioButtonFragment.answerList[0].answer_id,
                                        taskOnGeoObjectId,
                                        CACHE.NOT_CACHED.value,
                                        currentRadioButtonFragment.answerList[0].text
                                    )
                                )
                                // The chosen option's go_to decides the next question, which is
                                // how the question flow branches.
                                nextQuestion =
                                    currentRadioButtonFragment.answerList[0].go_to!!
                            }
                            SpinnerStepFragment::class.java -> {
                                val currentSpinnerFragment =
                                    currentFragment as SpinnerStepFragment
                                // Spinner steps are not checked, and the first entry of answerList
                                // is taken as the selection.
                                givenAnswerList.add(
                                    GivenAnswerBSMS(
                                        currentSpinnerFragment.answerList[0].answer_id,
                                        taskOnGeoObjectId,
                                        CACHE.NOT_CACHED.value,
                                        currentSpinnerFragment.answerList[0].text
                                    )
                                )
                                nextQuestion =
                                    currentSpinnerFragment.answerList[0].go_to!!
                            }
                            CheckBoxStepFragment::class.java -> {
                                val currentCheckboxFragment =
                                    currentFragment as CheckBoxStepFragment
                                val listCheckbox = currentCheckboxFragment.answerList
                                // At least one box must be ticked. Every ticked answer becomes its
                                // own given answer, and the next question follows the first one
                                // ticked.
                                if (listCheckbox.size == 0) {
                                    showAlertDialog(R.string.checkbox_missing)
                                    return@onClick
                                }
                                listCheckbox.forEach {
                                    givenAnswerList.add(
                                        GivenAnswerBSMS(
                                            it.answer_id,
                                            taskOnGeoObjectId,
                                            CACHE.NOT_CACHED.value,
                                            it.text
                                        )
                                    )
                                }
                                nextQuestion =
                                    currentCheckboxFragment.answerList[0].go_to!!
                            }
                            PhotoStepFragment::class.java -> {
                                val currentPhotoFragment = currentFragment as PhotoStepFragment
                                // Concatenate the path of the picture in a string separated by ','
                                val photoList = currentPhotoFragment.getPhotoPaths()
                                // A picture step cannot be left without at least one photo.
                                if (photoList.size == 0) {
                                    showAlertDialog(R.string.photo_missing)
                                    return@onClick
                                }

                                // Paths are stored divided by , signs
                                var photoPaths = ""
                                photoList.forEach {
                                    photoPaths += it
                                    if (it != photoList[photoList.size - 1]) {
                                        photoPaths += ","
                                    }
                                }
                                val answer = currentPhotoFragment.answerList[0]
                                givenAnswerList.add(
                                    GivenAnswerBSMS(
                                        answer.answer_id,
                                        taskOnGeoObjectId,
                                        CACHE.CACHED.value,
                                        photoPaths
                                    )
                                )
                                // Exit from the action mode of the picture selection when leaving the current panel
                                val viewPagerAdapter = currentPhotoFragment.viewPagerAdapterWithMenu
                                // Ends any open picture-selection action mode, which otherwise
                                // stays on screen after the fragment is replaced.
                                viewPagerAdapter.actionMode?.finish()
                                nextQuestion =
                                    currentPhotoFragment.answerList[0].go_to!!
                            }
                            CounterStepFragment::class.java -> {
                                val currentCounterFragment =
                                    currentFragment as CounterStepFragment
                                Log.v(
                                    "[CounterFragment]",
                                    findViewById<EditText>(R.id.counter_picker).toString()
                                )
                                Log.v("[CounterFragment]", currentCounterFragment.toString())
                                Log.v(
                                    "[CounterFragment]",
                                    findViewById<EditText>(R.id.counter_picker).text.toString()
                                )
                                Log.v(
                                    "[CounterFragment]",
                                    currentCounterFragment.currentCounter.toString()
                                )
                                // The stored value comes from the fragment's currentCounter. The
                                // counter_picker view is only logged.
                                val answer = currentCounterFragment.answerList[0]
                                givenAnswerList.add(
                                    GivenAnswerBSMS(
                                        answer.answer_id,
                                        taskOnGeoObjectId,
                                        CACHE.CACHED.value,
                                        currentCounterFragment.currentCounter.toString()
                                    )
                                )
                                nextQuestion =
                                    currentCounterFragment.answerList[0].go_to!!
                            }
                            DatepickerStepFragment::class.java -> {
                                val currentDatepickerFragment =
                                    currentFragment as DatepickerStepFragment
                                Log.v(
                                    "[CounterFragment]",
                                    findViewById<DatePicker>(R.id.date_picker).toString()
                                )
                                // Day and month are not zero-padded.
                                val stringDate =
                                    "${findViewById<DatePicker>(R.id.date_picker).dayOfMonth}/" +
                                            "${findViewById<DatePicker>(R.id.date_picker).month + 1}/" +
                                            "${findViewById<DatePicker>(R.id.date_picker).year}"
                                Log.v("[CounterFragment]", stringDate)
                                val answer = currentDatepickerFragment.answerList[0]
                                givenAnswerList.add(
                                    GivenAnswerBSMS(
                                        answer.answer_id,
                                        taskOnGeoObjectId,
                                        CACHE.CACHED.value,
                                        stringDate
                                    )
                                )
                                nextQuestion =
                                    currentDatepickerFragment.answerList[0].go_to!!

                            }
                            else -> {
                                // Only shows a toast. givenAnswerList and nextQuestion stay empty
                                // for this step.
                                Toast.makeText(
                                    applicationContext,
                                    "Unknown step",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        Log.v(SINGLE_TASK_TAG, givenAnswerList.toString())
                        Log.v(SINGLE_TASK_TAG, currentFragment::class.java.canonicalName)
                        /*
                            We need to perform the cast before extracting the QuestionExtended:
                            we record the question just answered in the array for from the FragmentManager
                         */
                        val currentQuestionExtended =
                            (currentFragment as GenericQuestionStepFragment).questionExtended
                        val questionAnswered = QuestionAnsweredExtendedBMSM(
                            currentQuestionExtended.id_q,
                            currentQuestionExtended.text,
                            currentQuestionExtended.reply_type,
                            givenAnswerList
                        )
                        // Added only after validation passes, so a rejected step never enters the
                        // list.
                        questionAnsweredExtended.add(questionAnswered)
                        /*
                            Once we have stored the information, we check if the next question id contains LAST.
                            This means that all of the answers have been collected and
                            we need to activate the TaskRecapFragment
                         */
                        if (nextQuestion.contains("LAST")) {
                            val mActionButton: Button = findViewById(R.id.button_next_step)
                            mActionButton.text = getString(R.string.end)
                            Log.v(SINGLE_TASK_TAG, questionAnsweredExtended.toString())
                            val newFragment = TaskRecapFragment()
                            val recapBundle = Bundle()
                            recapBundle.putParcelableArray(
                                "answerList",
                                questionAnsweredExtended.toTypedArray()
                            )
                            recapBundle.putString("geoObjectName", geoObjectName)
                            newFragment.arguments = recapBundle
                            // Goes on the back stack so that the previous button returns from the
                            // recap to the last question, in step with dropping its answer.
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.step_container, newFragment)
                                .addToBackStack("")
                                .commit()
                        } else {
                            // Load the fragment of the next question
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.step_container, getNextFragment(nextQuestion))
                                .addToBackStack("")
                                .commit()
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the completed task and its answers inside myDb.use. A not-scheduled task gets a new
     * task_on_geo_object row with every field. A scheduled one has its existing row updated by
     * togo_id, and a trap installation with a known position also moves the geo object. One
     * given_answer row is then inserted for each answer of each answered question. Finally both
     * tables are read back in full and logged.
     */
    fun saveInLocalDb(taskOnGeoObject: TaskOnGeoObjectBSMS) {
        myDb.use {
            /*
                Store the completed task on geo object first, then the given answers
             */
            if (taskOnGeoObject.scheduled == TASK_TYPE.NOT_SCHEDULED.value) {
                /*
                    If the task is not scheduled, we need to insert a new entry in task_on_geo_object
                 */
                insert("task_on_geo_object",
                    "togo_id" to taskOnGeoObject.togo_id,
                    "timestamp_assignment" to taskOnGeoObject.timestamp_assignment,
                    "timestamp_end" to taskOnGeoObject.timestamp_end,
                    "timestamp_completed" to taskOnGeoObject.timestamp_completed,
                    "state" to STATE.COMPLETED.value,
                    "user_id" to taskOnGeoObject.user_id,
                    "gid" to taskOnGeoObject.gid,
                    "geom" to taskOnGeoObject.geom,
                    "prec_in_m" to taskOnGeoObject.prec_in_m,
                    "task_id" to taskOnGeoObject.task_id,
                    "scheduled" to taskOnGeoObject.scheduled
                )
            } else {
                // Only these five columns change, so the row keeps its stored assignment and end
                // timestamps.
                update(
                    "task_on_geo_object",
                    "state" to STATE.COMPLETED.value,
                    "timestamp_completed" to taskOnGeoObject.timestamp_completed,
                    "geom" to taskOnGeoObject.geom,
                    "prec_in_m" to taskOnGeoObject.prec_in_m,
                    "user_id" to taskOnGeoObject.user_id
                ).whereArgs(
                    "togo_id == {togo_id}", "togo_id" to taskOnGeoObjectId
                ).exec()
                // Uses the activity's stringGeom and taskID fields, not the parameter, to decide
                // whether the geo object's own geometry is replaced with the feature string.
                if (stringGeom != null && taskID == TASK_IDS.TRAP_INSTALLATION.value) {
                    Log.v(SINGLE_TASK_TAG, "Geo Object to be updated")
                    Log.v(SINGLE_TASK_TAG, "to insert ${taskOnGeoObject.geom}")
                    Log.v(SINGLE_TASK_TAG, taskOnGeoObject.gid.toString())
                    update(
                        "geo_object",
                        "geom" to taskOnGeoObject.geom
                    ).whereArgs(
                        "gid == {gid}", "gid" to taskOnGeoObject.gid
                    ).exec()
                    Log.v(SINGLE_TASK_TAG, myDb.getGeomByGid(gid))
                }
            }
            // Stores the full comma-joined picture paths in text. The server payload carries
            // picture numbers instead of paths.
            questionAnsweredExtended.forEach { parc ->
                val questionAnswered = parc as QuestionAnsweredExtendedBMSM
                questionAnswered.givenAnswers.forEach { givenAnswer ->
                    val values = ContentValues()
                    values.put("answer_id", givenAnswer.answer_id)
                    values.put("togo_id", taskOnGeoObjectId)
                    // The text is not stored for answers that require a choice
                    if (questionAnswered.reply_type != REPLY_TYPE.SPINNER.value
                        && questionAnswered.reply_type != REPLY_TYPE.CHECK_BOX.value
                        && questionAnswered.reply_type != REPLY_TYPE.RADIO.value) {
                        values.put("text", givenAnswer.text)
                    }
                    values.put("cache", givenAnswer.cache)
                    // A null nullColumnHack is acceptable here, because values always holds at
                    // least answer_id, togo_id and cache.
                    insert("given_answer", null, values)
                }
            }
            // Reads the whole task_on_geo_object and given_answer tables, not only this task's
            // rows, and only logs them.
            val taskOnFieldParser = classParser<TaskOnGeoObjectBSMS>()
            val givenAnswerParser = classParser<GivenAnswerBSMS>()
            val task = select("task_on_geo_object")
            Log.v(SINGLE_TASK_TAG, taskOnGeoObjectId.toString())
            val taskOnField = task.parseList(taskOnFieldParser)
            Log.v(SINGLE_TASK_TAG, taskOnField.toString())
            val answers = select("given_answer")
            val givenAnswers = answers.parseList(givenAnswerParser)
            Log.v(SINGLE_TASK_TAG, givenAnswers.toString())
        }
    }

    /**
     * Loads the question with this id together with the answers for the current gid. It builds the
     * matching step fragment with the same reply-type table as onCreate. Adding the fragment and
     * the back stack entry is left to the caller.
     */
    fun getNextFragment(questionId: String): GenericQuestionStepFragment {
        // Get the question from local db and bind it with fragment
        val myDb = DbOpenHelper.getInstance(this)
        val nextQuestion: QuestionExtendedBSMS =
            myDb.getQuestionWithAnswers(
                questionId,
                gid
            )
        val replyType = nextQuestion.reply_type
        val frag = when (replyType) {
            REPLY_TYPE.TEXT.value -> TextStepFragment()
            REPLY_TYPE.SPINNER.value -> SpinnerStepFragment()
            REPLY_TYPE.PICTURE.value -> PhotoStepFragment()
            REPLY_TYPE.CHECK_BOX.value -> CheckBoxStepFragment()
            REPLY_TYPE.RADIO.value -> RadioButtonStepFragment()
            REPLY_TYPE.QUERY.value -> RadioButtonStepFragment()
            REPLY_TYPE.COUNTER.value -> CounterStepFragment()
            REPLY_TYPE.DATEPICKER.value -> DatepickerStepFragment()
            else -> GenericQuestionStepFragment()
        }
        frag.arguments = Bundle().apply {
            putParcelable("question_extended", nextQuestion)
            putString("geo_object_name", geoObjectName)
        }
        return frag
    }

    /**
     * Builds a GeoJSON Feature with gid as its only property. GeoJSON puts longitude before
     * latitude. For example, latitude 45.1, longitude 7.6 and gid 12 give a Point with coordinates
     * [7.6,45.1] and properties {"gid":12}.
     */
    fun generateGeoJsonPosition(gid: Int, position: LatLng): String {
        // Generate the GeoJSON feature of the position
        val featureProperties: JSONObject = JSONObject().put("gid", gid)
        val coordinatesList: JSONArray =
            JSONArray().put(position.longitude).put(position.latitude)
        val featureGeom: JSONObject = JSONObject()
            .put("type", "Point")
            .put("coordinates", coordinatesList)
        val singleFeature: JSONObject = JSONObject()
            .put("type", "Feature")
            .put("properties", featureProperties)
            .put("geometry", featureGeom)
        Log.v(SINGLE_TASK_TAG, singleFeature.toString())
        return singleFeature.toString()
    }

    /**
     * Leaving the flow at any step abandons the whole task. The answers live only in memory until
     * they are saved, so they are discarded here. The photo files taken for them are deleted,
     * because the normal completion path ends with finish() and never reaches this method. super
     * may only pop one fragment, so finish() is called explicitly to close the activity.
     */
    override fun onBackPressed() {
        /*
            Delete from the storage all of the picture files related to the given answers
        */
        if (!showRecap && questionAnsweredExtended.size != 0) {
            questionAnsweredExtended.forEach {
                val questionAnswered = it as QuestionAnsweredExtendedBMSM
                if (questionAnswered.reply_type == REPLY_TYPE.PICTURE.value) {
                    // Picture steps store one given answer whose text holds the comma-joined
                    // paths, so only the first entry is split.
                    val imgPathList: List<String> = questionAnswered.givenAnswers[0].text!!.split(',')
                    imgPathList.forEach {
                        deleteFileFromPath(it)
                    }
                }
            }
        }
        super.onBackPressed()
        /*
            Reset the list storing the questions now that we are
            removing Recap Task Fragment
         */
        questionAnsweredExtended = mutableListOf()
        finish()
    }

    /**
     * Hides the soft keyboard on every touch event, including moves, whenever a view has focus.
     * The event is then passed on unchanged, so taps still reach their targets.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Close Keyboard when dispatching the touch
        if (currentFocus != null) {
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                0
            )
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        /**
         * Used as the log tag for most messages in this activity.
         */
        const val SINGLE_TASK_TAG: String = "[TaskActivity]"
        const val DATE_FORMAT = "yyyy-MM-dd"
        /**
         * In SimpleDateFormat, "S" is the millisecond count, so SSSSSS pads it to six digits. For
         * example, 123 ms is written as 000123.
         */
        const val TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS"
    }
}
