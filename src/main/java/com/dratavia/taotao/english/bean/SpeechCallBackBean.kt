/*
 * Carries one result string with its finish flag, error code, wav path, session and request ids,
 * plus a set of Long timing and cost fields, and lets it cross component boundaries as a
 * Parcelable. The Parcel constructor must read fields in the same sequence writeToParcel writes
 * them, so a new field has to go into both at the same position. clone gives a field-by-field copy
 * through Object.clone.
 */
package com.dratavia.taotao.english.bean

import android.os.Parcel
import android.os.Parcelable

class SpeechCallBackBean() : Parcelable,Cloneable {
    var result = ""
    var from: String = "asr"
    var isFinish = false
    var sendTime:Long = 0
    var wx_session_id=""
    var errorCode=0
    var wavPath=""
    var wechatCost: Long=0
    var judgeNet = ""
    var networkJudgeCost: Long=0
    var requestID = ""
    var first_voice_recevied = 0L
    var ifly_eof=0L
    var ifly_complated=0L
    var dratavia_call_end=0L
    var dratavia_completed=0L
    var judge_begin = 0L
    var judge_completed=0L
    var judge_net_begin=0L
    var judge_net_completed=0L
    var wechat_completed = 0L
    var wechat_call_end = 0L
    /**
     * Reads in writeToParcel order: result, then a byte for isFinish, then wavPath. Reading from
     * before wx_session_id here would silently swap those two strings, since both are plain
     * strings in the parcel.
     */
    constructor(parcel: Parcel) : this() {
        result = parcel.readString()
        isFinish = parcel.readByte() != 0.toByte()
        wavPath = parcel.readString()
        wechatCost = parcel.readLong()
        wx_session_id = parcel.readString()
        from = parcel.readString()
        errorCode = parcel.readInt()
        sendTime = parcel.readLong()
        judgeNet = parcel.readString()
        networkJudgeCost = parcel.readLong()
        requestID=parcel.readString()
        first_voice_recevied=parcel.readLong()
        ifly_eof=parcel.readLong()
        ifly_complated=parcel.readLong()
        dratavia_call_end=parcel.readLong()
        dratavia_completed=parcel.readLong()
        judge_begin=parcel.readLong()
        judge_completed=parcel.readLong()
        judge_net_begin=parcel.readLong()
        judge_net_completed=parcel.readLong()
        wechat_completed=parcel.readLong()
        wechat_call_end=parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(result)
        // A single byte, 1 or 0, which the Parcel constructor turns back into a boolean by testing
        // it against zero.
        parcel.writeByte(if (isFinish) 1 else 0)
        parcel.writeString(wavPath)
        parcel.writeLong(wechatCost)
        parcel.writeString(wx_session_id)
        parcel.writeString(from)
        parcel.writeInt(errorCode)
        parcel.writeLong(sendTime)
        parcel.writeString(judgeNet)
        parcel.writeLong(networkJudgeCost)
        parcel.writeString(requestID)
        parcel.writeLong(first_voice_recevied)
        parcel.writeLong(ifly_eof)
        parcel.writeLong(ifly_complated)
        parcel.writeLong(dratavia_call_end)
        parcel.writeLong(dratavia_completed)
        parcel.writeLong(judge_begin)
        parcel.writeLong(judge_completed)
        parcel.writeLong(judge_net_begin)
        parcel.writeLong(judge_net_completed)
        parcel.writeLong(wechat_completed)
        parcel.writeLong(wechat_call_end)
    }
    //实现一个clone方法
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): SpeechCallBackBean {
        // Works only because the class implements Cloneable. The copy shares its String
        // references, and every other field is a primitive copied by value.
        return super.clone() as SpeechCallBackBean
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SpeechCallBackBean> {
        override fun createFromParcel(parcel: Parcel): SpeechCallBackBean {
            return SpeechCallBackBean(parcel)
        }

        override fun newArray(size: Int): Array<SpeechCallBackBean?> {
            return arrayOfNulls(size)
        }
    }


}
