// Stand-in for the annotation io.renbeza.client.meta.Compatibility (app versions where a member behaves otherwise) of the payment-app client library, written from its uses in
// io/renbeza/client/domain/{Transaction,Store,Receipt,ReceiptToken}.kt; not vendor code.
package io.renbeza.client.meta

@Retention(AnnotationRetention.RUNTIME)
annotation class Compatibility(val version: String, val operator: RenbezaApp, val outcome: Outcome = Outcome.SUPPORTED, val note: String = "")
