/*
 * Holds a success callback plus start, finish and denied-list callbacks, and forwards each notify
 * call to the matching one. Callers chain setters such as onFinish, and the producer then calls
 * notifyStart, notifySuccess or notifyDenied, followed by notifyFinish.
 */
package com.dratavia.taotao.english.extensions

/**
 * 结果处理器
 * 保存成功回调，并转发开始、结果、结束及被拒绝列表的回调；未设置的回调为空实现
 */
class ResultHandler<T>(
    val successCallback: (T) -> Unit
) {
    /**
     * These shared no-op singletons let an unset callback run nothing, so no null check is needed.
     */
    private object NoOpFinishCallback : () -> Unit { override fun invoke() {} }
    private object NoOpStartCallback : () -> Unit { override fun invoke() {} }
    private object NoOpPermissionCallback : (List<String>) -> Unit { override fun invoke(p1: List<String>) {} }
    private object NoOpResultCallback : (Any?) -> Unit { override fun invoke(p1: Any?) {} }

    private var startCallback: () -> Unit = NoOpStartCallback
    private var resultCallback: (T) -> Unit = successCallback
    private var finishCallback: () -> Unit = NoOpFinishCallback
    private var permissionCallback: (List<String>) -> Unit = NoOpPermissionCallback

    fun onFinish(callback: () -> Unit): ResultHandler<T> {
        this.finishCallback = callback
        return this
    }

    fun notifyStart() {
        startCallback.invoke()
    }

    fun notifyDenied(deniedList: List<String>) {
        permissionCallback.invoke(deniedList)
    }

    fun notifySuccess(response: T) {
        resultCallback.invoke(response)
    }

    fun notifyFinish() {
        finishCallback.invoke()
    }
}
