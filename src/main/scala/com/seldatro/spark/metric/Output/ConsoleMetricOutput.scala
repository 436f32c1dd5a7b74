/*
 * Writes each listener's JSON and then the business information, serialized with Gson, to the
 * logger at info level; its configuration is accepted without any checks.
 */
package com.seldatro.spark.metric.Output

import com.seldatro.spark.metric.listener.SparkMetricListener
import com.seldatro.spark.metric.model.BusinessInformation
import com.google.gson.Gson
import com.typesafe.config.Config

class ConsoleMetricOutput(config: Config) extends MetricOutput {

  override def save(metrics: Seq[SparkMetricListener[AnyRef]], bi: BusinessInformation): Unit = {

    for (metric <- metrics) {
      logger.info(metric.toJson)
    }
    logger.info(new Gson().toJson(bi))
  }

  override def checkConfiguration(): Unit = {
    //Nothing to check

  }
}
