/*
 * Shared UI helpers: date and time text in the device locale, non-cancelable dialogs, image
 * loading with a fallback, typeface highlighting, and checks of layout direction and night mode.
 */
package via.rider.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bumptech.glide.Glide
import com.ridewithvia.jar.jersy.R
import java.text.DateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Both use the default locale and time zone; timestamps are milliseconds since the epoch.
     */
    @JvmStatic fun formatDate(timestamp: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(timestamp))

    @JvmStatic fun formatTime(timestamp: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(timestamp))
}

object DialogUtils {
    /**
     * The same non-cancelable dialog, with the no-connection texts.
     */
    @JvmStatic
    fun showNoConnectionDialog(activity: Activity, onConfirm: DialogInterface.OnClickListener) =
        showDialog(activity, activity.getString(R.string.no_connection_title), activity.getString(R.string.no_connection_message), onConfirm)

    /** A dialog that only its button closes. */
    @JvmStatic
    fun showDialog(activity: Activity, title: String?, message: String?, onConfirm: DialogInterface.OnClickListener?) {
        // With a null listener the OK button just closes the dialog.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, onConfirm).setCancelable(false).show()
    }
}

object MessageHelper {
    /**
     * No title, and its button only closes it.
     */
    @JvmStatic fun showMessage(activity: Activity, message: String) = DialogUtils.showDialog(activity, null, message, null)
}

enum class ViaPermission { LOCATION }

object ImageUtils {
    /** Shows the fallback at once, and the image at the url once it has loaded. */
    @JvmStatic
    fun loadImage(url: String?, @DrawableRes fallback: Int, view: ImageView) {
        // Null or empty urls never reach Glide, and a failed load leaves the fallback in place.
        if (url.isNullOrEmpty()) view.setImageResource(fallback)
        else Glide.with(view.context).load(Uri.parse(url)).placeholder(fallback).error(fallback).into(view)
    }
}

object SpannableUtils {
    /** The text in the base typeface, with each occurrence of the words in the highlight typeface. */
    @JvmStatic
    fun highlightWords(context: Context, text: String, words: List<String?>, @StringRes baseTypeface: Int, @StringRes highlightTypeface: Int): CharSequence {
        val spannable = SpannableString(text)
        // The base span covers the whole text; highlight spans are added on top of it.
        spannable.setSpan(TypefaceSpan(context.getString(baseTypeface)), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        for (word in words) {
            // Skipping empty words also keeps the loop finite, since an empty word matches at
            // every index without moving start.
            if (word.isNullOrEmpty()) continue
            var start = text.indexOf(word)
            // Matching is case-sensitive and resumes after each match, so overlaps are skipped:
            // "aaa" with "aa" highlights only 0..2, and in "Meet Dana at Dana St" the word "Dana"
            // gets 5..9 and 13..17.
            while (start >= 0) {
                spannable.setSpan(TypefaceSpan(context.getString(highlightTypeface)), start, start + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = text.indexOf(word, start + word.length)
            }
        }
        return spannable
    }
}

object RtlUtils {
    /**
     * True only for a right-to-left layout direction in the current configuration.
     */
    @JvmStatic fun isRtl(context: Context) = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}

object ThemeUtils {
    /**
     * The infix and binds tighter than ==, so the night bits are masked before the compare.
     */
    fun isDarkTheme(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

object StringResourceUtil {
    /** The string in the default (English) resources, for when the current locale's one is empty. */
    fun getString(context: Context, @StringRes id: Int): String {
        // A copy, so the context's own configuration stays as it is.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.ENGLISH)
        return context.createConfigurationContext(configuration).getString(id)
    }
}
