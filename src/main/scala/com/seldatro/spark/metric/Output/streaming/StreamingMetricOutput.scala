/*
 * Defines pluggable sinks for streaming listener models, plus a factory that picks one by the
 * lower-cased "type" key of a Config. Each sink runs checkConfiguration while the trait
 * initializes, before the body of the implementing class has set its own vals.
 */
package com.seldatro.spark.metric.Output.streaming

import com.seldatro.spark.metric.model.streaming.StreamingListenerModel
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging

trait StreamingMetricOutput[A <: StreamingListenerModel] extends LazyLogging{
  def save(model: A)
  def checkConfiguration(): Unit

  // Every output validates its configuration on construction
  checkConfiguration()
}

object StreamingMetricOutput extends LazyLogging {
  def apply[A <: StreamingListenerModel](outputConfig: Config): StreamingMetricOutput[A] = {
    logger.info(s"Creating metric output of type '${outputConfig.getString("type").toLowerCase()}'")
    outputConfig.getString("type").toLowerCase match {
      case "console" => new ConsoleStreamingMetricOutput[A](outputConfig)
      case "kafka" => new KafkaStreamingMetricOutput[A](outputConfig)
      case "rest" => new RestStreamingMetricOutput[A](outputConfig)
      // Unknown types fall back to the console sink instead of failing: "Kafka" matches "kafka",
      // but "file" yields console.
      case output => logger.info(s"Metric output '${output}' not found. Creating Default Output(console)"); new ConsoleStreamingMetricOutput[A](outputConfig)
    }
  }
}
