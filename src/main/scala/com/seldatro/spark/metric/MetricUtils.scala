/*
 * Adds Spark metric collection to a job, driven by the listener names and output settings under
 * the "sparkMetrics" key of the supplied config. addMetrics builds the listeners, registers them
 * on a SparkContext and stamps each with run id, job name and start time. saveMetrics later hands
 * those same listeners and business information to every configured output. The metrics and
 * processInfo fields are mutable state shared by these calls.
 */
package com.seldatro.spark.metric

import com.seldatro.spark.config.ConfigUtil.ConfigUtil
import com.seldatro.spark.metric.Output.MetricOutput
import com.seldatro.spark.metric.listener.SparkMetricListener
import com.seldatro.spark.metric.model.BusinessInformation
import com.seldatro.spark.metric.utils.ProcessInfo
import com.typesafe.config.{Config, ConfigException, ConfigFactory}
import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.SparkContext
import org.apache.spark.metric.DefaultListener

import scala.collection.JavaConverters._
import scala.collection.parallel.CollectionsHaveToParArray
import scala.util.{Failure, Success, Try}

trait MetricUtils extends LazyLogging {

  val DEFAULT = "default"
  val config : Config

  // Falls back to the default listener with console output when "sparkMetrics" cannot be read
  def metricConfig : Config = {
    Try({
      config.getConfig("sparkMetrics")
    }) match {
      case Success(configRetrieved) => configRetrieved
      case Failure(e) if e.isInstanceOf[ConfigException.Missing] =>
        logger.debug("Default metrics loaded, key missing sparkMetric")
        ConfigFactory.parseString(
          """
          |  listeners = ["default"]
          |  output {
          |    type = "console"
          |  }
          |  """.stripMargin)
      // Any other read failure also falls back to the same console default instead of being
      // thrown.
      case Failure(error) =>
        logger.debug(s"Default metrics loaded, uncatched error: ${Try(error.getMessage).getOrElse("Unknown error")}")
        ConfigFactory.parseString(
          """
          |  listeners = ["default"]
          |  output {
          |    type = "console"
          |  }
          |  """.stripMargin)
    }
  }

  var metrics: Seq[SparkMetricListener[AnyRef]] = Seq()
  var processInfo: ProcessInfo = ProcessInfo(new DefaultListener())

  /**
   * Lazy, so the output settings are read once, on first use, and then cached.
   */
  lazy val outputs: Seq[Config] = ConfigUtil(metricConfig).getConfigListOrConfig("output")

  def addMetrics(sc: SparkContext, runId: String, jobName: String): Unit = {
    logger.info("Add listener to metric process")
    createMetricsFromConfig()
    // The listeners must exist before they can be registered, so they are created first;
    // addFeatures then tags the same instances.
    metrics.foreach(sc.addSparkListener)
    addFeatures(sc, runId, jobName)
  }

  def addFeatures(sc: SparkContext, runId: String, jobName: String): Unit = {
    metrics.foreach(x => {
      x.setApplicationId(runId)
      x.setJobName(jobName)
      x.setApplicationStart(sc.startTime)
    })
  }

  def saveMetrics(bi: BusinessInformation): Unit = {
    logger.info("Save metric")
    // Outputs run in parallel, and an output whose config cannot be built is logged and skipped.
    // A failing save is logged and does not stop the other outputs.
    outputs.toParArray.flatMap(outConf => Try(MetricOutput(outConf)) match {
      case Success(output) => Some(output)
      case Failure(e) => logger.error("Error creating metric output, it is skipped", e); None
    }).foreach(output => {
      Try {
        output.save(metrics, bi)
      } match {
        case Failure(e) => logger.error(s"Error saving metrics for output: $output", e)
        case _ =>
      }
    })
  }

  def createMetricsFromConfig(): Unit = {
    // Replaces the listener list rather than appending to it, with one listener per configured
    // name, in order.
    metrics = metricConfig.getStringList("listeners").asScala.map(x => SparkMetricListener(x))
    processInfo = generateProcessInfo()
  }

  /**
   * Built from the first listener, so an empty "listeners" list makes head throw
   * NoSuchElementException.
   */
  def generateProcessInfo(): ProcessInfo = ProcessInfo(metrics.head)
}
