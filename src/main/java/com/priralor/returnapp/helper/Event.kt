package com.priralor.returnapp.helper

/*
 * Content wrapper whose content can be consumed only once, e.g. for one-time events.
 *
 * Example mutableLiveData.value = Event(content)
 */
open class Event<out T>(private val content: T) {

    private var handled:Boolean = false

    /** Returns the content and prevents its use again. */
    fun getContentIfNotHandled(): T? {
        // Only the first call returns the content; every later call returns null. With a nullable
        // T, null cannot tell handled from empty.
        return if(handled){
            null
        } else{
            handled = true
            content
        }
    }

    /** Returns the content, even if it's already been handled. */
    fun peekContent(): T = content

    /**Returns true if the content has been handled already.*/
    fun getHasBeenHandled():Boolean {
        return handled
    }

}
