/*
 * Pages through photos stored at the given file paths, one page per path. instantiateItem inflates
 * a page, decodes the photo into its image view and adds the page to the container. It returns the
 * page view itself as the page's key. destroyItem removes that view, and isViewFromObject matches
 * a view with its key by equality, which works because the key is the view.
 */
package com.example.android.adapter_and_holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.example.android.R
import com.example.android.utility.decodeSampledBitmapFromFile

/* The adapter to show the photos in a view pager */
open class ViewPagerAdapter(
    val context: Context,
    var photoPaths: List<String>
) : PagerAdapter() {


    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        var photoView = LayoutInflater.from(context).inflate(R.layout.adapter_camera_picture, container, false) as ViewGroup
        var imageView: ImageView = photoView.findViewById(R.id.photo_image_view)
        // The bitmap is decoded each time a page is created, so a page that leaves the pager and
        // later returns is decoded again.
        var bitmap = decodeSampledBitmapFromFile(photoPaths[position], 100, 100)
        imageView.setImageBitmap(bitmap)
        // The page must be added to the container here, because the pager only shows views the
        // adapter has attached.
        container.addView(photoView)
        return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }


    override fun getCount(): Int {
        // photoPaths is a var, so after replacing it notifyDataSetChanged must be called so the
        // page count is read again.
        return photoPaths.size
    }

}
