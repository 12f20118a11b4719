// Stand-in for the annotation io.renbeza.client.meta.ShortLived (marks values that are valid for a short time only) of the payment-app client library, written from its uses in
// io/renbeza/client/domain/{Transaction,Store,Receipt,ReceiptToken}.kt; not vendor code.
package io.renbeza.client.meta

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ShortLived
