package com.example.android.fragment.step

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.example.android.R
import com.example.android.adapter_and_holder.ViewPagerAdapterWithMenu
import com.example.android.utility.createImageFile
import com.example.android.utility.deleteFileFromPath
import com.example.android.utility.importPhotoFromGallery

/**
 * Picture step: photos come from the camera app or the gallery, are shown in a pager and are
 * removed with a long press. The activity reads them through getPhotoPaths.
 */
class PhotoStepFragment: GenericQuestionStepFragment() {

    lateinit var viewPagerAdapterWithMenu: ViewPagerAdapterWithMenu
    private val takenPhotoPaths = mutableListOf<String>()
    // The file the camera app is writing into, until its result comes back.
    private var pendingPhotoPath: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.photo_step_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The paths are given under the question's single answer.
        answerList.add(this.questionExtended.answers[0])
        viewPagerAdapterWithMenu = ViewPagerAdapterWithMenu(requireActivity(), takenPhotoPaths,
            object : ViewPagerAdapterWithMenu.ActionModeListener {
                override fun onDeleteClicked(position: Int) {
                    deleteFileFromPath(takenPhotoPaths.removeAt(position))
                    showPhotos()
                }
            })
        showPhotos()
        view.findViewById<Button>(R.id.button_take_photo).setOnClickListener {
            val photoFile = createImageFile(requireContext())
            pendingPhotoPath = photoFile.absolutePath
            val photoUri = FileProvider.getUriForFile(requireContext(), FILE_PROVIDER_AUTHORITY, photoFile)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
        view.findViewById<Button>(R.id.button_import_photo).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMPORT_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_TAKE_PHOTO -> pendingPhotoPath?.let { path ->
                // A cancelled shot leaves an empty file behind, which is removed.
                if (resultCode == Activity.RESULT_OK) takenPhotoPaths.add(path) else deleteFileFromPath(path)
                pendingPhotoPath = null
            }
            REQUEST_IMPORT_PHOTO -> if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { importPhotoFromGallery(requireContext(), it) }?.let { takenPhotoPaths.add(it.absolutePath) }
            }
        }
        showPhotos()
    }

    fun getPhotoPaths(): List<String> = takenPhotoPaths

    // Setting the adapter again rebuilds every page, so positions stay right after a deletion.
    private fun showPhotos() {
        requireView().findViewById<ViewPager>(R.id.view_pager_photos).adapter = viewPagerAdapterWithMenu
    }

    companion object {
        const val REQUEST_TAKE_PHOTO = 1
        const val REQUEST_IMPORT_PHOTO = 2
        const val FILE_PROVIDER_AUTHORITY = "com.example.android.fileprovider"
    }
}
