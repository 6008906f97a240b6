package resscratch

import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.priralor.returnapp.R
import com.priralor.returnapp.activities.*
import com.priralor.returnapp.databinding.*
import com.priralor.returnapp.db.entity.LocationItem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResScratchTest {
    private fun shot(a: android.app.Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val v = a.window.decorView
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
        val b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/res-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun prefRows(a: FragmentActivity): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val f = a.supportFragmentManager.fragments.last() as PreferenceFragmentCompat
        val rv = f.listView
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { (rv.getChildAt(it).findViewById<android.widget.TextView>(android.R.id.title)?.let { t -> t.javaClass.simpleName + ":" + t.text } ?: "-") }
    }

    @Test
    fun screens() {
        val ctx = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainPageActivity::class.java).setup().get()
        shot(main, "main")
        val pref = Robolectric.buildActivity(PreferenceActivity::class.java).setup().get()
        println("GENERAL " + prefRows(pref))
        shot(pref, "pref")
        val f = pref.supportFragmentManager.fragments.last() as PreferenceFragmentCompat
        val auto = f.preferenceScreen.getPreference(7)
        auto.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("AUTO " + prefRows(pref))
        shot(pref, "auto")
        val f2 = pref.supportFragmentManager.fragments.last() as PreferenceFragmentCompat
        f2.findPreference<androidx.preference.Preference>(ctx.getString(R.string.pref_key_use_bluetooth_disconnect))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("AUTO2 " + prefRows(pref))
        shot(Robolectric.buildActivity(SupportActivity::class.java).setup().get(), "support")
        shot(Robolectric.buildActivity(BtDevicePrefActivity::class.java).setup().get(), "bt")
        val item = LocationItem("Car", null, 48.1, 11.5, "Main St 1", System.currentTimeMillis(), null, null)
        shot(Robolectric.buildActivity(LinearDistanceNavigationActivity::class.java,
            LinearDistanceNavigationActivity.createIntent(ctx, item, LatLng(48.2, 11.6))).setup().get(), "lin")
        shot(Robolectric.buildActivity(com.google.android.gms.oss.licenses.OssLicensesMenuActivity::class.java).setup().get(), "oss")
        val inf = LayoutInflater.from(main)
        DialogBasicBinding.inflate(inf); DialogNameLocationItemBinding.inflate(inf)
        val rvp = RecyclerView(main)
        DrawerListItemBinding.inflate(inf, rvp, false); ListItemBtDeviceBinding.inflate(inf, rvp, false)
        PictureDetailActivity.createIntent(ctx, "/nonexistent.jpg").let { Robolectric.buildActivity(PictureDetailActivity::class.java, it).setup() }
        println("STRINGS " + ctx.getString(R.string.notif_save_loc_bt_content_long, "Car", "\"Main St\"") + " | " + ctx.getString(R.string.pref_about_summary_text, "3.1.1"))
    }
}
