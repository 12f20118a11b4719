// Stand-in for io.renbeza.client.Output (what Transaction, Store and Receipt implement and override) of the payment-app client library, written from its uses in
// io/renbeza/client/domain/{Transaction,Store,Receipt,ReceiptToken}.kt; not vendor code.
package io.renbeza.client

interface Output {
    fun <T: Any> toOutput(type: OutputType<T>, index: Int?, logLevel: Int?, tag: String?): T

    fun immutable(): Boolean
}
