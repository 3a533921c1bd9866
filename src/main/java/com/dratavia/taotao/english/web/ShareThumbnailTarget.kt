/*
 * Glide target for the WeChat link-share thumbnail. On success it caches the converted bitmap and
 * its URL on the fragment, so a later share of the same imgUrl skips loading. On failure the
 * message is sent without a thumbnail. Either way the loading dialog closes first.
 */
package com.dratavia.taotao.english.web

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.dratavia.taotao.english.BaseSuperDialog
import com.dratavia.taotao.english.extensions.toThumbnail as toBitmap

class ShareThumbnailTarget(
    private val builder: BaseSuperDialog.SuperDialogBuilder,
    private val fragment: TaoWebFragment,
    private val imageUrl: String,
    private val message: WXMediaMessage,
    private val session: Int
) : SimpleTarget<Bitmap>() {
    override fun onLoadFailed(errorDrawable: Drawable?) {
        builder.dismiss()
        fragment.sendMessage(message, session)
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        fragment.shareThumb = resource.toBitmap()
        fragment.shareThumbUrl = imageUrl
        builder.dismiss()
        message.setThumbImage(fragment.shareThumb)
        fragment.sendMessage(message, session)
    }
}
