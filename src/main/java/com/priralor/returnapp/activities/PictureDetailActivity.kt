/*
 * Shows one image file full screen, with the file path passed in the launching intent.
 * createIntent builds that intent, and onCreate holds the shared-element enter transition and
 * starts the load. Glide's listener releases the transition on both success and failure, so the
 * screen is not left waiting either way. Loupe zoom and drag handling is attached only after a
 * successful load, and its dismiss callback closes the activity.
 */
package com.priralor.returnapp.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.igreenwood.loupe.Loupe
import com.priralor.returnapp.databinding.ActivityPictureDetailBinding
import java.io.File

private const val ARGS_IMAGE_PATH = "ARGS_IMAGE_PATH"

class PictureDetailActivity : AppCompatActivity() {

    /**
     * Read on first use in loadImage. The cast relies on the extra being the String that
     * createIntent stores.
     */
    private val imagePath by lazy { intent.getSerializableExtra(ARGS_IMAGE_PATH) as String }

    private lateinit var binding: ActivityPictureDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPictureDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Holds the enter transition until the image is ready; onResourceReady or onLoadFailed
        // restarts it.
        postponeEnterTransition()
        // Below API 26 the screen is locked to portrait, while newer versions keep the default
        // orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        loadImage()
    }

    private fun loadImage() {
        Glide.with(binding.image.context).load(File(imagePath))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    startPostponedEnterTransition()
                    // Returning false lets Glide go on with its usual failure handling on the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    Loupe.create(binding.image, binding.container) {
                        // Fling-to-dismiss is turned off, and the other translate callbacks are
                        // left empty.
                        useFlingToDismissGesture = false
                        onViewTranslateListener = object : Loupe.OnViewTranslateListener {
                            override fun onStart(view: ImageView) = Unit
                            override fun onViewTranslate(view: ImageView, amount: Float) = Unit
                            override fun onRestore(view: ImageView) = Unit
                            // When Loupe reports a dismiss, the activity closes and runs its
                            // shared-element return transition.
                            override fun onDismiss(view: ImageView) = finishAfterTransition()
                        }
                    }

                    startPostponedEnterTransition()
                    // Returning false lets Glide set the drawable into binding.image itself.
                    return false
                }
            })
            .into(binding.image)
    }

    companion object {
        /**
         * Start this screen with the returned intent, so the path is stored under the key that
         * imagePath reads.
         */
        fun createIntent(context: Context, imgPath: String) =
            Intent(context, PictureDetailActivity::class.java)
                .putExtra(ARGS_IMAGE_PATH, imgPath)
    }
}
