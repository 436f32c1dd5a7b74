/*
 * Adds streaming listener metrics on top of the metric utilities. It reads the "sparkMetrics"
 * config block, or falls back to a console default, and builds one listener per name under
 * streaming_listeners. Each listener gets the streaming_output configs, is registered on a
 * StreamingContext, and is stamped with the run id, job name and start time. addStreamingMetrics
 * runs these steps in order, sharing the mutable streamingMetrics.
 */
package com.seldatro.spark.metric

import com.seldatro.spark.config.ConfigUtil._
import com.seldatro.spark.metric.listener.StreamingMetricListener
import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.{ConfigException, ConfigFactory, Config}
import org.apache.spark.SparkContext
import org.apache.spark.streaming.StreamingContext

import scala.util.{Failure, Success, Try}

trait StreamingMetricUtils extends MetricUtils {
  /**
   * Any failure to read the block, whether the key is missing or something else, yields the same
   * inline default, with console output for both listener kinds.
   */
  override def metricConfig: Config = Try(config.getConfig("sparkMetrics")) match {
    case Success(configRetrieved) => configRetrieved
    case Failure(error) => error match {
      case _: ConfigException.Missing =>
        logger.debug("Default metrics loaded, key missing sparkMetric")
        ConfigFactory.parseString(
          """
          |  listeners = ["default"]
          |  output {
          |    type = "console"
          |  }
          |  streaming_listeners = ["default"]
          |  streaming_output {
          |    type = "console"
          |  }
          |  """.stripMargin)
      case exception =>
        logger.debug("Default metrics loaded, uncatched error: " + Try(exception.getMessage).getOrElse("Unknown error"))
        ConfigFactory.parseString(
          """
          |  listeners = ["default"]
          |  output {
          |    type = "console"
          |  }
          |  streaming_listeners = ["default"]
          |  streaming_output {
          |    type = "console"
          |  }
          |  """.stripMargin)
    }
  }

  var streamingMetrics: Seq[StreamingMetricListener[_]] = Seq()

  /**
   * Lazy, so the outputs are read from metricConfig once, on first use.
   */
  lazy val streamingOutputs: Seq[Config] = metricConfig.getConfigListOrConfig("streaming_output")

  def addStreamingMetrics(ssc: StreamingContext, runId: String, jobName: String, bi: BusinessInformation): Unit = {
    logger.info("Add streaming listener to metric process")
    createStreamingMetricsFromConfig(bi)
    addStreamingOutputs()
    // Registration relies on the two preceding calls having built the listeners and given them
    // outputs.
    streamingMetrics.foreach(ssc.addStreamingListener)
    addFeatures(ssc.sparkContext, runId, jobName)
  }

  /**
    * This method add to all listener the basic data to track
    * @param sc Spark context to use
    * @param runId Runtime id
    * @param jobName Job name
    */
  override def addFeatures(sc: SparkContext, runId: String, jobName: String): Unit = {
    // Runs the shared setup first, then stamps the streaming listeners with the same values.
    super.addFeatures(sc, runId, jobName)
    streamingMetrics.foreach{x =>
      x.setApplicationId(runId)
      x.setJobName(jobName)
      x.setApplicationStart(sc.startTime)}
  }

  /**
    * This method use the configuration to add listeners
    */
  def createStreamingMetricsFromConfig(bi: BusinessInformation): Unit = {
    import scala.collection.JavaConverters._
    // Replaces any earlier listeners rather than appending; each configured name becomes one
    // listener built with bi.
    streamingMetrics = metricConfig.getStringList("streaming_listeners").asScala.map(
      StreamingMetricListener(_, bi)
    )
  }

  /**
    * This method gives every streaming listener the configured outputs
    */
  def addStreamingOutputs(): Unit = streamingMetrics.map(_.createOutputs(streamingOutputs))

}
