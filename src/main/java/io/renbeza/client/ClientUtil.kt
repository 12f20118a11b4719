/*
 * Finds the client, request and failure handlers set on ClientOptions, decodes hex or UTF-8
 * character arrays into integer arrays, and dispatches actions to the transaction or config
 * manager. The three find functions search one another. Each tries its explicit field first, then
 * the options object itself. Only when other is true does it fall back to the other two handlers,
 * and it passes false to them, so the mutual recursion stops after one level. The clientHandler,
 * failureHandler and requestHandler wrappers are the entry points and always pass true.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.config.ConfigAction
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.transaction.TransactionAction
import secure.wipe

import java.nio.CharBuffer
import java.nio.charset.Charset

/**
 * @exclude
 */
fun ClientOptions.findClientHandler(other: Boolean): ClientHandler? {
    // An explicitly set clientHandler wins over the options object implementing ClientHandler
    // itself.
    return clientHandler
            ?: this as? ClientHandler
            ?: when {
                // Reuses the request or failure handler only when that same object also implements
                // ClientHandler.
                other -> findRequestHandler(this, false) as? ClientHandler
                        ?: findFailureHandler(false) as? ClientHandler
                else -> null
            }
}

/**
 * @exclude
 */
fun failureHandlerFrom(target: Any?) = if (target is FailureHandlerOnFailure) failureHandlerOf(target) else null

/**
 * No-op default for request options.
 *
 * @exclude
 */
fun applyRequestOptions(request: Request, options: RequestOptions) {
}

/**
 * Processes the request if it has only been created.
 *
 * @exclude
 */
fun processIfCreated(request: Request) {
    // Requests in any other state are left untouched, so calling this twice processes a request at
    // most once through this path.
    if (request.state == RequestState.CREATED) request.process()
}

/**
 * @exclude
 */
fun ClientOptions.findRequestHandler(caller: Any?, other: Boolean): RequestHandler? {
    // The explicit handler is skipped when it is the caller itself, so a handler asking for a
    // delegate is never handed back to itself.
    return requestHandler.handlerUnlessCaller(caller)
            ?: requestHandlerFrom(caller, this)
            ?: when {
                // Adapts the failure handler, then the client handler, when either implements
                // RequestHandler or one of its callback interfaces.
                other -> requestHandlerFrom(caller, findFailureHandler(false))
                        ?: requestHandlerFrom(caller, findClientHandler(false))
                else -> null
            }
}

/**
 * @exclude
 */
fun RequestHandler?.handlerUnlessCaller(caller: Any?): RequestHandler? =
        if (this !== caller) this else null

/**
 * @exclude
 */
fun requestHandlerFrom(caller: Any?, target: Any?): RequestHandler? =
        (target as? RequestHandler
                ?: if (target is RequestHandlerOnRequest || target is RequestHandlerOnRequestOptions) requestHandlerOf(target as? RequestHandlerOnRequest, target as? RequestHandlerOnRequestOptions
                        ?: ::applyRequestOptions) else null).handlerUnlessCaller(caller)

/**
 * @exclude
 */
fun Map<String, RenbezaTarget>.byTargets(): Map<RenbezaTarget, List<String>> {
    // Keys sharing a target are grouped in entry order, e.g. {a->T1, b->T1, c->T2} gives {T1->[a,
    // b], T2->[c]}.
    return entries.groupBy({ it.value }, { it.key })
}

/**
 * @exclude
 */
fun describeContext(value: CharArray, index: Int): String {
    val count = value.count()
    // The window spans up to two characters on each side, clipped to the array. For "0123456789"
    // at index 5 it gives '..34567..'. At index 0 it gives '012..'. An empty array yields ''.
    val begin = (index - 2).coerceAtLeast(0)
    val end = (index + 2).coerceAtMost(count - 1)
    return value.slice(begin..end).joinToString("",
            if (begin > 0) "'.." else "'",
            if (end < count - 1) "..'" else "'"
    )
}

/**
 * @exclude
 */
fun fromHexArray(array: CharArray, clobber: Boolean = false): IntArray {
    val size = array.size
    // Odd lengths are rejected before decoding; e.g. "abc" reports !'abc' (3).
    if (size % 2 != 0) throw IllegalArgumentException("!${describeContext(array, 0)} ($size)")
    val value = IntArray(size / 2)
    var i = 0
    while (i < size) {
        val digit1 = hexDigitValue(array, i)
        val digit2 = hexDigitValue(array, i + 1)
        // High digit first: "1F" gives 1*16+15 = 31, so each value is 0..255 and the result is
        // half the input length.
        value[i / 2] = digit1 * 16 + digit2
        i += 2
    }
    // Wiping happens only after every pair has decoded; an invalid digit throws before this line.
    if (clobber) array.wipe()
    return value
}

/**
 * @exclude
 */
fun fromCharArray(array: CharArray, clobber: Boolean = false): IntArray {
    // CharBuffer.wrap shares the caller's array, so the wipe below clears the input characters
    // whatever clobber says. clobber governs only the byte copy.
    val source = CharBuffer.wrap(array)
    val input = Charset.forName("UTF-8").encode(source)
    val bytes = ByteArray(input.remaining())
    input.get(bytes)
    source.array().wipe()
    input.array().wipe()
    return fromByteArray(bytes, clobber)
}

/**
 * @exclude
 */
fun fromByteArray(array: ByteArray, clobber: Boolean = false): IntArray {
    val value = IntArray(array.size)
    // Bytes are signed, so values lie in -128..127; e.g. the UTF-8 byte 0xC3 becomes -61.
    array.forEachIndexed { i, it -> value[i] = it.toInt() }
    if (clobber) array.wipe()
    return value
}

/**
 * @exclude
 */
fun ClientOptions.findFailureHandler(other: Boolean): FailureHandler? {
    // The options object counts here only if it implements FailureHandlerOnFailure, which
    // failureHandlerOf then adapts.
    return failureHandler
            ?: failureHandlerFrom(this)
            ?: when {
                // Passing this as caller excludes an options object that is itself the request
                // handler, which was already checked above.
                other -> failureHandlerFrom(findRequestHandler(this, false)) ?: failureHandlerFrom(findClientHandler(false))
                else -> null
            }
}

/**
 * Translates a hex character to its value
 */
fun hexDigitValue(value: CharArray, index: Int): Int {
    // E.g. 'b' gives 98 + 10 - 97 = 11, and '7' gives 7.
    val code = value[index].toInt()
    if (code in '0'.toInt()..'9'.toInt()) return code - '0'.toInt()
    if (code in 'A'.toInt()..'F'.toInt()) return code + 10 - 'A'.toInt()
    if (code in 'a'.toInt()..'f'.toInt()) return code + 10 - 'a'.toInt()
    throw IllegalArgumentException("'${code.toChar()}' != ${describeContext(value, index)} ($index)")
}

/**
 * Resolves the client handler of these options.
 */
fun ClientOptions.clientHandler(): ClientHandler? = findClientHandler(true)

/**
 * Resolves the failure handler of these options.
 */
fun ClientOptions.failureHandler(): FailureHandler? = findFailureHandler(true)

/**
 * Resolves the request handler of these options, ignoring [caller] itself.
 */
fun ClientOptions.requestHandler(caller: Any? = this): RequestHandler? = findRequestHandler(caller, true)

// extensions

/**
 * Requests an action, dispatching it to the transaction or config manager.
 *
 * @param action the typed protocol action
 * @param requestCode optional request code
 * @param callback strategy for receiving the request
 */
fun Client.requestFor(action: Action<*>, requestCode: Long? = null, callback: RequestHandlerOnRequest?): Boolean {
    // Only transaction and config actions are routed; any other action throws with the action in
    // the message.
    return when (action) {
        is TransactionAction -> transactionManager.requestFor(action, requestCode, callback)
        is ConfigAction -> configManager.requestFor(action, requestCode, callback)
        else -> throw IllegalArgumentException("!$action")
    }
}

/**
 * Requests an action that is also its own request handler, processing the request once created.
 *
 * @return true if the client successfully submitted the request
 */
fun <A> Client.call(action: A, requestCode: Long? = null): Boolean where A : Action<*>, A : RequestHandler {
    // processIfCreated is the callback, so the created request is processed at once; the result is
    // whatever the chosen manager's requestFor returns.
    return requestFor(action, requestCode, ::processIfCreated)
}

fun clientHandlerOf(onConnect: (Client?, Capabilities?, Failure?) -> Unit): ClientHandler {
    // Thin wrapper over ClientHandler.of with only a connect callback.
    return ClientHandler.of(onConnect)
}

fun clientHandlerOf(onConnect: (Client?, Capabilities?, Failure?) -> Unit, onCapabilities: (Client?, Capabilities?) -> Unit): ClientHandler {
    // Same as above, with a separate callback for capabilities.
    return ClientHandler.of(onConnect, onCapabilities)
}

/**
 * Deprecated alias that resolves with the same fallbacks as clientHandler.
 */
@Deprecated("As of 1.4.4, use ClientOptions.clientHandler", ReplaceWith("clientHandler"))
fun ClientOptions.connectionHandler(): ClientHandler? = clientHandler()

@Deprecated("As of 1.4.4, use clientHandlerOf", ReplaceWith("clientHandlerOf"))
fun connectionHandlerOf(callback: (Client?, Capabilities?, Failure?) -> Unit): ClientHandler {
    // Deprecated alias that passes the callback to clientHandlerOf unchanged.
    return clientHandlerOf(callback)
}
