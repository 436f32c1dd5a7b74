package com.seldatro.spark.metric.utils

import com.seldatro.spark.metric.listener.SparkMetricListener
import com.seldatro.spark.metric.model.DefaultListenerModel

/**
 * Utils object for listener information
 *
 * @param result: Metric listener object with information
 */
class ProcessInfo(result: SparkMetricListener[Object]) {

  /**
   * The cast happens when the object is built, so a listener whose result is not a
   * DefaultListenerModel throws ClassCastException here, not in the getters.
   */
  val processResult: DefaultListenerModel = result.result.asInstanceOf[DefaultListenerModel]

  /**
   * Get readed lines
   *
   * @return Readed lines
   */
  def getLinesReaded(): Long = processResult.recordsRead

  /**
   * Get written lines
   *
   * @return Written lines
   */
  def getLinesWritten(): Long = processResult.recordsWritten
}

object ProcessInfo {

  /**
   * Create new ProcessInfo instance
   *
   * @return ProcessInfo instance
   */
  def apply(result: SparkMetricListener[Object]) = new ProcessInfo(result)
}
