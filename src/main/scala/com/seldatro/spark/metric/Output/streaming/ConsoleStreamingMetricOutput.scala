/*
 * Logs each streaming listener model's JSON text at info level, and its configuration check does
 * nothing.
 */
package com.seldatro.spark.metric.Output.streaming

import com.seldatro.spark.metric.model.streaming.StreamingListenerModel
import com.typesafe.config.Config

class ConsoleStreamingMetricOutput[A <: StreamingListenerModel](config: Config) extends StreamingMetricOutput[A] {

  override def save(model: A): Unit = {
    logger.info(model.toJson)
  }

  /**
   * Always passes, so it never throws.
   */
  override def checkConfiguration(): Unit = {}
}
