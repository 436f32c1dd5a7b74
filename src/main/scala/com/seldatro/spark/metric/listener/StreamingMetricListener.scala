/*
 * Contract for streaming listeners that fill a model, keep a mutable list of outputs built from
 * Config entries by createOutputs, and push the model to those outputs through saveToOutputs. The
 * factory logs the requested type and returns a DefaultStreamingListener carrying the business
 * information for any type string.
 */
package com.seldatro.spark.metric.listener

import com.seldatro.spark.metric.Output.streaming.StreamingMetricOutput
import com.seldatro.spark.metric.model.BusinessInformation
import com.seldatro.spark.metric.model.streaming.StreamingListenerModel
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.streaming.scheduler.{DefaultStreamingListener, StreamingListener}

trait StreamingMetricListener[T <: StreamingListenerModel] extends StreamingListener {

  val result: T
  var outputs: Seq[StreamingMetricOutput[T]]

  def createOutputs(config: Seq[Config]): Unit

  def setApplicationStart(time: Long)

  def setApplicationId(app: String)

  def setJobName(name: String)

  def saveToOutputs()

}

object StreamingMetricListener extends LazyLogging {
  def apply(typeMetric: String, bi: BusinessInformation): StreamingMetricListener[_] = {
    logger.info(s"Creating streaming listener of type '${typeMetric}'")
    typeMetric.toLowerCase match {
      case "default" => new DefaultStreamingListener(bi)
      case _ => new DefaultStreamingListener(bi)
    }
  }
}
