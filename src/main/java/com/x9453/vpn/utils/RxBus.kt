/*
 * Process-wide event bus keyed by tag: register creates or reuses one PublishSubject per tag, post
 * emits to it, and unregister drops it.
 */
package com.x9453.vpn.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

class RxBus private constructor() {
    private val subjects = ConcurrentHashMap<String, PublishSubject<Any>>()

    fun register(tag: String): Observable<Any> = subjects.getOrPut(tag) { PublishSubject.create() }

    fun unregister(tag: String) {
        subjects.remove(tag)
    }

    fun post(tag: String, value: Any) {
        // Posting to a tag that has no subject does nothing.
        subjects[tag]?.onNext(value)
    }

    companion object {
        private val instance = RxBus()

        fun getInstance() = instance
    }
}
