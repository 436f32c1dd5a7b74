/*
 * Defines the contract for metric sinks and a factory that picks the Console, Kafka or REST sink
 * from the config's type value, matched without regard to case.
 */
package com.seldatro.spark.metric.Output

import com.seldatro.spark.metric.listener.SparkMetricListener
import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging

trait MetricOutput extends LazyLogging {

  def save(listeners: Seq[SparkMetricListener[AnyRef]], bi: BusinessInformation): Unit

  def checkConfiguration(): Unit

  // Runs during trait initialization, so every sink validates its config on construction, before
  // the subclass body's own vals are set.
  checkConfiguration()

}

object MetricOutput {
  def apply(outputConfig: Config): MetricOutput = {
    outputConfig.getString("type").toLowerCase() match {
        /**
         * Console is the default output, used for any unknown type
         */

      case "console" => new ConsoleMetricOutput(outputConfig)
      case "kafka" => new KafkaMetricOutput(outputConfig)
      case "rest" => new RestMetricOutput(outputConfig)
      case _ => new ConsoleMetricOutput(outputConfig)
    }
  }
}
