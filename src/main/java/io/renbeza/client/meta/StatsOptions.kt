package io.renbeza.client.meta

import java.util.Objects

/**
 * Instances of this class specify what metrics to gather and which information to use for logging stats.
 *
 */
open class StatsOptions @JvmOverloads constructor(
        /** The log level to log at. If unknown, `null` implies level `5`. */ 
        val logLevel: Int? = null,
        /** The limit on the number of requests. */ 
        val requestsLimit: Int = 3,
        /** The wait limit, or `null`. */ 
        val waitLimit: Long? = null,
        /** The execution limit, or `null`. */ 
        val execLimit: Long? = null,
        /** The response limit, or `null`. */ 
        val respLimit: Long? = null,
        /** The total duration limit, or `null`. */ 
        val durationTotalLimit: Long? = null
){
    /**
     * Final, so subclasses keep field-by-field equality; a subclass instance equals a base
     * instance with the same values.
     */
    final override fun equals(other: Any?): Boolean =
            if (other !is StatsOptions) false
            else if (this === other) true
            else logLevel == other.logLevel
                    && requestsLimit == other.requestsLimit
                    && waitLimit == other.waitLimit
                    && execLimit == other.execLimit
                    && respLimit == other.respLimit
                    && durationTotalLimit == other.durationTotalLimit
    
    /**
     * Hashes exactly the fields compared in equals, keeping equal instances in the same hash
     * bucket.
     */
    final override fun hashCode(): Int =
            Objects.hash(logLevel, requestsLimit, waitLimit, execLimit, respLimit, durationTotalLimit)

    override fun toString(): String {
        // A null level prints as 5, so null and 5 look alike here even though equals treats them
        // as different.
        val level = logLevel ?: 5
        return "StatsOptions[$level; $requestsLimit; ${waitLimit}/${execLimit}/${respLimit}; $$durationTotalLimit]"
    }
}
