/*
 * Job metadata handed to streaming listeners. Every field has a default, exitCode 0 and the
 * strings empty, so callers can set just some of them.
 */
package com.seldatro.spark.metric.model

case class BusinessInformation(exitCode: Int = 0,
                               entity: String = "",
                               path: String = "",
                               mode: String = "",
                               schema: String = "",
                               schemaVersion: String = "",
                               reprocessing: String = ""
                              )
