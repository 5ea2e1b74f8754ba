// Stand-in for the outside package kmphttp (its failure check), which no registry serves.
package kmphttp

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * True when the network transport itself failed: a socket or connect failure, an unknown host or
 * a socket time-out. Any other failure, an IOException of the disk among them, is not one.
 */
fun Throwable.isTransportFailure(): Boolean =
    this is SocketException || this is UnknownHostException || this is SocketTimeoutException
