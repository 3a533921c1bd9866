/*
 * Full-screen profile editor for the current user, held in AppConfig.user: English name, gender,
 * birth date and head photo. Tapping the head asks for permissions, then offers camera or gallery;
 * the chosen image goes to CropImageActivity, and a later result under
 * ImagePicker.cameraRequestCode() uploads the temp image file. A successful upload only replaces
 * photoUrl; nothing is saved to the profile until Save sends all four fields through addUser.
 * After a successful save the dialog updates AppConfig.user, calls the change listener, broadcasts
 * actionChangeUser and closes. Both requests are disposed when the view is destroyed.
 */
package com.dratavia.taotao.english.main

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.LoginResult
import com.dratavia.taotao.english.bean.UploadResult
import com.dratavia.taotao.english.cropimage.CropImageActivity
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.requestPermissionsForResult
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.singleactivity.NameActivity
import com.dratavia.taotao.english.utils.DateUtils
import com.dratavia.taotao.english.utils.StorageUtils
import com.tencent.stat.StatService
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import kotlinx.android.synthetic.main.dialog_useredit.*
import unnamed.ImagePicker
import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Properties
import okhttp3.RequestBody
import okhttp3.MediaType
import okhttp3.MultipartBody

class UserDialog : DialogFragment() {

    /**
     * Called only after a successful save, before the change broadcast.
     */
    private var changeListener: (() -> Unit)? = null
    /**
     * Content URI that the camera app writes its full-size picture to.
     */
    private var photoUri: Uri? = null
    private var disposable: Disposable? = null
    private var saveDisposable: Disposable? = null
    /**
     * Starts as the user's current photo, so saving without a new upload keeps it; only a
     * successful upload replaces it.
     */
    private var photoUrl = AppConfig.user?.photo ?: ""

    /**
     * Returns this so it can be chained with showIn.
     */
    fun setChangeListener(changed: () -> Unit): UserDialog {
        changeListener = changed
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the FullDialog theme instead of the default dialog frame.
        setStyle(STYLE_NORMAL, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back and outside taps do not close the dialog; only the close button or a successful
        // save does.
        setCancelable(false)
        return inflater.inflate(R.layout.dialog_useredit, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        useredit_close.setOnClickListener { dismissAllowingStateLoss() }
        val user = AppConfig.user
        if (user != null) {
            if (AppConfig.user!!.photo.isNotEmpty()) {
                // The view lookups are null-safe because the synthetic views may be missing from
                // the layout.
                useredit_head?.run {
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.user_head).circleCrop())
                            .load(user.photo).transition(DrawableTransitionOptions.withCrossFade())
                            .into(this)
                }
            }
            useredit_name?.text = user.eng_name
            // Gender "0" selects the boy button; any other value selects the girl button. The same
            // mapping is reversed on save.
            useredit_rg?.check(if (user.gender == "0") R.id.user_boy_rb else R.id.user_girl_rb)
            // birth holds epoch milliseconds; the yyyy-MM-dd text shown here is parsed back with
            // the same pattern on save.
            useredit_birth?.text = SimpleDateFormat("yyyy-MM-dd").format(Date(user.birth))
        }
        useredit_head.setOnClickListener {
            // Only after the permission callback fires is the camera or gallery chooser shown.
            requireActivity().requestPermissionsForResult(arrayOf()) {
                showSourceChooser {
                    if (it) {
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // The authority must match a FileProvider declared for packageName plus
                        // ".fileprovider", and the temp path must lie inside the paths it exposes.
                        photoUri = FileProvider.getUriForFile(context!!, context?.packageName + ".fileprovider", File(StorageUtils.getTempImagePath()))
                        // With EXTRA_OUTPUT the camera writes to the file instead of returning the
                        // image in the result intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        startActivityForResult(intent, AppConfig.requestCodeSecond)
                    } else {
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.type = "image/*"
                        startActivityForResult(intent, AppConfig.requestCodeFirst)
                    }
                }
            }
        }
        useredit_birth?.setOnClickListener {
            val c = Calendar.getInstance()
            // Starts the picker at the stored birth date, or at today when there is no user.
            AppConfig.user?.run { c.time = Date(birth) }
            // DatePicker and Calendar both count months from zero, so the month passes through
            // unchanged; March arrives as 2 and is formatted as "03".
            DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, { view, year, month, dayOfMonth ->
                c.set(year, month, dayOfMonth)
                useredit_birth?.text = DateFormat.format("yyyy-MM-dd", c)
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).run {
                // Caps the picker at the current moment, so a birth date cannot be in the future.
                datePicker.maxDate = System.currentTimeMillis()
                show()
            }
        }
        useredit_name?.setOnClickListener {
            // NameActivity receives the currently checked gender and may return a different one
            // together with the name.
            val boy = useredit_rg.checkedRadioButtonId == R.id.user_boy_rb
            val params = arrayOf<Pair<String, Any?>>("isBoy" to boy)
            // Applies NameActivity's result; a missing isBoy extra defaults to boy.
            val callback: (Intent) -> Unit = {
                val name = it.getStringExtra("name")
                val isBoy = it.getBooleanExtra("isBoy", true)
                useredit_name.text = name
                useredit_rg?.check(if (isBoy) R.id.user_boy_rb else R.id.user_girl_rb)
            }
            val activity = requireActivity()
            val intent = Intent(requireActivity(), NameActivity::class.java)
            // Each pair becomes an extra of the matching runtime type
            for (param in params) {
                val value = param.second
                when (value) {
                    null -> intent.putExtra(param.first, null as Serializable?)
                    is Int -> intent.putExtra(param.first, value)
                    is Long -> intent.putExtra(param.first, value)
                    is CharSequence -> intent.putExtra(param.first, value)
                    is String -> intent.putExtra(param.first, value)
                    is Float -> intent.putExtra(param.first, value)
                    is Double -> intent.putExtra(param.first, value)
                    is Char -> intent.putExtra(param.first, value)
                    is Short -> intent.putExtra(param.first, value)
                    is Boolean -> intent.putExtra(param.first, value)
                    is Serializable -> intent.putExtra(param.first, value)
                    is Bundle -> intent.putExtra(param.first, value)
                    is Parcelable -> intent.putExtra(param.first, value)
                    is Array<*> -> when {
                        // Object arrays are stored as Serializable extras.
                        value.isArrayOf<CharSequence>() -> intent.putExtra(param.first, value as Serializable)
                        value.isArrayOf<String>() -> intent.putExtra(param.first, value as Serializable)
                        value.isArrayOf<Parcelable>() -> intent.putExtra(param.first, value as Serializable)
                        else -> throw Exception("Intent extra ${param.first} has wrong type ${value.javaClass.name}")
                    }
                    is IntArray -> intent.putExtra(param.first, value)
                    is LongArray -> intent.putExtra(param.first, value)
                    is FloatArray -> intent.putExtra(param.first, value)
                    is DoubleArray -> intent.putExtra(param.first, value)
                    is CharArray -> intent.putExtra(param.first, value)
                    is ShortArray -> intent.putExtra(param.first, value)
                    is BooleanArray -> intent.putExtra(param.first, value)
                    else -> throw Exception("Intent extra ${param.first} has wrong type ${value.javaClass.name}")
                }
            }
            activity.launchActivityForResult(intent, null, null, callback)
        }
        useredit_save.setOnClickListener {
            val properties = Properties()
            // Records one analytics key-value event under "mine" each time Save is tapped, whether
            // or not the save then succeeds.
            for (pair in arrayOf("baby_info_save" to "baby_info_save")) {
                properties.setProperty(pair.first, pair.second)
            }
            StatService.trackCustomKVEvent(App.getInstance(), "mine", properties)

            val gender = if (useredit_rg?.checkedRadioButtonId == R.id.user_boy_rb) "0" else "1"
            val name = useredit_name?.text.toString()
            val birth = useredit_birth?.text.toString()
            // An empty English name stops the save with a toast asking the user to set one.
            if (name.isEmpty()) {
                context?.showToast("请设置英文名")
            } else {
                // The request runs on the IO scheduler and its result is handled on the main
                // thread, where the views are updated.
                saveDisposable = AppConfig.api.addUser(gender, photoUrl, name, birth).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer<LoginResult> {
                    com.orhanobut.logger.Logger.d(AppConfig.gson.toJson(it))
                    // handleFragmentApiError picks one of the two lambdas from the response code;
                    // only the first commits the submitted values locally.
                    handleFragmentApiError(it.code, null, null, {
                        AppConfig.user?.gender = gender
                        AppConfig.user?.photo = photoUrl
                        AppConfig.user?.eng_name = name
                        // Re-parses the yyyy-MM-dd text to set birth in milliseconds and to derive
                        // age from it.
                        SimpleDateFormat("yyyy-MM-dd").parse(birth).run {
                            AppConfig.user?.birth = this.time
                            AppConfig.user?.age = DateUtils.yearsSince(this)
                        }
                        changeListener?.invoke()
                        context?.let {
                            // Synchronous send, so receivers of actionChangeUser run before the
                            // dialog is dismissed.
                            LocalBroadcastManager.getInstance(it).sendBroadcastSync(
                                    Intent(AppConfig.actionChangeUser))
                        }
                        dismissAllowingStateLoss()
                    }, {
                        showToast("")
                    })
                }, Consumer<Throwable> {
                    showToast("")
                })
            }
        }
    }

    /**
     * The first item is taking a photo and yields true; the second is picking from the album.
     * Cancelling the chooser starts neither flow.
     */
    private fun showSourceChooser(listener: (Boolean) -> Unit) = AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
            .setTitle("选择照片选取方式").setCancelable(true).setItems(arrayOf("拍照", "从相册选择"), SourceChoiceListener(listener))
            .create().apply {
                setCanceledOnTouchOutside(true)
            }.show()

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Camera result: the picture was written to the temp path, so the result intent's data
            // may be empty and is only logged.
            if (requestCode == AppConfig.requestCodeSecond) {
                com.orhanobut.logger.Logger.i(intent?.data.toString())
                val path = StorageUtils.getTempImagePath()
                // Requires getTempImagePath to return a non-null path.
                CropImageActivity.start(this, path!!)
            } else if (requestCode == AppConfig.requestCodeFirst) {
                // Gallery result: requires a result intent and resolves the picked image to a file
                // path before cropping.
                val path = ImagePicker.getPickedPath(intent!!, requireActivity())
                CropImageActivity.start(this, path!!)
            } else if (requestCode == ImagePicker.cameraRequestCode()) {
                val file = File(StorageUtils.getTempImagePath())
                // Logs the size in whole kilobytes: 2500 bytes logs as 2.
                com.orhanobut.logger.Logger.i(file.absolutePath + " " + file.length() / 1024)
                val requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file)
                // Sent as the multipart form field "file" with image/jpeg content.
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                useredit_head?.run {
                    // Shows the local file at once; skipping the memory cache keeps a reused temp
                    // path from showing an earlier cached image.
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.user_head).skipMemoryCache(true).circleCrop())
                            .load(file).transition(DrawableTransitionOptions.withCrossFade()).into(this)
                }
                // fromCallable on the IO scheduler lets flatMap build and start the upload request
                // on that thread, while the result is delivered on the main thread.
                disposable = Observable.fromCallable(EmptyCallable).subscribeOn(io.reactivex.schedulers.Schedulers.io()).flatMap(UploadMapper(body)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer<UploadResult> {
                    com.orhanobut.logger.Logger.d(AppConfig.gson.toJson(it))
                    handleFragmentApiError(it.code, null, "上传失败，请重试 " + it.code, {
                        // Keeps the server URL for the next save and deletes the temp file; on the
                        // failure branch the file stays.
                        photoUrl = it.imageUrl
                        file.delete()
                    }, onFailure = {
                        useredit_head?.run {
                            // The failure branch puts the head view back to the stored profile
                            // photo.
                            com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.user_head).circleCrop())
                                    .load(AppConfig.user?.photo ?: "").transition(DrawableTransitionOptions.withCrossFade()).into(this)
                        }
                    })
                }, Consumer<Throwable> {
                    it.printStackTrace()
                    showToast("上传失败，请重试")
                    useredit_head?.run {
                        // The error path also restores the stored photo, here without placeholder
                        // or circle crop.
                        com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(AppConfig.user?.photo ?: "")
                                .transition(DrawableTransitionOptions.withCrossFade()).into(this)
                    }
                })
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops pending callbacks from touching views that no longer exist.
        disposable?.dispose()
        saveDisposable?.dispose()
    }

    /**
     * Uses the class's simple name as the fragment tag.
     */
    fun showIn(fragmentManager: FragmentManager) = show(fragmentManager, javaClass.simpleName)
}
