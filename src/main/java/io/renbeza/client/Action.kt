/*
 * Declares the action contract that client-api methods take. An action gets its typed result
 * through onSuccess and inherits failure handling. The nested callback types let a caller accept,
 * abort or chunk the values of a request.
 */
package io.renbeza.client

/**
 * Action used as parameter in client-api methods.
 */
interface Action<R>: FailureHandler {

    /**
     * Action callback concept.
     */
    interface Callback<T> {

        fun expires(): Long

        operator fun invoke(request: Request, value: T): Boolean

        @Deprecated("As of 1.4.4, use Action.Callback.invoke", replaceWith = ReplaceWith("invoke"))
        fun accept(request: Request, value: T): Boolean

        fun abort(request: Request, detailedCode: Int, reason: String? = null): Boolean

        fun responseTo(): Int

    }

    interface ChunkableCallback<T>: Callback<T>, Chunkable {

        override fun processChunk(current: ChunkedList.Chunk): Boolean

    }

    interface AwaitingCallbackMethod: CallbackMethod

    interface Caller

    fun onSuccess(request: Request, result: R)

    /**
     * Overriding only to call the inherited FailureHandler default keeps that behaviour, while
     * implementers can still replace it.
     */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        super.onFailure(manager, request, failure)
    }

}
