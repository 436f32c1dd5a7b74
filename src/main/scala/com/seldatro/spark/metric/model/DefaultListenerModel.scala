package com.seldatro.spark.metric.model

/**
 * Default listener model, holds the metrics of a job
 *
 * @param runId         Identifier of the Spark Job set by the developer
 * @param jobName       Name of the Spark Job
 * @param time_init     Start time of the metrics capture
 * @param time_end      End time of the metrics capture (Error or Success)
 * @param recordsRead   Number of Records inputs in DataFrames
 * @param recordsWritten Number of Records outputs in DataFrames
 * @param bytesRead     Bytes inputs
 * @param bytesWritten  Bytes outputs
 * @param timestamp     String timestamp at the execution
 * @param elapsedTime   Elapsed time since start to end of job
 */
case class DefaultListenerModel(
                                 var runId: String = "",
                                 var jobName: String = "",
                                 var time_init: Long = 0L,
                                 var time_end: Long = 0L,
                                 var recordsRead: Long = 0L,
                                 var recordsWritten: Long = 0L,
                                 var bytesRead: Long = 0L,
                                 var bytesWritten: Long = 0L,
                                 var timestamp: String = "",
                                 var elapsedTime: Long = 0L
                               )
