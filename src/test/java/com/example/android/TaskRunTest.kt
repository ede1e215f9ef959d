/*
 * Runs SingleTaskActivity through task questions as a user would, checking which step fragment is
 * shown, the validation dialogs, the answers collected and what reaches the database and the
 * backend. startTask opens a togo with the extras the activity reads; next presses the next button
 * and idles; rows lays out a RecyclerView so its rows exist to click; takePhoto plays the camera
 * by writing into the requested output uri and returning RESULT_OK. Later tests open the read-only
 * recap through recap and check how MainActivity's task list gates opening a task on the device's
 * location.
 */
package com.example.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.location.LocationManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.android.activity.MainActivity
import com.example.android.activity.SingleTaskActivity
import com.example.android.fragment.TaskModeFragment
import com.example.android.fragment.TaskRecapFragment
import com.example.android.fragment.step.CheckBoxStepFragment
import com.example.android.fragment.step.CounterStepFragment
import com.example.android.fragment.step.DatepickerStepFragment
import com.example.android.fragment.step.EmptyQuestionStepFragment
import com.example.android.fragment.step.PhotoStepFragment
import com.example.android.fragment.step.RadioButtonStepFragment
import com.example.android.fragment.step.SpinnerStepFragment
import com.example.android.fragment.step.TextStepFragment
import com.example.android.model.QuestionAnsweredExtendedBMSM
import com.example.android.utility.STATE
import com.example.android.utility.TASK_TYPE
import com.google.android.gms.maps.model.LatLng
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskRunTest : AppTest() {

    /** The gallery app: hands out one stored picture. */
    class Gallery : ContentProvider() {
        /**
         * Every openFile rewrites the cached file with fixed text and returns it read-only, so the
         * imported photo's content is known; the other operations return null or zero.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "gallery.jpg").apply { writeText("gallery photo") }, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Position and an accuracy of 5.0 are always sent; scheduled and position have defaults, so
     * most tests pass only the togo and gid.
     */
    private fun startTask(togoId: Int, gid: Int, scheduled: TASK_TYPE = TASK_TYPE.SCHEDULED, position: LatLng? = LatLng(44.1625, 12.255)) =
        Robolectric.buildActivity(SingleTaskActivity::class.java, Intent(app, SingleTaskActivity::class.java)
            .putExtra("togo_id", togoId).putExtra("scheduled", scheduled.value).putExtra("gid", gid)
            .putExtra("task_position", position).putExtra("position_accuracy", 5.0)).setup().get().also { idle() }

    /**
     * Assumes the shown step is the first fragment of the activity's support fragment manager.
     */
    private val SingleTaskActivity.step get() = supportFragmentManager.fragments[0]

    private fun SingleTaskActivity.next() {
        findViewById<Button>(R.id.button_next_step).performClick()
        idle()
    }

    /**
     * Measuring with zero specs and laying out at a fixed size binds the rows as child views;
     * without this pass childCount would not reflect the list's rows.
     */
    private fun SingleTaskActivity.rows() = findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun SingleTaskActivity.takePhoto(content: String): String {
        findViewById<Button>(R.id.button_take_photo).performClick()
        // The camera is never launched; the intent the fragment started is read back and answered
        // by hand.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // Writing into the uri the fragment passed as output is what a camera would do; the result
        // intent stays empty because the picture is already at that uri.
        val target = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        contentResolver.openOutputStream(target)!!.use { it.write(content.toByteArray()) }
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        idle()
        // The fragment's newest path is returned so callers can match it against the stored
        // answer.
        return (step as PhotoStepFragment).getPhotoPaths().last()
    }

    /** Answers the spinach task up to its photo step: text, drop-down, check boxes, "no" to treatment, date. */
    private fun SingleTaskActivity.answerUpToThePhoto() {
        findViewById<EditText>(R.id.edit_text_answer).setText("Campo sano")
        next()
        // Passes the drop-down with its preselected answer.
        next()
        rows()[0].performClick()
        next()
        // Choosing the second radio row skips the counter question: the next press goes straight
        // to the date step.
        rows()[1].findViewById<TextView>(R.id.radio_item).performClick()
        next()
        // Accepts the date picker's current date and reaches the photo step.
        next()
    }

    @Test
    fun aScheduledTaskRunsThroughEveryStepAndIsUploaded() {
        loginAs()
        val activity = startTask(1, 101)
        assertTrue(activity.step is TextStepFragment)
        activity.findViewById<EditText>(R.id.edit_text_answer).setText("Campo sano")
        activity.next()
        assertTrue(activity.step is SpinnerStepFragment)
        // Idling after the selection lets the spinner's listener record the answer before next is
        // pressed.
        activity.findViewById<Spinner>(R.id.spinner_answers).setSelection(2)
        idle()
        activity.next()
        assertTrue(activity.step is CheckBoxStepFragment)
        // Pressing next with no box checked shows the missing-answer dialog and stays on the step.
        activity.next()
        assertEquals(string(R.string.checkbox_missing), dialogMessage())
        latestDialog()!!.dismiss()
        activity.rows()[0].performClick()
        // Two checked rows give two answers for one question, kept in row order.
        activity.rows()[2].performClick()
        activity.next()
        assertTrue(activity.step is RadioButtonStepFragment)
        activity.next()
        assertEquals(string(R.string.radio_missing), dialogMessage())
        latestDialog()!!.dismiss()
        activity.rows()[1].findViewById<TextView>(R.id.radio_item).performClick()
        // The later radio click replaces the earlier one, so the recap holds only the first row's
        // answer.
        activity.rows()[0].performClick()
        activity.next()
        assertTrue(activity.step is CounterStepFragment)
        activity.findViewById<EditText>(R.id.counter_picker).setText("99999999999")
        // Only the last text counts; the recap records 12.
        activity.findViewById<EditText>(R.id.counter_picker).setText("12")
        activity.next()
        assertTrue(activity.step is DatepickerStepFragment)
        // DatePicker months are zero-based, so month 11 appears as 12 in the recap's
        // day/month/year text.
        activity.findViewById<DatePicker>(R.id.date_picker).updateDate(2026, 11, 20)
        activity.next()
        assertTrue(activity.step is PhotoStepFragment)
        activity.next()
        assertEquals(string(R.string.photo_missing), dialogMessage())
        latestDialog()!!.dismiss()
        val photo = activity.takePhoto("field photo")
        activity.next()
        assertTrue(activity.step is TaskRecapFragment)
        assertEquals(string(R.string.end), activity.findViewById<Button>(R.id.button_next_step).text)
        // Seven questions but eight answers, because the check-box question holds two.
        val recap = activity.questionAnsweredExtended.map { it as QuestionAnsweredExtendedBMSM }
        assertEquals(listOf("SPIN.Q1", "SPIN.Q2", "SPIN.Q3", "SPIN.Q4", "SPIN.Q5", "SPIN.Q6", "SPIN.Q7"), recap.map { it.id_q })
        assertEquals(listOf("Campo sano", "Pronto per la raccolta", "Peronospora", "Nottue", "Sì", "12", "20/12/2026", photo),
            recap.flatMap { it.givenAnswers }.map { it.text })
        assertEquals(7, activity.findViewById<RecyclerView>(R.id.task_recap_recycler_view).adapter!!.itemCount)
        // Pressing end stores the answers locally at once; the upload runs later, so its state is
        // awaited before checking isFinishing.
        activity.next()
        assertEquals(8, db.getRecapInfosForTask(1).flatMap { it.givenAnswers }.size)
        waitUntil("the upload") { stateOf(1) == STATE.COMPLETED_AND_UPLOADED.value }
        assertTrue(activity.isFinishing)
        // The backend keeps the uploaded photo as a file path; its content must be what the camera
        // step wrote.
        val uploadedPhoto = backend.table("given_answer").first { it.getInt("togo_id") == 1 && it.getString("answer_id") == "SPIN.Q7.A1" }.getString("text")
        assertEquals("field photo", File(uploadedPhoto).readText())
    }

    @Test
    fun thePreviousButtonDropsTheLastAnswerAndTheNextFollowsTheChosenAnswer() {
        loginAs()
        val activity = startTask(1, 101)
        activity.answerUpToThePhoto()
        assertTrue(activity.step is PhotoStepFragment)
        // SPIN.Q5 is absent because the second radio choice skipped the counter question.
        assertEquals(listOf("SPIN.Q1", "SPIN.Q2", "SPIN.Q3", "SPIN.Q4", "SPIN.Q6"), activity.questionAnsweredExtended.map { (it as QuestionAnsweredExtendedBMSM).id_q })
        activity.findViewById<Button>(R.id.button_prev_step).performClick()
        idle()
        assertTrue(activity.step is DatepickerStepFragment)
        // Going back removes SPIN.Q6's answer, leaving four, and reopens its date step.
        assertEquals(4, activity.questionAnsweredExtended.size)
    }

    @Test
    fun aQueryStepOffersTheAnswersOfTheTrapInstallation() {
        loginAs()
        val activity = startTask(5, 202)
        assertTrue(activity.step is RadioButtonStepFragment)
        val choices = activity.rows().map { it.findViewById<TextView>(R.id.radio_item).text.toString() }
        assertEquals(3, choices.size)
        assertTrue(choices.contains("Siepe/bordura bacche (Cornus, Rhamnus frangula, Viburnum)"))
        activity.rows()[1].findViewById<TextView>(R.id.radio_item).performClick()
        activity.next()
        assertTrue(activity.step is CounterStepFragment)
        // Every choice is stored under the question's single answer id; the chosen row's text
        // tells them apart.
        val given = (activity.questionAnsweredExtended.single() as QuestionAnsweredExtendedBMSM).givenAnswers.single()
        assertEquals("BMSB.ACT.Q1.A1" to choices[1], given.answer_id to given.text)
    }

    @Test
    fun aQueryStepAfterTheFirstOneOffersTheSameChoices() {
        // Makes the counter question first and routes its answer to the query question, so the
        // query step is reached second.
        backend.table("task").first { it.getInt("task_id") == 4 }.put("first_question", "BMSB.ACT.Q3")
        backend.table("answer").first { it.getString("answer_id") == "BMSB.ACT.Q3.A1" }.put("go_to", "BMSB.ACT.Q1")
        loginAs()
        val activity = startTask(5, 202)
        assertTrue(activity.step is CounterStepFragment)
        activity.next()
        assertTrue(activity.step is RadioButtonStepFragment)
        assertEquals(3, activity.rows().size)
    }

    @Test
    fun checkedAnswersStayWithTheirRowsWhenTheListScrolls() {
        // Twenty more answers make the check-box list longer than the 300-pixel viewport, forcing
        // row views to be reused while scrolling.
        repeat(20) { backend.table("answer").add(JSONObject(mapOf("answer_id" to "SPIN.Q3.X$it", "question_id" to "SPIN.Q3", "text" to "Altro $it", "go_to" to "SPIN.Q4"))) }
        loginAs()
        val activity = startTask(1, 101)
        // The text step advances with its field left empty, then the drop-down keeps its default.
        activity.next()
        activity.next()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view).apply {
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 300)
        }
        list.getChildAt(0).performClick()
        // Rows at adapter position 0 are excluded, as only that row was checked.
        fun shown() = (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) > 0 }
        // Each scroll moves by one row height; a reused view still showing a check would be
        // collected here.
        val checkedElsewhere = (1..20).flatMap {
            list.scrollBy(0, list.getChildAt(0).height)
            shown().filter { it.findViewById<CheckBox>(R.id.checkbox_item).isChecked }
        }
        assertEquals(emptyList<View>(), checkedElsewhere)
        // After twenty scrolls the last visible row is the final extra answer, which is recorded
        // after the first.
        shown().last().performClick()
        activity.next()
        assertEquals(listOf("Peronospora", "Altro 19"), (activity.questionAnsweredExtended.last() as QuestionAnsweredExtendedBMSM).givenAnswers.map { it.text })
    }

    @Test
    fun anInstalledTrapMovesToWhereItWasInstalled() {
        loginAs()
        val activity = startTask(4, 201, position = LatLng(44.171, 12.271))
        activity.findViewById<EditText>(R.id.edit_text_answer).setText("T-201")
        activity.next()
        activity.rows()[1].performClick()
        activity.next()
        activity.rows()[0].findViewById<TextView>(R.id.radio_item).performClick()
        activity.next()
        activity.next()
        // The stored geometry is GeoJSON, so coordinates hold longitude before latitude.
        assertTrue(db.getGeomByGid(201)!!.contains("\"coordinates\":[12.271,44.171]"))
        waitUntil("the upload") { stateOf(4) == STATE.COMPLETED_AND_UPLOADED.value }
    }

    @Test
    fun aFirstQuestionWithoutAnswersCanNotBeRun() {
        loginAs()
        val passive = startTask(7, 201)
        assertTrue(passive.step is EmptyQuestionStepFragment)
        assertEquals(string(R.string.error_empty_answers), passive.findViewById<TextView>(R.id.text_view_message).text.toString())
        assertFalse(passive.findViewById<Button>(R.id.button_next_step).isShown)
        // Togo -1 with NOT_SCHEDULED asks the activity for a manual task on gid 201, which has
        // none.
        val active = startTask(-1, 201, TASK_TYPE.NOT_SCHEDULED)
        assertEquals(string(R.string.error_no_active_task), active.findViewById<TextView>(R.id.text_view_message).text.toString())
    }

    @Test
    fun aManualTaskGetsALocalIdThenTheServers() {
        loginAs()
        val activity = startTask(-1, 102, TASK_TYPE.NOT_SCHEDULED)
        // The manual task starts with the local id -1 while its task id is already resolved.
        assertEquals(-1 to 1, activity.taskOnGeoObjectId to activity.taskID)
        activity.answerUpToThePhoto()
        activity.takePhoto("manual photo")
        activity.next()
        activity.next()
        // Once uploaded, the task is stored under the id the server returned, on the same gid.
        waitUntil("the server's id") { db.getTaskOnGeoObjectExtended().any { it.id_togo == 8 && it.gid == 102 } }
        // Six questions remain because the radio answer skipped the counter question.
        waitUntil("the answers re-keyed") { db.getRecapInfosForTask(8).size == 6 }
        assertEquals(STATE.COMPLETED_AND_UPLOADED.value, stateOf(8))
    }

    @Test
    fun photosComeFromTheCameraAndTheGalleryAndCanBeDeleted() {
        loginAs()
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        val activity = startTask(1, 101)
        activity.answerUpToThePhoto()
        val taken = activity.takePhoto("camera photo")
        activity.findViewById<Button>(R.id.button_import_photo).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery/1")))
        idle()
        val fragment = activity.step as PhotoStepFragment
        // Paths stay in the order the photos were added: camera first, then gallery.
        val (camera, imported) = fragment.getPhotoPaths()
        assertEquals(taken, camera)
        assertEquals("gallery photo", File(imported).readText())
        val pager = activity.findViewById<ViewPager>(R.id.view_pager_photos)
        assertEquals(2, pager.adapter!!.count)
        pager.measure(0, 0)
        pager.layout(0, 0, 1000, 1000)
        // A long press on the first page starts the action mode whose menu deletes that photo.
        pager.getChildAt(0).performLongClick()
        fragment.viewPagerAdapterWithMenu.actionMode!!.menu.performIdentifierAction(R.id.delete_photo, 0)
        idle()
        assertEquals(listOf(imported), fragment.getPhotoPaths())
        // Deleting a photo removes its file as well as its path.
        assertFalse(File(camera).exists())
        activity.next()
        assertEquals(imported, (activity.questionAnsweredExtended.last() as QuestionAnsweredExtendedBMSM).givenAnswers.single().text)
        // Leaving with back deletes the photo files still held, here the imported one, and
        // finishes the activity.
        activity.onBackPressed()
        assertFalse(File(imported).exists())
        assertTrue(activity.isFinishing)
    }

    /**
     * Only togo_id and show_recap are passed, so the activity opens on the stored answers instead
     * of the first question.
     */
    private fun recap(togoId: Int) = Robolectric.buildActivity(SingleTaskActivity::class.java,
        Intent(app, SingleTaskActivity::class.java).putExtra("togo_id", togoId).putExtra("show_recap", true)).setup().get().also { idle() }

    /**
     * A 5000-pixel height leaves room to bind every recap row.
     */
    private fun SingleTaskActivity.recapRows() = findViewById<RecyclerView>(R.id.task_recap_recycler_view).let { list ->
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun theRecapShowsTheStoredAnswersByQuestionWithCachedPhotosInAPager() {
        loginAs()
        val photo = File(app.getExternalFilesDir(null), "cached.jpg").apply { writeText("photo") }
        // Completes togo 1 locally with a note and a photo saved under the app's external files
        // directory.
        completeLocally(1, "SPIN.Q1.A1" to "Note", "SPIN.Q7.A1" to photo.path)
        val own = recap(1).recapRows()
        assertEquals("Note", own[0].findViewById<TextView>(R.id.list_answer).text.toString())
        // The photo row shows the saved picture in a one-page pager.
        assertEquals(1, own[1].findViewById<ViewPager>(R.id.view_pager_recap).adapter!!.count)
        val uploaded = recap(2)
        // An uploaded task's recap hides the next button.
        assertFalse(uploaded.findViewById<Button>(R.id.button_next_step).isShown)
        // Photo rows have no list_answer view and show a taken-photo count instead, so the lookup
        // falls back to num_taken_photos.
        val rows = uploaded.recapRows().map { row -> row.findViewById<TextView>(R.id.list_question).text.toString() to
            (row.findViewById<TextView>(R.id.list_answer) ?: row.findViewById(R.id.num_taken_photos)).text.toString() }
        assertEquals(listOf(
            "Note sullo stato del campo" to "Campo in buono stato", "Stadio fenologico" to "Foglie vere",
            "Avversità osservate" to "Peronospora\nNottue", "È necessario un trattamento?" to "No",
            "Data prevista di raccolta" to "20/10/2026", "Foto del campo" to "${string(R.string.num_taken_photos)} 2"), rows)
        val updating = recap(99)
        // Togo 99 opens an error message instead of a recap.
        assertEquals(string(R.string.error_task_updating), updating.findViewById<TextView>(R.id.text_view_message).text.toString())
    }

    @Test
    fun aTaskOpensOnlyAsThePositionRulesAllow() {
        loginAs()
        // With 60 metres of accuracy the first click is refused.
        setLocation(44.1, 12.1, accuracy = 60f)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val list = activity.supportFragmentManager.fragments.filterIsInstance<TaskModeFragment>().single()
        val todo = list.availableTaskExtList.single { it.id_togo == 1 }
        list.taskItemClicked(todo)
        idle()
        assertEquals(string(R.string.error_position_accuracy), dialogMessage())
        setLocation(44.1, 12.1, accuracy = 5f)
        list.taskItemClicked(todo)
        idle()
        // At 5 metres the click leads to a confirmation dialog, and only its positive button
        // starts the task.
        assertEquals(string(R.string.field_alert_dialog_message), dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SingleTaskActivity::class.java.name to 1, started.component!!.className to started.getIntExtra("togo_id", 0))
        // The device's position, not the task's, is passed to the activity.
        assertEquals(LatLng(44.1, 12.1), started.getParcelableExtra<LatLng>("task_position"))
        list.taskItemClicked(list.availableTaskExtList.single { it.id_togo == 4 })
        idle()
        // Togo 4 opens without any dialog.
        assertEquals(null, dialogMessage())
        assertEquals(4, shadowOf(activity).nextStartedActivity.getIntExtra("togo_id", 0))
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        list.taskItemClicked(todo)
        // Checked without idling: with both providers off the dialog is shown while the click is
        // handled.
        assertEquals(string(R.string.error_position_enabled), dialogMessage())
    }
}
