// Stand-in for io.renbeza.client.meta.Outcome (what a member yields under a Compatibility condition) of the payment-app client library, written from its uses in
// io/renbeza/client/domain/{Transaction,Store,Receipt,ReceiptToken}.kt; not vendor code.
package io.renbeza.client.meta

enum class Outcome {
    NULL, DEFAULT, SUPPORTED
}
