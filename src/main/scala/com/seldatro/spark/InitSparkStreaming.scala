/*
 * Streaming variant of InitSpark: runProcess wraps the session's SparkContext in a
 * StreamingContext using the subclass's batch duration, registers streaming metrics with run, job
 * and business info, then delegates to runProcessStreaming.
 */
package com.seldatro.spark

import com.seldatro.spark.metric.StreamingMetricUtils
import com.typesafe.config.Config
import org.apache.spark.sql.SparkSession
import org.apache.spark.streaming.{Duration, StreamingContext}

import scala.util.{Failure, Success, Try}

trait InitSparkStreaming extends InitSpark with StreamingMetricUtils {
  val duration: Duration

  override def runProcess(spark: SparkSession, config: Config): Int = {
    logger.info("Starting Streaming Context")
    val ssc = new StreamingContext(spark.sparkContext, duration)
    addStreamingMetrics(ssc, runId, jobName, defineBusinessInfo(config))
    Try(runProcessStreaming(ssc, config)) match {
      case Success(x) =>
        // The context is stopped only on success; a failure is rethrown unchanged.
        ssc.stop()
        x
      case Failure(e) =>
        throw e
    }
  }

  def runProcessStreaming(streamingContext: StreamingContext, config: Config) : Int

}
