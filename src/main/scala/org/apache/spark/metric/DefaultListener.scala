package org.apache.spark.metric

import java.text.SimpleDateFormat
import java.util.Date

import com.seldatro.spark.metric.listener.SparkMetricListener
import com.seldatro.spark.metric.model.DefaultListenerModel
import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.executor.TaskMetrics
import org.apache.spark.scheduler._

/**
 * Spark Listener for extracting information about different spark metrics
 */
class DefaultListener extends SparkListener with SparkMetricListener[DefaultListenerModel] with LazyLogging {

  val result = new DefaultListenerModel

  /**
   * Set Application start status
   *
   * @param time: App start time
   */
  override def setApplicationStart(time: Long): Unit = {
    result.time_init = time
    // The timestamp comes from time_init. It has second precision and uses the JVM default time
    // zone, written as a numeric offset such as +0000.
    result.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(result.time_init))
  }

  /**
   * Set application id
   *
   * @param app: App name id
   */
  override def setApplicationId(app: String): Unit = {
    result.runId = app
  }

  /**
   * Set job name
   *
   * @param name: job literal name
   */
  override def setJobName(name: String): Unit = {
    result.jobName = name
  }

  /**
   * On task end, will save metrics in the listener
   *
   * @param taskEnd
   * End task spark event
   */
  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
    // Tasks that end without metrics are logged and skipped, so they add nothing to the totals.
    if (taskEnd.taskMetrics == null) {
      logger.warn("onTaskEnd is NULL")
    } else {
      updateMetricsForTask(taskEnd.taskMetrics)
    }
  }

  /**
   * On Application end event update end time execution
   *
   * @param applicationEnd: Spark event end
   */
  override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = {
    result.time_end = applicationEnd.time
    // Relies on setApplicationStart having set time_init first. For example, init 1000 and end
    // 4500 give an elapsed time of 3500.
    result.elapsedTime = result.time_end - result.time_init
  }

  /**
   * Update metric task information
   *
   * @param metrics all framework metrics
   */
  private def updateMetricsForTask(metrics: TaskMetrics) = {
    if(metrics==null) {
      logger.warn("TaskMetrics are NULL")
    }else {
      val inputMetrics = metrics.inputMetrics
      if(inputMetrics!=null) {
        // The totals add up across every finished task on the single shared result.
        result.recordsRead = result.recordsRead + inputMetrics.recordsRead
        result.bytesRead = result.bytesRead + inputMetrics.bytesRead
      }
      val outputMetrics = metrics.outputMetrics
      if(outputMetrics!=null) {
        result.recordsWritten = result.recordsWritten + outputMetrics.recordsWritten
        result.bytesWritten = result.bytesWritten + outputMetrics.bytesWritten
      }
      // The pairs are collected into a set, so two accumulators with the same name and value are
      // counted only once.
      val externalAccums = metrics.externalAccums.map { v =>(v.name,v.value)}.toSet
      externalAccums.foreach {
        // Only an exact name match with a Long value counts. These rows are added on top of any
        // recordsWritten from outputMetrics.
        case (Some("number of output rows"), value: Long) =>
          result.recordsWritten = result.recordsWritten + value
        case _ =>
      }
    }
  }
}
