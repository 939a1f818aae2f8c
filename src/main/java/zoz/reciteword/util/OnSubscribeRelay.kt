/*
 * Turns an Observable into something values can be pushed into. call stores the subscriber, and
 * each later subscriber replaces it.
 */
package zoz.reciteword.util

import rx.Observable
import rx.Subscriber

class OnSubscribeRelay<T> : Observable.OnSubscribe<T> {

    private var subscriber: Subscriber<in T>? = null

    override fun call(subscriber: Subscriber<in T>?) {
        setSubscriber(subscriber)
    }

    private fun setSubscriber(subscriber: Subscriber<in T>?) {
        this.subscriber = subscriber
    }


    /**
     * If no subscriber has arrived yet, the value is dropped.
     */
    fun emit(t: T) {
        val subscriber = subscriber
        if (subscriber != null) {
            subscriber.onNext(t)
        }
    }

}
