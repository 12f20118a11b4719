// Stand-in for io.renbeza.client.domain.Country of the payment-app client library, written from its uses in
// io/renbeza/client/domain/{Transaction,Store,Receipt,ReceiptToken}.kt (only as a type there); not vendor code.
package io.renbeza.client.domain

interface Country
